/*
 * Decides whether a country reference means mainland China by its two- or three-letter code,
 * reloading the codes when the reference has only a key.
 */
package kd.fi.cas.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 国家地区判断
 */
public class CountryHelper {

    private static final String CHINA_TWO_CODE = "CN";

    private static final String CHINA_THREE_CODE = "CHN";

    /**
     * 是否中国大陆；未指定国家时按境内处理
     */
    public static boolean isChina(DynamicObject country) {
        if (country == null) {
            // A null country is treated as domestic and returns true.
            return true;
        }
        String twoCode = country.getString("twocountrycode");
        String threeCode = country.getString("threecountrycode");
        // Reloads only when both codes are blank and a key exists; otherwise the codes on the
        // passed object are used.
        if (CasHelper.isEmpty(twoCode) && CasHelper.isEmpty(threeCode) && country.getPkValue() != null) {
            DynamicObject loaded = BusinessDataServiceHelper.loadSingleFromCache(country.getPkValue(), "bd_country",
                    "twocountrycode,threecountrycode");
            if (loaded != null) {
                twoCode = loaded.getString("twocountrycode");
                threeCode = loaded.getString("threecountrycode");
            }
        }
        // Comparison ignores case, and a match on either code is enough.
        return CHINA_TWO_CODE.equalsIgnoreCase(twoCode) || CHINA_THREE_CODE.equalsIgnoreCase(threeCode);
    }
}
