/*
 * Receives each batch of devices that the scanner has collected over one interval.
 */
package com.zaldeto.api.ble;

import java.util.List;

public interface ZALDETOListener {
	public void onDeviceFind(List<ZALDETODevice> list);
}
