/*
 * Read-only user record. All eight fields are strings with getters only, so they are set from
 * JSON, and any field missing there stays null. Callers must expect null from every getter.
 */
package com.aldevo.appcontrol.bean;

/**
 * 用户信息，由 Gson 读写
 */
public class User {
    private String userName;
    private String phoneNum;
    private String city;
    private String carNum;
    private String phoneImei;
    private String phoneBrand;
    private String phoneModel;
    private String phoneSysVer;

    public String getUserName() {
        return userName;
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    public String getCity() {
        return city;
    }

    public String getCarNum() {
        return carNum;
    }

    public String getPhoneImei() {
        return phoneImei;
    }

    public String getPhoneBrand() {
        return phoneBrand;
    }

    public String getPhoneModel() {
        return phoneModel;
    }

    public String getPhoneSysVer() {
        return phoneSysVer;
    }
}
