/*
 * Writes payment-bill events back onto payment application bills (cas_payapplybill). synPayInfo
 * takes a list of maps, one per payment-bill event, and runs them in order. First, save and submit
 * events are sent to saveOrSubmitSyn, which links bill numbers and marks detail rows as paying on
 * its own loaded copies. Next, modifyPayBillNo cleans bill numbers for repeated delete events.
 * Then every other event changes the paid records, paid amounts, statuses and explanation text of
 * its payment detail row, and the head status is rebuilt. Last, part-payment flags are recomputed
 * and the bills loaded at the start are saved together.
 */
package kd.fi.cas.business.service;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.fi.cas.business.helper.PayApplyBillHelper;
import kd.fi.cas.business.service.bean.ReleaseInfo;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.enums.PayApplyPayStatusEnum;
import kd.fi.cas.enums.PayStatusEnum;
import kd.fi.cas.enums.message.MessageSceneEnum;
import kd.fi.cas.helper.EntityPropertyHelper;
import kd.fi.cas.payment.PaymentPayHelper;
import kd.fi.cas.result.PayApplyStatusResult;
import kd.fi.cas.util.EmptyUtil;

/*
* 支付申请单同步付款单状态
* */
public class PaySynPayApplyService {
    private static final Log logger = LogFactory.getLog(PaySynPayApplyService.class);

