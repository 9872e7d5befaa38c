/*
 * Listener registered with BleHelper: results arrive as CallbackData and link changes as
 * CONNECTION_STATE.
 */
package com.aldevo.appcontrol.bluetooth;

public interface IBaseCallback {
    void onDataCallback(CallbackData data);

    void onBleStateChanged(CONNECTION_STATE state);
}
