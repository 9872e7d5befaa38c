/*
 * It has no setters, so it is filled by reflection. An unfilled instance has code 0 and counts as
 * success.
 */
package com.aldevo.appcontrol.bean;

/**
 * 服务端应答：{"code":0,"data":{...}}，code 为 0 表示成功
 */
public class RequestResult<T> {
    private int code;
    private T data;

    public boolean isSuccess() {
        return code == 0;
    }

    public T getData() {
        return data;
    }
}
