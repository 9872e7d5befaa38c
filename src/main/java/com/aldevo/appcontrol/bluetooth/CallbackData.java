/*
 * Mutable pair of a callback type and a status code, delivered through
 * IBaseCallback.onDataCallback. toString gives both on one line.
 */
package com.aldevo.appcontrol.bluetooth;

/**
 * 回调给监听者的数据：类型为 CallbackType，状态 4 表示蓝牙未打开
 */
public class CallbackData {
    private int type;
    private int status;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "CallbackData{type=" + type + ",status=" + status + "}";
    }
}
