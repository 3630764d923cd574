/*
 * Carries one write-back job from a cashier bill to its source bill: the bill key or keys, both
 * entity keys, the operation, the consumer class name and free-form custom parameters. It is
 * Serializable, but the entries and service-call parameters are transient. They exist only in the
 * instance that set them and are null after the task is serialized and restored.
 */
package kd.fi.cas.business.writeback.task;

import java.io.Serializable;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;

/**
 * 反写任务：目标单据（出纳单据）的某个操作需要反写源单
 */
public class WriteBackTask implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 反写任务记录id
     */
    private Long id;

    /**
     * 目标单据（出纳单据）id
     */
    private Object billPk;

    /**
     * 批量反写时的目标单据id
     */
    private Long[] billPks;

    /**
     * 目标单据标识
     */
    private String entityKey;

    /**
     * 源单标识
     */
    private String sourceEntityKey;

    /**
     * 反写操作
     */
    private WriteBackOperateEnum operation;

    /**
     * 反写消费者类名
     */
    private String consumerString;

    /**
     * 自定义参数
     */
    private Map<String, Object> customParams;

    /**
     * 目标单据的分录（单据未保存时反写校验使用）
     */
    private transient DynamicObjectCollection entrys;

    /**
     * 调用反写服务的参数
     */
    private transient Object[] params;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * The single key is typed Object, unlike the Long batch keys held in billPks.
     */
    public Object getBillPk() {
        return billPk;
    }

    public void setBillPk(Object billPk) {
        this.billPk = billPk;
    }

    public Long[] getBillPks() {
        return billPks;
    }

    public void setBillPks(Long[] billPks) {
        this.billPks = billPks;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public String getSourceEntityKey() {
        return sourceEntityKey;
    }

    public void setSourceEntityKey(String sourceEntityKey) {
        this.sourceEntityKey = sourceEntityKey;
    }

    public WriteBackOperateEnum getOperation() {
        return operation;
    }

    public void setOperation(WriteBackOperateEnum operation) {
        this.operation = operation;
    }

    /**
     * The consumer is kept as a class name in text, not as a Class object.
     */
    public String getConsumerString() {
        return consumerString;
    }

    public void setConsumerString(String consumerString) {
        this.consumerString = consumerString;
    }

    /**
     * The map is stored as given; serializing the task requires every value in it to be
     * serializable.
     */
    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = customParams;
    }

    /**
     * Returns null on a deserialized task because the field is transient.
     */
    public DynamicObjectCollection getEntrys() {
        return entrys;
    }

    public void setEntrys(DynamicObjectCollection entrys) {
        this.entrys = entrys;
    }

    /**
     * Like the entries, these parameters are transient and do not survive serialization.
     */
    public Object[] getParams() {
        return params;
    }

    public void setParams(Object[] params) {
        this.params = params;
    }
}
