/*
 * Wraps a single GATT connection to a remote Bluetooth LE device and reports every result as a
 * broadcast limited to this app's package. A client binds, gets the instance through LocalBinder
 * and calls initialize to get the adapter, then calls connect with an address. When the link comes
 * up, the callback starts service discovery. After the services-discovered broadcast,
 * characteristics can be looked up, then read, written or subscribed to. Results arrive
 * asynchronously in mGattCallback, which turns values into hex text and picks the broadcast action
 * from the characteristic UUID. mBluetoothGatt is shared by the public methods and the callback,
 * and both close and a disconnection clear it.
 */
package com.zaldeto.api.lock.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.zaldeto.api.lock.utils.Utils;

import java.util.List;
import java.util.UUID;

/**
 * Bluetooth api
 */
@SuppressLint("NewApi")
public class BleDeviceService extends Service{

	/**
	 * Set by initialize and null until then; every GATT operation below checks it and does nothing
	 * while it is null.
	 */
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Address of the last new connection, compared in connect to decide whether the existing
	 * handle can be reused.
	 */
	private String mBluetoothDeviceAddress;
	/**
	 * The current GATT handle: null before connect, after close, and after the disconnect callback
	 * for this same handle.
	 */
	private BluetoothGatt mBluetoothGatt;
	private BluetoothDevice device;
	/**
	 * Only ever set to connecting by connect and back to disconnected by the callback; no
	 * connected value is recorded.
	 */
	private int mConnectionState = STATE_DISCONNECTED;
	
	private static final int STATE_DISCONNECTED = 0;
	private static final int STATE_CONNECTING = 1;
	
    /**
     * Standard client characteristic configuration descriptor, written to turn notifications on or
     * off for a characteristic.
     */
    protected static final UUID CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID = UUID
            .fromString("00002902-0000-1000-8000-00805f9b34fb");
	
	/**
	 * Lets a client bound in the same process get this service instance directly.
	 */
	public class LocalBinder extends Binder{
		public BleDeviceService getService(){
			return BleDeviceService.this;
		}	
	}
	private final IBinder mBinder = new LocalBinder();
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	/**
	 * Must run before connect; returning false means no adapter was found, and later calls will be
	 * refused.
	 */
	public boolean initialize(){
		mBluetoothAdapter = Utils.getBluetoothAdapter(this);
		if(mBluetoothAdapter==null){
			Utils.loge("BleDeviceSerivice initialize mBluetoothAdapter is numm");
			return false;
		}
		return true;
	}
	
	/**
	 * Returns true once a connection attempt has started, not when the link is up; the
	 * ACTION_GATT_CONNECTED broadcast reports that.
	 */
	public boolean connect(final String address) {
	     if (mBluetoothAdapter == null || address == null || address.length() == 0) {
	    	 Utils.loge("BluetooothAdapter not initialize or unspecified address");
	            return false;
	        }
	        // Same address with a live handle, for example a second connect to the same lock:
	        // reconnect on the existing handle instead of creating a new one.
	        if (mBluetoothDeviceAddress != null 
	                && address.equals(mBluetoothDeviceAddress)
	                && mBluetoothGatt != null) {
	            if (mBluetoothGatt.connect()) {
	                mConnectionState = STATE_CONNECTING;
	                return true;
	            } else {
	                return false;
	            }
	        }
	        device = mBluetoothAdapter.getRemoteDevice(address);
	        if (device == null) {
	        	Utils.logi("device not find,unbale to connect");
	        	return false;
	        }
	        // The old handle is released before a new one is created so that only one GATT client
	        // is held at a time.
	        close();
	        // autoConnect is false, so this is a single direct attempt rather than waiting for the
	        // device to come into range.
	        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
	        mBluetoothDeviceAddress = address;
	        mConnectionState = STATE_CONNECTING;
	        return true;
	    }
	  
