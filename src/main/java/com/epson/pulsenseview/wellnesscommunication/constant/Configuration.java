/*
 * Mutable holder for the per-step timeout; any code holding the instance can change it at any
 * time.
 */
package com.epson.pulsenseview.wellnesscommunication.constant;

/**
 * Settings shared by the Bluetooth layer and the data stream.
 */
public class Configuration {

    /**
     * How long one step of a transfer may wait for the device, in ms.
     */
    private long timeoutInterval = 5000L;

    public long getTimeoutInterval() {
        return timeoutInterval;
    }

    /**
     * No range check: zero or a negative value is stored as given.
     */
    public void setTimeoutInterval(long timeoutInterval) {
        this.timeoutInterval = timeoutInterval;
    }
}
