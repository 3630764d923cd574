/*
 * Groups a country record with province and city names into one plain bean.
 */
package kd.fi.cas.info;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 行政区划：国家、省份、城市
 */
public class AdminDivision {

    /**
     * 国家（bd_country）
     */
    private DynamicObject country;

    /**
     * 省份
     */
    private String province;

    /**
     * 城市
     */
    private String city;

    /**
     * Country is a loaded record, while province and city are held only as text.
     */
    public DynamicObject getCountry() {
        return country;
    }

    public void setCountry(DynamicObject country) {
        this.country = country;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }
}
