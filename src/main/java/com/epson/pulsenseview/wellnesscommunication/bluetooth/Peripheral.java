/*
 * Describes one Bluetooth device as a Serializable value that the scan and connect callbacks
 * deliver: name, UUID string, signal strength and bonded flag. Name and UUID are set only through
 * create, while RSSI and bonded state can be updated later.
 */
package com.epson.pulsenseview.wellnesscommunication.bluetooth;

import java.io.Serializable;

public class Peripheral implements Serializable {

    private String mName;
    private String mUuid;
    private int mRssi;
    private boolean mIsBonded;

    private static final long serialVersionUID = 8251139413019084274L;

    /**
     * Fills all four fields at once; an instance made with the implicit no-argument constructor
     * keeps a null name and UUID, because nothing else sets them.
     */
    public static Peripheral create(String name, String uuid, int rssi, boolean isBonded) {
        Peripheral p = new Peripheral();
        p.mName = name;
        p.mUuid = uuid;
        p.mRssi = rssi;
        p.mIsBonded = isBonded;
        return p;
    }

    public String getName() {
        return mName;
    }

    public String getUuid() {
        return mUuid;
    }

    public int getRssi() {
        return mRssi;
    }

    public void setRssi(int rssi) {
        mRssi = rssi;
    }

    public boolean isBonded() {
        return mIsBonded;
    }

    public void setIsBonded(boolean isBonded) {
        mIsBonded = isBonded;
    }

}
