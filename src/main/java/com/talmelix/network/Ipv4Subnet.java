/*
 * Parses and combines IPv4 addresses packed into one int with the first octet in the top byte, and
 * prefix masks in the same form; parseCidr fills both and clears host bits.
 */
package com.talmelix.network;

import android.util.Log;

import java.net.InetAddress;

public class Ipv4Subnet {

	public int address;
	public int mask;
	
	public InetAddress toInetAddress() {
		InetAddress addr = null;
		try {
			byte bytes[] = new byte[4];
			bytes[0] = (byte) (address >> 24);
			bytes[1] = (byte) (address >> 16);
			bytes[2] = (byte) (address >> 8);
			bytes[3] = (byte) address;
			addr = InetAddress.getByAddress(bytes);
		} catch (Exception e) {
		}
		return addr;
	}
	
	public void combine(Ipv4Subnet subnet) {
		address = ((~subnet.mask) & address) | subnet.address;
	}
	
	public boolean parseCidr(String cidr) {
		int s = cidr.indexOf('/');
		// Text without a slash leaves both fields unchanged and still counts as success.
		if (s == -1) return true;
		if (!parseAddress(cidr.substring(0, s))) return false;
		if (!parseMask(cidr.substring(s + 1))) return false;
		address &= mask;
		return true;
	}
	public boolean parseAddress(String addr) {
		try {
			address = 0;
			int start = 0;
			for (int i = 0; i < 4; i++) {
				address <<= 8;
				int end = (i == 3) ? addr.length() : addr.indexOf('.', start);
				if (end != -1) {
					address += Integer.parseInt(addr.substring(start, end));
					start = end + 1;
				}
			}
			return true;
		} catch (Exception e) {
			Log.d("Ipv4Subnet", "Unable to parse subnet addr" + addr, e);
			return false;
		}
	}
	public boolean parseMask(String maskStr) {
		try {
			int len = Integer.parseInt(maskStr);
			if (len < 0 || len  > 32) throw new RuntimeException(maskStr + " Mask out of range: " + len);
			// For 24, (1L<<24)-1 shifted left by 8 gives 0xFFFFFF00; the long shift lets 32 give
			// all ones.
			mask = (int) ((1L << len) -1);
			mask <<= (32 - len);
			return true;
		} catch (Exception e) {
			Log.d("Ipv4Subnet", "Unable to parse subnet mask " + maskStr, e);
			return false;
		}
	}

}
