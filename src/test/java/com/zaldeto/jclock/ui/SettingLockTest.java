/*
 * Tests the settings screen's Bluetooth features against a simulated LockPeripheral. open() logs
 * in, advertises a lock with a chosen minor value and builds SettingActivity, then steps the main
 * looper with scanUntil until the lock is connected and notifying. With minor 1, the auto switch,
 * the auto time list and calibration become visible, and each writes its command to the lock. With
 * minor 0 the lock is still discovered, but those controls stay hidden. The lock and activity
 * fields are set by open() and read by lastWritten and the tests.
 */
package com.zaldeto.jclock.ui;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.zaldeto.jclock.JCTestCase;
import com.zaldeto.jclock.R;
import com.zaldeto.standin.LockPeripheral;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class SettingLockTest extends JCTestCase {

    private LockPeripheral lock;
    private SettingActivity activity;

    /** Runs the main looper 200 ms at a time (the scanner reports each second) until condition. */
    private void scanUntil(Callable<Boolean> condition) throws Exception {
        // Up to 500 rounds of 200 ms of looper time, 100 seconds simulated; the 10 ms real sleep
        // gives work on other threads time to run between rounds.
        for (int i = 0; i < 500; i++) {
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
            // idleFor advances the main looper's clock and runs every message due in that window,
            // so delayed scan callbacks fire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        fail("timed out");
    }

    private void open(int minor) throws Exception {
        loginAs("13800138000");
        lock = new LockPeripheral("JC01A1B2C3D4E5F6");
        // The minor value is set before advertise so the advertisement carries it; the second test
        // shows that 0 keeps the auto controls hidden.
        lock.minor = minor;
        lock.advertise();
        activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        scanUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Being connected is not enough; notifications must also be on before commands are
                // written and replies read.
                return lock.isConnected() && lock.isNotifying();
            }
        });
    }

    private byte[] lastWritten() {
        // Returns the most recent write; it throws if nothing has been written yet.
        return lock.written().get(lock.written().size() - 1);
    }

    @Test
    public void autoSwitchTimeAndCalibrationReachTheLock() throws Exception {
        open(1);
        final View auto = activity.findViewById(R.id.setting_auto_layout);
        scanUntil(new Callable<Boolean>() {
            public Boolean call() {
                return auto.getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(View.VISIBLE, activity.findViewById(R.id.setting_check_lock).getVisibility());

        activity.findViewById(R.id.switch_auto).performClick();
        // idle runs the queued main-looper tasks, so the click's write has finished before it is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        // 0x09 followed by 1 switches auto mode on, and the lock then reports isAuto.
        assertArrayEquals(new byte[]{0x09, 1}, lastWritten());
        assertTrue(lock.isAuto());

        activity.findViewById(R.id.switch_autotime).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // opening the time list sends nothing until the user picks
        assertArrayEquals(new byte[]{0x09, 1}, lastWritten());
        ((Spinner) activity.findViewById(R.id.spinner_device1)).setSelection(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new byte[]{0x0A, 60}, lastWritten());
        assertEquals(60, lock.autoTime());
        assertEquals("60秒", ((TextView) activity.findViewById(R.id.switch_autotime)).getText().toString());

        activity.findViewById(R.id.setting_check_lock).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Calibration is the single byte 0x0B with no argument.
        assertArrayEquals(new byte[]{0x0B}, lastWritten());
        Dialog check = ShadowDialog.getLatestDialog();
        assertEquals("正在校准请稍后", ((TextView) check.findViewById(R.id.loading_text)).getText().toString());
        assertTrue(check.isShowing());
        // One second of looper time later, the calibration dialog must be closed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(check.isShowing());
    }

    @Test
    public void firmwareBelow21KeepsAutoControlsHidden() throws Exception {
        open(0);
        // Logs from open() are cleared, so only discovery messages logged after it count.
        ShadowLog.clear();
        scanUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Waits for the app's discovery message under tag "TAG", so the hidden state below
                // reflects a decision made after the lock was found, not just the initial layout.
                for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TAG")) {
                    if (item.msg.startsWith("lockerManagerDidDiscoverDevice")) {
                        return true;
                    }
                }
                return false;
            }
        });
        // The controls must be INVISIBLE specifically; GONE would fail these checks.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.setting_auto_layout).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.setting_check_lock).getVisibility());
    }
}
