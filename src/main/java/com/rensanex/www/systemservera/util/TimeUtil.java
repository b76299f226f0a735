package com.rensanex.www.systemservera.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class TimeUtil {
    /**
     * "yyyy-MM-dd HH:mm:ss" in the device's time zone to epoch milliseconds; null when the text
     * does not have that form.
     */
    public static Long timeStrToMillis(String time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setLenient(false);
        try {
            return format.parse(time).getTime();
        } catch (ParseException | NullPointerException e) {
            return null;
        }
    }
}
