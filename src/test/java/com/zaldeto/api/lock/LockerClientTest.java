/*
 * Drives LockerClient against a LockPeripheral through connect, service discovery, writes and
 * reads, and checks results through the broadcasts it sends, which Robolectric's ShadowApplication
 * records. waitUntil polls until the asynchronous service binding and GATT replies have happened,
 * so each step waits for its broadcast before the next begins.
 */
package com.zaldeto.api.lock;

import android.content.Intent;
import android.os.Looper;

import com.zaldeto.api.lock.utils.Utils;
import com.zaldeto.jclock.JCTestCase;
import com.zaldeto.standin.LockPeripheral;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LockerClientTest extends JCTestCase {

    private ShadowApplication app() {
        // The application's shadow records sent broadcasts and bound service connections.
        return Shadow.extract(context);
    }

    /** EXTRA_DATA of the last broadcast of action, "" if it has none, null if it was not sent. */
    private String sent(String action) {
        String data = null;
        for (Intent intent : app().getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                // The loop keeps going past a match, so the last matching broadcast wins.
                data = intent.hasExtra(Utils.EXTRA_DATA) ? intent.getStringExtra(Utils.EXTRA_DATA) : "";
            }
        }
        return data;
    }

    private void await(final String action) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return sent(action) != null;
            }
        });
    }

    @Test
    public void connectsWritesReadsAndBroadcasts() throws Exception {
        final LockPeripheral lock = new LockPeripheral("JC01A1B2C3D4E5F6");
        final LockerClient client = LockerClient.getInstance(context);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // connect is retried until it returns true, because the client's service binds
                // asynchronously.
                return client.connect(lock.mac);
            }
        });
        await(Utils.ACTION_GATT_CONNECTED);
        await(Utils.ACTION_GATT_SERVICES_DISCOVERED);
        assertTrue(client.isConnected(lock.mac));

        client.setCharacteristicNotification(client.getCharacteristic(Utils.devinfo_service_uuid, Utils.devinfo_character_uuid), true);
        client.controlUp();
        await(Utils.ACTION_DATA_WRITE_CONTROL);
        await(Utils.ACTION_DATA_READ_LIFT_STATUS);
        // controlUp is the lock's first recorded write, 0x07, and the lock answers with the status
        // notification "01 01 00 ".
        assertArrayEquals(new byte[]{0x07}, lock.written().get(0));
        assertEquals("01 01 00 ", sent(Utils.ACTION_DATA_READ_LIFT_STATUS));

        client.writeLockerPassWord(new byte[]{1, 2, 3, 4});
        await(Utils.ACTION_DATA_WRITE_PASSWD);
        // The password characteristic then holds 4 followed by the four bytes given.
        assertArrayEquals(new byte[]{4, 1, 2, 3, 4},
                client.getCharacteristic(Utils.password_service_uuid, Utils.password_character_uuid).getValue());

        client.getDevciePower();
        await(Utils.ACTION_DATA_READ_POWER);
        assertEquals("00 63 ", sent(Utils.ACTION_DATA_READ_POWER));

        client.controlLoraOrRemote(new byte[]{0x02});
        await(Utils.ACTION_DATA_WRITE_LOAR);
        // Still one recorded write: this command is not among those the lock records.
        assertEquals(1, lock.written().size());
    }

    @Test
    public void lockDataIsSentToThisAppOnly() throws Exception {
        final LockPeripheral lock = new LockPeripheral("JC01A1B2C3D4E5F6");
        final LockerClient client = LockerClient.getInstance(context);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return client.connect(lock.mac);
            }
        });
        await(Utils.ACTION_GATT_SERVICES_DISCOVERED);
        client.readCharacteristic(client.getCharacteristic(Utils.devinfo_service_uuid, Utils.devinfo_character_uuid));
        await(Utils.ACTION_DATA_READ_LIFT_STATUS);
        for (Intent intent : app().getBroadcastIntents()) {
            // Every broadcast, not just lock data, must carry this app's package, which
            // JCLockerManager relies on when it registers its receiver as not exported.
            assertEquals(intent.getAction(), context.getPackageName(), intent.getPackage());
        }
    }

    @Test
    public void bindsTheServiceAgainAfterOnDestroy() {
        LockerClient.getInstance(context);
        shadowOf(Looper.getMainLooper()).idle();
        // onDestroy releases the binding; the next getInstance must bind again, leaving exactly
        // one connection, neither zero nor two.
        LockerClient.getInstance(context).onDestroy();
        LockerClient.getInstance(context);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, app().getBoundServiceConnections().size());
    }
}
