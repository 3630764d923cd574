package kd.bos.kdtx.sdk.check;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Cosmic platform's distributed-transaction check: which business ids an open eventual-consistency
 * transaction holds.
 */
public class TxCheckUtil {

    private static final Set<String> LOCKED = ConcurrentHashMap.newKeySet();

    public static List<String> getLocked(Collection<String> businessIds) {
        List<String> locked = new ArrayList<>();
        for (String id : businessIds) {
            if (LOCKED.contains(id)) {
                locked.add(id);
            }
        }
        return locked;
    }

    public static void lock(String businessId) {
        LOCKED.add(businessId);
    }

    public static void unlock(String businessId) {
        LOCKED.remove(businessId);
    }
}
