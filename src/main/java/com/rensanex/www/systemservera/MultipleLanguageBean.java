/*
 * Sends a string-keyed language map through a parcel with writeMap and readHashMap. The map's
 * values must be types Parcel can write, such as a Locale, which is Serializable.
 */
package com.rensanex.www.systemservera;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

/**
 * The system language as a map whose "language" entry is a java.util.Locale.
 */
public class MultipleLanguageBean implements Parcelable {
    /**
     * Stored by reference; the constructor and the getter share the caller's map.
     */
    private Map<String, Object> language;

    public MultipleLanguageBean(Map<String, Object> language) {
        this.language = language;
    }

    @SuppressWarnings("unchecked")
    protected MultipleLanguageBean(Parcel in) {
        // This class's loader is passed so values of app classes can be rebuilt. readHashMap
        // returns a raw HashMap, which is why the unchecked warning is suppressed.
        language = in.readHashMap(MultipleLanguageBean.class.getClassLoader());
    }

    public static final Creator<MultipleLanguageBean> CREATOR = new Creator<MultipleLanguageBean>() {
        @Override
        public MultipleLanguageBean createFromParcel(Parcel in) {
            return new MultipleLanguageBean(in);
        }

        @Override
        public MultipleLanguageBean[] newArray(int size) {
            return new MultipleLanguageBean[size];
        }
    };

    public Map<String, Object> getLanguage() {
        return language;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the map as it is; a map readHashMap cannot rebuild will fail on the receiving
        // side.
        dest.writeMap(language);
    }
}
