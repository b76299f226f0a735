/*
 * Passes one language code string through a parcel. The parcel constructor reads the single string
 * that writeToParcel writes.
 */
package com.rensanex.www.systemservera;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The system language as a code such as "_ZH" or "_EN".
 */
public class SystemLanguageBean implements Parcelable {
    /**
     * May be null; Parcel's writeString and readString carry null through unchanged.
     */
    private String language;

    public SystemLanguageBean(String language) {
        this.language = language;
    }

    protected SystemLanguageBean(Parcel in) {
        language = in.readString();
    }

    public static final Creator<SystemLanguageBean> CREATOR = new Creator<SystemLanguageBean>() {
        @Override
        public SystemLanguageBean createFromParcel(Parcel in) {
            return new SystemLanguageBean(in);
        }

        @Override
        public SystemLanguageBean[] newArray(int size) {
            return new SystemLanguageBean[size];
        }
    };

    public String getLanguage() {
        return language;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(language);
    }
}
