/*
 * Exposes transaction-detail rule matching to callers by wrapping the given detail IDs in a
 * DetailMatchDataTransfer and running RecPayRuleServiceImpl on it. The three methods differ only
 * in how the service is built or called: directly, through a dynamic proxy around it, or with a
 * transfer built with its extra flag set to true. Each call builds a new service and transfer, so
 * calls share no state.
 */
package kd.fi.cas.business.recpayrule.api.impl;

import java.lang.reflect.Proxy;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.business.recpayrule.IRecPayRuleService;
import kd.fi.cas.business.recpayrule.PersistenceInvocationHandler;
import kd.fi.cas.business.recpayrule.api.IRecPayRuleApiService;
import kd.fi.cas.business.recpayrule.bean.MatchResultBean;
import kd.fi.cas.business.recpayrule.impl.RecPayRuleServiceImpl;
import kd.fi.cas.business.recpayrule.transfer.DetailMatchDataTransfer;

public class RecPayRuleApiServiceImpl implements IRecPayRuleApiService {

    private static final Log LOGGER = LogFactory.getLog(RecPayRuleApiServiceImpl.class);

    @Override
    public List<MatchResultBean> match(Object[] detailIds) {
        LOGGER.info("match detailIds：{}", detailIds);
        return new RecPayRuleServiceImpl(new DetailMatchDataTransfer(detailIds)).match();
    }

    @Override
    public List<MatchResultBean> matchAndSave(Object[] detailIds) {
        LOGGER.info("match detailIds：{}", detailIds);
        IRecPayRuleService recPayRuleService = new RecPayRuleServiceImpl(new DetailMatchDataTransfer(detailIds));
        PersistenceInvocationHandler handler = new PersistenceInvocationHandler(recPayRuleService);
        // The proxy's interfaces come from RecPayRuleServiceImpl, which implements
        // IRecPayRuleService, so the cast holds; match on the proxy is routed through
        // PersistenceInvocationHandler rather than straight to the service.
        IRecPayRuleService saveServiceProxy = (IRecPayRuleService) Proxy.newProxyInstance(recPayRuleService.getClass().getClassLoader(),
                recPayRuleService.getClass().getInterfaces(),
                handler
        );
        return saveServiceProxy.match();
    }

    @Override
    public List<MatchResultBean> matchNoticeClaim(Object[] detailIds) {
        LOGGER.info("match detailIds：{}", detailIds);
        // Same as match, except the transfer is built with its second constructor argument set to
        // true.
        return new RecPayRuleServiceImpl(new DetailMatchDataTransfer(detailIds, true)).match();
    }
}
