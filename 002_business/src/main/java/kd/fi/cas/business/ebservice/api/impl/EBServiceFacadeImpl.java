/*
 * Routes a bank-service status sync to the handler for the given pay entity, creating a new
 * handler each call. Any other entity name gets an ERROR result carrying the request's pay bill id
 * and a message naming the entity, and no handler is called.
 */
package kd.fi.cas.business.ebservice.api.impl;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.business.ebservice.api.IEBServiceFacade;
import kd.fi.cas.business.ebservice.bean.EBResultStatusCode;
import kd.fi.cas.business.ebservice.bean.SyncStatusInfo;
import kd.fi.cas.business.ebservice.bean.SyncStatusResult;
import kd.fi.cas.business.ebservice.service.sync.impl.AbstractPayBillSyncStatusService;
import kd.fi.cas.business.ebservice.service.sync.impl.AgentPayBillSyncStatusService;
import kd.fi.cas.business.ebservice.service.sync.impl.PayBillSyncStatusService;

/**
 * 银企服务接口实现：按付款单据类型选择同步状态服务，每次同步使用新的服务实例
 */
public class EBServiceFacadeImpl implements IEBServiceFacade {

    private static final Log logger = LogFactory.getLog(EBServiceFacadeImpl.class);

    @Override
    public SyncStatusResult syncPayBillStatus(String payEntityName, SyncStatusInfo info) {
        AbstractPayBillSyncStatusService service;
        // Comparing from the literal side sends a null entity name to the unsupported branch
        // instead of throwing.
        if ("cas_paybill".equals(payEntityName)) {
            service = new PayBillSyncStatusService();
        } else if ("cas_agentpaybill".equals(payEntityName)) {
            service = new AgentPayBillSyncStatusService();
        } else {
            logger.info("syncPayBillStatus unsupported entity:" + payEntityName);
            SyncStatusResult result = new SyncStatusResult();
            // A null info still yields a result, with a null pay bill id.
            result.setPayBillId(info == null ? null : info.getPayBillId());
            result.setStatusCode(EBResultStatusCode.ERROR);
            result.setErrMsg(String.format(ResManager.loadKDString("暂不支持单据:%s", "EBServiceFacadeImpl_0",
                    "fi-cas-business"), payEntityName));
            return result;
        }
        return service.syncStatus(info);
    }
}
