package kd.fi.cas.business.paysche;

import java.util.List;

import kd.fi.cas.business.paysche.bean.DraftLockInfo;
import kd.fi.cas.business.paysche.bean.LockResult;
import kd.fi.cas.business.paysche.serive.DraftLockServiceHelper;

/**
 * 付款排程公共方法
 */
public class PayScheHelper {

    private PayScheHelper() {
    }

    /**
     * 占用或释放票据，任一单据失败时抛出异常
     *
     * @param lockInfoList 票据锁定信息
     * @return 各业务单据的处理结果
     */
    public static List<LockResult> releaseOrLockDraft(List<DraftLockInfo> lockInfoList) {
        return new DraftLockServiceHelper().releaseOrLockDraft(lockInfoList);
    }
}
