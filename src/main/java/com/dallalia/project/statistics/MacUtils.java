/*
 * Returns a device MAC address as uppercase hex with no separators. On API 23 and newer it scans
 * the network interfaces and prefers wlan0 over eth0. On older versions it reads the Wi-Fi
 * connection info and strips the colons. Each address it finds is also written to Logcat.
 */
package com.dallalia.project.statistics;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class MacUtils {

	protected static final String TAG = "MacUtils";

	public static String getLocalMacAddress(Context context) {
		String macAddress = null;
		// From API 23 the Wi-Fi connection info no longer reports the real hardware address, so
		// the interface list is read instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			macAddress = getMachineHardwareAddress();
		} else {
			WifiManager wifiMan = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiMan != null ? wifiMan.getConnectionInfo() : null;
			macAddress = wifiInfo != null ? wifiInfo.getMacAddress() : null;
			if (macAddress != null) {
				macAddress = macAddress.replace(":", "");
				macAddress = macAddress.toUpperCase();
			}
			safeLogMacAddress("getConnectionInfo", macAddress);
		}
		return macAddress;
	}

	/**
	 * A null address is logged as an empty value instead of the text "null".
	 */
	private static void safeLogMacAddress(String macType, String macAddress) {
		String macLog = String.format("macType=%s, macAddress=%s", macType,
				macAddress != null ? macAddress : "");
		Log.i(TAG, macLog);
	}

	private static String getMachineHardwareAddress() {
		Enumeration<NetworkInterface> interfaces = null;
		try {
			interfaces = NetworkInterface.getNetworkInterfaces();
		} catch (SocketException ex) {
			ex.printStackTrace();
		}
		if (interfaces == null) {
			return null;
		}

		String wlan0_address = null;
		String eth0_address = null;
		// Only interfaces named exactly wlan0 or eth0 count, and if a name appears twice the later
		// one wins. A SocketException on one interface is printed and the scan goes on.
		while (interfaces.hasMoreElements()) {
			NetworkInterface nif = interfaces.nextElement();
			if (nif == null)
				continue;
			try {
				String name = nif.getName();
				if (name.equals("wlan0")) {
					wlan0_address = bytesToString(nif.getHardwareAddress());
				}
				if (name.equals("eth0")) {
					eth0_address = bytesToString(nif.getHardwareAddress());
				}
			} catch (SocketException ex) {
				ex.printStackTrace();
			}
		}
		safeLogMacAddress("wlan0", wlan0_address);
		safeLogMacAddress("eth0", eth0_address);

		// wlan0 takes priority; null means neither interface reported a usable address.
		if (wlan0_address != null)
			return wlan0_address;
		if (eth0_address != null)
			return eth0_address;

		return null;
	}

	/**
	 * Turns each byte into two uppercase hex digits, so {0x0A, (byte)0xBC} gives "0ABC". %02X
	 * prints a negative byte in its unsigned form, so no masking is needed. A null or empty array
	 * gives null.
	 */
	private static String bytesToString(byte[] mac_bytes) {
		if (mac_bytes == null || mac_bytes.length == 0) {
			return null;
		}
		StringBuilder buf = new StringBuilder();
		for (byte b : mac_bytes) {
			buf.append(String.format("%02X", b));
		}
		return buf.toString();
	}
}
