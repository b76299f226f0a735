/*
 * Logs a byte array at info level as space-separated values, either signed decimals or hex, for
 * the whole array, for its first length bytes, or for length bytes from offset.
 */
package com.rensanex.www.systemservera.util;

public class PrintUtil {
    public static void printBuffer(String tag,byte[] buff) {
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < buff.length; i ++) {
            sb.append(buff[i] + "");
            sb.append(" ");
        }
        LogUtil.i(tag, sb.toString());
    }

    public static void printBuffer(String tag,byte[] buff, int length) {
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < length; i ++) {
            sb.append(buff[i] + "");
            sb.append(" ");
        }
        LogUtil.i(tag, sb.toString());
    }

    public static void printBufferHex(String tag,byte[] buff,int length) {
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < length; i ++) {
            // Masking with 0xff turns a negative byte into 0 to 255, so -1 prints as 0xff rather
            // than 0xffffffff. There is no zero padding, so 5 prints as 0x5.
            sb.append("0x" + Integer.toHexString(0x00ff&buff[i]));
            sb.append(" ");
        }
        LogUtil.i(tag, sb.toString());
    }

    public static void printBufferHex(String tag,byte[] buff,int offset,int length) {
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < length; i ++) {
            sb.append("0x" + Integer.toHexString(0x00ff&buff[i+offset]));
            sb.append(" ");
        }
        LogUtil.i(tag,sb.toString());
    }
}
