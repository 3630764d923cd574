/*
 * Reports whether the process was started with the fi.cas.devenv system property set to true.
 */
package kd.fi.cas.helper;

/**
 * 运行环境判断
 */
public class DevHelper {

    /**
     * 开发环境标识：启动参数 -Dfi.cas.devenv=true
     */
    private static final String DEV_ENV_KEY = "fi.cas.devenv";

    /**
     * 是否开发环境：开发环境允许下游单据缺少编码规则等配置
     */
    public static boolean isDevEnv() {
        // A missing property defaults to false, and any value other than true, ignoring case,
        // gives false.
        return Boolean.parseBoolean(System.getProperty(DEV_ENV_KEY, "false"));
    }
}
