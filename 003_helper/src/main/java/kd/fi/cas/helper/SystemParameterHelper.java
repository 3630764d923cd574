/*
 * Reads organization-level application parameters for the cashier, bill and treasury applications
 * from the platform parameter cache. Each read turns an application number into its id, builds an
 * organization view parameter and fetches one key or the whole set. getBoolean and getInteger then
 * normalize the loosely typed values, and the journal mode checks compare the trimmed text of one
 * parameter.
 */
package kd.fi.cas.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 出纳（cas）、票据（cdm）、资金（tmc）的系统参数，按组织取值
 */
public class SystemParameterHelper {

    private static final String APP_CAS = "cas";

    private static final String APP_CDM = "cdm";

    private static final String APP_TMC = "tmc";

    /**
     * 组织参数的视图类型
     */
    private static final String VIEW_TYPE_ORG = "15";

    /**
     * 日记账登账方式：0 单据登账，1 凭证登账，3 混合登账（单据+凭证+手工）
     */
    public static final String KEY_BOOK_JOURNAL_MODE = "cs105";

    private static final String BOOK_BY_BILL = "0";

    private static final String BOOK_BY_VOUCHER = "1";

    private static final String BOOK_MIX = "3";

    /**
     * TM018：付款账户使用权限及状态的校验时点，0 提交时校验，1 提交银企时校验
     */
    private static final String KEY_TM018 = "tm018";

    public static boolean getParameterBoolean(long orgId, String key) {
        // A missing value reads as false.
        return getBoolean(getAppParameter(APP_CAS, orgId, key));
    }

    public static int getParameterInteger(long orgId, String key) {
        return getInteger(getAppParameter(APP_CAS, orgId, key));
    }

    /**
     * 多选下拉参数的选中项（参数值形如 ",1,2,"）
     */
    public static Set<String> getParameterComboxs(long orgId, String key) {
        Set<String> values = new LinkedHashSet<>();
        Object value = getAppParameter(APP_CAS, orgId, key);
        if (value == null) {
            return values;
        }
        // Splits on commas and drops blank pieces, so ",1,2," yields 1 and 2 in that order;
        // duplicates collapse.
        for (String item : value.toString().split(",")) {
            if (!item.trim().isEmpty()) {
                values.add(item.trim());
            }
        }
        return values;
    }

    /**
     * 票据系统参数
     */
    public static boolean getCdmParameterBoolean(long orgId, String key) {
        return getBoolean(getAppParameter(APP_CDM, orgId, key));
    }

    public static boolean isBillBookJournal(long orgId) {
        // The three mode checks are exclusive. A missing parameter makes all three false, and any
        // other value, such as 2, matches none of them.
        return BOOK_BY_BILL.equals(getBookJournalMode(orgId));
    }

    public static boolean isVoucherBookJournal(long orgId) {
        return BOOK_BY_VOUCHER.equals(getBookJournalMode(orgId));
    }

    public static boolean isVoucherMixBookJournal(long orgId) {
        return BOOK_MIX.equals(getBookJournalMode(orgId));
    }

    /**
     * TM018 为 1 时提交银企需要重新校验付款账户的使用权限及状态
     */
    public static boolean isBizBillCommitBe(long orgId) {
        // Read from the treasury application. A missing value counts as 0, so the check is false.
        return getInteger(getAppParameter(APP_TMC, orgId, KEY_TM018)) == 1;
    }

    /**
     * 组织 id（字符串） -> TM018 参数值
     */
    public static Map<String, Integer> getBatchTm018(List<Long> orgIds) {
        Map<String, Integer> result = new HashMap<>();
        for (Long orgId : orgIds) {
            // Keys are organization ids as text, so 100 becomes "100". Each organization costs one
            // cached parameter read.
            result.put(String.valueOf(orgId), getInteger(getAppParameter(APP_TMC, orgId, KEY_TM018)));
        }
        return result;
    }

    /**
     * 组织 id（字符串） -> 出纳参数 key 的值
     */
    public static Map<String, Object> getSystemParamsByOrgIds(List<Long> orgIds, String key) {
        // Resolves the cashier application id once and reuses it for every organization.
        return getSystemParamsByOrgIds(getAppId(APP_CAS), orgIds, key);
    }

    /**
     * 组织 id（字符串） -> 指定应用参数 key 的值
     */
    public static Map<String, Object> getSystemParamsByOrgIds(String appId, List<Long> orgIds, String key) {
        Map<String, Object> result = new HashMap<>();
        if (orgIds == null) {
            return result;
        }
        for (Long orgId : orgIds) {
            // The raw cached value is stored without conversion, unlike the typed single-value
            // getters.
            result.put(String.valueOf(orgId),
                    SystemParamServiceHelper.loadAppParameterFromCache(appParam(appId, orgId), key));
        }
        return result;
    }

    /**
     * 组织 id（字符串） -> 该组织的全部出纳参数
     */
    public static Map<String, Map<String, Object>> getSystemParamsByOrgIds(List<Long> orgIds) {
        Map<String, Map<String, Object>> result = new HashMap<>();
        if (orgIds == null) {
            return result;
        }
        String appId = getAppId(APP_CAS);
        for (Long orgId : orgIds) {
            // Each entry is the full parameter map of one organization, as the cache returns it.
            result.put(String.valueOf(orgId), SystemParamServiceHelper.loadAppParameterFromCache(
                    appParam(appId, orgId)));
        }
        return result;
    }

    /**
     * 参数值转布尔：Boolean 原值，文本 "true"/"1" 为真，其余（含空）为假
     */
    public static boolean getBoolean(Object value) {
        if (value == null) {
            return false;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        String text = value.toString().trim();
        // Text is compared after trimming, so " TRUE " and "1" are true, while "yes" or "0" are
        // false.
        return "true".equalsIgnoreCase(text) || "1".equals(text);
    }

    private static int getInteger(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        String text = value.toString().trim();
        // Blank text gives 0. Other text is parsed as a decimal and truncated, so "2.9" gives 2,
        // and text that is not a number throws NumberFormatException.
        return text.isEmpty() ? 0 : new BigDecimal(text).intValue();
    }

    private static String getBookJournalMode(long orgId) {
        Object value = getAppParameter(APP_CAS, orgId, KEY_BOOK_JOURNAL_MODE);
        // Trimmed so that a value stored with spaces still matches the mode codes.
        return value == null ? null : value.toString().trim();
    }

    private static Object getAppParameter(String appNumber, long orgId, String key) {
        return SystemParamServiceHelper.loadAppParameterFromCache(appParam(getAppId(appNumber), orgId), key);
    }

    private static AppParam appParam(String appId, Long orgId) {
        // Every read uses the organization view type with the given organization id and leaves the
        // last argument null.
        return new AppParam(appId, VIEW_TYPE_ORG, orgId, null);
    }

    private static String getAppId(String appNumber) {
        // Looks the application up by number on each call; no id is kept in this class.
        return AppMetadataCache.getAppInfo(appNumber).getId();
    }
}
