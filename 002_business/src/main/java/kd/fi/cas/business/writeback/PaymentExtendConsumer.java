package kd.fi.cas.business.writeback;

import java.util.Map;

/**
 * 付款单反写扩展：按扩展配置 fi.cas.writeback.payconsumer 加载的实现类，为反写参数补充付款单分录的扩展信息
 */
public interface PaymentExtendConsumer {

    /**
     * 加载付款单的扩展信息
     *
     * @param payBillId 付款单id
     * @return key：付款单分录id，value：该分录需要补充到反写参数中的信息
     */
    Map<Long, Map<String, Object>> loadExtendInfo(Long payBillId);
}
