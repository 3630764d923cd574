/*
 * Serves the payment-scheduling center's remote calls. It turns scheduled items into payment bills
 * (cas_paybill), re-checks scheduled items against the bills that now exist, and releases bill
 * amounts on charge-back or deletion. pushPayBill and fixPayScheBill split their input with
 * PayScheDivider and then group it by source bill type. For each type they take batch mutex locks
 * under one shared key before touching any bill, and release those locks in finally. doPay checks
 * the loaded bills, releases amounts through ReleaseAmountService in its own new transaction, then
 * lets doPushAndSave build bills through executors and save them in a second new transaction.
 * Every outcome is reported per scheduling ID as SUCCESS, ERROR or ROLLBACK.
 */
package kd.fi.cas.business.paysche.serive;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.cas.business.paysche.bean.ChargeBackInfo;
import kd.fi.cas.business.paysche.bean.PayRpcResult;
import kd.fi.cas.business.paysche.bean.PayScheEntryInfo;
import kd.fi.cas.business.paysche.bean.PayScheFixInfo;
import kd.fi.cas.business.paysche.bean.PayScheFixResult;
import kd.fi.cas.business.paysche.bean.PaySchePayInfo;
import kd.fi.cas.business.paysche.bean.PayScheRpcResult;
import kd.fi.cas.business.paysche.bean.PushLinkInfo;
import kd.fi.cas.business.paysche.bean.ReleaseAmtInfo;
import kd.fi.cas.business.paysche.bean.RpcStatus;
import kd.fi.cas.business.paysche.push.IPushPayBillExecutor;
import kd.fi.cas.business.paysche.push.PushPayBillExecutorFactory;
import kd.fi.cas.business.paysche.serive.PayScheDivider.DivideItem;
import kd.fi.cas.business.paysche.serive.PayScheDivider.PayGroup;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.PayScheOpType;
import kd.fi.cas.helper.MutexServiceHelper;
import kd.fi.cas.helper.OperateServiceHelper;

/**
 * 调度中心推单服务.
 */
public class PaySchePushServiceImpl implements IPayScheService {


    /**
     * Single static logger shared by every call; each failure path logs its exception here before
     * turning it into a result.
     */
    private static Log logger = LogFactory.getLog(PaySchePushServiceImpl.class);

    /**
     * 互斥锁
     */
    private static final String MUTEX_KEY = "sche_pay";

    /**
     * 推付款单RPC接口.
     *
     * @param payInfoList 待排程付款单推单信息集合
     * @return 推单返回结果
     */
    @Override
    public List<PayRpcResult> pushPayBill(List<PaySchePayInfo> payInfoList) {
        // 分类
        PayScheDivider divider = new PayScheDivider(payInfoList);

        // Each PayGroup returned here is checked for locks and pushed as one unit, so a group
        // either has every source and payment ID it covers locked or is rejected whole.
        List<PayGroup> groupList = divider.divide(PayScheDivider.DivideMode.ALL);

        // The size is only a starting capacity: doPay can return one or two results per group, and
        // a lock failure adds one result per group.
        List<PayRpcResult> resultList = new ArrayList<>(groupList.size());

        // 根据源业务单据类型分组
        Map<String, List<PayGroup>> groupBySrcType = groupList.stream()
                .collect(Collectors.groupingBy(PayGroup::getSrcType));

        // 分组推单
        for (Map.Entry<String, List<PayGroup>> srcTypeEntry : groupBySrcType.entrySet()) {

            // 同组内付款排程信息集合
            List<PaySchePayInfo> payScheInfoList = srcTypeEntry.getValue().stream()
                    .map(PayGroup::getPaySchePayInfoList)
                    .flatMap(Collection::stream)
                    .collect(Collectors.toList());


            // The same srcType value is the entity name for both the lock request and the release
            // in finally, so the two must stay in step.
            String srcType = srcTypeEntry.getKey();
            // A Set removes duplicates, so a source bill shared by several scheduling items is
            // requested for locking only once.
            Set<Long> srcIdSet = payScheInfoList.stream()
                    .map(PaySchePayInfo::getSourceBillId)
                    .collect(Collectors.toSet());

            // 批量获取源单据互斥锁
            Map<String, Boolean> srcLockResult = MutexServiceHelper.batchRequest(srcIdSet.stream()
                    .map(String::valueOf)
                    .collect(Collectors.toList()), srcType, MUTEX_KEY);

            // 获取成功的源单ID
            List<String> srcLockSuccessIdList = srcLockResult.entrySet()
                    .stream()
                    .filter(Map.Entry::getValue)
                    .map(Map.Entry::getKey)
                    .collect(Collectors.toList());

            // Payment bill IDs from every item of this source type, locked on the cas_paybill
            // entity under the same MUTEX_KEY as the source bills.
            Set<Long> payIdSet = payScheInfoList.stream()
                    .map(PaySchePayInfo::getPayIdList)
                    .flatMap(Collection::stream)
                    .collect(Collectors.toSet());

            // 批量获取付款单互斥锁
            Map<String, Boolean> payLockResult = MutexServiceHelper.batchRequest(payIdSet.stream()
                    .map(String::valueOf)
                    .collect(Collectors.toList()), "cas_paybill", MUTEX_KEY);

            // 获取成功的付款单ID
            List<String> payLockSuccessIdList = payLockResult.entrySet()
                    .stream()
                    .filter(Map.Entry::getValue)
                    .map(Map.Entry::getKey)
                    .collect(Collectors.toList());

            // The try starts only after both batch requests, so finally frees whatever was
            // acquired, whether the loop continues early or doPay throws.
            try {
                // 源单或付款单互斥锁全部获取失败, 则推单失败
                if (srcLockSuccessIdList.size() == 0 || payLockSuccessIdList.size() == 0) {
                    // When both lists are empty, the source-lock message wins because it is tested
                    // first.
                    String errMsg = srcLockSuccessIdList.size() == 0 ? ResManager.loadKDString(
                            "获取业务源单互斥锁失败, 请稍后重试", "PaySchePushServiceImpl_0",
                            "fi-cas-business") : ResManager.loadKDString("获取待排程付款单互斥锁失败, 请稍后重试",
                            "PaySchePushServiceImpl_1", "fi-cas-business");

                    // 该分组所有单据置为 ROLLBACK
                    List<PayRpcResult> errResultList = srcTypeEntry.getValue().stream()
                            .map(o -> createErrInfo(o, errMsg, RpcStatus.ROLLBACK))
                            .collect(Collectors.toList());

                    // Each group of this type gets one ROLLBACK result that lists its distinct
                    // scheduling IDs.
                    resultList.addAll(errResultList);
                    // continue still runs finally, so any locks that were acquired in part are
                    // released before the next source type.
                    continue;
                }

                // 获取成功的源单ID和付款单ID集合
                Set<Long> srcLockSuccessIdSet = srcLockSuccessIdList.stream()
                        .map(Long::valueOf)
                        .collect(Collectors.toSet());

                // Lock results are keyed by String, so the IDs are turned back into Long to
                // compare them with the group's IDs.
                Set<Long> payLockSuccessIdSet = payLockSuccessIdList.stream()
                        .map(Long::valueOf)
                        .collect(Collectors.toSet());

                // 所有源单ID和付款单ID互斥锁均获取成功的才执行后续操作
                for (PayGroup payGroup : srcTypeEntry.getValue()) {

                    // 源单ID和付款单ID互斥锁有一方未全部获取成功的直接跳过
                    if (!payGroup.allSrcIdContains(srcLockSuccessIdSet)) {
                        // A partly successful batch lock rejects only the groups that miss one of
                        // their IDs; the other groups of the same type still go ahead.
                        String errMsg = ResManager.loadKDString("获取业务源单互斥锁失败, 请稍后重试",
                                "PaySchePushServiceImpl_0", "fi-cas-business");
                        PayRpcResult result = createErrInfo(payGroup, errMsg, RpcStatus.ROLLBACK);
                        resultList.add(result);
                        continue;
                    }

                    // The same all-or-nothing rule for payment bill locks, checked only after the
                    // source IDs passed.
                    if (!payGroup.allPayIdContains(payLockSuccessIdSet)) {
                        String errMsg = ResManager.loadKDString("获取待排程付款单互斥锁失败, 请稍后重试",
                                "PaySchePushServiceImpl_1", "fi-cas-business");
                        PayRpcResult result = createErrInfo(payGroup, errMsg, RpcStatus.ROLLBACK);
                        resultList.add(result);
                        continue;
                    }

                    // The items pushed come from the divide items' batches, while error results
                    // for this group are built from getPaySchePayInfoList.
                    Set<DivideItem> divideSet = payGroup.getDivideSet();
                    List<PaySchePayInfo> currPayInfoList = divideSet.stream()
                            .map(DivideItem::getPayInfoBatch)
                            .flatMap(Collection::stream)
                            .collect(Collectors.toList());

                    // doPay returns one SUCCESS, a single ROLLBACK, or an ERROR and ROLLBACK pair
                    // split by whether amounts were already released.
                    resultList.addAll(doPay(currPayInfoList));
                }
            } finally {
                // 释放在流程中申请过的互斥锁(有可能因推单源单或付款单互斥锁获取失败提前退出, 所以需要在失败情况下清理生效获取的互斥锁)
                if (payLockSuccessIdList.size() > 0) {
                    // Only IDs whose lock was granted are released, using the same entity name and
                    // key as the request.
                    MutexServiceHelper.batchRelease(payLockSuccessIdList, "cas_paybill", MUTEX_KEY);
                }
                if (srcLockSuccessIdList.size() > 0) {
                    // Source locks are released after payment bill locks, the reverse of the order
                    // in which they were taken.
                    MutexServiceHelper.batchRelease(srcLockSuccessIdList, srcType, MUTEX_KEY);
                }
            }

        }

        // Results from every source type, ordered by groupingBy map iteration rather than by input
        // order.
        return resultList;
    }

