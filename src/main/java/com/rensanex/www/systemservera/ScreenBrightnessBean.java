/*
 * Two-int parcelable for brightness mode and level. It is also cloneable, so a caller can keep its
 * own copy, and SettingsBean stores it through Gson.
 */
package com.rensanex.www.systemservera;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Screen brightness: mMode 0 is manual and 1 automatic; mBrightness is used in manual mode.
 */
public class ScreenBrightnessBean implements Parcelable, Cloneable {
    private int mMode;
    /**
     * Stored in both modes; readers decide whether to apply it by looking at mMode.
     */
    private int mBrightness;

    public ScreenBrightnessBean(int mode, int brightness) {
        this.mMode = mode;
        this.mBrightness = brightness;
    }

    /**
     * Reads mode then brightness, the order writeToParcel uses.
     */
    protected ScreenBrightnessBean(Parcel in) {
        mMode = in.readInt();
        mBrightness = in.readInt();
    }

    public static final Creator<ScreenBrightnessBean> CREATOR = new Creator<ScreenBrightnessBean>() {
        @Override
        public ScreenBrightnessBean createFromParcel(Parcel in) {
            return new ScreenBrightnessBean(in);
        }

        @Override
        public ScreenBrightnessBean[] newArray(int size) {
            return new ScreenBrightnessBean[size];
        }
    };

    public int getmMode() {
        return mMode;
    }

    public int getmBrightness() {
        return mBrightness;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone makes a field-by-field copy; with only two ints, the copy is fully
        // independent of the original.
        return super.clone();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mMode);
        dest.writeInt(mBrightness);
    }
}
