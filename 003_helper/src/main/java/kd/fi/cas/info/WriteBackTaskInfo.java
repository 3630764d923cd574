/*
 * Describes one write-back job: the bill id and entity, the source entity, free parameters, and
 * three pay-schedule values. All fields are kept as given, with no checks or conversion, and all
 * are null until set.
 */
package kd.fi.cas.info;

import java.util.Map;

/**
 * 反写任务信息：待反写的单据、源单类型及自定义参数
 */
public class WriteBackTaskInfo {

    /**
     * 单据ID
     */
    private Long billId;

    /**
     * 单据标识
     */
    private String dataEntity;

    /**
     * 源单标识
     */
    private String sourceEntity;

    /**
     * 自定义参数
     */
    private Map<String, Object> param;

    /**
     * 是否排程退回
     */
    private String isPayScheBack;

    /**
     * 排程释放金额（json）
     */
    private String payScheRelease;

    /**
     * 排程操作类型
     */
    private String payScheOPType;

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getDataEntity() {
        return dataEntity;
    }

    public void setDataEntity(String dataEntity) {
        this.dataEntity = dataEntity;
    }

    public String getSourceEntity() {
        return sourceEntity;
    }

    public void setSourceEntity(String sourceEntity) {
        this.sourceEntity = sourceEntity;
    }

    /**
     * The map is stored and returned as the same instance, so changes by the caller show up here.
     */
    public Map<String, Object> getParam() {
        return param;
    }

    public void setParam(Map<String, Object> param) {
        this.param = param;
    }

    /**
     * The flag is held as a String, not a boolean, so callers compare its text.
     */
    public String getIsPayScheBack() {
        return isPayScheBack;
    }

    public void setIsPayScheBack(String isPayScheBack) {
        this.isPayScheBack = isPayScheBack;
    }

    /**
     * Kept as raw text; nothing here parses it.
     */
    public String getPayScheRelease() {
        return payScheRelease;
    }

    public void setPayScheRelease(String payScheRelease) {
        this.payScheRelease = payScheRelease;
    }

    public String getPayScheOPType() {
        return payScheOPType;
    }

    public void setPayScheOPType(String payScheOPType) {
        this.payScheOPType = payScheOPType;
    }
}