    /**
     * 排程中心主动检测RPC接口
     *
     * @param fixInfoList 待排程信息集合(排程单据待修正信息集合)
     * @return 修正结果(该修正结果用于修正排程中心单据分录信息)
     */
    @Override
    public List<PayScheFixResult> fixPayScheBill(List<PayScheFixInfo> fixInfoList) {
        // Starting capacity only; the list gets one result per scheduling ID found, plus results
        // from any re-push.
        List<PayScheFixResult> resultList = new ArrayList<>(fixInfoList.size());

        // 反推付款单颗粒度的修正信息
        List<PaySchePayInfo> paySchePayInfoList = fixInfoList.stream()
                .map(PayScheFixInfo::getPayInfo).collect(Collectors.toList());
        // Each fix info carries a PaySchePayInfo, and the divider works on those so grouping
        // matches the push path.
        PayScheDivider divider = new PayScheDivider(paySchePayInfoList);

        // 根据源单分组
        List<PayGroup> groupList = divider.divide(PayScheDivider.DivideMode.SRC);


        // 根据源业务单据类型分组
        Map<String, List<PayGroup>> groupBySrcType = groupList.stream()
                .collect(Collectors.groupingBy(PayGroup::getSrcType));

        // 分组检测
        for (Map.Entry<String, List<PayGroup>> srcTypeEntry : groupBySrcType.entrySet()) {
            // 同组内付款排程信息集合
            List<PaySchePayInfo> payScheInfoList = srcTypeEntry.getValue().stream()
                    .map(PayGroup::getPaySchePayInfoList)
                    .flatMap(Collection::stream)
                    .collect(Collectors.toList());

            // Used both to request and to release the source locks for this type.
            String srcType = srcTypeEntry.getKey();
            // Source bill IDs of every item of this type, made distinct before locking.
            Set<Long> srcIdSet = payScheInfoList.stream()
                    .map(PaySchePayInfo::getSourceBillId)
                    .collect(Collectors.toSet());

            // 批量获取源单据互斥锁
            Map<String, Boolean> srcLockResult = MutexServiceHelper.batchRequest(srcIdSet.stream()
                    .map(String::valueOf)
                    .collect(Collectors.toList()), srcType, MUTEX_KEY);

            // 获取成功的源单ID
            List<String> srcLockSuccessIdList = srcLockResult.entrySet()
                    .stream()
                    .filter(Map.Entry::getValue)
                    .map(Map.Entry::getKey)
                    .collect(Collectors.toList());

            // This path locks only source bills; payment bill locks are taken nowhere in the
            // check.
            try {
                // 源单互斥锁全部获取失败, 则检测失败
                if (srcLockSuccessIdList.size() == 0) {
                    // A check that cannot lock reports ERROR for every item of the type, whereas
                    // the push path reports ROLLBACK.
                    String errMsg = ResManager.loadKDString("获取业务源单互斥锁失败, 请稍后重试",
                            "PaySchePushServiceImpl_0", "fi-cas-business");
                    // 本次检测结果, 直接返回ERROR状态
                    List<PayScheFixResult> curResultList = convertErrInfo(payScheInfoList, RpcStatus.ERROR, errMsg);
                    resultList.addAll(curResultList);
                    continue;
                }

                // 获取成功的源单ID集合
                Set<Long> srcLockSuccessIdSet = srcLockSuccessIdList.stream()
                        .map(Long::valueOf)
                        .collect(Collectors.toSet());

                // Each source group is judged on its own: a missing lock for one group does not
                // stop the others.
                for (PayGroup payGroup : srcTypeEntry.getValue()) {
                    // The group's items give the scheduling IDs used to pick matching fix infos
                    // from the whole input.
                    List<PaySchePayInfo> currPayScheInfoList = payGroup.getPaySchePayInfoList();

                    Set<Long> currScheIdSet = currPayScheInfoList.stream()
                            .map(PaySchePayInfo::getScheId)
                            .collect(Collectors.toSet());


                    // 源单ID互斥锁全部获取成功才执行后续操作
                    if (!payGroup.allSrcIdContains(srcLockSuccessIdSet)) {
                        // The group lacks a lock for at least one of its source IDs, so its items
                        // are marked ERROR without querying bills.
                        String errMsg = ResManager.loadKDString("获取业务源单互斥锁失败, 请稍后重试",
                                "PaySchePushServiceImpl_0", "fi-cas-business");
                        // convertErrInfo builds one result per item, without entry lists.
                        List<PayScheFixResult> curResultList = convertErrInfo(currPayScheInfoList,
                                RpcStatus.ERROR, errMsg);
                        // These results are added and the loop moves on, leaving the group's bills
                        // untouched.
                        resultList.addAll(curResultList);
                        continue;
                    }

                    // 获取修正信息集合
                    List<PayScheFixInfo> currFixInfoList = fixInfoList.stream()
                            .filter(o -> currScheIdSet.contains(o.getPayScheId()))
                            .collect(Collectors.toList());

                    // 获取付款单当前修正信息
                    List<PayScheFixResult> currResultList = getCurrentLinkInfo(currFixInfoList);


                    // 判断是否存在需要重新推送的付款单
                    List<PayScheFixInfo> needRePushList = new ArrayList<>(10);
                    // A fix info needs a re-push only when getCurrentLinkInfo gave nothing for its
                    // scheduling ID. That happens when it has no non-waiting entry and its batch
                    // ID already exists in cas_paysche_record, because an unsaved batch gets a
                    // ROLLBACK result instead.
                    for (PayScheFixInfo fixInfo : currFixInfoList) {
                        // 查看是否存在对应的状态修正信息
                        PayScheFixResult fixResult = currResultList.stream()
                                .filter(o -> Objects.equals(o.getPayScheId(), fixInfo.getPayScheId()))
                                .findFirst()
                                .orElse(null);

                        // Lookup is by scheduling ID, so a fix info counts as handled once any
                        // result carries its ID.
                        if (fixResult == null) {
                            needRePushList.add(fixInfo);
                        }

                    }

                    // 有需要重新推单的付款单排程信息
                    if (needRePushList.size() > 0) {
                        // Results already found are kept, and the re-push adds results only for
                        // the items that had none.
                        resultList.addAll(currResultList);
                        // rePush runs while the source locks of this type are still held.
                        resultList.addAll(this.rePush(needRePushList));
                        continue;
                    }

                    // Every item already has a current-link or rollback result, so nothing is
                    // pushed again.
                    resultList.addAll(currResultList);
                }

            } finally {
                // 释放在流程中申请过的互斥锁(有可能因推单源单或付款单互斥锁获取失败提前退出, 所以需要在失败情况下清理生效获取的互斥锁)
                if (srcLockSuccessIdList.size() > 0) {
                    // Released in finally, so an early continue or an exception from rePush does
                    // not leave source bills locked.
                    MutexServiceHelper.batchRelease(srcLockSuccessIdList, srcType, MUTEX_KEY);
                }
            }
        }

        // Results for every source type, each entry keyed by scheduling ID.
        return resultList;
    }

