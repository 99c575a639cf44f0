/*
 * Every outcome a Result can carry, from success through Bluetooth faults to errors reported by
 * the device or by the command controller.
 */
package com.epson.pulsenseview.wellnesscommunication.constant;

/**
 * Error codes reported through {@link Result}.
 * The Bluetooth codes come from the Bluetooth layer, the Command codes from the wrist device's
 * replies and the command controller.
 */
public enum ErrorCode {
    /**
     * NoError is the one success value; callers and tests compare against it.
     */
    NoError,
    UnknownError,
    BluetoothUnavailable,
    BluetoothNotConnected,
    BluetoothDidDisconnect,
    ServiceNotFound,
    CharacteristicNotFound,
    ExecutionFailure,
    /**
     * IsBusy answers a request made while another scan or command is running; CommandIsBusy is a
     * separate code.
     */
    IsBusy,
    InvalidParameter,
    CommandTimeoutError,
    CommandUnknownError,
    CommandExecutionFailure,
    CommandInvalidDataClassId,
    CommandInvalidElementId,
    CommandInvalidFilter,
    CommandInvalidIndex,
    CommandInvalidOffset,
    CommandInvalidOperation,
    CommandInvalidParameter,
    CommandInvalidReorder,
    CommandInvalidSize,
    CommandIsBusy,
    CommandNotAvailable,
    CommandParseResponseError,
    CommandSequenceError
}
