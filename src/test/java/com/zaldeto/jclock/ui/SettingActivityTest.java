/*
 * Covers editing and unbinding a lock on the settings screen, reached from the main screen's
 * drawer. settingsWithLockShown logs in, captures the intent the drawer starts, builds
 * SettingActivity from it, and waits until the single lock's name fills the form. Saving must
 * write the edited name and location to the backend while city and residential keep their values.
 * Unbinding must clear the lock's owner and leave both the spinner and the form empty.
 */
package com.zaldeto.jclock.ui;

import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.zaldeto.jclock.JCTestCase;
import com.zaldeto.jclock.R;
import com.zaldeto.standin.BackendServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class SettingActivityTest extends JCTestCase {

    @Test
    public void editedLockInfoIsSaved() throws Exception {
        final SettingActivity activity = settingsWithLockShown();
        ((EditText) activity.findViewById(R.id.setting_device_carportName)).setText("2号车位");
        ((EditText) activity.findViewById(R.id.setting_device_location)).setText("B区15号");
        activity.findViewById(R.id.save_text).performClick();
        // Backend state is read only after the success toast, once the save request has been
        // answered.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return "保存成功!".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        Map<String, Object> lock = BackendServer.lock("JC01A1B2C3D4E5F6");
        assertEquals("2号车位", lock.get("name"));
        // Fields the form did not edit still hold their seeded values, so the save did not blank
        // them.
        assertEquals("深圳市", lock.get("city"));
        assertEquals("阳光花园", lock.get("residential"));
        assertEquals("B区15号", lock.get("location"));
    }

    @Test
    public void unbindEmptiesTheList() throws Exception {
        final SettingActivity activity = settingsWithLockShown();
        activity.findViewById(R.id.setting_nubind_lock).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // showedToast looks at every toast shown, not only the latest, so both the unbind
                // success and the follow-up bind-first message must appear, in either order.
                return ShadowToast.showedToast("解绑成功!") && ShadowToast.showedToast("请先绑定车位锁!");
            }
        });
        // A null owner means the lock is no longer bound to any account.
        assertNull(BackendServer.lock("JC01A1B2C3D4E5F6").get("owner"));
        assertEquals(0, ((Spinner) activity.findViewById(R.id.spinner_device)).getCount());
        // With no lock left, the name field is emptied rather than keeping the unbound lock's
        // name.
        assertEquals("", ((EditText) activity.findViewById(R.id.setting_device_carportName)).getText().toString());
    }

    /** The owner opens settings from the main screen's drawer; the spinner shows the lock. */
    private SettingActivity settingsWithLockShown() throws Exception {
        loginAs("13800138000");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Startup intents are cleared so the next started activity is the one from the drawer's
        // setting item.
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.nav_setting_layout).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
        final SettingActivity activity = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        // The name field filling in marks the lock's details as loaded into the form; the spinner
        // count is checked after that.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return "1号车位".equals(((EditText) activity.findViewById(R.id.setting_device_carportName)).getText().toString());
            }
        });
        assertEquals(1, ((Spinner) activity.findViewById(R.id.spinner_device)).getCount());
        return activity;
    }
}
