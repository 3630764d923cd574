/*
 * Reads boolean organization-level parameters of the bei application through the cached
 * application-parameter service.
 */
package kd.fi.cas.helper;

import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 银企互联（bei）系统参数
 */
public class BeiParameterHelper {

    private static final String APP_BEI = "bei";

    private static final String VIEW_TYPE_ORG = "15";

    /**
     * 业务单据保存时直接提交银企
     */
    private static final String KEY_BIZBILL_COMMIT_BE = "bei001";

    public static boolean getParameterBoolean(Long orgId, String key) {
        // The parameter scope is built from the bei app id, the VIEW_TYPE_ORG view type and the
        // given orgId; the value is turned into a boolean by SystemParameterHelper.getBoolean.
        AppParam appParam = new AppParam(AppMetadataCache.getAppInfo(APP_BEI).getId(), VIEW_TYPE_ORG, orgId, null);
        return SystemParameterHelper.getBoolean(SystemParamServiceHelper.loadAppParameterFromCache(appParam, key));
    }

    /**
     * Shortcut for the bei001 parameter of the given organization.
     */
    public static boolean isBizBillCommitBe(Long orgId) {
        return getParameterBoolean(orgId, KEY_BIZBILL_COMMIT_BE);
    }
}
