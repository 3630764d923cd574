/*
 * Keeps in-memory locks as strings in one concurrent set shared by all callers. A key combines
 * entity, operation and data id, and request and release simply add and remove that key. The batch
 * methods apply the single calls to each distinct id and report the outcome per id in input order.
 */
package kd.fi.cas.helper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 数据互斥锁：同一实体、同一操作下的同一数据同时只能被申请一次，释放后才能再次申请
 */
public class MutexServiceHelper {

    /**
     * Held in a static set, so locks exist only in the memory of this running process and do not
     * survive a restart.
     */
    private static final Set<String> LOCKS = ConcurrentHashMap.newKeySet();

    /**
     * 申请互斥锁
     *
     * @return true 申请成功；false 已被占用
     */
    public static boolean request(String dataId, String entityKey, String operationKey) {
        // Set.add returns false when the key is already present, so a second request for the same
        // key fails until it is released.
        return LOCKS.add(lockKey(dataId, entityKey, operationKey));
    }

    /**
     * 释放互斥锁
     *
     * @return true 释放成功；false 锁不存在
     */
    public static boolean release(String dataId, String entityKey, String operationKey) {
        return LOCKS.remove(lockKey(dataId, entityKey, operationKey));
    }

    /**
     * 批量申请互斥锁，返回 数据 -> 是否申请成功
     */
    public static Map<String, Boolean> batchRequest(List<String> dataIds, String entityKey, String operationKey) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        if (dataIds == null) {
            return result;
        }
        for (String dataId : dataIds) {
            // A repeated id is requested only once, so its duplicate does not report a failure
            // against the lock it just took.
            if (!result.containsKey(dataId)) {
                result.put(dataId, request(dataId, entityKey, operationKey));
            }
        }
        return result;
    }

    /**
     * 批量释放互斥锁，返回 数据 -> 是否释放成功
     */
    public static Map<String, Boolean> batchRelease(List<String> dataIds, String entityKey, String operationKey) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        if (dataIds == null) {
            return result;
        }
        for (String dataId : dataIds) {
            if (!result.containsKey(dataId)) {
                result.put(dataId, release(dataId, entityKey, operationKey));
            }
        }
        return result;
    }

    private static String lockKey(String dataId, String entityKey, String operationKey) {
        // For example, entity E, operation pay and data id 100 give the key E|pay|100.
        return entityKey + "|" + operationKey + "|" + dataId;
    }
}
