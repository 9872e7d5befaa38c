/*
 * Phone-number location data with only getters, so it is filled by reflection, as Gson does.
 */
package com.aldevo.appcontrol.bean;

/**
 * 手机号归属地
 */
public class PhoneArea {
    private String province;
    private String city;

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }
}
