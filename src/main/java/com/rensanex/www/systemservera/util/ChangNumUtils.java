package com.rensanex.www.systemservera.util;

public class ChangNumUtils {
    /**
     * Compares len bytes of a from aStart with b from bStart. False when either array is null.
     */
    public static boolean bytesCompare(byte[] a, int aStart, byte[] b, int bStart, int len) {
        if (a == null || b == null) {
            return false;
        }
        for (int i = 0; i < len; i++) {
            if (a[aStart + i] != b[bStart + i]) {
                return false;
            }
        }
        return true;
    }
}
