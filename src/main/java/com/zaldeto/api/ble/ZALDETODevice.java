/*
 * Wraps one BLE scan result: the scanner builds it from the MAC, name, RSSI and raw advertisement
 * bytes, and parsePack then decodes the UUID, major, minor, power and bind status from fixed
 * offsets. Until parsePack succeeds, the UUID stays null and the numeric fields stay 0, which the
 * scanner uses to drop records that are too short. Power is decoded as a voltage-like value and
 * turned into a percentage by Utils.getPower.
 */
package com.zaldeto.api.ble;

import com.zaldeto.api.ble.utils.Utils;

import java.io.Serializable;
import java.util.UUID;

public class ZALDETODevice implements Serializable {
	private String _name;
    private String _mac;
    private String _uuid;
    private int _major;
    private int _minor;
    private int _rssi;
    /**
     * Raw scan record exactly as received; it is kept, not copied, and read again by packString.
     */
    private byte []_pack;
    /**
     * Read from byte 33 of the pack, but only when parsePack gets that far.
     */
    private int _isBind;
    /**
     * 电量,百分比然后只取整
     */
    private int _power;
    
    public ZALDETODevice(String mac, String name, int rssi, byte []pack) {
    	_name = name;
    	_mac = mac;
    	_rssi = rssi;
    	_pack = pack;
    }
    
    public void parsePack() {
        // UUID: 16 bytes from offset 9, Major: 2 bytes at offset 25, Minor: 2 bytes at offset 27
        // Power: 2 bytes at offset 34, so the pack must hold at least 36 bytes
        if (_pack == null || _pack.length < 36) {
            return;
        }
    	// Both halves are read big-endian, so bytes 9 to 24 map to the UUID in the order they
    	// appear in the pack.
    	long uuid_high = byteToLong(_pack, 9);
        long uuid_low = byteToLong(_pack, 9+8);
        short major = byteToShort(_pack, 25);
        short minor = byteToShort(_pack, 27);
        UUID uuid = new UUID(uuid_high, uuid_low);
        
        _uuid = uuid.toString();
        // byteToShort gives a signed short; masking makes, for example, 0xFFFF read as 65535
        // rather than -1.
        _major = major & 0xFFFF;
        _minor = minor & 0xFFFF;
        setPower();
    }
    
    /**
     * Only called from parsePack after the length check, so offsets 33 to 35 are in range.
     */
    private void setPower() {
        short power = byteToShort(_pack, 34);
        // The high bits give the whole units and the low nibble gives tenths. For bytes 0x00 0x62
        // this is 6 + 2/10 = 6.2, which getPower maps to about 66.7 and the cast truncates to 66.
        float p = (power >> 4) + (power & 0x0f)/10.f;
        _power = (int)Utils.getPower(p);
        /* 获取设备状态，1为绑定，0为解绑 */
        _isBind = _pack[33] & 0xFF;
    }
    
    public String getName() {
    	return _name;
    }
    
    public String getMac() {
    	return _mac;
    }
    
    public String getUUID() {
    	return _uuid;
    }
    
    public int getMajor() {
    	return _major;
    }
    
    public int getMinor() {
    	return _minor;
    }
    
    public int getRssi() {
    	return _rssi;
    }
    
    public int getPower() {
    	return _power;
    }
    
    public int getIsBind()
    {
    	return _isBind;
    }

    /**
     * Big-endian: b[offset] becomes the most significant byte. Each byte is masked first so sign
     * extension cannot set the upper bits.
     */
    private static long byteToLong(byte []b, int offset) {
    	
        long l0=b[offset+7]&0xff;
        long l1=b[offset+6]&0xff;
        long l2=b[offset+5]&0xff;
        long l3=b[offset+4]&0xff;
        long l4=b[offset+3]&0xff;
        long l5=b[offset+2]&0xff;
        long l6=b[offset+1]&0xff;
        long l7=b[offset+0]&0xff;
        l1<<=8;
        l2<<=16;
        l3<<=24;
        l4<<=8*4;
        l5<<=8*5;
        l6<<=8*6;
        l7<<=8*7;
        return l0 |l1 |l2 |l3 |l4 |l5 |l6 |l7;
    }
    
    /**
     * Big-endian two-byte read; the result is signed, so callers mask it when they need the
     * unsigned value.
     */
    private static short byteToShort(byte []b, int offset) {
    	short s0 = (short)(b[offset+1] & 0xff);
    	short s1 = (short)(b[offset+0] & 0xff);
    	s1 <<= 8;
    	return (short)(s1 | s0);
    }
    
    /**
     * The hash is taken from the MAC alone, so _mac must be non-null.
     */
    public int hashCode() {
    	return _mac.hashCode(); 
    }
    
    @Override
    public String toString() {
        return String.format("bledev:\n\tUUID:%s\n\tMajor:%d\n\tMinor:%d\n\tRssi:%d", _uuid, _major, _minor, _rssi);
    }
    
    /**
     * Each byte is written as unpadded lowercase hex followed by a space, so 0x05 shows as "5 "
     * and 0xAB as "ab ". A null pack gives an empty string.
     */
    public String packString() {
    	StringBuilder sb = new StringBuilder();
    	if (_pack!=null)
    	{
    		for (byte b : _pack) {
    			long l = b & 0XFF;
    			sb.append(Long.toHexString(l));
    			sb.append(" ");
    		}
    	}
    	return sb.toString();
    }
}
