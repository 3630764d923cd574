package kd.fi.cas.business.paysche.serive;

import java.util.List;

import kd.fi.cas.business.paysche.bean.ChargeBackInfo;
import kd.fi.cas.business.paysche.bean.PayRpcResult;
import kd.fi.cas.business.paysche.bean.PayScheFixInfo;
import kd.fi.cas.business.paysche.bean.PayScheFixResult;
import kd.fi.cas.business.paysche.bean.PaySchePayInfo;

/**
 * 付款排程中心调用的出纳推单服务
 */
public interface IPayScheService {

    /**
     * 按排程结果推付款单
     *
     * @param payInfoList 待排程付款单推单信息
     * @return 推单结果
     */
    List<PayRpcResult> pushPayBill(List<PaySchePayInfo> payInfoList);

    /**
     * 排程中心主动检测：返回排程单对应的付款单信息，必要时重新推单
     *
     * @param fixInfoList 排程单待修正信息
     * @return 修正结果
     */
    List<PayScheFixResult> fixPayScheBill(List<PayScheFixInfo> fixInfoList);

    /**
     * 退单：释放待排程付款单的金额
     *
     * @param chargeBackInfoList 付款单退款信息
     * @return 执行结果
     */
    PayRpcResult chargeBack(List<ChargeBackInfo> chargeBackInfoList);

    /**
     * 删除：释放待排程付款单的金额
     *
     * @param chargeBackInfoList 付款单退款信息
     * @return 执行结果
     */
    PayRpcResult deletePayBill(List<ChargeBackInfo> chargeBackInfoList);
}
