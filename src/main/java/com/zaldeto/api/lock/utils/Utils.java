/*
 * Gathers the shared constants and small helpers for the lock's Bluetooth LE layer: GATT service
 * and characteristic UUID strings, connection-state codes, broadcast action names with one extra
 * key, a log tag with two log wrappers, and a lookup of the system Bluetooth adapter. Everything
 * is static, so callers use the values without creating an instance, and senders and receivers of
 * the broadcasts must use these same strings.
 */
package com.zaldeto.api.lock.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.util.Log;

/**
 * 帮助类
 */
public class Utils {
    public final static String SHARE_NAME = "Characteristic";
    public final static String devinfo_service_uuid     ="f000eff0-0451-4000-b000-000000000000"; // 设备信息服务
    public final static String control_service_uuid     ="f000eff0-0451-4000-b000-000000000000"; // 控制服务
    public final static String password_service_uuid    = "f000dff0-0451-4000-b000-000000000000"; // 密码服务
    public final static String devinfo_character_uuid   = "f000eff2-0451-4000-b000-000000000000"; // 设备信息性状
    public final static String factory_character_uuid   = "f000dff2-0451-4000-b000-000000000000"; // 出厂
    /**
     * The bind characteristic reuses the factory UUID, so binding and factory operations address
     * the same characteristic.
     */
    public final static String device_bind_character_uuid=factory_character_uuid;
    public final static String control_character_uuid   = "f000eff1-0451-4000-b000-000000000000"; // 控制指令
    public final static String password_character_uuid  = "f000dff1-0451-4000-b000-000000000000"; // 密码数据
    public final static String lora_character_uuid      = "f000eff3-0451-4000-b000-000000000000"; // LORA 数据
    public final static String power_character_uuid     = "f000eff4-0451-4000-b000-000000000000"; // 获取电量
    public final static String message_character_uuid   = "f000fff1-0451-4000-b000-000000000000"; // 发送短信,打电话,振动马达

    /** 连接状态 */
    public final static int STATE_DISCONNECTED = 0x00;
    /**
     * Codes 0, 1 and 2 stand for disconnected, connecting and connected.
     */
    public final static int STATE_CONNECTING = 0x01;
    public final static int STATE_CONNECTED = 0x02;
    /**
     * Each action string is prefixed with the package name, and a receiver matches only the exact
     * string, so intent filters should use these constants.
     */
    public final static String ACTION_GATT_CONNECTED        =
            "com.zaldeto.api.lock.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED     =
            "com.zaldeto.api.lock.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED  =
            "com.zaldeto.api.lock.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_WRITE_OK         =
            "com.zaldeto.api.lock.ACTION_DATA_WRITE_OK";
    public final static String ACTION_DATA_AVAILABLE        =
            "com.zaldeto.api.lock.ACTION_DATA_AVAILABLE";
    public final static String ACTION_DATA_GET_RSSI             =
            "com.zaldeto.api.lock.ACTION_DATA_GET_RSSI";
    public final static String ACTION_DATA_WRITE_FACTORY        =
            "com.zaldeto.api.lock.ACTION_DATA_WRITE_FACTORY";
    public final static String ACTION_DATA_WRITE_CONTROL        =
            "com.zaldeto.api.lock.ACTION_DATA_WRITE_CONTROL";
    public final static String ACTION_DATA_WRITE_PASSWD         =
            "com.zaldeto.api.lock.ACTION_DATA_PASSWD";
    public final static String ACTION_DATA_WRITE_LOAR           =
            "com.zaldeto.api.lock.ACTION_DATA_WRITE_LOAR";
    public final static String ACTION_DATA_READ_FACTORY         =
            "com.zaldeto.api.lock.ACTION_DATA_READ_FACTORY";
    public final static String ACTION_DATA_READ_LIFT_STATUS     =
            "com.zaldeto.api.lock.ACTION_DATA_LIFT_STATUS";
    public final static String ACTION_DATA_READ_POWER           =
            "com.zaldeto.api.lock.ACTION_DATA_READ_POWER";
    public final static String ACTION_DATA_READ_PASSWD          =
            "com.zaldeto.api.lock.ACTION_DATA_READ_PASSWD";
    public final static String ACTION_DATA_READ_LOAR            =
            "com.zaldeto.api.lock.ACTION_DATA_READ_LOAR";
    /**
     * Key for attaching a payload to an intent sent with one of the actions above.
     */
    public final static String EXTRA_DATA = "com.zaldeto.api.lock.EXTRA_DATA";

    /**
     * One tag for both wrappers, so filtering logcat by it shows every message from them.
     */
    private static final String TAG = "locker";

    /**
     * Writes at error priority, the same as loge.
     */
    public static void logi(String msg){
        Log.e(TAG, msg);
    }
    public static void loge(String msg){
        Log.e(TAG,msg);
    }

    /**
     * -获取bluetoothAdapter
     */
    public static BluetoothAdapter getBluetoothAdapter(Context context)
    {
        // getSystemService can return null when the service isn't available, so the result is
        // checked before asking it for an adapter.
        BluetoothManager manager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
        // Returns null when there is no manager, and getAdapter can also return null on hardware
        // without Bluetooth, so callers must check.
        return manager==null?null:manager.getAdapter();
    }
}
