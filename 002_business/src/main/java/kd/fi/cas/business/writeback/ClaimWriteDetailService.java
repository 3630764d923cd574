/*
 * Passes claim-generated bill info to the tmc bei smartRecPayHelperService. It calls writeDetail
 * with the receipt info map or cancelWriteDetail with the ids.
 */
package kd.fi.cas.business.writeback;

import java.util.HashMap;

import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.cas.business.writeback.task.ClaimWriteDetailParam;

/**
 * @description: 认领生成的收付款单，将单据信息交给智能收付服务写入（或清除）交易明细
 */
public class ClaimWriteDetailService extends EventualConsistencyService {

    @Override
    public DtxResponse execute(Object param, Object extra) throws Exception {
        ClaimWriteDetailParam writeDetailParam = (ClaimWriteDetailParam) param;
        // Only Boolean.TRUE writes; false or null takes the cancel branch with the bill ids.
        if (Boolean.TRUE.equals(writeDetailParam.getWriteOrCancel())) {
            HashMap<Long, HashMap<String, Object>> recInfo = writeDetailParam.getRecInfo();
            // Empty input skips the remote call.
            if (recInfo == null || recInfo.size() == 0) {
                return null;
            }
            DispatchServiceHelper.invokeBizService("tmc", "bei", "smartRecPayHelperService", "writeDetail",
                    new Object[]{recInfo});
        } else {
            Object[] ids = writeDetailParam.getIds();
            if (ids == null || ids.length == 0) {
                return null;
            }
            DispatchServiceHelper.invokeBizService("tmc", "bei", "smartRecPayHelperService", "cancelWriteDetail",
                    new Object[]{ids});
        }
        // The response is null on every path, including after a successful remote call.
        return null;
    }
}
