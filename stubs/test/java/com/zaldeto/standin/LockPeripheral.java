/*
 * Stand-in for the physical parking lock (the BLE peripheral that the app reaches through
 * ZALDETOScanner, LockerClient and BleDeviceService), for tests and the start. It replaces the lock
 * hardware, on Robolectric's Bluetooth shadows: it advertises its imei as device name with the advert
 * ZALDETODevice.parsePack reads, accepts GATT connections, offers services f000eff0 and f000dff0,
 * answers the power and status reads and, after each command written to f000eff1, reports its status
 * on f000eff2 ("The lock protocol" in shared/PROJECT.md). Everything runs on the main looper.
 */
package com.zaldeto.standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.UUID;

/**
 * Use: new LockPeripheral("JC01A1B2C3D4E5F6"), advertise(); the app's scanner (its own thread, on
 * the fake clock) reports after shadowOf(getMainLooper()).idleFor(1 s) with short Thread.sleep
 * between rounds; connecting, reads, writes and notifications follow with an idle() of the main
 * looper. setState(..) changes the status and notifies it, written() lists the bytes written to
 * f000eff1, dropConnection() ends the link. LockerClient needs robolectric.bindRealServices=true.
 */
public class LockPeripheral {
    static final UUID LOCK_SERVICE = UUID.fromString("f000eff0-0451-4000-b000-000000000000");
    static final UUID CONTROL = UUID.fromString("f000eff1-0451-4000-b000-000000000000");
    static final UUID STATUS = UUID.fromString("f000eff2-0451-4000-b000-000000000000");
    static final UUID LORA = UUID.fromString("f000eff3-0451-4000-b000-000000000000");
    static final UUID POWER = UUID.fromString("f000eff4-0451-4000-b000-000000000000");
    static final UUID PASSWORD_SERVICE = UUID.fromString("f000dff0-0451-4000-b000-000000000000");
    static final UUID PASSWORD = UUID.fromString("f000dff1-0451-4000-b000-000000000000");
    static final UUID FACTORY = UUID.fromString("f000dff2-0451-4000-b000-000000000000");
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final String imei;
    public final String mac;
    /** advert: version major.minor, bind byte and signal; power (setPower) is advertised and read */
    public int major = 2;
    public int minor = 1;
    public int bind = 1;
    public int rssi = -60;
    private int power = 0x0063;

    private int lockState = 2;
    private int geomagnetic = 1;
    private boolean auto;
    private int autoTime;
    private final List<byte[]> written = new ArrayList<>();

    private final Handler main = new Handler(Looper.getMainLooper());
    private final BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic status;
    private BluetoothGattCharacteristic powerValue;
    private boolean connected;
    private boolean notifying;
    private boolean advertising;

