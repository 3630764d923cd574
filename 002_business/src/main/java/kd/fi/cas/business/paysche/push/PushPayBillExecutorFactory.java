/*
 * Groups PaySchePayInfo objects into batches and returns one SchePushPayBillExecutor for each
 * batch.
 */
package kd.fi.cas.business.paysche.push;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.fi.cas.business.paysche.bean.PaySchePayInfo;

/**
 * 推付款单执行器工厂：按付款分组号（batchPayId）划分批次，一个批次一个执行器
 */
public class PushPayBillExecutorFactory {

    private PushPayBillExecutorFactory() {
    }

    public static List<IPushPayBillExecutor> getExecutors(List<PaySchePayInfo> payInfoList) {
        // LinkedHashMap keeps the batches, and so the executors, in the order each batch's first
        // info appears in the input.
        Map<String, List<PaySchePayInfo>> batches = new LinkedHashMap<>();
        for (PaySchePayInfo info : payInfoList) {
            // Without a batch id the key is "sche:" plus the schedule id; for example, schedule 42
            // becomes "sche:42". Such an info forms its own batch unless another info has the same
            // schedule id.
            String batchKey = info.getBatchPayId() != null ? info.getBatchPayId() : "sche:" + info.getScheId();
            batches.computeIfAbsent(batchKey, k -> new ArrayList<>()).add(info);
        }
        List<IPushPayBillExecutor> executors = new ArrayList<>(batches.size());
        for (List<PaySchePayInfo> batch : batches.values()) {
            executors.add(new SchePushPayBillExecutor(batch));
        }
        return executors;
    }
}
