package kd.sdk.fi.cas.extpoint.paybill;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 扩展点：付款单据生成银行付款单据时，补充银行单据上的扩展字段
 */
public interface IGenBankBillSDKService {

    /**
     * 返回需要写入银行单据的扩展字段值
     *
     * @param entityName 付款单据标识（cas_paybill / cas_agentpaybill）
     * @param bills      付款单据
     * @return 付款单据id -> （扩展字段标识 -> 值），字段标识以开发商标识开头才写入
     */
    Map<Long, Map<String, Object>> extFillBankBill(String entityName, List<DynamicObject> bills);
}
