package kd.fi.cas.business.paysche.push;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cas.business.paysche.bean.PushLinkInfo;

/**
 * 按排程结果推付款单的执行器：一个执行器推一个付款批次
 */
public interface IPushPayBillExecutor {

    /**
     * 生成（或转换）付款单，单据尚未保存
     *
     * @return 付款单
     */
    List<DynamicObject> push();

    /**
     * 推单后付款排程单与付款单、付款单分录的对应关系
     */
    List<PushLinkInfo> getPayScheLink();
}
