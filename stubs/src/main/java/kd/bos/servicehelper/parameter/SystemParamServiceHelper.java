package kd.bos.servicehelper.parameter;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.param.AppParam;
import kd.bos.host.HostSettings;

/**
 * Stand-in for the Cosmic platform's system parameters: read from the settings file's "parameters" section. A key
 * may be scoped: "appId.orgId.key", "appId.key", or plain "key" (the most specific one that is set wins).
 */
public class SystemParamServiceHelper {

    public static Object getAppParameter(String appId, String viewType, Long orgId, String key) {
        return lookup(appId, orgId, key);
    }

    public static Object loadAppParameterFromCache(AppParam appParam, String key) {
        return lookup(appParam.getAppId(), appParam.getOrgId(), key);
    }

    public static Map<String, Object> loadAppParameterFromCache(AppParam appParam) {
        Map<String, Object> values = new LinkedHashMap<>();
        JSONObject params = HostSettings.section("parameters");
        for (String k : params.keySet()) {
            String plain = k.substring(k.lastIndexOf('.') + 1);
            values.put(plain, lookup(appParam.getAppId(), appParam.getOrgId(), plain));
        }
        return values;
    }

    private static Object lookup(String appId, Long orgId, String key) {
        JSONObject params = HostSettings.section("parameters");
        String[] keys = {appId + "." + orgId + "." + key, appId + "." + key, key};
        for (String k : keys) {
            if (params.containsKey(k)) {
                return params.get(k);
            }
        }
        return null;
    }
}
