/*
 * Checks that BleScannerService, once created, keeps sending the com.jclock.ble.scanner broadcast
 * no more than once per second of uptime, and sends nothing more after destroy. scans counts those
 * broadcasts in the shadow application's record. run advances the main looper's fake clock in 200
 * ms steps until a wanted count is reached or the rounds run out.
 */
package com.zaldeto.jclock.server;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.zaldeto.jclock.JCTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BleScannerServiceTest extends JCTestCase {

    private int scans() {
        int n = 0;
        for (Intent intent : ((ShadowApplication) Shadow.extract(context)).getBroadcastIntents()) {
            if ("com.jclock.ble.scanner".equals(intent.getAction())) {
                n++;
            }
        }
        return n;
    }

    private void run(int rounds, int until) throws Exception {
        // Stops early once until broadcasts have been seen. The short real sleep gives work on
        // other threads a chance to post before the looper jumps 200 ms.
        for (int i = 0; i < rounds && scans() < until; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
    }

    @Test
    public void broadcastsEachWindowUntilDestroyed() throws Exception {
        // getServiceInfo throws NameNotFoundException when the service is not declared in the
        // manifest, so an undeclared service fails here before it is built.
        context.getPackageManager().getServiceInfo(new ComponentName(context, BleScannerService.class), 0);
        long start = SystemClock.uptimeMillis();
        ServiceController<BleScannerService> service = Robolectric.buildService(BleScannerService.class).create();
        run(500, 2);
        assertTrue(scans() >= 2);
        // Rate bound on uptime: for example, after 2 s of looper time at most 2 broadcasts may
        // have been counted.
        assertTrue(scans() <= (SystemClock.uptimeMillis() - start) / 1000);
        service.destroy();
        int sent = scans();
        // Up to 20 rounds, about 4 s of looper time, must add no broadcast once the service is
        // destroyed.
        run(20, sent + 1);
        assertEquals(sent, scans());
    }
}
