/*
 * Decides whether a scanned device is kept, checking in order its UUID (against a list, ignoring
 * case), then major, then minor, then minimum RSSI. Each check can be switched off: a null UUID
 * list, -1 for major or minor, or 0 for RSSI.
 */
package com.zaldeto.api.ble;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ZALDETOFilter {
	/**
	 * Null means any UUID passes; once appendUUID runs, the device must match one entry.
	 */
	private List<String> _uuidList = null;
	private int _major;
	private int _minor;
	private int _rssi;
	
	public ZALDETOFilter(String uuid, int major, int minor, int rssi) {
		if (uuid != null) {
			_uuidList = new ArrayList<String>();
			_uuidList.add(uuid);
		}
		_major = major;
		_minor = minor;
		_rssi = rssi;
	}
	
	public ZALDETOFilter(String uuid) {
		this(uuid, -1, -1, 0);
	}
	
	public void appendUUID(String uuid) {
		if (_uuidList == null) {
			_uuidList = new ArrayList<String>();
		}
		_uuidList.add(uuid);
	}
	
	/**
	 * Returns only the first entry. UUID.fromString throws IllegalArgumentException if that entry
	 * is not in UUID form.
	 */
	public UUID getUUID() {
		if (_uuidList == null) {
			return null;
		} else {
			String uuid = _uuidList.get(0);
			return UUID.fromString(uuid);
		}
	}
	
	public boolean isPass(ZALDETODevice dev) {
		return isPass(dev.getUUID(), dev.getMajor(), dev.getMinor(), dev.getRssi());
	}
	
	/**
	 * Returns false at the first check that fails. A null uuid never equals a list entry, so it
	 * fails whenever the list is set.
	 */
	public boolean isPass(String uuid, int major, int minor, int rssi) {
		if (_uuidList != null) {
			boolean cannotFind = true;
			for (String u : _uuidList) {
				if (u.equalsIgnoreCase(uuid)) {
					cannotFind = false;
					break;
				}
			}
			if (cannotFind) {
				return false;
			}
		}
		if (-1 == _major || major == _major) {
			
		} else {
			return false;
		}
		if (-1 == _minor || minor == _minor) {
			
		} else {
			return false;
		}
		// With a threshold of -70, an RSSI of -65 passes and -80 fails.
		if (_rssi == 0 || rssi >= _rssi) {
			
		} else {
			return false;
		}
			
		return true;
	}
}
