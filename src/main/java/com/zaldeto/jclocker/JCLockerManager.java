/*
 * Keeps a map of locks heard by a scan, connects one of them by deriving its MAC from the sn, and
 * turns LockerClient's broadcasts into listener calls. Control runs connectDevice, then
 * LockerClient.connect, then ACTION_GATT_SERVICES_DISCOVERED, then onServicesReady, which enables
 * status notification, reports the connection and requests power and status; the replies come back
 * as ACTION_DATA_READ_* broadcasts carrying hex text. device, mac and linked are the shared state:
 * device receives every reading, mac decides whether another lock is dropped first, and linked is
 * the lock reported connected. Every call needs the LockerClient service bound, checked by
 * bound(), and is skipped or retried until it is.
 */
package com.zaldeto.jclocker;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.zaldeto.api.ble.ZALDETODevice;
import com.zaldeto.api.ble.ZALDETOFilter;
import com.zaldeto.api.ble.ZALDETOListener;
import com.zaldeto.api.ble.ZALDETOScanner;
import com.zaldeto.api.lock.LockerClient;
import com.zaldeto.api.lock.utils.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 车位锁管理: finds locks with ZALDETOScanner, connects, writes and reads through LockerClient and
 * turns the GATT broadcasts of its BleDeviceService (Utils.ACTION_*) into listener callbacks, all on
 * the main thread. One lock is driven at a time, the one last passed to connectDevice.
 */
public class JCLockerManager implements ZALDETOListener {

    /** 锁的基本回调 */
    public interface JCLockerManagerListener {
        void lockerManagerDidDiscoverDevice(JCLockerDevice device);

        void lockerManagerDidRegisterDevice(boolean isSuccess);

        void lockerManagerDidConnectDevice(JCLockerDevice device);

        void lockerManagerDidDisConnectDevice(JCLockerDevice device, int code);

        void lockerManagerDidUpdateBattery(JCLockerDevice device, int battery);

        /** state: 1 升起, 2 降下, 3 外力碰撞, 4 升起受阻, 5 超时 */
        void lockerManagerDidUpdateState(JCLockerDevice device, int state);

        /** state: geomagnetic state (0 初始化/校准中, 1 无车, 2 有车, 3..6 errors) */
        void lockerManagerDidUpdateMagneticState(JCLockerDevice device, boolean isAutoUpDown, int state);
    }

    /** 扩展回调; none of the lock's reports in the protocol used here maps onto them */
    public interface JCLockerManagerExtendListener {
        void lockerManagerDidUpdateJura(JCLockerDevice device, boolean isJura);

        void lockerManagerDidUpdateRssi(JCLockerDevice device, int rssi);

        void lockerManagerDidUpdateThreshold(JCLockerDevice device, int rssi, int battery);

        void lockerManagerDidUpdateAutoFunctionTime(JCLockerDevice device, int seconds);
    }

    /**
     * Created lazily by getInstance and never cleared, so the receiver registered in the
     * constructor stays registered for the life of the process.
     */
    private static JCLockerManager instance;

    private final LockerClient client;
    /**
     * Main-looper handler: both the connect retry and the already-connected shortcut are posted
     * here, so the listener calls they lead to run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** locks seen by the scan: advertised name lowercased (the sn) -> its latest advert */
    private final Map<String, ZALDETODevice> found = new HashMap<>();
    private JCLockerManagerListener listener;
    private JCLockerManagerExtendListener extendListener;
    private ZALDETOScanner scanner;
    /** the lock asked for by connectDevice, and its MAC; linked: the lock reported connected */
    private JCLockerDevice device;
    private String mac;
    private JCLockerDevice linked;
    /**
     * sn of the latest connectDevice made while the service was unbound; connectRetry replays it,
     * so only the last requested lock gets connected.
     */
    private String pendingSn;

    /**
     * One manager for the app; it keeps the application context of the first call.
     *
     * @param debug a debug (logging) switch; this manager logs nothing, so it is not used
     */
    public static synchronized JCLockerManager getInstance(Context context, boolean debug) {
        // The check runs inside the synchronized method, so two threads calling at once still
        // create one manager and register one receiver.
        if (instance == null) {
            // The application context is kept, not the caller's, so the receiver is not tied to a
            // screen's lifetime; the context of later calls is ignored.
            instance = new JCLockerManager(context.getApplicationContext());
        }
        return instance;
    }

