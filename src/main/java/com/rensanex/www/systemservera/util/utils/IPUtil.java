package com.rensanex.www.systemservera.util.utils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class IPUtil {
    private static final String IPV4_RULE = "((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)";

    /**
     * The address of a dotted IPv4 text such as "192.168.1.10"; null for anything else (no name
     * is looked up).
     */
    public static Inet4Address getIPv4Address(String text) {
        if (text == null || !text.matches(IPV4_RULE)) {
            return null;
        }
        try {
            return (Inet4Address) InetAddress.getByName(text);
        } catch (UnknownHostException e) {
            return null;
        }
    }

    /**
     * The prefix length of a dotted mask: "255.255.255.0" gives 24. An invalid or non-contiguous
     * mask gives 0.
     */
    public static int maskStr2InetMask(String maskStr) {
        Inet4Address mask = getIPv4Address(maskStr);
        if (mask == null) {
            return 0;
        }
        byte[] bytes = mask.getAddress();
        int value = ((bytes[0] & 0xff) << 24) | ((bytes[1] & 0xff) << 16) | ((bytes[2] & 0xff) << 8) | (bytes[3] & 0xff);
        int prefix = Integer.bitCount(value);
        // the ones must all come first
        if (value != (int) (0xffffffffL << (32 - prefix))) {
            return 0;
        }
        return prefix;
    }
}
