/*
 * One automatic match group: the source ids and the target ids matched together. Both sets start
 * empty and mutable, so callers can add ids through the getters, while the setters replace a whole
 * set.
 */
package kd.fi.cas.compare.result;

import java.util.HashSet;
import java.util.Set;

/**
 * 自动匹配的一组结果：源单据与目标单据
 */
public class CompareResult {

    /**
     * 源单据ID（银行流水）
     */
    private Set<Object> srcIdSet = new HashSet<>(4);

    /**
     * 目标单据ID（收款单/付款单）
     */
    private Set<Object> tarIdSet = new HashSet<>(4);

    public Set<Object> getSrcIdSet() {
        return srcIdSet;
    }

    public void setSrcIdSet(Set<Object> srcIdSet) {
        this.srcIdSet = srcIdSet;
    }

    public Set<Object> getTarIdSet() {
        return tarIdSet;
    }

    public void setTarIdSet(Set<Object> tarIdSet) {
        this.tarIdSet = tarIdSet;
    }
}