    private JCLockerManager(Context context) {
        client = LockerClient.getInstance(context);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Utils.ACTION_GATT_SERVICES_DISCOVERED);
        filter.addAction(Utils.ACTION_GATT_DISCONNECTED);
        filter.addAction(Utils.ACTION_DATA_READ_POWER);
        filter.addAction(Utils.ACTION_DATA_READ_LIFT_STATUS);
        // BleDeviceService sends these to this app's package only: on API 33+ the receiver is
        // registered as not exported, which still receives the app's own broadcasts.
        if (Build.VERSION.SDK_INT >= 33) {
            // receiver is a field initializer, and those run before the constructor body, so it is
            // already non-null here although it is declared further down.
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    public void setListener(JCLockerManagerListener listener) {
        this.listener = listener;
    }

    public void setExtendListener(JCLockerManagerExtendListener extendListener) {
        this.extendListener = extendListener;
    }

    /** Starts the scan once; it then reports every lock it hears in each 1 s window. */
    public synchronized void startScan() {
        if (scanner == null) {
            // No UUID is given to the filter, so which adverts belong to locks is decided by name
            // and MAC in onDeviceFind instead.
            scanner = new ZALDETOScanner(this, new ZALDETOFilter(null), 1000L);
            scanner.startScan();
        }
    }

    /** Stops the scan that startScan started, so that a later startScan starts a new one. */
    public synchronized void stopScan() {
        if (scanner != null) {
            scanner.stopScan();
            // Clearing the field is what lets a later startScan create a new scanner; otherwise
            // that call would do nothing.
            scanner = null;
        }
    }

    @Override
    public void onDeviceFind(List<ZALDETODevice> list) {
        for (ZALDETODevice dev : list) {
            String name = dev.getName();
            // A lock advertises its imei as its name, and its MAC is that name less 4 characters.
            if (name == null || name.length() < 6 || !macOf(name).equalsIgnoreCase(dev.getMac())) {
                continue;
            }
            String sn = name.toLowerCase();
            // The latest advert replaces the earlier one, so deviceOf afterwards reads the newest
            // version and power for this sn.
            found.put(sn, dev);
            JCLockerDevice lock = deviceOf(sn);
            // The lock being driven keeps its object: only its version is refreshed here, while
            // battery stays as last read over GATT.
            if (device != null && device.sn.equals(sn)) {
                device.version = lock.version;
            }
            if (listener != null) {
                // A new JCLockerDevice is passed for each advert, so listeners see one call per
                // lock per scan window.
                listener.lockerManagerDidDiscoverDevice(lock);
            }
        }
    }

    /**
     * Connects the lock sn (the lowercased imei), dropping another lock first; reported by
     * lockerManagerDidConnectDevice once its services are discovered.
     *
     * @param autoConnect kept for the callers' signature: the connection is always made directly
     */
    public void connectDevice(String sn, boolean autoConnect) {
        // Any pending retry is cancelled first so an older request cannot fire after this one.
        handler.removeCallbacks(connectRetry);
        if (!bound()) {
            // LockerClient binds BleDeviceService asynchronously: try again shortly.
            pendingSn = sn;
            // Repeats every 100 ms for as long as the service stays unbound, each time with the
            // latest pendingSn.
            handler.postDelayed(connectRetry, 100);
            return;
        }
        String lockMac = macOf(sn);
        device = deviceOf(sn);
        // mac is null before the first connect and after disconnect, so nothing is dropped then;
        // asking again for the same lock keeps its link.
        if (mac != null && !mac.equals(lockMac)) {
            client.disconnect();
        }
        mac = lockMac;
        if (client.isConnected(lockMac)) {
            // Posted rather than called directly so that lockerManagerDidConnectDevice always
            // arrives after connectDevice returns, as it does on the broadcast path.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onServicesReady();
                }
            });
        } else {
            // Completion is reported later, by ACTION_GATT_SERVICES_DISCOVERED in the receiver.
            client.connect(lockMac);
        }
    }

    private final Runnable connectRetry = new Runnable() {
        @Override
        public void run() {
            connectDevice(pendingSn, true);
        }
    };

    public void disconnect() {
        // A queued retry would otherwise reconnect the lock just dropped.
        handler.removeCallbacks(connectRetry);
        if (bound()) {
            client.disconnect();
        }
        // device is kept, so broadcasts arriving afterwards, including the disconnect itself, are
        // still handled and reported with it.
        mac = null;
    }

    public boolean isConnected(String sn) {
        // bound() is checked first because LockerClient throws until its service is bound; the
        // answer is false then.
        return bound() && client.isConnected(macOf(sn));
    }

    /** action: 1 升起, 2 降下 */
    public void sendAction(int action) {
        if (!bound()) {
            return;
        }
        // Any other action value is ignored.
        if (action == 1) {
            client.controlUp();
        } else if (action == 2) {
            client.controlDown();
        }
    }

    /** 自动升降开关: 0x09 then 0 (off) or 1 (on) */
    public void switchAutoFunction(boolean on) {
        writeControl(new byte[]{0x09, (byte) (on ? 1 : 0)});
    }

    /** 自动升降时间: 0x0A then the seconds in one byte (up to 255; the screen offers up to 240) */
    public void setAutoFunctionTime(int seconds) {
        // The cast keeps only the low 8 bits: 255 stays 255, 256 becomes 0 and 300 becomes 44.
        writeControl(new byte[]{0x0A, (byte) seconds});
    }

    /** 地磁校准: 0x0B */
    public void calibrationGeomagnetic() {
        writeControl(new byte[]{0x0B});
    }

    private void writeControl(byte[] command) {
        // Writes are dropped silently when the service is unbound or the control characteristic is
        // not available, for example before service discovery.
        if (!bound()) {
            return;
        }
        BluetoothGattCharacteristic control = client.getCharacteristic(Utils.control_service_uuid, Utils.control_character_uuid);
        if (control != null) {
            // The command is set on the characteristic object itself and then written, so the
            // write sends exactly these bytes.
            control.setValue(command);
            client.wirteCharacteristic(control);
        }
    }

    /** After service discovery: status notifications on, connected, then power and status read. */
    private void onServicesReady() {
        BluetoothGattCharacteristic status = client.getCharacteristic(Utils.devinfo_service_uuid, Utils.devinfo_character_uuid);
        if (status != null) {
            // Notification is enabled before the first status read, so later lift changes arrive
            // as ACTION_DATA_READ_LIFT_STATUS broadcasts without further reads.
            client.setCharacteristicNotification(status, true);
        }
        // linked is set before the listener runs, so a disconnect that follows reports this same
        // object.
        linked = device;
        if (listener != null) {
            listener.lockerManagerDidConnectDevice(device);
        }
        // The power and status replies come back as broadcasts handled in receiver, which updates
        // device.battery and reports the state.
        client.getDevciePower();
        if (status != null) {
            client.readCharacteristic(status);
        }
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts before any connectDevice are ignored, since there is no device to report
            // them against.
            if (device == null || action == null) {
                return;
            }
            // Parsed for every action; it is empty when EXTRA_DATA is absent, so the length checks
            // below skip readings that carry no data.
            int[] value = bytesOf(intent.getStringExtra(Utils.EXTRA_DATA));
            if (Utils.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                onServicesReady();
            } else if (Utils.ACTION_GATT_DISCONNECTED.equals(action)) {
                // Falls back to device when the link never completed, so the listener always gets
                // a non-null lock; the code passed is always 0.
                JCLockerDevice lock = linked != null ? linked : device;
                linked = null;
                if (listener != null) {
                    listener.lockerManagerDidDisConnectDevice(lock, 0);
                }
            } else if (Utils.ACTION_DATA_READ_POWER.equals(action) && value.length >= 2) {
                // Example: EXTRA_DATA "00 63 " gives [0x00, 0x63], combined big-endian into 0x0063
                // before conversion.
                device.battery = percentOf((value[0] << 8) | value[1]);
                if (listener != null) {
                    listener.lockerManagerDidUpdateBattery(device, device.battery);
                }
            } else if (Utils.ACTION_DATA_READ_LIFT_STATUS.equals(action) && value.length >= 3) {
                if (listener != null) {
                    // Byte 0 is the lift state, byte 1 the geomagnetic state, and byte 2 equal to
                    // 1 means automatic up/down is on; "01 01 00 " reports state 1, magnetic state
                    // 1 and automatic off.
                    listener.lockerManagerDidUpdateState(device, value[0]);
                    listener.lockerManagerDidUpdateMagneticState(device, value[2] == 1, value[1]);
                }
            }
        }
    };

    /** LockerClient throws NullPointerException until its service is bound. */
    private boolean bound() {
        try {
            // Any cheap call works as a probe; only NullPointerException counts as unbound, and
            // other exceptions propagate.
            client.getSupportedGattServices();
            return true;
        } catch (NullPointerException e) {
            return false;
        }
    }

    private JCLockerDevice deviceOf(String sn) {
        ZALDETODevice advert = found.get(sn);
        if (advert == null) {
            // No advert seen yet for this sn: version "0.0" and battery 0 until a scan or a GATT
            // power read fills them.
            return new JCLockerDevice(sn, "0.0", 0);
        }
        return new JCLockerDevice(sn, advert.getMajor() + "." + advert.getMinor(), advert.getPower());
    }

    /** "jc01a1b2c3d4e5f6" -> "A1:B2:C3:D4:E5:F6" */
    private static String macOf(String sn) {
        // Four characters of prefix are skipped; four or fewer give an empty MAC, and an odd
        // remainder loses its last character because only full pairs are copied.
        String hex = sn.length() > 4 ? sn.substring(4).toUpperCase() : "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            if (sb.length() > 0) {
                sb.append(':');
            }
            sb.append(hex, i, i + 2);
        }
        return sb.toString();
    }

    /** EXTRA_DATA is "%02X " per byte */
    private static int[] bytesOf(String data) {
        if (data == null || data.trim().length() == 0) {
            return new int[0];
        }
        // Splitting on runs of whitespace after trim absorbs the trailing space: "01 01 00 " gives
        // [1, 1, 0].
        String[] hex = data.trim().split("\\s+");
        int[] value = new int[hex.length];
        for (int i = 0; i < hex.length; i++) {
            value[i] = Integer.parseInt(hex[i], 16);
        }
        return value;
    }

    /** Power coding of the advert: 0x0063 = 6.3 V, then a percentage. */
    private static int percentOf(int power) {
        // The upper nibbles give volts and the low nibble tenths: 0x63 is 99, 99 >> 4 is 6 and 99
        // & 0x0f is 3, so 6.3 V; the float from Utils.getPower is truncated to int.
        return (int) com.zaldeto.api.ble.utils.Utils.getPower((power >> 4) + (power & 0x0f) / 10.f);
    }
}
