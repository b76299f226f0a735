/*
 * Parcelable form of a static IPv4 setting with two DNS servers and a MAC address, carried as six
 * strings. Reads and writes use one fixed order, and only the two DNS fields change after
 * construction.
 */
package com.rensanex.www.systemservera;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A static IPv4 setting with two DNS servers and an optional MAC ("" when none).
 */
public class IPBean2 implements Parcelable {
    private String mIp;
    private String mMarks;
    private String mDns;
    private String mDns2;
    /**
     * An empty string, not null, marks a missing MAC, so readers should test for "" rather than
     * null.
     */
    private String mMac;
    /**
     * Comes last in both parcel orders, unlike IPBean, where the gateway is third; the two beans
     * are not interchangeable in a parcel.
     */
    private String mGayWay;

    public IPBean2(String ip, String marks, String dns, String dns2, String mac, String gayWay) {
        this.mIp = ip;
        this.mMarks = marks;
        this.mDns = dns;
        this.mDns2 = dns2;
        this.mMac = mac;
        this.mGayWay = gayWay;
    }

    protected IPBean2(Parcel in) {
        // Java evaluates the arguments left to right, so the six reads fill ip, mask, dns, dns2,
        // mac and gateway. That is the same order writeToParcel uses.
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString());
    }

    public static final Creator<IPBean2> CREATOR = new Creator<IPBean2>() {
        @Override
        public IPBean2 createFromParcel(Parcel in) {
            return new IPBean2(in);
        }

        @Override
        public IPBean2[] newArray(int size) {
            return new IPBean2[size];
        }
    };

    public String getmIp() {
        return mIp;
    }

    public String getmMarks() {
        return mMarks;
    }

    public String getmDns() {
        return mDns;
    }

    public void setmDns(String mDns) {
        this.mDns = mDns;
    }

    public String getmDns2() {
        return mDns2;
    }

    /**
     * The second DNS server can be replaced on its own, leaving the first unchanged.
     */
    public void setmDns2(String mDns2) {
        this.mDns2 = mDns2;
    }

    public String getmMac() {
        return mMac;
    }

    public String getmGayWay() {
        return mGayWay;
    }

    @Override
    public String toString() {
        // Used for logging; null fields print as 'null', and an empty MAC prints as ''.
        return "IPBean2{mIp='" + mIp + "', mMarks='" + mMarks + "', mDns='" + mDns + "', mDns2='" + mDns2
                + "', mMac='" + mMac + "', mGayWay='" + mGayWay + "'}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mIp);
        dest.writeString(mMarks);
        dest.writeString(mDns);
        dest.writeString(mDns2);
        // The MAC is written before the gateway to match the constructor's argument order used
        // when reading.
        dest.writeString(mMac);
        dest.writeString(mGayWay);
    }
}
