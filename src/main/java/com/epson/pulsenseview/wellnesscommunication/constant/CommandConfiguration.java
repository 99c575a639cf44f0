/*
 * Settings a caller can send to the device: two speed modes, and a lock and an unlock of its
 * mutex.
 */
package com.epson.pulsenseview.wellnesscommunication.constant;

/**
 * Settings written to the device's control point.
 */
public enum CommandConfiguration {
    SPEED_MODE_HIGH_SPEED,
    SPEED_MODE_CONTINUE_HIGH_SPEED,
    MUTEX_LOCK,
    MUTEX_UNLOCK
}
