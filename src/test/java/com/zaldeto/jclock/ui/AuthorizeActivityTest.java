/*
 * Tests granting the selected lock to another phone. The owner account opens AuthorizeActivity
 * from MainActivity with the lock's _id, accepts the end picker's opening value, enters a phone
 * and confirms. BackendServer must then record a grant whose end string is built from the form's
 * end fields. Other tests check that an end equal to the start, or before a start moved to
 * tomorrow, is refused with a toast and clears the end fields, and that confirm is enabled only
 * with a valid end and a valid phone. A non-owner is stopped before the screen opens.
 * mainWithLockSelected waits until MainActivity has stored lastDevice, so a lock is chosen before
 * the tap.
 */
package com.zaldeto.jclock.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.zaldeto.jclock.JCTestCase;
import com.zaldeto.jclock.R;
import com.zaldeto.standin.BackendServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AuthorizeActivityTest extends JCTestCase {

    @Test
    public void ownerSharesTheSelectedLock() throws Exception {
        // Logs in as the account that the later assertions treat as allowed to share lock 1.
        loginAs("13800138000");
        MainActivity main = mainWithLockSelected();
        main.findViewById(R.id.main_authorize).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AuthorizeActivity.class.getName(), intent.getComponent().getClassName());
        // _id 1 is the lock MainActivity selected, handed on so the grant targets it.
        assertEquals(1, intent.getIntExtra("_id", 0));

        final AuthorizeActivity activity = Robolectric.buildActivity(AuthorizeActivity.class, intent).setup().get();
        activity.findViewById(R.id.author_end_day_edit).performClick();
        // Confirming the picker without changing it takes its opening value as the end.
        ShadowDialog.getLatestDialog().findViewById(R.id.picker_confirm).performClick();
        text(activity, R.id.authorize_content_phone).setText("13600136000");
        activity.findViewById(R.id.author_btn_confirm).performClick();
        // Confirm sends the grant in the background and the screen finishes only after the reply,
        // so finishing is the signal to check the toast and the server.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        assertEquals("授权成功!", ShadowToast.getTextOfLatestToast());
        List<Map<String, Object>> grants = BackendServer.grants();
        // The newest grant is the last entry of the list.
        Map<String, Object> grant = grants.get(grants.size() - 1);
        assertEquals("13600136000", grant.get("user"));
        assertEquals(1, grant.get("lockId"));
        // The end is sent as year/month/day hour:00:00, taken as the end fields show it. For
        // example, fields Y, M, D and H give "Y/M/D H:00:00". Minutes and seconds are always zero.
        assertEquals(text(activity, R.id.author_end_year_edit).getText() + "/" + text(activity, R.id.author_end_month_edit).getText()
                + "/" + text(activity, R.id.author_end_day_edit).getText() + " "
                + text(activity, R.id.author_end_hour_edit).getText() + ":00:00", grant.get("end"));
    }

    @Test
    public void endNotAfterNowIsRefusedAndABadPhoneKeepsConfirmOff() {
        loginAs("13800138000");
        // Built directly with _id 1, skipping MainActivity, because only the form's own checks are
        // under test.
        AuthorizeActivity activity = Robolectric.buildActivity(AuthorizeActivity.class,
                new Intent(context, AuthorizeActivity.class).putExtra("_id", 1)).setup().get();
        text(activity, R.id.authorize_content_phone).setText("13600136000");
        activity.findViewById(R.id.author_end_hour_edit).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        // the start fields hold the screen's "now"
        int[] pickers = {R.id.picker_year, R.id.picker_month, R.id.picker_day, R.id.picker_hour};
        int[] starts = {R.id.author_start_year_edit, R.id.author_start_month_edit, R.id.author_start_day_edit, R.id.author_start_hour_edit};
        // Copies the four start fields into the end picker, making the end equal to the start down
        // to the hour. An equal end is refused too, not only an earlier one.
        for (int i = 0; i < 4; i++) {
            ((NumberPicker) picker.findViewById(pickers[i])).setValue(Integer.parseInt(text(activity, starts[i]).getText().toString()));
        }
        picker.findViewById(R.id.picker_confirm).performClick();
        assertEquals("不能小于开始时间!", ShadowToast.getTextOfLatestToast());
        // A refused end clears the end fields, year and hour shown here, and so confirm stays
        // disabled.
        assertEquals("", text(activity, R.id.author_end_year_edit).getText().toString());
        assertEquals("", text(activity, R.id.author_end_hour_edit).getText().toString());
        assertFalse(activity.findViewById(R.id.author_btn_confirm).isEnabled());

        activity.findViewById(R.id.author_end_hour_edit).performClick();
        // The reopened picker offers its default again. Confirming it gives a valid end, and with
        // a valid phone already entered, confirm turns on.
        ShadowDialog.getLatestDialog().findViewById(R.id.picker_confirm).performClick();
        assertTrue(activity.findViewById(R.id.author_btn_confirm).isEnabled());
        // Eleven digits that are still rejected, so the check is more than a length test. Confirm
        // turns off on the text change alone.
        text(activity, R.id.authorize_content_phone).setText("12345678901");
        assertFalse(activity.findViewById(R.id.author_btn_confirm).isEnabled());
    }

    @Test
    public void endBeforeTheStartIsRefused() {
        loginAs("13800138000");
        AuthorizeActivity activity = Robolectric.buildActivity(AuthorizeActivity.class,
                new Intent(context, AuthorizeActivity.class).putExtra("_id", 1)).setup().get();
        text(activity, R.id.authorize_content_phone).setText("13600136000");
        // Device clock plus one day; Calendar rolls the month and year over, so the last day of a
        // month becomes the 1st of the next.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        activity.findViewById(R.id.author_start_day_edit).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.picker_year)).setValue(tomorrow.get(Calendar.YEAR));
        ((NumberPicker) picker.findViewById(R.id.picker_month)).setValue(tomorrow.get(Calendar.MONTH) + 1);
        ((NumberPicker) picker.findViewById(R.id.picker_day)).setValue(tomorrow.get(Calendar.DAY_OF_MONTH));
        picker.findViewById(R.id.picker_confirm).performClick();
        // the end picker opens one hour from now, before tomorrow's start
        activity.findViewById(R.id.author_end_hour_edit).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.picker_confirm).performClick();
        assertEquals("不能小于开始时间!", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(activity, R.id.author_end_year_edit).getText().toString());
        assertFalse(activity.findViewById(R.id.author_btn_confirm).isEnabled());
    }

    @Test
    public void userGranteeIsRefused() throws Exception {
        // This account gets the refusal toast on MainActivity and no screen is started.
        loginAs("13900139000");
        MainActivity main = mainWithLockSelected();
        main.findViewById(R.id.main_authorize).performClick();
        assertEquals("您没有权限分享给其他人使用!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    private MainActivity mainWithLockSelected() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // lastDevice is written once MainActivity has loaded the account's locks and
                // picked one; the empty default means not yet.
                return !context.getSharedPreferences("zaldeto", Context.MODE_PRIVATE).getString("lastDevice", "").isEmpty();
            }
        });
        // Drops activities MainActivity started during setup, so the next getNextStartedActivity
        // returns only what the tap starts.
        shadowOf(main).clearNextStartedActivities();
        return main;
    }

    private static EditText text(AuthorizeActivity activity, int id) {
        return (EditText) activity.findViewById(id);
    }
}
