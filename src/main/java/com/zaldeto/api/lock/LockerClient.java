/*
 * Gives a single shared entry point to the lock over BLE. It binds BleDeviceService on creation
 * and forwards connection and GATT calls to it. Lock commands look up a characteristic by the
 * service and characteristic UUIDs in Utils, set its value and write it; if the lookup returns
 * null, nothing is sent. Binding is asynchronous, so the service reference is set only once
 * onServiceConnected has run.
 */
package com.zaldeto.api.lock;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.Toast;

import com.zaldeto.api.lock.service.BleDeviceService;
import com.zaldeto.api.lock.utils.Utils;

import java.util.List;

/**
 * 用于获取锁的相关设置
 */
public class LockerClient {
	/**
	 * Null until onServiceConnected runs and after onServiceDisconnected. Every forwarding method
	 * dereferences it directly, so calls must wait for the connection.
	 */
	private BleDeviceService mBleDeviceService;
	private Context context;
	/**
	 * Holds the result of bindService; onDestroy unbinds only when this is true.
	 */
	private boolean isBind = false;

	private static LockerClient lockerClient;

	/**
	 * Private; the constructor only requests the bind, and the service is delivered later through
	 * serviceConnection.
	 */
	private LockerClient(Context context) {
		this.context = context;
		Intent intent = new Intent();
		intent.setClass(context, BleDeviceService.class);
		isBind = context.bindService(intent, serviceConnection,
				Context.BIND_AUTO_CREATE);
	}

	/**
	 * Not synchronized. The Context from the first call is kept for every later call until onDestroy,
	 * after which the next call makes a new client that binds the service again.
	 */
	public static LockerClient getInstance(Context context) {
		if (lockerClient == null) {
			lockerClient = new LockerClient(context);
		}
		return lockerClient;
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The reference is kept even when initialize fails; the failure is only logged and
			// shown as a toast.
			mBleDeviceService = ((BleDeviceService.LocalBinder) service).getService();
			if (!mBleDeviceService.initialize()) {
				Utils.logi("Unable to initialize Bluetooth");
				Toast.makeText(context, "Unable to initialize Bluetooth", Toast.LENGTH_SHORT)
						.show();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mBleDeviceService = null;
		}
	};

	/**
	 * Closes the service before unbinding, and drops this client so that getInstance binds anew.
	 */
	public void onDestroy() {
		lockerClient = null;
		mBleDeviceService.close();
		if (isBind) {
			context.unbindService(serviceConnection);
			isBind = false;
		}
	}

	/**
	 * 连接到蓝牙设备
	 * 
	 * @param address
	 *            蓝牙的Mac地址
	 * 
	 * @return boolean 连接结果
	 */
	public boolean connect(String address) {
		// A null address shows a toast and returns false without reaching the service.
		boolean result = false;
		if (address == null) {
			Toast.makeText(context, "Mac地址不能为空!", Toast.LENGTH_SHORT).show();
		} else {
			result = mBleDeviceService.connect(address);
		}
		return result;
	}

	/** 断开蓝牙连接 */
	public void disconnect() {
		mBleDeviceService.disconnect();
	}

	/**
	 * 判断蓝牙模块是否处于连接状态
	 * 
	 * @return true:连接状态;false:断开状态
	 */
	public boolean isConnected(String address) {
		return mBleDeviceService.isConnected(address);
	}

	/** 获得服务列表 */
	public List<BluetoothGattService> getSupportedGattServices() {
		return mBleDeviceService.getSupportedGattServices();
	}

	/**
	 * 读取Rssi值
	 * 
	 */
	public boolean getRssiVal() {
		return mBleDeviceService.getRssiVal();
	}

	/**
	 * 根据服务Id和特征Id获得特征值
	 * @param service_uuid  服务id
	 * @param char_uuid 特征id
	 * @return 对应的特征
	 */
	public BluetoothGattCharacteristic getCharacteristic( String service_uuid,String char_uuid){
	
		return mBleDeviceService.getCharacteristerstic(service_uuid, char_uuid);
	}
	
	/** 读取特征值 
	* @param characteristic
	* 
	* 当前特征为可读特征
	*/
	public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
		mBleDeviceService.readCharacteristic(characteristic);
	}

	/** 写入特征值 */
	public void wirteCharacteristic(BluetoothGattCharacteristic characteristic) {
		mBleDeviceService.writeCharacteristic(characteristic);
	}

	/** 设置通知 */
	public void setCharacteristicNotification(
			BluetoothGattCharacteristic characteristic, boolean enabled) {
		mBleDeviceService.setCharacteristicNotification(characteristic, enabled);
	}

	
	/** 
	 * 
	 * 密码写入
	 * 
	 */
	public void writeLockerPassWord(byte[] password){
		// For example, the password {1, 2, 3} is sent as {3, 1, 2, 3}.
		BluetoothGattCharacteristic mpasswdCharacteristic=getCharacteristic(Utils.password_service_uuid, Utils.password_character_uuid);
		if(mpasswdCharacteristic!=null){
			// 第一个字节为密码长度，其后为密码
			byte[]buf = new byte[password.length+1];
			buf[0]=(byte)password.length;
			for(int i=0;i<password.length;i++){
				buf[i+1] = password[i];
			}
		mpasswdCharacteristic.setValue(buf);
		wirteCharacteristic(mpasswdCharacteristic);
		}
	}
	/** 升起 */
	public void controlUp(){
		// Sends the single byte 0x07 to the control characteristic.
		BluetoothGattCharacteristic mupCharacteristic=getCharacteristic(Utils.control_service_uuid, Utils.control_character_uuid);
		if(mupCharacteristic!=null){
			/** up **/
			byte[] UP = new byte[1];
			UP[0] = 0x07;
			mupCharacteristic.setValue(UP);
			wirteCharacteristic(mupCharacteristic);
			return;
		}		
	}
	
	/** 降下 */
	public void controlDown() {
		// Sends the single byte 0x08 to the same control characteristic that controlUp uses.
		BluetoothGattCharacteristic mdownCharacteristic=getCharacteristic(Utils.control_service_uuid, Utils.control_character_uuid);
		if(mdownCharacteristic!=null){
			/** down **/
			byte[] DOWN = new byte[1];
			DOWN[0] = 0x08;
			mdownCharacteristic.setValue(DOWN);
			wirteCharacteristic(mdownCharacteristic);
			return;
		}	
		
	}
	/**
	 * 获取锁的电量
	 */
	public void getDevciePower(){
		// Only requests a read from the device information service; this method returns no value.
		BluetoothGattCharacteristic powerCharacteristic=getCharacteristic(Utils.devinfo_service_uuid, Utils.power_character_uuid);
		if(powerCharacteristic!=null){
			readCharacteristic(powerCharacteristic);
		}
		
	}
	
	/**
	 * 通过Lora或遥控控制锁
	 */
	public void controlLoraOrRemote(byte[] control) {
		// The caller's bytes are written exactly as given; no length prefix or framing is added,
		// unlike the password write.
		BluetoothGattCharacteristic characteristic = getCharacteristic(
				Utils.control_service_uuid,
				Utils.lora_character_uuid);
		if (characteristic != null) {
			characteristic.setValue(control);
			wirteCharacteristic(characteristic);
		}
	}
	
}
