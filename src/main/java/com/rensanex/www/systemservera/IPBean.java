/*
 * Moves a static IPv4 setting between processes as four strings in a parcel. The parcel
 * constructor reads ip, mask, gateway and dns in the order writeToParcel writes them. Only the DNS
 * server can change after construction.
 */
package com.rensanex.www.systemservera;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A static IPv4 setting: address, mask, gateway and one DNS server, all dotted text.
 */
public class IPBean implements Parcelable {
    private String mIp;
    private String mMarks;
    /**
     * Default gateway address, in dotted form.
     */
    private String mGayWay;
    private String mDns;

    public IPBean(String ip, String marks, String gayWay, String dns) {
        this.mIp = ip;
        this.mMarks = marks;
        this.mGayWay = gayWay;
        this.mDns = dns;
    }

    /**
     * Reads in the same order writeToParcel writes; a change in one order has to be matched in the
     * other.
     */
    protected IPBean(Parcel in) {
        mIp = in.readString();
        mMarks = in.readString();
        mGayWay = in.readString();
        mDns = in.readString();
    }

    public static final Creator<IPBean> CREATOR = new Creator<IPBean>() {
        @Override
        public IPBean createFromParcel(Parcel in) {
            return new IPBean(in);
        }

        @Override
        public IPBean[] newArray(int size) {
            return new IPBean[size];
        }
    };

    public String getmIp() {
        return mIp;
    }

    public String getmMarks() {
        return mMarks;
    }

    public String getmGayWay() {
        return mGayWay;
    }

    public String getmDns() {
        return mDns;
    }

    /**
     * The only setter, so a caller can replace the DNS server while keeping the other three
     * values.
     */
    public void setmDns(String mDns) {
        this.mDns = mDns;
    }

    @Override
    public String toString() {
        // Meant for logging; a null field prints as 'null' inside the quotes.
        return "IPBean{mIp='" + mIp + "', mMarks='" + mMarks + "', mGayWay='" + mGayWay + "', mDns='" + mDns + "'}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mIp);
        dest.writeString(mMarks);
        dest.writeString(mGayWay);
        dest.writeString(mDns);
    }
}