    /**
     * 重新推单.
     *
     * @param fixInfoList 付款单修正信息列表, 排程中心原始数据
     * @return 推单结果
     */
    private List<PayScheFixResult> rePush(List<PayScheFixInfo> fixInfoList) {
        // Turns the fix infos back into push inputs so the normal executors can be reused.
        List<PaySchePayInfo> payInfoList = fixInfoList.stream()
                .map(PayScheFixInfo::getPayInfo)
                .collect(Collectors.toList());

        // Any exception from finding executors or pushing turns into an ERROR for every item,
        // keeping the bills as they were.
        try {

            // 找到推付款单执行器
            List<IPushPayBillExecutor> executorList = PushPayBillExecutorFactory.getExecutors(payInfoList);

            // 推单并保存
            List<PayRpcResult> pushResultList = doPushAndSave(payInfoList, executorList, null, true);

            // Sized to the number of fix infos, which is one result per scheduling ID in the usual
            // case.
            List<PayScheFixResult> fixResultList = new ArrayList<>(fixInfoList.size());

            // With fixPush true, doPushAndSave returns exactly one result, either SUCCESS or an
            // ERROR without scheduling IDs, so this loop runs once.
            for (PayRpcResult pushResult : pushResultList) {
                // On success the bills are queried again, so the new entries show up as
                // non-waiting links for each fix info.
                if (pushResult.getStatus() == RpcStatus.SUCCESS) {
                    // 推单成功, 返回当前单据关联信息
                    fixResultList.addAll(this.getCurrentLinkInfo(fixInfoList));
                } else {
                    // 推单失败, 所有单据保持不变
                    fixResultList.addAll(this.convertErrInfo(payInfoList, pushResult.getStatus(),
                            pushResult.getErrMsg()));
                }
            }

            // Either the refreshed link results or one error result per item.
            return fixResultList;

        } catch (Exception e) {
            // The exception is logged here because only its message goes back to the caller.
            logger.error(e);
            // 推单失败, 所有单据保持不变
            return this.convertErrInfo(payInfoList, RpcStatus.ERROR, e.getMessage());
        }

    }

