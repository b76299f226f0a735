/*
 * Carries one GPIO pin request across a Binder parcel as three ints: pin, direction and value. The
 * parcel constructor and writeToParcel must keep that same order.
 */
package com.rensanex.www.systemservera;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One GPIO pin to drive: mDirection 1 is out and 0 is in, mValue the level written.
 */
public class GPIODataBean implements Parcelable {
    private int mPin;
    private int mDirection;
    private int mValue;

    public GPIODataBean(int pin, int direction, int value) {
        this.mPin = pin;
        this.mDirection = direction;
        this.mValue = value;
    }

    /**
     * Reads pin, direction and value in the order writeToParcel writes them; swapping either order
     * would shift every field by one slot.
     */
    protected GPIODataBean(Parcel in) {
        mPin = in.readInt();
        mDirection = in.readInt();
        mValue = in.readInt();
    }

    /**
     * Parcelable needs this static CREATOR to rebuild beans, and arrays of beans, on the receiving
     * side.
     */
    public static final Creator<GPIODataBean> CREATOR = new Creator<GPIODataBean>() {
        @Override
        public GPIODataBean createFromParcel(Parcel in) {
            return new GPIODataBean(in);
        }

        @Override
        public GPIODataBean[] newArray(int size) {
            return new GPIODataBean[size];
        }
    };

    public int getmPin() {
        return mPin;
    }

    public int getmDirection() {
        return mDirection;
    }

    public int getmValue() {
        return mValue;
    }

    @Override
    public int describeContents() {
        // Returns 0 because the bean holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mPin);
        dest.writeInt(mDirection);
        dest.writeInt(mValue);
    }
}
