/*
 * Runs a repeating BLE scan on its own HandlerThread. Scan callbacks turn each sighting into a
 * ZALDETODevice and post it to that thread, where it is parsed, filtered and stored by MAC. Every
 * interval, the stored set is handed to the listener on the main thread and cleared, and scanning
 * restarts. Because all map access runs on the handler thread, the map needs no locking.
 */
package com.zaldeto.api.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ZALDETOScanner {
	private ZALDETOListener _listener;
	private ZALDETOFilter _filter;
	/**
	 * A delay in milliseconds between reports; the two shorter constructors set it to 5000.
	 */
	private long _interval;
	/**
	 * A substring the device name must contain; null disables the name check.
	 */
	private String _nameFilter;
	private ScannerThread _thread;
	 
	public ZALDETOScanner(ZALDETOListener jl, ZALDETOFilter filter) {
		this(jl, filter, 5000);
	}
	
	public ZALDETOScanner(ZALDETOListener jl, ZALDETOFilter filter, long interval) {
		_listener = jl;
		_filter = filter;
		_interval = interval;
	}
	public ZALDETOScanner(ZALDETOListener jl, ZALDETOFilter filter, String nameFiler,long interval) {
		_listener = jl;
		_filter = filter;
		_nameFilter = nameFiler;
		_interval = interval;
	}
	
	/**
	 * Stops any earlier thread first, because a HandlerThread can be started only once.
	 */
	public void startScan() {
		stopScan();
		_thread = new ScannerThread();
		if (_thread != null) {
			_thread.startScan();
		}
	}
	
	public void stopScan() {
		if (_thread != null) {
			_thread.stopScan();
		}
	}
	
	private class ScannerThread extends HandlerThread implements BluetoothAdapter.LeScanCallback {
		private static final int ACTION_ADD = 0;
		private static final int ACTION_REPORT = 1;
		private static final int ACTION_CLOSE = 2;
		
		/**
		 * Volatile because onLeScan reads it from the Bluetooth callback thread. It stays null
		 * until onLooperPrepared runs and is set to null again in _close, so callbacks arriving
		 * outside that window are ignored.
		 */
		private volatile Handler _handlerThread = null;
		/**
		 * Keyed by MAC, so repeated sightings within one interval keep only the latest record.
		 */
		private Map<String, ZALDETODevice> _map = new HashMap<String, ZALDETODevice>();
		private BluetoothAdapter _adapter = BluetoothAdapter.getDefaultAdapter();
		private Handler _handlerMain = new Handler(Looper.getMainLooper());
		 private ScannerThread() {
			super("zaldeto");
		}
		
		public void startScan() {
			start();
		}
		
		public void stopScan() {
			// Posted at the front of the queue, so pending adds and reports do not run before the
			// close. getLooper waits for the looper, whose queue runs only after onLooperPrepared
			// has made the handler; once the thread has ended it is null and there is nothing to stop.
			Looper looper = getLooper();
			if (looper != null) {
				new Handler(looper).postAtFrontOfQueue(new Runnable() {
					@Override
					public void run() {
						_handlerThread.dispatchMessage(_handlerThread.obtainMessage(ACTION_CLOSE));
					}
				});
			}
		}
		
		@Override
		protected void onLooperPrepared() {
			_handlerThread = new Handler (getLooper()) {

				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case ACTION_ADD:
						_add(msg.obj);
						break;
					case ACTION_REPORT:
						_report();
						break;
					case ACTION_CLOSE:
						_close();
						break;
					}
				}
				
			};
			_adapter.startLeScan(this);
			_handlerThread.sendMessageDelayed(_handlerThread.obtainMessage(ACTION_REPORT), _interval);
		}

		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			Handler handler = _handlerThread;
			if (handler != null) {
				String name = device.getName();
				if(_nameFilter !=null&&name !=null){
					if(name.contains(_nameFilter)){
						ZALDETODevice zaldeto = new ZALDETODevice(device.getAddress(), device.getName(), rssi, scanRecord);
						handler.sendMessage(handler.obtainMessage(ACTION_ADD, zaldeto));
					}
				}else{
					ZALDETODevice zaldeto = new ZALDETODevice(device.getAddress(), device.getName(), rssi, scanRecord);
					handler.sendMessage(handler.obtainMessage(ACTION_ADD, zaldeto));
				}
				
			}
		}
		
		/**
		 * A null UUID means parsePack found the record too short, so such devices never reach the
		 * filter.
		 */
		private void _add(Object obj) {
			ZALDETODevice dev = (ZALDETODevice)obj;
			dev.parsePack();
			if (dev.getUUID() != null && _filter.isPass(dev)) {
				_map.put(dev.getMac(), dev);
			}
		}
		
		/**
		 * The values are copied into a new list before the map is cleared, because the listener
		 * reads the list later on the main thread. The next report is then scheduled, so reports
		 * repeat until close removes it.
		 */
		private void _report() {
			_adapter.stopLeScan(this);
			final List<ZALDETODevice> list = new ArrayList<ZALDETODevice>();
			Collection<ZALDETODevice> vc = _map.values();
			for (ZALDETODevice dev : vc) {
				list.add(dev);
			}
			_handlerMain.post(new Runnable() {
				@Override
				public void run() {
					_listener.onDeviceFind(list);
				}
				
			});
			_map.clear();
			_handlerThread.sendMessageDelayed(_handlerThread.obtainMessage(ACTION_REPORT), _interval);
			_adapter.startLeScan(this);
		}
		
		/**
		 * Removes pending adds and reports before quitting, so no further report reaches the
		 * listener.
		 */
		private void _close() {
			_adapter.stopLeScan(this);
			_handlerThread.removeCallbacksAndMessages(null);
			_handlerThread.getLooper().quit();
			_handlerThread = null;
			_handlerMain.removeCallbacksAndMessages(null);
			Looper.myLooper().quit();
			getLooper().quit();
		}
	}
}
