package kd.fi.cas.business.ebservice.api;

import kd.fi.cas.business.ebservice.bean.SyncStatusInfo;
import kd.fi.cas.business.ebservice.bean.SyncStatusResult;

/**
 * 出纳提供给银企服务的接口
 */
public interface IEBServiceFacade {

    /**
     * 按银企返回的交易状态同步付款单据状态
     *
     * @param payEntityName 付款单据标识（cas_paybill / cas_agentpaybill）
     * @param info          银企返回的同步状态信息
     * @return 同步结果
     */
    SyncStatusResult syncPayBillStatus(String payEntityName, SyncStatusInfo info);
}
