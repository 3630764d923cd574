/*
 * Records which target bills one source bill was pushed to: the source entity and id, the target
 * entity, and the target ids.
 */
package kd.fi.cas.pojo;

import java.util.HashSet;
import java.util.Set;

/**
 * 源单下推的目标单据
 */
public class BotpBackValue {

    /**
     * 源单标识
     */
    private String srcEntity;

    /**
     * 源单ID
     */
    private Long srcId;

    /**
     * 目标单标识
     */
    private String targetEntity;

    /**
     * 目标单ID
     */
    private Set<Long> targetIds = new HashSet<>(16);

    public String getSrcEntity() {
        return srcEntity;
    }

    public void setSrcEntity(String srcEntity) {
        this.srcEntity = srcEntity;
    }

    public Long getSrcId() {
        return srcId;
    }

    public void setSrcId(Long srcId) {
        this.srcId = srcId;
    }

    public String getTargetEntity() {
        return targetEntity;
    }

    public void setTargetEntity(String targetEntity) {
        this.targetEntity = targetEntity;
    }

    /**
     * Returns the live set, which starts empty; being a Set, it keeps each target id only once.
     */
    public Set<Long> getTargetIds() {
        return targetIds;
    }

    public void setTargetIds(Set<Long> targetIds) {
        this.targetIds = targetIds;
    }
}
