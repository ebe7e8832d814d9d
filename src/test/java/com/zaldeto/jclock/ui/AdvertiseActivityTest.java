/*
 * Tests the launch ad screen. In the first test, one launch fetches an ad and saves its image and
 * link in the advert preferences. On that launch an image tap starts nothing; on the next launch
 * the tap opens the stored link with ACTION_VIEW, and skip starts MainActivity and finishes. The
 * second test drives the countdown on the main looper's fake clock: paused time must not count,
 * and MainActivity must follow three seconds of resumed time.
 */
package com.zaldeto.jclock.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Button;

import com.zaldeto.jclock.JCTestCase;
import com.zaldeto.jclock.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AdvertiseActivityTest extends JCTestCase {

    @Before
    public void grantStorage() {
        // Runs before every test, so neither test meets a storage permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void newAdIsStoredTapOpensItsLinkAndSkipOpensMain() throws Exception {
        final SharedPreferences advert = context.getSharedPreferences("advert", Context.MODE_PRIVATE);
        AdvertiseActivity first = Robolectric.buildActivity(AdvertiseActivity.class).setup().get();
        // The ad arrives from another thread. Waiting for the link key, then checking fullImage
        // right away, requires the image to be stored no later than the link.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return advert.contains("link");
            }
        });
        assertTrue(advert.getString("fullImage", "").endsWith("/api/public/advert.png"));
        String link = advert.getString("link", "");
        assertTrue(link.endsWith("/api/public/advert.html"));
        // the ad stored by this launch is the one the next launch shows and opens
        first.findViewById(R.id.advertise_img).performClick();
        assertNull(shadowOf(first).getNextStartedActivity());

        AdvertiseActivity next = Robolectric.buildActivity(AdvertiseActivity.class).setup().get();
        next.findViewById(R.id.advertise_img).performClick();
        Intent view = shadowOf(next).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The view intent's data must equal the stored link exactly, so the link is passed on
        // unchanged.
        assertEquals(link, view.getData().toString());

        next.findViewById(R.id.skip_advertise).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
        assertTrue(next.isFinishing());
    }

    @Test
    public void countdownOpensMainAfterThreeSecondsAndWaitsWhilePaused() {
        ActivityController<AdvertiseActivity> controller = Robolectric.buildActivity(AdvertiseActivity.class).setup();
        AdvertiseActivity activity = controller.get();
        // idleFor runs every message due within that span of fake time; no real time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The label is the remaining count, two spaces, then the skip text; a change to that
        // format fails here.
        assertEquals("3  跳过", ((Button) activity.findViewById(R.id.skip_advertise)).getText().toString());
        controller.pause();
        // Five paused seconds must not count. One second before the pause plus one after resume
        // still leaves the screen open, and the third resumed second finishes it, so only resumed
        // time is counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(activity.isFinishing());
        controller.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
