/*
 * Plain holder pairing a BLE device's name with its address.
 */
package com.aldevo.appcontrol.bean;

public class BleDevice {
    public String deviceName;
    public String address;
}