    /**
     * 将错误信息转换成对应的返回实体.
     * @param payInfoList   付款单
     * @param status    返回状态
     * @param errMsg    错误提示
     * @return  修正结果
     */
    private List<PayScheFixResult> convertErrInfo(List<PaySchePayInfo> payInfoList, RpcStatus status, String errMsg) {
        // Maps each item to a result carrying its scheduling ID, the given status and message; no
        // entry list is set, and an ID that occurs twice gives two results.
        List<PayScheFixResult> fixResultList = payInfoList.stream()
                .map(o -> {
                    PayScheFixResult fixResult = new PayScheFixResult();
                    fixResult.setPayScheId(o.getScheId());
                    fixResult.setStatus(status);
                    fixResult.setErrMsg(errMsg);
                    return fixResult;
                })
                .collect(Collectors.toList());

        return fixResultList;
    }


    /**
     * 创建错误信息.
     *
     * @param group  付款单分组信息集合
     * @param errMsg 错误信息(提示给财务人员)
     * @param status 推单状态
     * @return 对应的错误信息
     */
    private PayRpcResult createErrInfo(PayGroup group, String errMsg, RpcStatus status) {
        // Uses the group's full list of items, so every scheduling ID in the group is reported.
        List<PaySchePayInfo> payInfoList = group.getPaySchePayInfoList();

        // Delegates to the list overload, so both paths build results the same way.
        return createErrInfo(payInfoList, errMsg, status);
    }

    /**
     * 创建错误信息.
     *
     * @param payInfoList 待推送或检测的付款单列表
     * @param errMsg      错误信息(提示财务人员)
     * @param status      推单状态
     * @return 对应的错误信息
     */
    private PayRpcResult createErrInfo(List<PaySchePayInfo> payInfoList, String errMsg, RpcStatus status) {
        // 付款排程单Id列表
        List<Long> payScheIdList = payInfoList.stream()
                .map(PaySchePayInfo::getScheId)
                .distinct()
                .collect(Collectors.toList());

        // One result stands for all the given items; the IDs were made distinct above.
        PayRpcResult payResult = new PayRpcResult();
        payResult.setStatus(status);
        payResult.setErrMsg(errMsg);
        payResult.setErrPayScheIdList(payScheIdList);

        return payResult;
    }

    /**
     * 获取付款单修正信息.
     * 包括: 付款排程单ID对应的付款单和付款单分录, 付款单分录是否待排程标记
     *
     * @param fixInfoList 付款单修正信息列表, 排程中心原始数据
     * @return 付款单修正信息列表
     */
    private List<PayScheFixResult> getCurrentLinkInfo(List<PayScheFixInfo> fixInfoList) {
        // On a duplicate scheduling ID the first fix info is kept, so the map lookup below never
        // fails on a merge.
        Map<Long, PayScheFixInfo> payScheIdToFixMap = fixInfoList.stream()
                .collect(Collectors.toMap(PayScheFixInfo::getPayScheId, Function.identity(), (a, b) -> a));

        // 根据修正信息中的付款排程单ID查询非待排程付款单分录信息
        QFilter scheIdFilter = new QFilter("entry.e_scheid", "in", payScheIdToFixMap.keySet());
        // The string "0" selects bills whose iswaitsche flag is off, meaning entries already
        // pushed past the waiting state.
        QFilter scheStateFilter = new QFilter("iswaitsche", "=", "0");

        // 解析查询结果, 生成付款单-排程单-付款单分录关系
        DynamicObjectCollection queryResByScheId = QueryServiceHelper.query("cas_paybill",
                String.join(",", "id", "entry.id", "entry.e_scheid"),
                new QFilter[]{scheIdFilter, scheStateFilter});

        // 排程单对应的付款单分录列表
        Map<Long, List<DynamicObject>> payScheIdToEntryListMap = queryResByScheId.stream()
                .collect(Collectors.groupingBy(o -> o.getLong("entry.e_scheid")));


        // 判断付款单是否释放
        Set<String> batchPayIdSet = fixInfoList.stream()
                .map(o -> o.getPayInfo().getBatchPayId())
                .collect(Collectors.toSet());
        // 已排程付款分组ID集合
        Set<String> releasedBatchPayIdSet = this.queryReleasedBatchPayIdSet(batchPayIdSet);


        // Payment entry IDs named in the fix infos, used to find which entries are still waiting.
        Set<Long> payEntryIdSet = fixInfoList.stream()
                .map(PayScheFixInfo::getEntryInfoList)
                .flatMap(Collection::stream)
                .map(PayScheEntryInfo::getPayEntryId)
                .collect(Collectors.toSet());

        // 查询是否待排程为true的付款单分录
        QFilter payIdFilter = new QFilter("entry.id", "in", payEntryIdSet);
        // The variable is reused with "1", so this second query returns only bills still flagged
        // as waiting.
        scheStateFilter = new QFilter("iswaitsche", "=", "1");

        // Only entry IDs are read, since the second query is needed just to test membership.
        DynamicObjectCollection queryResByPayId = QueryServiceHelper.query("cas_paybill",
                "entry.id", new QFilter[]{payIdFilter, scheStateFilter});

        // 等待排程的付款单分录ID集合
        Set<Long> waitSchePayEntryIdSet = queryResByPayId
                .stream()
                .map(o -> o.getLong("entry.id"))
                .collect(Collectors.toSet());


        // 存在非待排程状态的付款单列表信息
        List<PayScheFixResult> resultList = new ArrayList<>(10);

        // Each scheduling ID with at least one non-waiting entry gets a SUCCESS result. The result
        // lists those entries as not waiting, plus the fix info's entries that are still waiting.
        for (Map.Entry<Long, List<DynamicObject>> entry : payScheIdToEntryListMap.entrySet()) {
            PayScheFixResult result = new PayScheFixResult();
            result.setPayScheId(entry.getKey());

            // The query returns one row per matching entry, so a scheduling ID with several
            // entries gives several rows here.
            List<DynamicObject> queryObjList = entry.getValue();
            result.setEntryList(queryObjList.stream()
                    .map(o -> {
                        // 组装付款单分录信息
                        PayScheEntryInfo entryInfo = new PayScheEntryInfo();
                        entryInfo.setPayEntryId(o.getLong("entry.id"));
                        entryInfo.setPayId(o.getLong("id"));
                        entryInfo.setWaitSche(false);
                        return entryInfo;
                    }).collect(Collectors.toList()));

            // Never null here, because the first query was filtered by this map's keys.
            PayScheFixInfo fixInfo = payScheIdToFixMap.get(entry.getKey());


            // 过滤出在待排程付款单修正信息中, 并且付款单上是否待排程为true的分录
            List<PayScheEntryInfo> waitScheEntryList = fixInfo.getEntryInfoList().stream()
                    .filter(o -> waitSchePayEntryIdSet.contains(o.getPayEntryId()))
                    .collect(Collectors.toList());

            // 排程修正信息增加上对应的待排程付款单分录集合
            result.getEntryList().addAll(waitScheEntryList);

            // SUCCESS means the entry links are current, not that anything was pushed in this
            // call.
            result.setStatus(RpcStatus.SUCCESS);

            resultList.add(result);

        }

        // 未找到关联付款单分录的排程单
        Set<Long> fixedScheIdSet = resultList.stream()
                .map(PayScheFixResult::getPayScheId)
                .collect(Collectors.toSet());

        // Scheduling IDs with no non-waiting entry; only these are tested against the saved batch
        // records.
        List<PayScheFixInfo> notFixedList = fixInfoList.stream()
                .filter(o -> !fixedScheIdSet.contains(o.getPayScheId()))
                .collect(Collectors.toList());

        for (PayScheFixInfo fixInfo : notFixedList) {
            // 检测当前付款单是否释放
            PaySchePayInfo payScheInfo = fixInfo.getPayInfo();
            // A batch ID absent from cas_paysche_record gives a ROLLBACK result; a present one
            // gives no result, which leads fixPayScheBill to re-push. For example, scheduling ID 7
            // with batch B1 not recorded is rolled back.
            if (!releasedBatchPayIdSet.contains(payScheInfo.getBatchPayId())) {
                // 付款单对应的付款批次号未保存, 则释放该排程信息
                PayScheFixResult result = new PayScheFixResult();
                result.setPayScheId(fixInfo.getPayScheId());

                List<PayScheEntryInfo> waitScheEntryList = fixInfo.getEntryInfoList().stream()
                        .filter(o -> waitSchePayEntryIdSet.contains(o.getPayEntryId()))
                        .collect(Collectors.toList());
                result.setEntryList(waitScheEntryList);
                // The rollback result keeps only the entries still flagged as waiting on their
                // bill.
                result.setStatus(RpcStatus.ROLLBACK);
                resultList.add(result);
            }
        }

        // Holds SUCCESS results for linked IDs and ROLLBACK results for unrecorded batches; the
        // remaining IDs are left out on purpose.
        return resultList;
    }


