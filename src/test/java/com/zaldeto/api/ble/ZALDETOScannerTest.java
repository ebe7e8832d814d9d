/*
 * Checks the BLE scan layer under Robolectric: ZALDETODevice's advert parsing and power scale,
 * ZALDETOFilter's match rules, Utils.Rank's ordering, and ZALDETOScanner's delivery of one
 * filtered list per window on the main looper and its silence once stopped. LockPeripheral
 * supplies a lock's MAC, imei and scan record, and its advertise() makes the lock audible to a
 * scan.
 */
package com.zaldeto.api.ble;

import android.os.Looper;
import android.os.SystemClock;

import com.zaldeto.api.ble.utils.Utils;
import com.zaldeto.jclock.JCTestCase;
import com.zaldeto.standin.LockPeripheral;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ZALDETOScannerTest extends JCTestCase {
    /**
     * The lower-case UUID that getUUID returns for the peripheral's advert; filters are given it
     * upper-cased to check that case is ignored.
     */
    private static final String UUID = "f000eff0-0451-4000-b000-000000000000";

    @Test
    public void parsesAdvertAndPower() {
        LockPeripheral lock = new LockPeripheral("JC01A1B2C3D4E5F6");
        // 0xFFFE checks that major is read as an unsigned 16-bit value, 65534 and not a negative
        // number.
        lock.major = 0xFFFE;
        ZALDETODevice dev = new ZALDETODevice(lock.mac, lock.imei, -60, lock.scanRecord());
        dev.parsePack();
        assertEquals(UUID, dev.getUUID());
        assertEquals(65534, dev.getMajor());
        assertEquals(1, dev.getMinor());
        assertEquals(75, dev.getPower());
        // A record cut to 35 bytes is too short to parse, so no UUID is set.
        ZALDETODevice shortRecord = new ZALDETODevice(lock.mac, lock.imei, -60, Arrays.copyOf(lock.scanRecord(), 35));
        shortRecord.parsePack();
        assertNull(shortRecord.getUUID());
        // The voltage scale: 7.0 V maps to 100, 5.0 V to 0 and 6.0 V to 50.
        assertEquals(100f, Utils.getPower(7.0f), 0f);
        assertEquals(0f, Utils.getPower(5.0f), 0f);
        assertEquals(50f, Utils.getPower(6.0f), 0.01f);
    }

    @Test
    public void filterRulesAndRank() {
        ZALDETOFilter byUuid = new ZALDETOFilter(UUID.toUpperCase());
        // Upper-case filter against lower-case advert shows the UUID match ignores case; a null
        // UUID never passes a UUID filter.
        assertTrue(byUuid.isPass(UUID, 2, 1, -90));
        assertFalse(byUuid.isPass("f000dff0-0451-4000-b000-000000000000", 2, 1, -90));
        assertFalse(byUuid.isPass(null, 2, 1, -90));
        // appendUUID widens the filter, so both UUIDs pass afterwards.
        byUuid.appendUUID("f000dff0-0451-4000-b000-000000000000");
        assertTrue(byUuid.isPass("f000dff0-0451-4000-b000-000000000000", 2, 1, -90));
        // Major must be 2, minor -1 accepts any, and rssi must be at least -70: -70 passes, while
        // -71 and major 3 fail.
        ZALDETOFilter rules = new ZALDETOFilter(null, 2, -1, -70);
        assertTrue(rules.isPass(UUID, 2, 7, -70));
        assertFalse(rules.isPass(UUID, 2, 7, -71));
        assertFalse(rules.isPass(UUID, 3, 7, -50));
        // Here minor must be 1; rssi 0 sets no bound, since -99 passes once the minor matches.
        assertFalse(new ZALDETOFilter(null, -1, 1, 0).isPass(UUID, 2, 2, -99));
        assertTrue(new ZALDETOFilter(null, -1, 1, 0).isPass(UUID, 9, 1, -99));
        List<ZALDETODevice> list = new ArrayList<>();
        for (int rssi : new int[]{-80, -50, -60}) {
            list.add(new ZALDETODevice("M" + rssi, null, rssi, null));
        }
        // Rank sorts the strongest signal first: -80, -50, -60 become -50, -60, -80.
        Utils.Rank(list);
        assertEquals(Arrays.asList(-50, -60, -80), Arrays.asList(list.get(0).getRssi(), list.get(1).getRssi(), list.get(2).getRssi()));
    }

    @Test
    public void oneListPerWindowOnTheMainThread() throws Exception {
        LockPeripheral near = new LockPeripheral("JC01A1B2C3D4E5F6");
        LockPeripheral far = new LockPeripheral("JC01B1B2C3D4E5F6");
        // At -80 this lock is below the filter's -70 bound, so only near may appear in a window.
        far.rssi = -80;
        near.advertise();
        far.advertise();
        final List<List<ZALDETODevice>> windows = new ArrayList<>();
        final List<Boolean> onMain = new ArrayList<>();
        ZALDETOScanner scanner = new ZALDETOScanner(new ZALDETOListener() {
            @Override
            public void onDeviceFind(List<ZALDETODevice> list) {
                windows.add(list);
                onMain.add(Looper.myLooper() == Looper.getMainLooper());
            }
        }, new ZALDETOFilter(UUID.toUpperCase(), -1, -1, -70), 1000L);
        long start = SystemClock.uptimeMillis();
        scanner.startScan();
        // Each pass sleeps 10 ms of real time and advances the main looper 200 ms, until three
        // windows arrive or 500 passes run out.
        for (int i = 0; i < 500 && windows.size() < 3; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        scanner.stopScan();
        assertTrue(windows.size() >= 3);
        // No more windows than whole seconds elapsed: at most one list per 1000 ms window.
        assertTrue(windows.size() <= (SystemClock.uptimeMillis() - start) / 1000);
        assertFalse(onMain.contains(false));
        int heard = 0;
        for (List<ZALDETODevice> list : windows) {
            assertTrue(list.size() <= 1);
            for (ZALDETODevice dev : list) {
                assertEquals(near.mac, dev.getMac());
                heard++;
            }
        }
        // Windows may be empty, but near must be heard in at least two of them.
        assertTrue(heard >= 2);
    }

    @Test
    public void stopRightAfterStartAndAgainEndsTheScan() throws Exception {
        new LockPeripheral("JC01A1B2C3D4E5F6").advertise();
        final List<List<ZALDETODevice>> windows = new ArrayList<>();
        ZALDETOScanner scanner = new ZALDETOScanner(new ZALDETOListener() {
            @Override
            public void onDeviceFind(List<ZALDETODevice> list) {
                windows.add(list);
            }
        }, new ZALDETOFilter(null), 100L);
        scanner.startScan();
        // Stopping right after starting, then again after 100 ms, must end the scan, and the
        // second stop must not throw.
        scanner.stopScan();
        Thread.sleep(100);
        scanner.stopScan();
        for (int i = 0; i < 5; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        // With a 100 ms window and a second of looper time pumped, a scan still running would have
        // delivered a list.
        assertTrue(windows.isEmpty());
    }
}