    /** A lock named imei (e.g. "JC01A1B2C3D4E5F6"); its MAC is the imei less 4 chars in pairs. */
    public LockPeripheral(String imei) {
        this.imei = imei;
        StringBuilder sb = new StringBuilder();
        for (int i = 4; i + 1 < imei.length(); i += 2) {
            sb.append(sb.length() > 0 ? ":" : "").append(imei.substring(i, i + 2).toUpperCase());
        }
        mac = sb.toString();
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setName(imei);
        shadow.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt newGatt) {
                accept(newGatt);
            }
        });
    }

    /** Advertises every 200 ms (main looper time) to the LE scans registered with the adapter. */
    public void advertise() {
        if (!advertising) {
            advertising = true;
            main.post(advert);
        }
    }

    public void stopAdvertising() {
        advertising = false;
        main.removeCallbacks(advert);
    }

    private final Runnable advert = new Runnable() {
        @Override
        public void run() {
            // Only scans registered through the legacy LeScanCallback API, which the shadow
            // adapter lists here, receive this advert. A scan started through BluetoothLeScanner
            // with a ScanCallback never sees this stub, though it would see a real advertising
            // peripheral.
            ShadowBluetoothAdapter adapter = Shadow.extract(BluetoothAdapter.getDefaultAdapter());
            List<BluetoothAdapter.LeScanCallback> scans = Collections.emptyList();
            try {
                // the app's scanner starts and stops its scan on its own thread
                scans = new ArrayList<>(adapter.getLeScanCallbacks());
            } catch (ConcurrentModificationException e) {
                // heard next time
            }
            for (BluetoothAdapter.LeScanCallback scan : scans) {
                // The same rssi value goes out in every round, so the signal strength stays fixed
                // until a test assigns rssi. A real radio link reports a signal that varies from
                // one advert to the next.
                scan.onLeScan(device, rssi, scanRecord());
            }
            main.postDelayed(this, 200);
        }
    };

    /** The advert as ZALDETODevice.parsePack reads it: UUID 9..24, major, minor, bind 33, power 34..35. */
    public byte[] scanRecord() {
        byte[] r = new byte[62];
        byte[] head = {0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x02, 0x15};
        System.arraycopy(head, 0, r, 0, head.length);
        for (int i = 0; i < 8; i++) {
            r[9 + i] = (byte) (LOCK_SERVICE.getMostSignificantBits() >>> (56 - 8 * i));
            r[17 + i] = (byte) (LOCK_SERVICE.getLeastSignificantBits() >>> (56 - 8 * i));
        }
        r[25] = (byte) (major >> 8);
        r[26] = (byte) major;
        r[27] = (byte) (minor >> 8);
        r[28] = (byte) minor;
        r[29] = (byte) 0xC5;
        r[30] = 0x06;
        r[31] = (byte) 0xFF;
        r[33] = (byte) bind;
        r[34] = (byte) (power >> 8);
        r[35] = (byte) power;
        return r;
    }

    /** A new GATT client: offer the services, watch its callback, and connect shortly after. */
    private void accept(final BluetoothGatt newGatt) {
        final ShadowBluetoothGatt shadow = Shadow.extract(newGatt);
        app = shadow.getGattCallback();
        shadow.setGattCallback(relay);
        BluetoothGattService lock = new BluetoothGattService(LOCK_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        lock.addCharacteristic(characteristic(CONTROL, BluetoothGattCharacteristic.PROPERTY_WRITE));
        status = characteristic(STATUS, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        status.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        lock.addCharacteristic(status);
        lock.addCharacteristic(characteristic(LORA, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE));
        powerValue = characteristic(POWER, BluetoothGattCharacteristic.PROPERTY_READ);
        lock.addCharacteristic(powerValue);
        BluetoothGattService password = new BluetoothGattService(PASSWORD_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        password.addCharacteristic(characteristic(PASSWORD, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE));
        password.addCharacteristic(characteristic(FACTORY, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE));
        shadow.addDiscoverableService(lock);
        shadow.addDiscoverableService(password);
        shadow.allowCharacteristicNotification(status);
        gatt = newGatt;
        notifying = false;
        refresh();
        // after connectGatt has returned, as the radio would
        main.post(new Runnable() {
            @Override
            public void run() {
                if (gatt == newGatt && !shadow.isClosed()) {
                    shadow.notifyConnection(mac);
                }
            }
        });
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
        return new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
    }

    /** Passes every event on to the app's callback, noting connection, notification and writes. */
    private final BluetoothGattCallback relay = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int s, int newState) {
            if (g == gatt) {
                setConnected(newState == BluetoothProfile.STATE_CONNECTED);
            }
            app.onConnectionStateChange(g, s, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int s) {
            app.onServicesDiscovered(g, s);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int s) {
            app.onCharacteristicRead(g, c, s);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int s) {
            final byte[] value = c.getValue() == null ? new byte[0] : c.getValue().clone();
            if (CONTROL.equals(c.getUuid())) {
                written.add(value);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        command(value);
                    }
                });
            }
            // The app's write callback fires before the command takes effect. The state change and
            // its status notification run on a later pass of the main looper, so a test must idle
            // the looper again to see them.
            app.onCharacteristicWrite(g, c, s);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int s) {
            if (CLIENT_CONFIG.equals(d.getUuid()) && d.getCharacteristic() == status) {
                notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            app.onDescriptorWrite(g, d, s);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int value, int s) {
            app.onReadRemoteRssi(g, value, s);
        }
    };

    /** Keeps BluetoothManager.getConnectedDevices(GATT) (BleDeviceService.isConnected) in step. */
    private void setConnected(boolean on) {
        connected = on;
        BluetoothManager manager = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class);
        List<BluetoothDevice> devices = new ArrayList<>(manager.getConnectedDevices(BluetoothProfile.GATT));
        devices.remove(device);
        if (on) {
            devices.add(device);
        }
        ShadowBluetoothManager.reset();
        ShadowBluetoothManager shadow = Shadow.extract(manager);
        for (BluetoothDevice d : devices) {
            shadow.addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, d);
        }
    }

    /** 0x07 raise, 0x08 lower, 0x09 auto off/on, 0x0A seconds, 0x0B calibrate; then the status. */
    private void command(byte[] v) {
        if (v.length == 0) {
            return;
        }
        if (v[0] == 0x07) {
            lockState = 1;
        } else if (v[0] == 0x08) {
            lockState = 2;
        } else if (v[0] == 0x09 && v.length > 1) {
            auto = v[1] == 1;
        } else if (v[0] == 0x0A && v.length > 1) {
            autoTime = v[1] & 0xFF;
        } else if (v[0] == 0x0B) {
            geomagnetic = 0;
            main.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setState(lockState, 1, auto);
                }
            }, 1000);
        }
        notifyStatus();
    }

    /** Sets the status (lock 1..5, geomagnetic 0..6, auto up/down) and reports it if connected. */
    public void setState(int lockState, int geomagnetic, boolean auto) {
        this.lockState = lockState;
        this.geomagnetic = geomagnetic;
        this.auto = auto;
        notifyStatus();
    }

    private void notifyStatus() {
        refresh();
        if (connected && notifying) {
            app.onCharacteristicChanged(gatt, status, status.getValue());
        }
    }

    private void refresh() {
        if (status != null) {
            status.setValue(status());
            powerValue.setValue(new byte[]{(byte) (power >> 8), (byte) power});
        }
    }

    /** Battery voltage coded as in the advert: 0x0063 = 6.3 V. */
    public void setPower(int power) {
        this.power = power;
        refresh();
    }

    /** The lock goes out of range: the connection drops. */
    public void dropConnection() {
        if (connected) {
            ShadowBluetoothGatt shadow = Shadow.extract(gatt);
            shadow.notifyDisconnection(mac);
        }
    }

    public byte[] status() {
        return new byte[]{(byte) lockState, (byte) geomagnetic, (byte) (auto ? 1 : 0)};
    }

    /** Every value written to f000eff1, in order. */
    public List<byte[]> written() {
        return new ArrayList<>(written);
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isNotifying() {
        return notifying;
    }

    public int lockState() {
        return lockState;
    }

    public int geomagnetic() {
        return geomagnetic;
    }

    public boolean isAuto() {
        return auto;
    }

    public int autoTime() {
        return autoTime;
    }

    public BluetoothDevice device() {
        return device;
    }
}
