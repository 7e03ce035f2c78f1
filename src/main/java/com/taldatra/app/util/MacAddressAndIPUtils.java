/*
 * Walks the device's network interfaces in enumeration order. getMACAddresses collects every
 * interface that reports a hardware address, while getIPAddress stops at the first address of the
 * wanted family. Both return an empty string rather than throw when the interfaces cannot be
 * listed.
 */
package com.taldatra.app.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Hardware and IP addresses of the device's network interfaces, for the environment info sent
 * with a registration.
 */
public final class MacAddressAndIPUtils {

    private MacAddressAndIPUtils() {}

    /**
     * The MAC addresses of the interfaces that have one, as "name=aa:bb:cc:dd:ee:ff" joined by
     * commas; empty when none can be read (Android 6 and later hide them from apps).
     */
    public static String getMACAddresses() {
        StringBuilder sb = new StringBuilder();
        try {
            // getNetworkInterfaces may return null, and Collections.list then throws the
            // NullPointerException caught below.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = ni.getHardwareAddress();
                if (mac == null || mac.length == 0) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(ni.getName()).append('=');
                for (int i = 0; i < mac.length; i++) {
                    // Formatter treats a byte as unsigned for %x, so -1 prints as "ff", and the
                    // zero padding makes 10 print as "0a".
                    sb.append(String.format("%02x", mac[i]));
                    if (i < mac.length - 1) {
                        sb.append(':');
                    }
                }
            }
        } catch (SocketException | NullPointerException e) {
            // no interfaces to list
        }
        return sb.toString();
    }

    /**
     * The first non-loopback IPv4 (useIPv4) or IPv6 address, without an IPv6 zone suffix; empty
     * when there is none.
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
                    // Loopback addresses are always skipped; with useIPv4 false, only non-IPv4
                    // addresses, that is IPv6, pass.
                    if (addr.isLoopbackAddress() || (addr instanceof Inet4Address) != useIPv4) {
                        continue;
                    }
                    String s = addr.getHostAddress();
                    // Everything from '%' on, the scope that an IPv6 link-local address carries,
                    // is cut off.
                    int zone = s.indexOf('%');
                    return zone < 0 ? s : s.substring(0, zone);
                }
            }
        } catch (SocketException | NullPointerException e) {
            // no interfaces to list
        }
        return "";
    }
}
