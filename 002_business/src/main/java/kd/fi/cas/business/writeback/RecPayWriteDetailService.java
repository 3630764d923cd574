/*
 * Hands the receipt details in the parameter's rec info map to the remote writeDetail service as
 * an eventual-consistency step.
 */
package kd.fi.cas.business.writeback;

import java.util.HashMap;

import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.cas.business.writeback.task.WriteDetailParam;

/**
 * @description: 将收付款信息交给智能收付服务写入明细
 */
public class RecPayWriteDetailService extends EventualConsistencyService {

    @Override
    public DtxResponse execute(Object param, Object extra) throws Exception {
        WriteDetailParam writeDetailParam = (WriteDetailParam)param;
        HashMap<Long, HashMap<String, Object>> recInfo = writeDetailParam.getRecInfo();
        // A null or empty map skips the remote call; the response is null on both paths.
        if(recInfo == null || recInfo.size() == 0){
            return null;
        }
        // The whole map goes as the call's only argument.
        DispatchServiceHelper.invokeBizService("tmc","bei","smartRecPayHelperService","writeDetail",new Object[]{recInfo});
        return null;
    }
}
