/*
 * Gets an application cache region whose name joins app number, module and usage with dots, e.g.
 * "a", "b", "c" gives "a.b.c".
 */
package kd.fi.cas.helper;

import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;

/**
 * 资金应用缓存：按 应用.模块.用途 区分缓存区
 */
public class TmcAppCache {

    public static IAppCache get(String appNumber, String module, String usage) {
        return AppCache.get(String.join(".", appNumber, module, usage));
    }
}
