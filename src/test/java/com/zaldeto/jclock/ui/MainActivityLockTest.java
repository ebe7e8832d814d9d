/*
 * Exercises the main screen's Bluetooth lock control against a simulated LockPeripheral. It covers
 * selecting and connecting the lock, showing battery and raised or lowered state, writing the up
 * and down commands, the error text for each reported state, and lowering a lock left in auto mode
 * on the next connection. Each test starts with connect(), which sets the shared lock, controller
 * and activity fields used by the helpers. Labels update asynchronously, so every check on them
 * goes through awaitText.
 */
package com.zaldeto.jclock.ui;

import android.widget.Gallery;
import android.widget.TextView;

import com.zaldeto.jclock.JCTestCase;
import com.zaldeto.jclock.R;
import com.zaldeto.jclock.entity.ParkEntity;
import com.zaldeto.standin.LockPeripheral;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MainActivityLockTest extends JCTestCase {

    private LockPeripheral lock;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * Reads the current text of a TextView on the activity set by connect(), so it must not run
     * before connect().
     */
    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Waits for an exact match; any other text, including a stale value, keeps it waiting.
     */
    private void awaitText(final int id, final String value) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return value.equals(text(id));
            }
        });
    }

    /** The owner opens the main screen with the lock in range; it is selected and connected. */
    private void connect() throws Exception {
        loginAs("13800138000");
        lock = new LockPeripheral("JC01A1B2C3D4E5F6");
        // The lock advertises before the activity is built, so it is already in range when the
        // screen starts looking for it.
        lock.advertise();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        awaitText(R.id.main_hand_connect_statu, "智能锁已连接");
    }

    @Test
    public void selectsConnectsShowsStateAndRaisesLowers() throws Exception {
        connect();
        Gallery gallery = (Gallery) activity.findViewById(R.id.main_hand_gallery);
        // The selected gallery entry must be the advertised lock, with its IMEI in upper case.
        assertEquals("JC01A1B2C3D4E5F6", ((ParkEntity.DataEntity) gallery.getSelectedItem()).getImei());
        awaitText(R.id.main_hand_battery_num, "75%");
        awaitText(R.id.main_hand_lState, "锁已降下");

        activity.findViewById(R.id.main_control_up).performClick();
        awaitText(R.id.main_hand_lState, "锁已升起");
        activity.findViewById(R.id.main_control_down).performClick();
        awaitText(R.id.main_hand_lState, "锁已降下");
        // written() keeps commands in order: index 0 is 0x07 from the up button and index 1 is
        // 0x08 from the down button, so nothing else was written in between.
        assertArrayEquals(new byte[]{0x07}, lock.written().get(0));
        assertArrayEquals(new byte[]{0x08}, lock.written().get(1));

        // With a first argument of 3, the second argument picks the error; the value 1 yields the
        // collision text, which must also be visible on screen.
        lock.setState(3, 1, false);
        awaitText(R.id.main_hand_err_text, "外力碰撞");
        assertTrue(activity.findViewById(R.id.main_hand_err_text).isShown());

        // After the connection drops, the status flips and the battery shows "0%" instead of the
        // last 75%.
        lock.dropConnection();
        awaitText(R.id.main_hand_connect_statu, "智能锁未连接");
        assertEquals("0%", text(R.id.main_hand_battery_num));
    }

    @Test
    public void errorTextsOfGeomagneticAndLockStates() throws Exception {
        connect();
        // The array is indexed by the second setState argument; entries 1 and 2 are null because
        // the loop below skips those codes.
        String[] geomagnetic = {"初始化中", null, null, "升起受阻", "强磁干扰", "地磁模块错误", "未初始化"};
        // Only codes with a listed text are iterated; awaitText with a null value would throw a
        // NullPointerException at value.equals.
        for (int g : new int[]{0, 3, 4, 5, 6}) {
            lock.setState(3, g, false);
            awaitText(R.id.main_hand_err_text, geomagnetic[g]);
        }
        lock.setState(4, 2, false);
        awaitText(R.id.main_hand_err_text, "升起受阻");
        lock.setState(5, 1, false);
        awaitText(R.id.main_hand_err_text, "超时");
        // State 2 clears the error: the error label is hidden and the car-state label is shown in
        // its place.
        lock.setState(2, 2, false);
        awaitText(R.id.main_hand_lState, "锁已降下");
        assertTrue(!activity.findViewById(R.id.main_hand_err_text).isShown());
        assertTrue(activity.findViewById(R.id.main_hand_car_statu).isShown());
    }

    @Test
    public void lockInAutoModeIsLoweredOnNextConnect() throws Exception {
        connect();
        // Passing true for the third argument makes the app record auto mode, stored below under
        // "auto" plus the lower-cased IMEI.
        lock.setState(1, 1, true);
        awaitText(R.id.main_hand_lState, "锁已升起");
        // Both the key suffix and the stored value are the lower-cased IMEI, for example
        // "jc01a1b2c3d4e5f6".
        assertEquals("jc01a1b2c3d4e5f6", activity.getSharedPreferences("zaldeto", 0).getString("autojc01a1b2c3d4e5f6", ""));
        lock.dropConnection();
        awaitText(R.id.main_hand_connect_statu, "智能锁未连接");
        // Nothing is written while the auto-mode lock stays connected; lowering happens only when
        // it reconnects.
        assertTrue(lock.written().isEmpty());

        // Pause and resume reconnect without rebuilding the activity; the saved auto flag then
        // makes the first write 0x08, the same command the down button sends.
        controller.pause().resume();
        awaitText(R.id.main_hand_connect_statu, "智能锁已连接");
        awaitText(R.id.main_hand_lState, "锁已降下");
        assertArrayEquals(new byte[]{0x08}, lock.written().get(0));
    }
}
