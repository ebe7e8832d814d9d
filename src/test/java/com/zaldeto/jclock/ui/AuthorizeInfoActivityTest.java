/*
 * Tests the screen listing a lock's grants, reached from SettingActivity. settingsOf logs in and
 * waits until the settings show the lock named 1号车位. A grantee account is refused with a toast and
 * no screen. The owner sees one running grant and one expired grant in two lists, and cancels the
 * running one. After that, every grant left in BackendServer must belong to the expired grant's
 * phone.
 */
package com.zaldeto.jclock.ui;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldeto.jclock.JCTestCase;
import com.zaldeto.jclock.R;
import com.zaldeto.standin.BackendServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class AuthorizeInfoActivityTest extends JCTestCase {

    /** Opens the settings as phone and waits until the seeded lock is selected. */
    private SettingActivity settingsOf(String phone) throws Exception {
        loginAs(phone);
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The lock name appears only after the background load, so it marks the moment the
        // authorize row can be tapped.
        waitUntil(() -> "1号车位".equals(
                ((TextView) setting.findViewById(R.id.setting_device_carportName)).getText().toString()));
        return setting;
    }

    @Test
    public void userGranteeIsRefused() throws Exception {
        SettingActivity setting = settingsOf("13900139000");
        setting.findViewById(R.id.setting_authorize_layout).performClick();
        assertEquals("您不具有此权限!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(setting).getNextStartedActivity());
    }

    @Test
    public void ownerSeesRunningAndExpiredGrantsAndCancelsOne() throws Exception {
        SettingActivity setting = settingsOf("13800138000");
        setting.findViewById(R.id.setting_authorize_layout).performClick();
        Intent intent = shadowOf(setting).getNextStartedActivity();
        assertEquals(AuthorizeInfoActivity.class.getName(), intent.getComponent().getClassName());

        AuthorizeInfoActivity activity = Robolectric.buildActivity(AuthorizeInfoActivity.class, intent).setup().get();
        ListView running = (ListView) activity.findViewById(R.id.listView);
        ListView expired = (ListView) activity.findViewById(R.id.end_listView);
        // Both lists fill after their own background load, with exactly one row each here.
        waitUntil(() -> running.getChildCount() == 1 && expired.getChildCount() == 1);
        assertEquals("13900139000", text(running, R.id.author_run_item_account_text));
        assertEquals("1号车位", text(running, R.id.author_run_item_parking_text));
        assertEquals("13700137000", text(expired, R.id.author_end_item_account_text));

        running.getChildAt(0).findViewById(R.id.author_run_item_delete).performClick();
        // Waits for both the success toast and an empty adapter. The adapter count shows the row
        // left the data, whatever the laid-out children still show.
        waitUntil(() -> "取消授权成功".equals(ShadowToast.getTextOfLatestToast()) && running.getAdapter().getCount() == 0);
        // Only the expired grant may remain, so the cancel removed the running grant on the
        // server, not just on screen.
        for (Map<String, Object> grant : BackendServer.grants()) {
            assertEquals("13700137000", grant.get("user"));
        }
    }

    /**
     * Reads from the first row only, which fits because each list holds one row here.
     */
    private static String text(ListView list, int id) {
        return ((TextView) list.getChildAt(0).findViewById(id)).getText().toString();
    }
}
