/*
 * Reads named switches from the cas_extendconfig table and interprets configvalue as a boolean.
 */
package kd.fi.cas.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 出纳扩展配置（cas_extendconfig：配置项 configkey、配置值 configvalue）
 */
public class ExtendConfigHelper {

    private static final String ENTITY = "cas_extendconfig";

    /**
     * 初始化只需设置（不必结束初始化）即可按启用期间处理业务
     */
    public static final String KEY_INIT_ONLY_SET = "fi.cas.init.onlyset";

    /**
     * 启用余额模型
     */
    public static final String KEY_USE_BALANCE_MODEL = "fi.cas.balancemodel.use";

    /**
     * 取配置项，没有配置时返回 null
     */
    public static DynamicObject getExtendConfig(String configKey) {
        // Returns the row as a plain query result, or null when the key has no row.
        return QueryServiceHelper.queryOne(ENTITY, "id,configkey,configvalue",
                new QFilter[] {new QFilter("configkey", "=", configKey)});
    }

    public static boolean isInitOnlySet() {
        return getBooleanConfig(KEY_INIT_ONLY_SET);
    }

    public static boolean useBalanceModel() {
        return getBooleanConfig(KEY_USE_BALANCE_MODEL);
    }

    private static boolean getBooleanConfig(String configKey) {
        DynamicObject config = getExtendConfig(configKey);
        // A missing configuration row means the switch is off.
        if (config == null) {
            return false;
        }
        String value = config.getString("configvalue");
        // Only true (ignoring case) or 1 counts as on; any other value, including null, is off.
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }
}