    /**
     * 查询已排程付款分组.
     * 即付款单已保存的付款流水号.
     * @param batchPayIdSet   付款流水号集合
     * @return 已排程付款流水号集合
     */
    private Set<String> queryReleasedBatchPayIdSet(Set<String> batchPayIdSet) {
        // Filters the scheduling record entity by the batch IDs of the current fix infos.
        QFilter batchPayIdFilter = new QFilter("paybatchid", "in", batchPayIdSet);

        // Reads only the batch ID column, since the caller needs no more than membership.
        DynamicObjectCollection queryResult = QueryServiceHelper.query("cas_paysche_record",
                "paybatchid", new QFilter[]{batchPayIdFilter});

        // Duplicate records collapse into one entry per batch ID.
        Set<String> dbRecordSet = queryResult.stream()
                .map(o -> o.getString("paybatchid"))
                .collect(Collectors.toSet());

        // Contains only batch IDs that have a saved record; the caller treats every other batch ID
        // as never saved.
        return dbRecordSet;
    }

    /**
     * 推付款单.
     *
     * @param payInfoList 付款单相关信息集合
     * @return 推单结果
     */
    private List<PayRpcResult> doPay(List<PaySchePayInfo> payInfoList) {

        // 获取需要释放和推单的付款单单据和分录ID集合
        Set<Long> currPayIdSet = payInfoList.stream()
                .map(PaySchePayInfo::getPayIdList)
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());

