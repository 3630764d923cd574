/*
 * Splits payment schedule entries into groups that are locked and pushed together, and splits each
 * group into push batches. divide buckets entries by source bill type in first-seen order. Within
 * a type, divideSameType joins entries with a union-find over list indexes: entries that share a
 * source bill id, and in ALL mode any pending pay bill id, end up under one root. Each root
 * becomes a PayGroup, which files every entry into a DivideItem keyed by its batchPayId or, when
 * that is absent, by its schedule id. Groups and batches keep the order of the first entry that
 * created them.
 */
package kd.fi.cas.business.paysche.serive;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.cas.business.paysche.bean.PaySchePayInfo;

/**
 * 付款排程信息分组：
 * 同一源单类型下，共用源单（以及按 ALL 方式时共用待排程付款单）的排程信息分在同一组，同组的单据一起加锁、推单；
 * 组内按付款分组号（batchPayId）划分推单批次，同一批次推成一张付款单
 */
public class PayScheDivider {

    /**
     * 分组方式
     */
    public enum DivideMode {
        /**
         * 按源单和待排程付款单关联分组
         */
        ALL,
        /**
         * 只按源单关联分组
         */
        SRC
    }

    private final List<PaySchePayInfo> payInfoList;

    public PayScheDivider(List<PaySchePayInfo> payInfoList) {
        // Null input is treated as empty; a non-null list is held as given, not copied.
        this.payInfoList = payInfoList == null ? new ArrayList<>() : payInfoList;
    }

    public List<PayGroup> divide(DivideMode mode) {
        Map<String, List<PaySchePayInfo>> bySrcType = new LinkedHashMap<>();
        for (PaySchePayInfo info : payInfoList) {
            // A null source bill type is a valid LinkedHashMap key, so such entries form their own
            // bucket.
            bySrcType.computeIfAbsent(info.getSourceBillType(), k -> new ArrayList<>()).add(info);
        }
        List<PayGroup> groups = new ArrayList<>();
        for (Map.Entry<String, List<PaySchePayInfo>> srcTypeEntry : bySrcType.entrySet()) {
            groups.addAll(divideSameType(srcTypeEntry.getKey(), srcTypeEntry.getValue(), mode));
        }
        return groups;
    }

    /**
     * 同一源单类型的排程信息按关联关系（并查集）分组
     */
    private List<PayGroup> divideSameType(String srcType, List<PaySchePayInfo> infos, DivideMode mode) {
        int[] parent = new int[infos.size()];
        for (int i = 0; i < parent.length; i++) {
            parent[i] = i;
        }
        // Maps each shared key to the first index that used it, and later entries with that key
        // are joined to it; the src: and pay: prefixes keep a source id and a pay id with equal
        // numbers apart. Example in ALL: 0 (src 1, pay 7), 1 (src 2, pay 7), 2 (src 2) all form
        // one group; in SRC they form {0} and {1, 2}.
        Map<String, Integer> firstIndex = new HashMap<>();
        for (int i = 0; i < infos.size(); i++) {
            PaySchePayInfo info = infos.get(i);
            union(parent, firstIndex, "src:" + info.getSourceBillId(), i);
            if (mode == DivideMode.ALL) {
                for (Long payId : info.getPayIdList()) {
                    union(parent, firstIndex, "pay:" + payId, i);
                }
            }
        }
        // Entries are grouped by root index, and the LinkedHashMap keeps each group in the
        // position of its first entry.
        Map<Integer, PayGroup> groups = new LinkedHashMap<>();
        for (int i = 0; i < infos.size(); i++) {
            groups.computeIfAbsent(find(parent, i), k -> new PayGroup(srcType)).add(infos.get(i));
        }
        return new ArrayList<>(groups.values());
    }

    private static void union(int[] parent, Map<String, Integer> firstIndex, String key, int index) {
        // putIfAbsent returns the earlier index for a key already seen; the root of the new index
        // is then attached under the earlier entry's root.
        Integer first = firstIndex.putIfAbsent(key, index);
        if (first != null) {
            int a = find(parent, first);
            int b = find(parent, index);
            if (a != b) {
                parent[b] = a;
            }
        }
    }

    /**
     * Path halving: each step points a node at its grandparent, which shortens later lookups; the
     * loop ends at a node that is its own parent.
     */
    private static int find(int[] parent, int i) {
        while (parent[i] != i) {
            parent[i] = parent[parent[i]];
            i = parent[i];
        }
        return i;
    }

    /**
     * 一组需要一起加锁、推单的排程信息
     */
    public static class PayGroup {

        private final String srcType;

        private final List<PaySchePayInfo> paySchePayInfoList = new ArrayList<>();

        private final Map<String, DivideItem> divideItems = new LinkedHashMap<>();

        public PayGroup(String srcType) {
            this.srcType = srcType;
        }

        void add(PaySchePayInfo info) {
            paySchePayInfoList.add(info);
            // Without a batchPayId the key is "sche:" plus the schedule id, so entries with the
            // same schedule id share one batch.
            String batchKey = info.getBatchPayId() != null ? info.getBatchPayId() : "sche:" + info.getScheId();
            divideItems.computeIfAbsent(batchKey, DivideItem::new).getPayInfoBatch().add(info);
        }

        public String getSrcType() {
            return srcType;
        }

        public List<PaySchePayInfo> getPaySchePayInfoList() {
            return paySchePayInfoList;
        }

        /**
         * 组内所有源单id都在集合中
         */
        public boolean allSrcIdContains(Set<Long> srcIdSet) {
            for (PaySchePayInfo info : paySchePayInfoList) {
                if (!srcIdSet.contains(info.getSourceBillId())) {
                    return false;
                }
            }
            return true;
        }

        /**
         * 组内所有待排程付款单id都在集合中
         */
        public boolean allPayIdContains(Set<Long> payIdSet) {
            for (PaySchePayInfo info : paySchePayInfoList) {
                if (!payIdSet.containsAll(info.getPayIdList())) {
                    return false;
                }
            }
            return true;
        }

        public Set<DivideItem> getDivideSet() {
            // Returns a new set on each call, in batch creation order; the DivideItem objects in
            // it are the group's own.
            return new LinkedHashSet<>(divideItems.values());
        }
    }

    /**
     * 一个推单批次：同一付款分组号的排程信息
     */
    public static class DivideItem {

        /**
         * Holds the batch key, which is the "sche:" form when the entry had no batchPayId.
         */
        private final String batchPayId;

        private final List<PaySchePayInfo> payInfoBatch = new ArrayList<>();

        public DivideItem(String batchPayId) {
            this.batchPayId = batchPayId;
        }

        public String getBatchPayId() {
            return batchPayId;
        }

        /**
         * Returns the live list, and PayGroup.add appends to it through this getter.
         */
        public Collection<PaySchePayInfo> getPayInfoBatch() {
            return payInfoBatch;
        }
    }
}
