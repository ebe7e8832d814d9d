/*
 * Checks how the main screen's lock list is loaded and cached. Online, the list loads, the
 * selected lock's lower-cased IMEI is saved as lastDevice, and the raw list is written to a file
 * under external storage. With no active network, a new activity must still show the same lock,
 * which can only come from that cache, along with a network toast. Without a login, the server's
 * message is shown and the gallery stays empty. waitForLock is the shared wait for the seeded
 * lock's name to appear.
 */
package com.zaldeto.jclock.ui;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Gallery;
import android.widget.TextView;

import com.zaldeto.jclock.JCTestCase;
import com.zaldeto.jclock.R;
import com.zaldeto.jclock.util.FileUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends JCTestCase {

    @Test
    public void locksListedCachedAndShownOffline() throws Exception {
        loginAs("13800138000");
        MainActivity online = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForLock(online);
        // lastDevice holds the lower-cased IMEI of the lock selected on load.
        assertEquals("jc01a1b2c3d4e5f6", context.getSharedPreferences("zaldeto", Context.MODE_PRIVATE)
                .getString("lastDevice", ""));
        // The cache lives at park/devices.text under the app's external files directory and keeps
        // the IMEI in upper case, as the server sent it.
        String cache = FileUtil.readerfile(new File(context.getExternalFilesDir(null), "park/devices.text").getPath());
        assertTrue(cache.contains("JC01A1B2C3D4E5F6"));

        // A null active network makes the next activity treat the device as offline, so the lock
        // it shows must come from the cache written above.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity offline = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForLock(offline);
        // The toast is checked after waitForLock, by which point the offline load has run.
        assertEquals("网络不可用,请检测您的网络!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unknownTokenShowsTheServerMessageAndNoLock() throws Exception {
        // No loginAs here, so the request carries no stored token and the backend answers with its
        // login-required message.
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return "请先登录".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals(0, ((Gallery) activity.findViewById(R.id.main_hand_gallery)).getCount());
    }

    /**
     * Waits until the selected view shows the seeded lock's name, then requires exactly one entry,
     * so a lock added once from the cache and again from the network would fail.
     */
    private void waitForLock(MainActivity activity) throws Exception {
        final Gallery gallery = (Gallery) activity.findViewById(R.id.main_hand_gallery);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                View item = gallery.getSelectedView();
                return item != null
                        && "1号车位".equals(((TextView) item.findViewById(R.id.gallery_item_name)).getText().toString());
            }
        });
        assertEquals(1, gallery.getCount());
    }
}