        // Entry IDs requested by all items, checked later against the entries of the loaded bills.
        Set<Long> currPayEntryIdSet = payInfoList.stream()
                .map(PaySchePayInfo::getPayEntryIdList)
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());

        // 查询付款单, 如果存在无效的付款单, 则直接返回错误结果
        DynamicObject[] payBillArr = BusinessDataServiceHelper.load(
                currPayIdSet.toArray(),
                EntityMetadataCache.getDataEntityType("cas_paybill")
        );

        // 存在已不存在的付款单
        if (currPayIdSet.size() != payBillArr.length) {
            // 找到不存在的付款单
            Set<Long> dbPayIdSet = Arrays.stream(payBillArr)
                    .map(o -> o.getLong("id"))
                    .collect(Collectors.toSet());

            // A copy is made so currPayIdSet keeps every requested ID for later steps.
            Set<Long> dbDismissPayIdSet = new HashSet<>(currPayIdSet);
            dbDismissPayIdSet.removeAll(dbPayIdSet);

            // The missing IDs are joined with commas, for example "11,12", for the message.
            String dismissIdSetStr = dbDismissPayIdSet.stream()
                    .map(String::valueOf)
                    .reduce((a, b) -> a + "," + b).orElse(null);

            // The message takes the missing IDs through its %s placeholder.
            String errMsg = String.format(ResManager.loadKDString("付款失败:" +
                    "排程单分录中, 待排程付款单已不存在, 付款单ID:%s", "PaySchePushServiceImpl_3", "fi-cas-business"), dismissIdSetStr);

            // Nothing has been released yet, so all scheduling IDs of this batch can be rolled
            // back together.
            return Collections.singletonList(createErrInfo(payInfoList, errMsg, RpcStatus.ROLLBACK));
        }

        // 待排程付款单应该为待排程且暂存态
        Set<Long> statusErrPayBillIdSet = Arrays.stream(payBillArr)
                .filter(o -> !o.getBoolean("iswaitsche") || !BillStatusEnum.SAVE.getValue()
                        .equals(o.getString("billstatus")))
                .map(o -> o.getLong("id"))
                .collect(Collectors.toSet());

        // A bill fails when its iswaitsche is false or its billstatus differs from the SAVE value;
        // one bad bill rejects the whole batch.
        if (statusErrPayBillIdSet.size() > 0) {
            // The failing bill IDs are joined with commas for the message.
            String statusErrSetStr = statusErrPayBillIdSet.stream()
                    .map(String::valueOf)
                    .reduce((a, b) -> a + "," + b)
                    .orElse(null);

            // The message lists every bill that is not waiting or not in SAVE status.
            String errMsg = String.format(ResManager.loadKDString("付款失败:" +
                            "排程单分录中, 待排程付款单状态不为待排程或暂存, 付款单ID:%s",
                    "PaySchePushServiceImpl_5", "fi-cas-business"), statusErrSetStr);

            // As above, the check comes before any amount is released, so ROLLBACK is used.
            return Collections.singletonList(createErrInfo(payInfoList, errMsg, RpcStatus.ROLLBACK));
        }



        // 查询付款单分录, 判断付款单分录是否存在
        Set<Long> dbPayEntrySet = Arrays.stream(payBillArr)
                .map(o -> o.getDynamicObjectCollection("entry"))
                .flatMap(Collection::stream)
                .map(o -> o.getLong("id"))
                .collect(Collectors.toSet());

        // A copy of the requested entry IDs, so the original set stays whole.
        Set<Long> dbDismissPayEntryIdSet = new HashSet<>(currPayEntryIdSet);

        // What remains are requested entries that no loaded bill contains any more.
        dbDismissPayEntryIdSet.removeAll(dbPayEntrySet);

        // Any missing entry rejects the whole batch.
        if (dbDismissPayEntryIdSet.size() > 0) {
            String dismissEntryIdSetStr = dbDismissPayEntryIdSet.stream()
                    .map(String::valueOf)
                    .reduce((a, b) -> a + "," + b)
                    .orElse(null);

            String errMsg = String.format(ResManager.loadKDString("付款失败:" +
                            "排程单分录中, 待排程付款单分录已不存在, 付款单分录ID:%s", "PaySchePushServiceImpl_4",
                    "fi-cas-business"), dismissEntryIdSetStr);

            // Still before any release, so the whole batch is rolled back.
            return Collections.singletonList(createErrInfo(payInfoList, errMsg, RpcStatus.ROLLBACK));
        }


        // A list copy of the loaded bills, handed to ReleaseAmountService.
        List<DynamicObject> payBillList = Arrays.stream(payBillArr)
                .collect(Collectors.toList());

        // Keyed by primary key, so the status-convert check below can find a single item's bill.
        Map<Object, DynamicObject> payBillMap = payBillList.stream()
                .collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity()));


        // 释放金额为: 排程金额 + 暂估金额; 状态可直接转换的排程信息不释放金额
        List<ReleaseAmtInfo> releaseInfoList = payInfoList.stream()
                // 判断付款单的单据状态是否可直接转换
                .peek(o -> {
                    // Items merged from several schedules are never converted directly.
                    boolean isNotMerge = !o.isMergeFlag();      // 非合并排程
                    // Mixed pushes are excluded from direct conversion as well.
                    boolean isSinglePush = !o.isMixedPush();    // 非混合推送
                    // Direct conversion needs exactly one payment bill behind the item.
                    boolean sourceSingle = o.getPayIdList().size() == 1;
                    // A schedule balance of zero means the whole amount was scheduled.
                    boolean allPay = BigDecimal.ZERO.compareTo(o.getScheBalance()) == 0;    // 全部排程

                    // For example, one unmerged, unmixed bill with balance 0 and totalpayamt 500
                    // against an apply amount of 500 sets statusConvert to true and nothing is
                    // released. An apply amount of 400 would release instead.
                    if (isNotMerge && isSinglePush && allPay && sourceSingle) {
                        // Looks up the single bill behind this item by its ID.
                        DynamicObject payBill = payBillMap.get(o.getPayIdList().get(0));
                        // If the bill is not found, statusConvert is left unchanged and the item
                        // goes on to release.
                        if (payBill != null) {

                            // 单个源单全部排程, 申请单金额与付款单金额一致
                            boolean isAmountMatch = payBill.getBigDecimal("totalpayamt")
                                    .compareTo(o.getApplyAmt()) == 0;

                            // 单个源单全部排程
                            o.setStatusConvert(isAmountMatch);

                        }
                    }


                }).filter(o -> !o.isStatusConvert())
                // 生成付款单对应的释放金额集合
                .map(o -> {
                    // One release entry per item that is not converted directly.
                    ReleaseAmtInfo releaseInfo = new ReleaseAmtInfo();
                    releaseInfo.setBatchPayId(o.getBatchPayId());
                    releaseInfo.setPayScheId(o.getScheId());
                    releaseInfo.setPayBillIdList(o.getPayIdList());
                    releaseInfo.setPayEntryIdList(o.getPayEntryIdList());
                    // The release amount is the scheduled amount plus the draft amount; for
                    // example 300 plus 50 gives 350.
                    releaseInfo.setReleaseAmt(o.getScheAmt().add(o.getDraftBillAmt()));
                    return releaseInfo;
                })
                .collect(Collectors.toList());

        // Stays null when nothing needs releasing. doPushAndSave and releaseErrResults both accept
        // null.
        ReleaseAmountService releaseService = null;

        // The release transaction is skipped when every item converts directly.
        if (releaseInfoList.size() > 0) {
            // 在新事务中释放付款单金额
            try (TXHandle tx = TX.requiresNew()) {
                // The inner try lets the handler mark the new transaction for rollback before the
                // handle closes.
                try {
                    // Bills and release entries go in together, so the service can adjust the
                    // loaded bills directly.
                    releaseService = new ReleaseAmountService(payBillList, releaseInfoList, PayScheOpType.PAY);
                    releaseService.releaseAmt();
                } catch (Exception e) {
                    // The failure is logged because the caller receives only the exception
                    // message.
                    logger.error(e);

                    // 释放失败的情况下, 全部置为失败
                    tx.markRollback();

                    // The release was rolled back, so every scheduling ID in the batch is returned
                    // as ROLLBACK.
                    PayRpcResult result = createErrInfo(payInfoList, e.getMessage(), RpcStatus.ROLLBACK);

                    // Returning inside try-with-resources still closes the transaction handle
                    // after the rollback mark.
                    return Collections.singletonList(result);
                }
            }

        }

        // 释放成功后推付款单
        try {
            // Executors are chosen from the items, and pushing starts only after the release has
            // committed.
            List<IPushPayBillExecutor> executorList = PushPayBillExecutorFactory.getExecutors(payInfoList);

            // releaseService is passed on, so success can report deleted entries and failure can
            // split released from unreleased IDs.
            return doPushAndSave(payInfoList, executorList, releaseService, false);
        } catch (Exception e) {
            // The release is already committed in its own transaction, so a push failure cannot
            // undo it.
            logger.error(e);

            // Released scheduling IDs come back as ERROR and the rest as ROLLBACK.
            return releaseErrResults(payInfoList, releaseService, e.getMessage());
        }
    }

    /**
     * 推付款单并保存.
     *
     * @param payInfoList    待排程付款单分组信息集合
     * @param executorList   推付款单执行器
     * @param releaseService 释放金额服务
     * @param fixPush        修正信息重新推单时置为true
     * @return 推单结果
     */
    private List<PayRpcResult> doPushAndSave(List<PaySchePayInfo> payInfoList,
                                             List<IPushPayBillExecutor> executorList,
                                             ReleaseAmountService releaseService, boolean fixPush) {
        // Filled only when the save succeeds, with one entry per link.
        List<PayScheRpcResult> successResultList = new ArrayList<>();

        // Links and bills are gathered from every executor before one save covers them all.
        List<PushLinkInfo> linkList = new ArrayList<>();
        List<DynamicObject> payBillList = new ArrayList<>();

        // 执行推单操作, 收集所有单据和关联关系
        for (IPushPayBillExecutor pushExecutor : executorList) {
            // 执行推单
            payBillList.addAll(pushExecutor.push());
            // Each executor's links are kept next to its bills and passed to the save as JSON.
            linkList.addAll(pushExecutor.getPayScheLink());
        }

        // The options below are plain string variables read by the save operation.
        OperateOption saveOption = OperateOption.create();
        saveOption.setVariableValue("ignorewarn", String.valueOf(true));
        saveOption.setVariableValue("ignoreinteraction", String.valueOf(true));
        saveOption.setVariableValue("strictvalidation", String.valueOf(true));
        saveOption.setVariableValue("isSchePush", "1");
        // All links from every executor, serialized into one JSON string.
        saveOption.setVariableValue("linkInfoList", JSON.toJSONString(linkList));
        saveOption.setVariableValue("ispushandsave", String.valueOf(true));
        // Set as the string "false", unlike the flags above that use String.valueOf(true).
        saveOption.setVariableValue("isStrict", "false");

        // Stays null unless the save reports failure, so the catch can tell a reported error from
        // an unexpected exception.
        String errMsg = null;
        boolean isSuccess;

        // The save runs in its own new transaction, separate from the release transaction in
        // doPay.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                // Every pushed bill is saved in one call, so either all are saved or the
                // transaction is rolled back.
                OperationResult saveResult = SaveServiceHelper.saveOperate("cas_paybill",
                        payBillList.toArray(new DynamicObject[0]), saveOption);
                // A save can fail without throwing, so its result flag is checked.
                isSuccess = saveResult.isSuccess();

                // A failed save result still needs the transaction rolled back, which the catch
                // handles.
                if (!isSuccess) {
                    // 记录保存错误信息
                    errMsg = OperateServiceHelper.decodeErrorMsg(saveResult);
                    // Throwing sends control to the catch, which marks the rollback and keeps the
                    // decoded message.
                    throw new KDBizException(errMsg);
                }

            } catch (Exception e) {
                // Set here because the exception may come from saveOperate before isSuccess was
                // assigned.
                isSuccess = false;

                // 保存失败, 事务回滚
                tx.markRollback();

                logger.error(e);

                // The decoded save message is preferred; the stack-trace text is used only for
                // unexpected exceptions.
                if (errMsg == null) {
                    errMsg = ExceptionUtils.getExceptionStackTraceMessage(e);
                }
            }
        }

        // 如果所有单据保存成功就直接置为成功, 不在区分具体的付款单和付款排程单
        if (isSuccess) {
            // One result stands for every saved bill, not one per scheduling item.
            PayRpcResult result = new PayRpcResult();

            // 记录每一个处理成功的单据
            for (PushLinkInfo linkInfo : linkList) {
                // One success entry per link, holding the scheduling ID, bill ID and bill entry
                // ID.
                PayScheRpcResult successResult = new PayScheRpcResult();
                successResult.setPayScheId(linkInfo.getPayScheId());
                successResult.setPayBillId(linkInfo.getPayBillId());
                successResult.setPayBillEntryId(linkInfo.getPayBillEntryId());

                successResultList.add(successResult);
            }

            // Null on the fix path and when every item converted directly, so no deleted entries
            // are reported then.
            if (releaseService != null) {
                result.setDelEntryIdSet(releaseService.getDeletedPayEntryIdSet());
            }
            // SUCCESS is set only after every link has been recorded.
            result.setStatus(RpcStatus.SUCCESS);
            result.setSuccessList(successResultList);

            // A single result whose success list holds all links.
            return Collections.singletonList(result);
        }

        //  保存失败, 返回错误信息
        List<PayRpcResult> resultList = new ArrayList<>();

        // 区分是否是自动推单的执行结果
        if (!fixPush) {
            // 自动任务推单的执行结果(正常操作流程中)
            resultList.addAll(releaseErrResults(payInfoList, releaseService, errMsg));
        } else {
            // On the fix path the error carries no scheduling IDs; rePush maps it onto each item.
            PayRpcResult errResult = new PayRpcResult();

            errResult.setStatus(RpcStatus.ERROR);
            errResult.setErrMsg(errMsg);

            // 修正推单执行结果
            resultList.add(errResult);
        }

        // One ERROR on the fix path, or the ERROR and ROLLBACK split from releaseErrResults.
        return resultList;
    }

    /**
     * 已释放金额的付款排程单置为ERROR, 未释放金额的置为ROLLBACK.
     */
    private List<PayRpcResult> releaseErrResults(List<PaySchePayInfo> payInfoList, ReleaseAmountService releaseService, String errMsg) {
        // Holds at most two results: one ERROR and one ROLLBACK.
        List<PayRpcResult> resultList = new ArrayList<>();
        // Scheduling IDs of all items, made distinct.
        Set<Long> payScheIdSet = payInfoList.stream()
                .map(PaySchePayInfo::getScheId)
                .collect(Collectors.toSet());

        // 释放金额成功的付款排程单ID集合
        Set<Long> releasedPayScheIdSet = releaseService != null ? releaseService.getReleaseAmountPayScheIdSet() :
                new HashSet<>(0);

        // Collects the scheduling IDs whose amounts were not released.
        Set<Long> notReleasedPayScheIdSet = new HashSet<>();

        // For example, with IDs {1,2,3} and released {1}, the results are ERROR for [1] and
        // ROLLBACK for [2,3].
        for (Long payScheId : payScheIdSet) {
            if (!releasedPayScheIdSet.contains(payScheId)) {
                notReleasedPayScheIdSet.add(payScheId);
            }
        }

        // The released set comes straight from the service, so its IDs are reported even if they
        // are not in the items.
        if (releasedPayScheIdSet.size() > 0) {
            // 已释放金额的付款排程单状态置为ERROR
            PayRpcResult errResult = new PayRpcResult();
            errResult.setStatus(RpcStatus.ERROR);
            errResult.setErrMsg(errMsg);
            errResult.setErrPayScheIdList(new ArrayList<>(releasedPayScheIdSet));

            resultList.add(errResult);
        }

        // Items never released can be rolled back without any amount being handed back.
        if (notReleasedPayScheIdSet.size() > 0) {
            // 未释放金额的付款排程单状态置为ROLLBACK
            PayRpcResult rollbackResult = new PayRpcResult();
            rollbackResult.setStatus(RpcStatus.ROLLBACK);
            rollbackResult.setErrMsg(errMsg);
            rollbackResult.setErrPayScheIdList(new ArrayList<>(notReleasedPayScheIdSet));

            resultList.add(rollbackResult);
        }
        // Empty only when there are no items and nothing was released.
        return resultList;
    }

    /**
     * 退款占用回退.
     * 根据付款单和申请金额释放付款单金额
     *
     * @param chargeBackInfoList 付款单退款信息
     * @return 执行结果
     */
    @Override
    public PayRpcResult chargeBack(List<ChargeBackInfo> chargeBackInfoList) {
        // Returned as is on success, or filled with ROLLBACK and the message on failure.
        PayRpcResult result = new PayRpcResult();

        // One new transaction covers the release for the whole list, so a single failure undoes
        // all of it.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                // Charge-back entries carry bill IDs, entry IDs, amount and reason, but no batch
                // or scheduling ID.
                List<ReleaseAmtInfo> releaseInfoList = chargeBackInfoList.stream()
                        .map(o -> {
                            ReleaseAmtInfo releaseInfo = new ReleaseAmtInfo();
                            releaseInfo.setPayBillIdList(o.getPayIdList());
                            releaseInfo.setPayEntryIdList(o.getPayEntryIdList());
                            releaseInfo.setReleaseAmt(o.getApplyAmt());
                            releaseInfo.setBackReason(o.getBackReason());
                            return releaseInfo;
                        }).collect(Collectors.toList());

                // Bill IDs from every charge-back item are flattened into one load.
                Object[] payIdArr = chargeBackInfoList.stream()
                        .map(ChargeBackInfo::getPayIdList)
                        .flatMap(Collection::stream)
                        .toArray();

                // Bills not found are simply absent from the array; no count check is made here.
                DynamicObject[] oayBillArr = BusinessDataServiceHelper.load(
                        payIdArr,
                        EntityMetadataCache.getDataEntityType("cas_paybill")
                );

                List<DynamicObject> payBillList = Arrays.stream(oayBillArr)
                        .collect(Collectors.toList());

                // The BACK op type tells the release service that this is a charge-back.
                ReleaseAmountService releaseService = new ReleaseAmountService(payBillList, releaseInfoList,
                        PayScheOpType.BACK);
                // Any exception here lands in the catch and rolls back every amount.
                releaseService.releaseAmt();

                // 执行成功
                result.setDelEntryIdSet(releaseService.getDeletedPayEntryIdSet());
                // The deleted entry IDs were set just above, from what the release removed.
                result.setStatus(RpcStatus.SUCCESS);
            } catch (Exception e) {
                // Logged before the rollback, because only the message is returned.
                logger.error(e);

                // 释放失败, 事务回滚
                tx.markRollback();

                // Only the exception message reaches the caller.
                result.setErrMsg(e.getMessage());
                // ROLLBACK tells the caller that no amount was released.
                result.setStatus(RpcStatus.ROLLBACK);

                // The return happens inside the resources block, so the handle closes after the
                // rollback mark.
                return result;
            }

        }

        // Reached only on success.
        return result;

    }

    /**
     * 付款单删除.
     * 根据付款单和申请金额释放付款单金额
     *
     * @param chargeBackInfoList 付款单退款信息
     * @return 执行结果
     */
    @Override
    public PayRpcResult deletePayBill(List<ChargeBackInfo> chargeBackInfoList) {
        // Built the same way as in chargeBack, but for a bill deletion.
        PayRpcResult result = new PayRpcResult();

        // A single new transaction for all deletions.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                // The same release mapping as chargeBack, including the back reason.
                List<ReleaseAmtInfo> releaseInfoList = chargeBackInfoList.stream()
                        .map(o -> {
                            ReleaseAmtInfo releaseInfo = new ReleaseAmtInfo();
                            releaseInfo.setPayBillIdList(o.getPayIdList());
                            releaseInfo.setPayEntryIdList(o.getPayEntryIdList());
                            releaseInfo.setReleaseAmt(o.getApplyAmt());
                            releaseInfo.setBackReason(o.getBackReason());
                            return releaseInfo;
                        }).collect(Collectors.toList());

                // All bill IDs to load, flattened.
                Object[] payIdArr = chargeBackInfoList.stream()
                        .map(ChargeBackInfo::getPayIdList)
                        .flatMap(Collection::stream)
                        .toArray();

                // Loads the bills whose amounts will be released.
                DynamicObject[] oayBillArr = BusinessDataServiceHelper.load(
                        payIdArr,
                        EntityMetadataCache.getDataEntityType("cas_paybill")
                );

                List<DynamicObject> payBillList = Arrays.stream(oayBillArr)
                        .collect(Collectors.toList());

                // The DELETE op type is the only difference from chargeBack's flow.
                ReleaseAmountService releaseService = new ReleaseAmountService(payBillList, releaseInfoList,
                        PayScheOpType.DELETE);
                // Releases amounts for every entry listed.
                releaseService.releaseAmt();

                // 执行成功
                result.setDelEntryIdSet(releaseService.getDeletedPayEntryIdSet());
                // Deleted entry IDs are reported with SUCCESS.
                result.setStatus(RpcStatus.SUCCESS);
            } catch (Exception e) {
                // The failure is logged, then the transaction is marked for rollback.
                logger.error(e);

                // 释放失败, 事务回滚
                tx.markRollback();

                // The caller receives the message and a ROLLBACK status.
                result.setErrMsg(e.getMessage());
                result.setStatus(RpcStatus.ROLLBACK);

                // Returns early after the rollback mark.
                return result;
            }

        }

        // Reached only when the release committed.
        return result;
    }
}