    /**
     * Entry point; each map carries operate, sourcepk (application bill id), sourceentrypk
     * (payment detail row id), targetpk and targetbillno (payment bill), amount, and for some
     * operations issuccess, paydate, reason and release data. The SAVE/SUBMIT pass must finish
     * before the per-event loop, and the final save needs every event applied to the same dataMap
     * instances.
     */
    public void synPayInfo(Object params) {

        // Unchecked cast; a params value that is not a List of maps fails here with
        // ClassCastException.
        List<Map<String, Object>> disposeData = (List<Map<String, Object>>) params;
        // Filled by analyseInfo, keyed by payment detail row id. It is read by changeEntryStatus
        // to set row statuses from released schedule amounts.
        Map<Long, ReleaseInfo> entryReleaseInfo = new HashMap<>(16);
        //根据来源ID查找付款申请单
        Long[] sourcePks = disposeData.parallelStream().map(d -> d.get("sourcepk")).distinct().toArray(Long[]::new);
        // One load serves all events; duplicate source ids were removed by distinct() just above.
        DynamicObject[] payApplyBills = BusinessDataServiceHelper.load(
                sourcePks, MetadataServiceHelper.getDataEntityType("cas_payapplybill"));
        // Index by bill id so each event finds its bill directly; all later edits go to these
        // instances, which are the ones saved at the end.
        Map<Long/*付款申请单ID*/, DynamicObject/*付款申请单*/> dataMap = Arrays.stream(payApplyBills).collect(Collectors.toMap(o -> o.getLong("id"), Function.identity()));
        //收集保存或提交的付款单
        List<DynamicObject> payBillDataList = new ArrayList<>(10);
        // First pass: gather the payment bills carried by SAVE/SUBMIT events and parse release
        // info from every event, whatever its operation.
        for (Map<String, Object> applyMap : disposeData) {
            String operate = applyMap.get("operate").toString();
            //保存或提交
            if (WriteBackOperateEnum.SAVE.getValue().equals(operate) || WriteBackOperateEnum.SUBMIT.getValue().equals(operate)) {
                DynamicObject payBillData = (DynamicObject) applyMap.get("info");
                payBillDataList.add(payBillData);
            }
            analyseInfo(applyMap, entryReleaseInfo);
        }
        // Works on its own freshly loaded bills and saves them itself, separate from the dataMap
        // instances.
        saveOrSubmitSyn(payBillDataList, entryReleaseInfo);

        // Handles DELETE events that the idempotency check below would skip, so their bill numbers
        // still get removed.
        modifyPayBillNo(disposeData, dataMap);

        //遍历单据
        for (Map<String, Object> applyMap : disposeData) {
            String operate = applyMap.get("operate").toString();
            // SAVE/SUBMIT events were fully handled by saveOrSubmitSyn.
            if (WriteBackOperateEnum.SAVE.getValue().equals(operate) || WriteBackOperateEnum.SUBMIT.getValue().equals(operate)) {
                continue;
            }

            Boolean isSuccess = (Boolean) applyMap.get("issuccess");
            boolean isPay = StringUtils.equals(WriteBackOperateEnum.PAY.getValue(), operate);

            Long sourcePk = (Long) applyMap.get("sourcepk");
            Long sourceEntryPk = (Long) applyMap.get("sourceentrypk");
            Long targetPk = (Long) applyMap.get("targetpk");
            //保留异常定位使用
            StringBuilder pkInfo = new StringBuilder();
            pkInfo.append("sourcepk:").append(sourcePk);
            pkInfo.append("sourceentrypk:").append(sourceEntryPk);
            pkInfo.append("targetpk:").append(targetPk);
            pkInfo.append("operate:").append(operate);
            String pkInfoStr = pkInfo.toString();
            logger.info("付款申请单同步付款单信息，%s", pkInfoStr);
            //支付未成功时不再处理
            if (isPay && !isSuccess) {
                // Only a failed PAY stops here; other operations ignore issuccess.
                logger.info("已支付但支付未成功，%s", pkInfoStr);
                continue;
            }
            //付款申请单
            DynamicObject payApplyData = dataMap.get(sourcePk);
            if (payApplyData != null) {
                //付款明细_分录
                DynamicObjectCollection payInfoEntry = payApplyData.getDynamicObjectCollection("cas_payinfo");
                // Finds the payment detail row the event points at by its row id; a missing row is
                // logged and the event skipped.
                Optional<DynamicObject> currPayInfoOptional = payInfoEntry.stream().filter(e -> e.get("id").equals(sourceEntryPk)).findFirst();
                if (!currPayInfoOptional.isPresent()) {
                    logger.info(String.format("付款明细分录不存在，%s", pkInfoStr));
                    continue;
                }
                DynamicObject currPayInfo = currPayInfoOptional.get();
                // false means the row already holds the state this operation would give it, so
                // reapplying the event would change amounts twice.
                if (!idemPotencyValidate(operate, currPayInfo)) {
                    //幂等性验证
                    logger.info(String.format("付款申请单同步付款单重复执行，%s", pkInfoStr));
                    continue;
                }
                // payAmount becomes the signed change to the paid amount on both the detail row
                // and the split row.
                BigDecimal payAmount = BigDecimal.ZERO;
                DynamicObjectCollection payedEntry = payApplyData.getDynamicObjectCollection("cas_payapplypaidentry");
                //支付金额
                BigDecimal amount = (BigDecimal) applyMap.get("amount");
                payAmount = amount;
                if (isPay) {
                    // PAY appends a paid record tying payment bill, amount and detail row
                    // together, so a later reversal can find and remove it.
                    DynamicObject addNew = payedEntry.addNew();
                    addNew.set("e_paymentid", targetPk);
                    addNew.set("e_payedamount", payAmount);
                    addNew.set("e_applyid", sourceEntryPk);
                    addNew.set("e_wbtime", new Date());
                } else {
                    //作废冲减
                    boolean ispayed = payedEntry.removeIf(dy -> dy.getLong("e_paymentid") == targetPk && dy.getLong("e_applyid") == sourceEntryPk);
                    if (ispayed) {
                        payAmount = payAmount.negate();
                    } else {
                        payAmount = BigDecimal.ZERO;
                    }
                    //作废、生单不冲减实付金额
                    if (StringUtils.equals(WriteBackOperateEnum.DELETE.getValue(), operate)
                            || StringUtils.equals(WriteBackOperateEnum.REFUND.getValue(), operate)
                            || StringUtils.equals(WriteBackOperateEnum.RENOTE.getValue(), operate)) {
                        // DELETE, REFUND and RENOTE still drop the paid record above but leave the
                        // paid amount unchanged.
                        payAmount = BigDecimal.ZERO;
                    }
                    //退单且无支付记录时不冲减实付金额
                    if (StringUtils.equals(WriteBackOperateEnum.CHARGEBACK.getValue(), operate)
                            && !ispayed) {
                        payAmount = BigDecimal.ZERO;
                    }
                }
                // New paid amount is the stored paid amount plus payAmount; e.g. 500 paid and a
                // CANCELPAY of 200 with a record gives 300, a PAY of 200 gives 700.
                BigDecimal paidamount = currPayInfo.getBigDecimal("entry_paidamount");
                if (BigDecimal.ZERO.compareTo(paidamount.abs()) > 0) {
                    currPayInfo.set("entry_paidamount", payAmount);
                } else {
                    currPayInfo.set("entry_paidamount", paidamount.add(payAmount));
                }

                /* 付款申请单分录信息（拆分行） */
                Object applyEntryId = currPayInfo.get("entry_applyid");
                DynamicObjectCollection payApplyEntry = payApplyData.getDynamicObjectCollection("cas_payapplyentry");
                // 回写实付金额到拆分行中
                DynamicObject currApplyInfo = null;
                // The split row is found through the detail row's entry_applyid matching
                // e_splitid; if none matches, only the detail row's amount changes and
                // currApplyInfo stays null for the chargeback copy.
                Optional<DynamicObject> currPayApplyInfoOptional = payApplyEntry.stream().filter(e -> e.get("e_splitid").equals(applyEntryId)).findFirst();
                if (!currPayApplyInfoOptional.isPresent()) {
                    logger.info(String.format("付款申请单分录不存在，%s", pkInfoStr));
                } else {
                    currApplyInfo = currPayApplyInfoOptional.get();
                    paidamount = currApplyInfo.getBigDecimal("e_paidamount");
                    if (BigDecimal.ZERO.compareTo(paidamount.abs()) > 0) {
                        currApplyInfo.set("e_paidamount", payAmount);
                    } else {
                        currApplyInfo.set("e_paidamount", paidamount.add(payAmount));
                    }
                }
                String oldReason = currPayInfo.getString("entry_statusexplain");
                // Generated-bill operations only flag the row and replace its explanation; they
                // fall into none of the status branches below.
                if (StringUtils.equals(WriteBackOperateEnum.REFUND.getValue(), operate)
                        || StringUtils.equals(WriteBackOperateEnum.RENOTE.getValue(), operate)) {
                    //生单
                    currPayInfo.set("entry_backbill", "1");
                    //状态说明备注
                    currPayInfo.set("entry_statusexplain", applyMap.get("refunddes"));
                }
                // Cancelling a generated bill clears the flag and skips every status change in the
                // else part.
                if (StringUtils.equals(WriteBackOperateEnum.CANCELREFUND.getValue(), operate)
                        || StringUtils.equals(WriteBackOperateEnum.CANCELRENOTE.getValue(), operate)) {
                    //撤消生单
                    currPayInfo.set("entry_backbill", "0");
                } else {
                    if (StringUtils.equals(WriteBackOperateEnum.PAY.getValue(), operate)) {
                        //计算付款明细录的付款明细实付金额>=付款金额即为支付成功，否则为支付中
                        BigDecimal payeeAmount = currPayInfo.getBigDecimal("entry_payeeamount").abs();
                        BigDecimal payedAmount = currPayInfo.getBigDecimal("entry_paidamount").abs();
                        // Compared by absolute value so negative amounts are handled. Example:
                        // payee 1000, paid 600 gives PAYING; a further 400 reaches 1000 and gives
                        // PAYMENTSUCCESS.
                        if (payedAmount.compareTo(payeeAmount) < 0) {
                            currPayInfo.set("entry_paystatus", PayStatusEnum.PAYING.getValue());
                        } else {
                            currPayInfo.set("entry_paystatus", PayStatusEnum.PAYMENTSUCCESS.getValue());
                        }
                        //付款日期
                        currPayInfo.set("entry_paydate", applyMap.get("paydate"));
                        //成功结算标识，为true时，状态说明表付款回执信息
                        Boolean isCommitBe = (Boolean) applyMap.get("iscommitbe");
                        // Unboxed directly, so a PAY event must carry iscommitbe.
                        if (isCommitBe) {
                            //状态说明
                            currPayInfo.set("entry_statusexplain", applyMap.get("bankreturnmsg"));
                        }
                        //结算号
                        currPayInfo.set("entry_settletnumber", applyMap.get("settletnumber"));
                    } else if (StringUtils.equals(WriteBackOperateEnum.CANCELPAY.getValue(), operate)) {
                        //撤消付款
                        currPayInfo.set("entry_paystatus", PayStatusEnum.PAYING.getValue());
                        //付款日期
                        currPayInfo.set("entry_paydate", null);
                    } else if (StringUtils.equals(WriteBackOperateEnum.CHARGEBACK.getValue(), operate)) {
                        //退单
                        boolean isPartPayment = payApplyData.getBoolean("ispartpayment");
                        if (!isPartPayment) {
                            // Without part payment the charged-back row is cancelled and a copy is
                            // added for re-payment. The copy is taken before status, explanation
                            // and pay date change here, so those edits stay on the original row.
                            copyNewPayInfoData(payApplyData, payInfoEntry, currPayInfo, currApplyInfo);
                            //退单
                            currPayInfo.set("entry_paystatus", PayStatusEnum.CLANCEL.getValue());
                            //状态说明备注
                            currPayInfo.set("entry_statusexplain", applyMap.get("reason"));
                            //付款日期
                            currPayInfo.set("entry_paydate", null);
                        } else {
                            // Part payment keeps the row: the new chargeback note is put in front
                            // of the earlier explanation. The result is cut to 1024 characters, so
                            // the oldest text is lost first.
                            String newReason = String.format(ResManager.loadKDString("退单金额:%1$s,,退单原因:%2$s",
                                    "PaySynPayApplyService_5", "fi-cas-business", new Object[]{}), amount, applyMap.get("reason"));
                            String reason = String.join("\n", newReason, oldReason);
                            if (reason.length() > 1024) {
                                reason = reason.substring(0, 1024);
                            }
                            //状态说明备注
                            currPayInfo.set("entry_statusexplain", reason);
                            //付款日期
                            currPayInfo.set("entry_paydate", null);
                            // With release info the status comes from released amounts across all
                            // part-payment bills; otherwise from this row's locked amount alone.
                            if (entryReleaseInfo.size() > 0) {
                                changeEntryStatus(dataMap, entryReleaseInfo);
                            }else {
                                changeStatus(payApplyData, currPayInfo);
                            }
                        }
                    } else if (StringUtils.equals(WriteBackOperateEnum.DELETE.getValue(), operate)) {
                        //作废
                        boolean isDoSch = currPayInfo.getBoolean("entry_isdosche");
                        // A row handled by a payment schedule returns to PAYSCHEFUND instead of
                        // NOTPAYING; idemPotencyValidate uses the same split.
                        if (isDoSch) {
                            currPayInfo.set("entry_paystatus", PayStatusEnum.PAYSCHEFUND.getValue());
                        } else {
                            currPayInfo.set("entry_paystatus", PayStatusEnum.NOTPAYING.getValue());

                        }
                        //移除作废的付款单号
                        setBillNo(applyMap, currPayInfo);
                        // Runs even when entryReleaseInfo is empty; changeEntry then returns at
                        // once for every row.
                        changeEntryStatus(dataMap, entryReleaseInfo);
                    }
                }
                // The head status is rebuilt from the detail rows after each event, so msgNotice
                // below sees the new paidstatus.
                setHeadStatus(payApplyData);
                // A failed notification is only logged, so the write-back and the final save still
                // go ahead.
                try {
                    //消息通知
                    msgNotice(payApplyData, operate);
                } catch (Exception e) {
                    logger.error("消息通知失败", e);
                }
                logger.info(String.format("反写付款申请单结束，%s", pkInfoStr));
            } else {
                logger.info(String.format("付款申请单不存在，%s", pkInfoStr));
            }
        }
        //重新计算付款明细是否部分付款
        changePartPay(dataMap);
        //保存付款申请单
        Collection<DynamicObject> applyBillCol = dataMap.values();
        // Bills loaded at the start are saved even when no event changed them.
        if (applyBillCol.size() > 0) {
            SaveServiceHelper.save(applyBillCol.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 修改部分调拨付款申请单付款明细付款单号
     *
     * @param disposeData 反写数据
     * @param dataMap     系统付款申请单
     */
    private void modifyPayBillNo(List<Map<String, Object>> disposeData, Map<Long, DynamicObject> dataMap) {
        // May hold the same bill more than once when several DELETE events point at it.
        List<DynamicObject> applyBillCol = new ArrayList<>(16);
        for (Map<String, Object> applyMap : disposeData) {
            //付款申请单ID
            Long sourcePk = (Long) applyMap.get("sourcepk");
            //付款明细分录ID
            Long sourceEntryPk = (Long) applyMap.get("sourceentrypk");
            //操作类型
            String operate = applyMap.get("operate").toString();

            DynamicObject payApplyData = dataMap.get(sourcePk);
            if (payApplyData == null) {
                continue;
            }
            Boolean isPartPayment = payApplyData.getBoolean("ispartpayment");
            //非部分调配返回
            if (!isPartPayment) {
                continue;
            }
            DynamicObjectCollection payInfoEntry = payApplyData.getDynamicObjectCollection("cas_payinfo");
            Optional<DynamicObject> currPayInfoOptional =
                    payInfoEntry.stream().filter(e -> e.get("id").equals(sourceEntryPk)).findFirst();
            if (!currPayInfoOptional.isPresent()) {
                continue;
            }
            DynamicObject currPayInfo = currPayInfoOptional.get();

            //只处理幂等性校验未通过的分录
            if (idemPotencyValidate(operate, currPayInfo)) {
                continue;
            }

            if (!StringUtils.equals(WriteBackOperateEnum.DELETE.getValue(), operate)) {
                continue;
            }
            //移除作废的付款单号
            setBillNo(applyMap, currPayInfo);
            applyBillCol.add(payApplyData);
        }
        if (applyBillCol.size() > 0) {
            // Saved here at once; the same instances are saved again at the end of synPayInfo.
            SaveServiceHelper.save(applyBillCol.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 更改部分付款状态
     *
     * @param dataMap 付款申请单
     */
    private void changePartPay(Map<Long, DynamicObject> dataMap) {
        // Only part-payment bills get their part-pay and paid-status flags recomputed.
        for (DynamicObject payApplyData : dataMap.values()) {
            Boolean isPartPayment = payApplyData.getBoolean("ispartpayment");
            //非部分调配返回
            if (!isPartPayment) {
                continue;
            }

            DynamicObjectCollection payInfoEntry = payApplyData.getDynamicObjectCollection("cas_payinfo");
            //是否存在部分付款
            boolean isPartPay = false;
            //计算部分付款状态
            Set<String> status = new HashSet<>(16);

            Set<String> paidStatus = new HashSet<>(16);
            // 是否存在作废/退单
            boolean existReject = false;

            // For each detail row, PAYMENTSUCCESS and NOTPAYING are mapped to the application-bill
            // status values and other statuses are kept as they are. A non-zero paid amount on any
            // row marks part payment. Rows flagged entry_invalid set existReject and are left out
            // of paidStatus.
            for (DynamicObject payInfo : payInfoEntry) {
                BigDecimal entryPaid = payInfo.getBigDecimal("entry_paidamount");
                String entryPayStatus = payInfo.getString("entry_paystatus");
                //付款明细支付状态转换为付款申请单支付状态
                if (PayStatusEnum.PAYMENTSUCCESS.getValue().equals(entryPayStatus)) {
                    entryPayStatus = PayApplyPayStatusEnum.SUCCESS.getValue();
                } else if (PayStatusEnum.NOTPAYING.getValue().equals(entryPayStatus)) {
                    entryPayStatus = PayApplyPayStatusEnum.NOTPAYING.getValue();
                }
                if (BigDecimal.ZERO.compareTo(entryPaid) != 0) {
                    isPartPay = true;
                }
                boolean isValid = payInfo.getBoolean("entry_invalid");
                if (!isValid) {
                    paidStatus.add(entryPayStatus);
                } else {
                    existReject = true;
                }
                status.add(entryPayStatus);
            }
            PaymentPayHelper.setPartPay(payApplyData, status, isPartPay,existReject);
            PaymentPayHelper.setPaidStatus(payApplyData,paidStatus);
        }
    }

    /**
     * 更改分录状态
     *
     * @param dataMap          付款申请单
     * @param entryReleaseInfo 分录释放信息
     */
    private void changeEntryStatus(Map<Long, DynamicObject> dataMap, Map<Long, ReleaseInfo> entryReleaseInfo) {
        // Applies changeEntry to every detail row of every part-payment bill in the map, not only
        // the row of the current event.
        for (DynamicObject payApplyData : dataMap.values()) {
            Boolean isPartPayment = payApplyData.getBoolean("ispartpayment");
            //非部分调配返回
            if (!isPartPayment) {
                continue;
            }
            DynamicObjectCollection payInfoEntry = payApplyData.getDynamicObjectCollection("cas_payinfo");
            for (DynamicObject payInfo : payInfoEntry) {
                changeEntry(entryReleaseInfo, payInfo);
            }
        }
    }

    /**
     * Without release info a part-payment row is PAYING while any amount stays locked, else
     * NOTPAYING. Non-part-payment bills are left unchanged.
     */
    private void changeStatus(DynamicObject payApplyData, DynamicObject currPayInfo) {
        boolean isPartPayment = payApplyData.getBoolean("ispartpayment");
        if(!isPartPayment){
            return;
        }
        BigDecimal lockAmount =currPayInfo.getBigDecimal("entry_lockedamount");
        if (BigDecimal.ZERO.compareTo(lockAmount) == 0) {
            currPayInfo.set("entry_paystatus", PayStatusEnum.NOTPAYING.getValue());
        } else {
            currPayInfo.set("entry_paystatus", PayStatusEnum.PAYING.getValue());
        }
    }

    /**
     * A row with no release entry keeps its status. A row released as a schedule chargeback first
     * gets a note in front of its explanation, cut to 1024 characters.
     */
    private void changeEntry(Map<Long, ReleaseInfo> entryReleaseInfo, DynamicObject payInfo) {

        if (entryReleaseInfo!=null &&entryReleaseInfo.size()>0) {
            BigDecimal lockedAmount = payInfo.getBigDecimal("entry_lockedamount");
            BigDecimal payAmount = payInfo.getBigDecimal("entry_payeeamount");
            ReleaseInfo releaseInfo = entryReleaseInfo.get(payInfo.getLong("id"));
            if (releaseInfo == null) {
                return;
            }
            if (Boolean.parseBoolean(releaseInfo.getIsPayScheBack()) && StringUtils.isNotBlank(releaseInfo.getBackReason())) {
                String newReason = String.format(ResManager.loadKDString("退单金额:%1$s,,退单原因:%2$s",
                        "PaySynPayApplyService_5", "fi-cas-business", new Object[]{}), payAmount, releaseInfo.getBackReason());
                String explain = String.join("\n", newReason, payInfo.getString("entry_statusexplain"));
                payInfo.set("entry_statusexplain", StringUtils.substring(explain, 0, 1024));
            }
            // Full release (release equals payee amount) or nothing locked: the row returns to
            // NOTPAYING, and a "delete" operation type also clears the bill number. Example: payee
            // 1000, release 1000.
            if (payAmount.compareTo(releaseInfo.getReleaseAmount()) == 0 || BigDecimal.ZERO.compareTo(lockedAmount) == 0) {
                payInfo.set("entry_paystatus", PayStatusEnum.NOTPAYING.getValue());
                if ("delete".equals(releaseInfo.getPayScheOPType())) {
                    payInfo.set("entry_paybillno", "");
                }
            } else if (lockedAmount.compareTo(releaseInfo.getReleaseAmount()) == 0) {
                payInfo.set("entry_paystatus", PayStatusEnum.NOTPAYING.getValue());
                if ("delete".equals(releaseInfo.getPayScheOPType())) {
                    payInfo.set("entry_paybillno", "");
                } else {
                    if (BigDecimal.ZERO.compareTo(lockedAmount) != 0) {
                        payInfo.set("entry_paystatus", PayStatusEnum.PAYING.getValue());
                    }
                }
            } else {
                // Partial release, e.g. locked 400 and release 200, keeps the row PAYING.
                payInfo.set("entry_paystatus", PayStatusEnum.PAYING.getValue());
            }
        }
    }

    /**
     * 移除付款明细中的付款单号
     *
     * @param applyMap    反写数据
     * @param currPayInfo 分录
     */
    private void setBillNo(Map<String, Object> applyMap, DynamicObject currPayInfo) {
        //作废移除付款单号
        String backBillNo = (String) applyMap.get("targetbillno");
        // entry_paybillno holds a comma-separated list; the row must already have one, since split
        // is called on it directly.
        String currBillNo = currPayInfo.getString("entry_paybillno");
        //原先关联的付款单
        String[] currBillNos = currBillNo.split(",");
        StringBuilder sb = new StringBuilder();
        // Drops every exact match. Example: "P1,P2,P3" minus "P2" gives "P1,P3"; removing the only
        // number gives "".
        for (String billNo : currBillNos) {
            if (!billNo.equals(backBillNo)) {
                sb.append(billNo).append(",");
            }
        }
        //处理移除最后的“,”
        String newBillNo = "";
        if (sb.length() > 0) {
            newBillNo = sb.substring(0, sb.lastIndexOf(","));
        }
        currPayInfo.set("entry_paybillno", newBillNo);
    }

    /**
     * 根据付款明细分录 设置表头状态
     *
     * @param payApplyData 付款申请单数据
     */
    private void setHeadStatus(DynamicObject payApplyData) {
        // The head payment status and the back-bill, part-schedule and part-pay flags all come
        // from the detail rows; the three booleans are stored as "1"/"0".
        PayApplyStatusResult headStatus = PayApplyBillHelper.getHeadStatus(payApplyData.getDynamicObjectCollection("cas_payinfo"));
        PayApplyPayStatusEnum payHeadStatus = headStatus.getPayStatus();
        payApplyData.set("paidstatus", payHeadStatus.getValue());
        payApplyData.set("backbillflag", headStatus.getBackBillFlag() ? "1" : "0");
        payApplyData.set("partpaysche", headStatus.getPartPaySchFlag() ? "1" : "0");
        payApplyData.set("partpay", headStatus.getPartPayFlag() ? "1" : "0");
    }

    /**
     * 退单时根据原付款明细复制一条新的付款明细
     *
     * @param payApplyData 付款申请单
     * @param payInfoEntry 付款明细分录
     * @param oldData      原付款明细分录
     * @param applyInfo    付款申请单分录
     */
    private void copyNewPayInfoData(DynamicObject payApplyData, DynamicObjectCollection payInfoEntry, DynamicObject oldData, DynamicObject applyInfo) {
        // The new row is added to the collection before copying, so a failure below leaves a
        // partly filled row in the bill.
        DynamicObject newEntryData = payInfoEntry.addNew();
        try {
            // Copies every property the helper lists for cas_payinfo. Then the id and all payment,
            // currency and exchange fields are cleared, so the copy counts as a new, unpaid row.
            Set<String> entryPropertyS = EntityPropertyHelper.getEntryPropertys("cas_payapplybill", "cas_payinfo");
            for (String entryProperty : entryPropertyS) {
                newEntryData.set(entryProperty, oldData.get(entryProperty));
            }
            //重置新分录的支付信息
            newEntryData.set("id", null);
            newEntryData.set("entry_paystatus", PayStatusEnum.NOTPAYING.getValue());
            newEntryData.set("entry_paydate", null);
            newEntryData.set("entry_paybillno", null);
            newEntryData.set("entry_payeraccbank", null);
            newEntryData.set("entry_payerbank", null);
            newEntryData.set("entry_balance", null);
            newEntryData.set("entry_paymentchannel", null);
            newEntryData.set("entry_paidamount", BigDecimal.ZERO);
            newEntryData.set("entry_isdiffcur", false);
            newEntryData.set("entry_paycurrency", null);
            newEntryData.set("entry_exratetable", null);
            newEntryData.set("entry_exratedate", null);
            newEntryData.set("entry_exchangerate", null);
            newEntryData.set("entry_payamount", null);
            // 是否为汇票支付
            DynamicObjectCollection olddraftbill = oldData.getDynamicObjectCollection("entry_draftbill");
            // For a draft-bill payment the copy takes over the drafts, settlement number and draft
            // total, and the original row's drafts are then cleared.
            if (olddraftbill != null && olddraftbill.size() > 0) {
                newEntryData.set("entry_settlementtype", oldData.get("entry_settlementtype"));
                newEntryData.getDataEntityType().getName();
                DynamicObjectCollection draftbill = olddraftbill;
                try {
                    // A fresh collection is built over the same draft base data items; if that
                    // fails the copy reuses the original collection.
                    draftbill = generateMultiPropValue(oldData, oldData.getDynamicObjectType(), "entry_draftbill",
                            olddraftbill.stream().map(item -> item.getDynamicObject("fbasedataid")).toArray(DynamicObject[]::new));
                } catch (Exception e) {
                    logger.info(e.getMessage());
                }
                newEntryData.set("entry_draftbill", draftbill);
                newEntryData.set("entry_settletnumber", oldData.get("entry_settletnumber"));
                newEntryData.set("entry_draftamttotal", oldData.get("entry_draftamttotal"));
                //清理掉原来的
                oldData.set("entry_draftbill", null);
            } else {
                // Without drafts the settlement type comes from the split row, or stays empty when
                // no split row was matched.
                if (applyInfo != null) {
                    newEntryData.set("entry_settlementtype", applyInfo.get("e_settlementtype"));
                } else {
                    newEntryData.set("entry_settlementtype", null);
                }
            }
        } catch (Exception e) {
            logger.error("复制付款明细分录失败", e);
            // Any failure in the copy reaches the caller as a business exception, which stops the
            // whole synPayInfo call before the final save.
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * Builds a new multi-select collection for the given property, with one item per base data
     * object. Each item is filled with both the object and its primary key, since the multi-value
     * item stores both.
     */
    private DynamicObjectCollection generateMultiPropValue(DynamicObject entity, //基数单据
                                                           DynamicObjectType entityType, // 基数单据类型
                                                           String propName, // 基数多选基础资料字段名称
                                                           DynamicObject... objs // 基础资料数据
    ) {
        // 根据多选基础资料字段名称从基数单据类型中获取属性
        DynamicCollectionProperty currencyProp = (DynamicCollectionProperty) entityType.getProperty(propName);
        // 根据多选基础资料数据类型创建DynamicObjectCollection
        DynamicObjectCollection collection = new DynamicObjectCollection(
                currencyProp.getDynamicCollectionItemPropertyType(), entity);
        // 添加基础资料数据
        for (DynamicObject obj : objs) {
            DynamicObject newObj = new DynamicObject(currencyProp.getDynamicCollectionItemPropertyType());
            newObj.set("fbasedataid", obj);
            newObj.set("fbasedataid_id", obj.getPkValue());
            collection.add(newObj);
        }
        return collection;
    }

    private void msgNotice(DynamicObject payApplyData, String operate) {
        Object payStatus = payApplyData.get("paidstatus");
        List<Long> recIdList = new ArrayList<>(1);
        // The bill's creator is the only recipient, so the bill must have a creator.
        recIdList.add((Long) payApplyData.getDynamicObject("creator").getPkValue());
        // The success message goes out whenever the head status is SUCCESS after an event, so each
        // later event on a fully paid bill sends it again.
        if (PayApplyPayStatusEnum.SUCCESS.getValue().equals(payStatus)) {
            logger.info("付款申请单付款成功-消息推送");
            MessageInfo message = new MessageInfo();
            message.setTitle(ResManager.loadKDString("付款申请单付款成功", "PaySynPayApplyService_0", "fi-cas-business", new Object[]{}));
            message.setContent(String.format(ResManager.loadKDString("付款申请单：【%s】已完成付款，请知悉。", "PaySynPayApplyService_1", "fi-cas-business", new Object[]{}), payApplyData.get("billno")));
            message.setTplScene(MessageSceneEnum.CAS_PAYAPPLY_PAYSUCCESS.getValue());
            message.setUserIds(recIdList);
            message.setType("message");
            message.setEntityNumber("cas_payapplybill");
            message.setBizDataId((Long) payApplyData.getPkValue());
            message.setNotifyType(MessageCenterServiceHelper.getChannelsOfMsgType("message"));
            MessageCenterServiceHelper.sendMessage(message);
        }
        // Chargeback messages are independent of the success message; one event can send both.
        if (StringUtils.equals(WriteBackOperateEnum.CHARGEBACK.getValue(), operate)) {
            logger.info("付款申请单付款单退单-消息推送");
            MessageInfo message = new MessageInfo();
            message.setTitle(ResManager.loadKDString("付款申请单付款明细退单", "PaySynPayApplyService_2", "fi-cas-business", new Object[]{}));
            message.setContent(String.format(ResManager.loadKDString("付款申请单：【%s】存在退单记录，请及时处理", "PaySynPayApplyService_3", "fi-cas-business", new Object[]{}), payApplyData.get("billno")));
            message.setTplScene(MessageSceneEnum.CAS_PAYAPPLY_BACKBILL.getValue());
            message.setUserIds(recIdList);
            message.setType("message");
            message.setEntityNumber("cas_payapplybill");
            message.setBizDataId((Long) payApplyData.getPkValue());
            message.setNotifyType(MessageCenterServiceHelper.getChannelsOfMsgType("message"));
            MessageCenterServiceHelper.sendMessage(message);
        }

    }

    /**
     * Gathers the application bills referenced by the saved or submitted payment bills' rows; null
     * payment bills are skipped while gathering. Returns early when no row has a source.
     */
    private void saveOrSubmitSyn(List<DynamicObject> payBillDataList, Map<Long, ReleaseInfo> entryReleaseInfo) {
        Set<Long> sourceIdSet = payBillDataList.stream()
                .filter(o -> o != null)
                .map(o -> o.getDynamicObjectCollection("entry"))
                .flatMap(Collection::stream)
                .map(o -> o.getLong("e_sourcebillid"))
                .collect(Collectors.toSet());

        if (sourceIdSet.size() == 0) {
            return;
        }

        DynamicObject[] payApplyBills = BusinessDataServiceHelper.load(
                sourceIdSet.toArray(),
                MetadataServiceHelper.getDataEntityType("cas_payapplybill"));

        Map<Long, DynamicObject> dataMap = Arrays.stream(payApplyBills)
                .collect(Collectors.toMap(o -> o.getLong("id"), Function.identity()));

        // Detail rows of all loaded bills, indexed by row id so each payment-bill row can reach
        // its source row directly.
        Map<Long, DynamicObject> payApplyEntryMap = Arrays.stream(payApplyBills)
                .map(o -> o.getDynamicObjectCollection("cas_payinfo"))
                .flatMap(Collection::stream)
                .collect(Collectors.toMap(o -> o.getLong("id"), Function.identity()));

        for (DynamicObject payBillData : payBillDataList) {
            for (DynamicObject entry : payBillData.getDynamicObjectCollection("entry")) {
                long sourceEntryId = entry.getLong("e_sourcebillentryid");
                DynamicObject currPayInfo = payApplyEntryMap.get(sourceEntryId);
                // A cancelled (charged-back) row cannot be linked again; throwing here stops the
                // whole synPayInfo call before anything is saved.
                if (PayStatusEnum.CLANCEL.getValue().equals(currPayInfo.getString("entry_paystatus"))) {
                    throw new KDBizException(ResManager.loadKDString("已退单状态单据不允许再次进行保存或提交操作", "PaySynPayApplyService_4", "fi-cas-business", new Object[]{}));
                }
                String payBillNo = currPayInfo.getString("entry_paybillno");
                String newPayBillNo = payBillData.getString("billno");
                String billno;
                // The new number is put in front of the list unless already present. Example:
                // "P1,P2" plus "P3" gives "P3,P1,P2"; plus "P1" stays "P1,P2".
                if (StringUtils.isNotEmpty(payBillNo)) {
                    String[] billNo = payBillNo.split(",");
                    Set<String> billNoSet = new HashSet<>(billNo.length);
                    for (String number : billNo) {
                        billNoSet.add(number);
                    }
                    if (!billNoSet.contains(newPayBillNo)) {
                        billno = String.join(",", newPayBillNo, payBillNo);
                    } else {
                        billno = payBillNo;
                    }
                } else {
                    billno = newPayBillNo;
                }
                currPayInfo.set("entry_paystatus", PayStatusEnum.PAYING.getValue());
                currPayInfo.set("entry_paybillno", billno);
            }
        }
        // Head status, entry status and part-pay flags are rebuilt only after every row has been
        // linked, because they read all rows of each bill.
        for (DynamicObject payApplyBill : payApplyBills) {
            setHeadStatus(payApplyBill);
        }

        changeEntryStatus(dataMap, entryReleaseInfo);

        changePartPay(dataMap);
        // 付款单中已删除的行，重置对应付款明细的支付状态和付款单号
        changeDeleteRow(payBillDataList, payApplyEntryMap);

        // Saves this method's own loaded instances.
        SaveServiceHelper.save(payApplyBills);
    }

    private void changeDeleteRow(List<DynamicObject> payBillDataList, Map<Long, DynamicObject> payApplyEntryMap) {
        // Only runs for exactly one existing payment bill, since it compares that bill's current
        // rows with its stored copy.
        if (EmptyUtil.isEmpty(payBillDataList) || EmptyUtil.isEmpty(payApplyEntryMap)) {
            return;
        }
        if (payBillDataList.size() != 1) {
            return;
        }

        Map<Long, Long> payBillEntry = new HashMap<>(4);
        DynamicObject payBill = payBillDataList.get(0);
        Long payId = payBill.getLong("id");
        if (payId != null && payId != 0L) {
            // 存储当前页面行
            DynamicObjectCollection entrys = payBill.getDynamicObjectCollection("entry");
            for (
                    DynamicObject entry : entrys
            ) {
                Long entryId = (Long) entry.getPkValue();
                Long e_sourcebillentryid = entry.getLong("e_sourcebillentryid");
                payBillEntry.put(entryId, e_sourcebillentryid);
            }
            // 获取该单据所有行
            DynamicObject payBillInDb = BusinessDataServiceHelper.
                    loadSingle("cas_paybill", new QFilter[]{
                            new QFilter("id", "=", payId)
                    });
            // No stored copy means a new bill, so no rows can have been removed.
            if (EmptyUtil.isEmpty(payBillInDb)) {
                return;
            }
            DynamicObjectCollection dbEntrys = payBillInDb.getDynamicObjectCollection("entry");
            for (DynamicObject dbEntry :
                    dbEntrys) {
                Long entryid = (Long) dbEntry.getPkValue();
                // A stored row missing from the passed bill counts as removed. Its source detail
                // row is reset to NOTPAYING and its bill number list is cleared entirely.
                if (payBillEntry.get(entryid) == null) {
                    // 删除行做处理
                    Long e_sourcebillentryid = dbEntry.getLong("e_sourcebillentryid");
                    // 将付款明细的支付状态重置为未付款，并清空付款单号
                    DynamicObject payApplyEntry = payApplyEntryMap.get(e_sourcebillentryid);
                    if (payApplyEntry != null) {
                        payApplyEntry.set("entry_paystatus", PayStatusEnum.NOTPAYING.getValue());
                        payApplyEntry.set("entry_paybillno", "");
                    }
                }
            }

        } else {
            return;
        }

    }

    /**
     * 幂等性验证，如果付款申请单分录的支付状态不满足需求，不进行处理
     *
     * @param operate      反写操作类型
     * @param payInfoEntry 付款明细分录
     */
    private boolean idemPotencyValidate(String operate, DynamicObject payInfoEntry) {
        // true means the event should be applied. Operations not listed below, such as CANCELPAY,
        // are never treated as repeats.
        Boolean result = true;
        String payStatus = payInfoEntry.getString("entry_paystatus");
        // A generated-bill event repeats if the row is already flagged; its cancel repeats if the
        // row is not flagged.
        if (StringUtils.equals(WriteBackOperateEnum.REFUND.getValue(), operate)
                || StringUtils.equals(WriteBackOperateEnum.RENOTE.getValue(), operate)) {
            //生单动作需判重
            if (payInfoEntry.getBoolean("entry_backbill")) {
                result = false;
            }
        } else if (StringUtils.equals(WriteBackOperateEnum.CANCELREFUND.getValue(), operate)
                || StringUtils.equals(WriteBackOperateEnum.CANCELRENOTE.getValue(), operate)) {
            //无关联生单的情况下，需判重
            if (!payInfoEntry.getBoolean("entry_backbill")) {
                result = false;
            }
        } else if (StringUtils.equals(WriteBackOperateEnum.PAY.getValue(), operate)) {
            if (PayStatusEnum.PAYMENTSUCCESS.getValue().equals(payStatus)) {
                result = false;
            }
        } else if (StringUtils.equals(WriteBackOperateEnum.CHARGEBACK.getValue(), operate)) {
            if (PayStatusEnum.CLANCEL.getValue().equals(payStatus)) {
                result = false;
            }
        } else if (StringUtils.equals(WriteBackOperateEnum.DELETE.getValue(),operate)) {
            // 已经是不支持付款状态 不允许在此反写不付款
            boolean isDoSch = payInfoEntry.getBoolean("entry_isdosche");
            // Delete repeats when the row already holds its delete target state: PAYSCHEFUND for
            // scheduled rows, NOTPAYING otherwise.
            if (isDoSch) {
                // 资金占用
                if (PayStatusEnum.PAYSCHEFUND.getValue().equals(payStatus)) {
                    result = false;
                }
            } else {
                if (PayStatusEnum.NOTPAYING.getValue().equals(payStatus)) {
                    result = false;
                }
            }

        }
        return result;
    }

    /**
     * 解析业务参数
     *
     * @param applyMap         反写数据
     * @param entryReleaseInfo 分录释放信息
     */
    private void analyseInfo(Map<String, Object> applyMap, Map<Long, ReleaseInfo> entryReleaseInfo) {
        // Release info is taken only when isPayScheBack is the string "true" and payScheRelease is
        // non-empty JSON.
        if (!applyMap.containsKey("isPayScheBack")) {
            return;
        }
        String isPayScheBck = (String) applyMap.get("isPayScheBack");
        if (!"true".equals(isPayScheBck)) {
            return;
        }
        String payScheReleaseStr = (String) applyMap.get("payScheRelease");
        if (kd.fi.cas.util.StringUtils.isEmpty(payScheReleaseStr)) {
            return;
        }
        String payScheOPType = (String) applyMap.get("payScheOPType");
        // The JSON object maps detail row ids to released amounts. Each pair gets its own
        // ReleaseInfo sharing the same operation type and back reason; a later event with the same
        // key replaces an earlier one.
        Map<Long, BigDecimal> payScheRelease = (Map<Long, BigDecimal>) JSONObject.parseObject(payScheReleaseStr, Map.class);
        for (Map.Entry<Long, BigDecimal> payRelease : payScheRelease.entrySet()) {
            Long mapKey = payRelease.getKey();
            BigDecimal mapValue = payRelease.getValue();
            ReleaseInfo releaseInfo = new ReleaseInfo(isPayScheBck, mapValue, payScheOPType);
            String backReason = (String) applyMap.get("backReason");
            if (StringUtils.isNotBlank(backReason)) {
                releaseInfo.setBackReason(backReason);
            }

            entryReleaseInfo.put(mapKey, releaseInfo);
        }
    }
}
