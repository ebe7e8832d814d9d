/*
 * Holds one lock's identity and latest readings as a serializable value; the fields are public and
 * mutable, so JCLockerManager updates version and battery in place on the object its listeners
 * already hold.
 */
package com.zaldeto.jclocker;

import java.io.Serializable;

/**
 * 一把车位锁: sn is the advertised name (the imei) lowercased, version is "major.minor" of the
 * advert ("0.0" until an advert of the lock has been seen), battery is a percentage.
 */
public class JCLockerDevice implements Serializable {
    public String sn;
    public String version;
    public int battery;

    public JCLockerDevice(String sn, String version, int battery) {
        this.sn = sn;
        this.version = version;
        this.battery = battery;
    }

    @Override
    public String toString() {
        return "JCLockerDevice{sn=" + sn + ", version=" + version + ", battery=" + battery + "}";
    }
}