	/**
	 * Only requests disconnection; the handle is closed and cleared later in
	 * onConnectionStateChange.
	 */
	public void disconnect() {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Utils.loge("BluetoothAdapter not initialized");
			return;
		}
		mBluetoothGatt.disconnect();
	}

	/**
	 * Asks the system for every device with a GATT connection, independent of this service's own
	 * handle, so a link opened elsewhere in the process also counts. MAC addresses are compared
	 * case-insensitively.
	 */
	public boolean isConnected(String deviceMac){
		BluetoothManager mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		List<BluetoothDevice> deviceList = mBluetoothManager.getConnectedDevices(BluetoothGatt.GATT);
		boolean connected = false;
		for (BluetoothDevice device : deviceList) {
			if(deviceMac.equalsIgnoreCase(device.getAddress())){
				connected = true;
				break;
			}

		}
		return connected;
	}
	/**
	 * Calling this again does nothing, because the field is already null.
	 */
	public void close() {
    	if(mBluetoothGatt != null){
    		mBluetoothGatt.close();
    		mBluetoothGatt = null;
    	}
	} 
	/**
	 * setPackage keeps the broadcast inside this app; receivers must register for the action
	 * string.
	 */
	private void broadcastUpdate(String action) {
		final Intent intent = new Intent(action);
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	
    /**
     * Only meaningful after the services-discovered broadcast, and null while there is no handle.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        return mBluetoothGatt == null ? null : mBluetoothGatt.getServices();
    }
    
    /**
     * True only means the request was queued; the value comes later through onReadRemoteRssi as
     * ACTION_DATA_GET_RSSI.
     */
    public boolean getRssiVal(){
    	return mBluetoothGatt == null ? false:mBluetoothGatt.readRemoteRssi();
    }
    
    /**
     * The service UUID is matched ignoring case, but the characteristic UUID must match
     * UUID.toString exactly, so it has to be lowercase. If several match, the last one is kept.
     * With no handle the service list is null, the exception is swallowed and null is returned.
     */
    public BluetoothGattCharacteristic getCharacteristerstic(String service_uuid,String char_uuid){
		BluetoothGattCharacteristic characteristic = null;
		final List<BluetoothGattService> gattServices = getSupportedGattServices();
		try {
			for(int i=0;i<gattServices.size();i++){
				int characteristic_size = gattServices.get(i).getCharacteristics().size();
				if(gattServices.get(i).getUuid().toString().equalsIgnoreCase(service_uuid)){
					for(int j=0;j<characteristic_size;j++){
						UUID uuid = gattServices.get(i).getCharacteristics().get(j).getUuid();
						if(uuid.toString().equals(char_uuid)){
							characteristic = gattServices.get(i).getCharacteristics().get(j);
						}
					}
				}
			}
		} catch (Exception e) {
		}

		return characteristic;
    }
    
    /**
     * Asynchronous; the value is delivered through onCharacteristicRead as a broadcast chosen by
     * UUID.
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
        	Utils.loge("BluetoothAdapter not initialized");
            return;
        }
        mBluetoothGatt.readCharacteristic(characteristic);
    }
    
    
    /**
     * Sends whatever value the caller already set on the characteristic; completion is reported
     * through onCharacteristicWrite.
     */
    public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
    	if (mBluetoothAdapter == null || mBluetoothGatt == null) {
    		Utils.logi("BluetoothAdapter not initialized");
    		return;
    	}
    	mBluetoothGatt.writeCharacteristic(characteristic);
	}
    
	/**
	 * The characteristic must carry the configuration descriptor, otherwise clientConfig is null.
	 * Both the remote descriptor write and the local notification flag are needed for
	 * onCharacteristicChanged to fire.
	 */
	public void setCharacteristicNotification(
			BluetoothGattCharacteristic characteristic, boolean enabled) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Utils.loge("BluetoothAdapter not initialized");
			return;
		}
		if(enabled){
			BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);
			clientConfig.setValue(enabled?BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE:BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			mBluetoothGatt.writeDescriptor(clientConfig);
			mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
		}else{
			BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);
			clientConfig.setValue(enabled?BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE:BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			mBluetoothGatt.writeDescriptor(clientConfig);
			mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
		}
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			String intentAction;
			// Discovery starts as soon as the link is up; ACTION_GATT_SERVICES_DISCOVERED follows
			// from onServicesDiscovered.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				intentAction = Utils.ACTION_GATT_CONNECTED;
		          gatt.discoverServices();
		          broadcastUpdate(intentAction);
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				intentAction = Utils.ACTION_GATT_DISCONNECTED;
		          mConnectionState = STATE_DISCONNECTED;
		          broadcastUpdate(intentAction);
		          gatt.close();
		          // The comparison stops a late callback from an older handle from clearing a
		          // newer connection.
		          if(mBluetoothGatt==gatt){
		        	  mBluetoothGatt.close();
		        	  mBluetoothGatt = null;
		          }
			}
		}
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// On failure there is no broadcast, so listeners waiting for discovery receive
			// nothing.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate(Utils.ACTION_GATT_SERVICES_DISCOVERED);

			} else {
				Utils.logi("onServicesDiscovered receiver:" + status);
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {

				// Each byte becomes two uppercase hex digits and a space: bytes 0x01 and 0xAB give
				// "01 AB ", with a trailing space.
				byte[] value = characteristic.getValue();
				if (value != null) {
					if (value != null && value.length > 0) {
						final StringBuilder stringBuilder = new StringBuilder(value.length);
						for(byte byteChar : value)
							stringBuilder.append(String.format("%02X ", byteChar));
						
						// The characteristic UUID selects the action; a UUID that matches none of
						// the listed ones is read but never broadcast.
						if (characteristic.getUuid().toString().equals(Utils.password_character_uuid)) {
							Intent intent = new Intent(Utils.ACTION_DATA_READ_PASSWD);
							intent.setPackage(getPackageName());
							intent.putExtra(Utils.EXTRA_DATA, stringBuilder.toString());
							sendBroadcast(intent);
						}else if(characteristic.getUuid().toString().equals(Utils.devinfo_character_uuid)){
							Intent intent = new Intent(Utils.ACTION_DATA_READ_LIFT_STATUS);
							intent.setPackage(getPackageName());
							intent.putExtra(Utils.EXTRA_DATA, stringBuilder.toString());
							sendBroadcast(intent);
						}else if (characteristic.getUuid().toString().equals(Utils.factory_character_uuid)) {
							Intent intent = new Intent(Utils.ACTION_DATA_READ_FACTORY);
							intent.setPackage(getPackageName());
							intent.putExtra(Utils.EXTRA_DATA, stringBuilder.toString());
							sendBroadcast(intent);
						}else if (characteristic.getUuid().toString().equals(Utils.lora_character_uuid)) {
							Intent intent = new Intent(Utils.ACTION_DATA_READ_LOAR);
							intent.setPackage(getPackageName());
							intent.putExtra(Utils.EXTRA_DATA, stringBuilder.toString());
							sendBroadcast(intent);
						}else if (characteristic.getUuid().toString().equals(Utils.power_character_uuid)) {
							Intent intent = new Intent(Utils.ACTION_DATA_READ_POWER);
							intent.setPackage(getPackageName());
							intent.putExtra(Utils.EXTRA_DATA, stringBuilder.toString());
							sendBroadcast(intent);
						}
					}
				} else
				Utils.logi("read null ");
			} else {
				Utils.logi("CharacteristicRead Failure");
			}
		}
		
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			// Write confirmations carry no data; only the action tells which characteristic was
			// written.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				if (characteristic.getUuid().toString().equals(Utils.password_character_uuid)){
					Intent intent = new Intent(Utils.ACTION_DATA_WRITE_PASSWD);
					intent.setPackage(getPackageName());
					sendBroadcast(intent);
				}
				else if(characteristic.getUuid().toString().equals(Utils.control_character_uuid)){
					Intent intent = new Intent(Utils.ACTION_DATA_WRITE_CONTROL);
					intent.setPackage(getPackageName());
					sendBroadcast(intent);
				}else if (characteristic.getUuid().toString().equals(Utils.factory_character_uuid)){
					Intent intent = new Intent(Utils.ACTION_DATA_WRITE_FACTORY);
					intent.setPackage(getPackageName());
					sendBroadcast(intent);
				}
				else if(characteristic.getUuid().toString().equals(Utils.lora_character_uuid)){
					Intent intent = new Intent(Utils.ACTION_DATA_WRITE_LOAR);
					intent.setPackage(getPackageName());
					sendBroadcast(intent);
				}
			}else{
				Utils.logi("CharacteristicWrite Failure");
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			// Notifications use the same hex format, but only the devinfo characteristic is
			// forwarded, under the same action as a read of it.
			byte[] value = characteristic.getValue();
			if (value != null) {
				if (value != null && value.length > 0) {
					final StringBuilder stringBuilder = new StringBuilder(value.length);
					for(byte byteChar : value)
						stringBuilder.append(String.format("%02X ", byteChar));
				
					if(characteristic.getUuid().toString().equals(Utils.devinfo_character_uuid)){
						Intent intent = new Intent(Utils.ACTION_DATA_READ_LIFT_STATUS);
						intent.setPackage(getPackageName());
						intent.putExtra(Utils.EXTRA_DATA, stringBuilder.toString());
						sendBroadcast(intent);
					}
				}
			}
		}
		
		@Override
	    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			// Sent whatever the status is; the extra is an int RSSI, unlike the string extras
			// above.
			Intent intent = new Intent(Utils.ACTION_DATA_GET_RSSI);
			intent.setPackage(getPackageName());
			intent.putExtra(Utils.EXTRA_DATA, rssi);
			sendBroadcast(intent);
		}

	};

}
