/*
 * Unlinks bank transaction details (bei_transdetail_cas) from cash bills such as cas_paybill,
 * cas_recbill, cas_agentpaybill and cas_exchangebill, and looks up which details, bank check flags
 * and receipt numbers belong to selected bills. The unlink methods share one pattern. They load
 * the details, remove the bill's receiving entry, and ask BFTrackerServiceHelper for each detail's
 * remaining downstream bills, merged by mergerMap. Then they either reset the detail to pending or
 * only strip the bill number from its comma-separated list through dealBankcheckflag. They save
 * the records and delete the bill's BOTP relations. The lookup methods first try
 * getBotpRtansDetails, which finds details whose receiving entries point at the bill. When that
 * finds nothing, they fall back to matching the bill's comma-separated bank check flags against
 * detail flags through getbankcheckflagList and getDetailIds.
 */
package kd.fi.cas.business.opservice.helper;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.helper.AutoMatchHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.MatchStatusEnum;
import kd.fi.cas.enums.ReceredtypeEnum;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.util.EmptyUtil;

import org.apache.commons.lang.StringUtils;

/**
 * Stateless holder of static methods; the only field is the logger, so calls need no setup or
 * order beyond the preconditions noted on each method.
 */
public class HandLinkBillHelper {

    /**
     * Written to only by dealHandLink, to trace which branch each unlink took.
     */
    private static final Log logger = LogFactory.getLog(HandLinkBillHelper.class);

    /**
     * Unlinks a pay or receive bill from the details it was raised from, once the bill is going
     * away. The bill must carry an id and a billno. Upstream ids are gathered through three source
     * entity types. Only hand-linked details, or details paid through the "beipay" way with data
     * source "fromifm", are changed. Details whose only downstream bill is this one are reset; the
     * others only lose this billno.
     */
    public static void dealHandLink(DynamicObject bizbill) {
        logger.info("dealHandLink is start");
        //收付票据
        String entityName = bizbill.getDataEntityType().getName();
        // 查找上游流水明细
        Set<Long> detailSrcSet = CasBotpHelper.getSrcBillByDestBill(bizbill.getLong("id"), entityName, "bei_transdetail_cas");
        // 智能收付
        Set<Long> paySet = CasBotpHelper.getSrcBillByDestBill(bizbill.getLong("id"), entityName, "bei_intelpay");
        // Same lookup as the two above, against bei_intelrec, so details reached through any of
        // the three link types are covered.
        Set<Long> recSet = CasBotpHelper.getSrcBillByDestBill(bizbill.getLong("id"), entityName, "bei_intelrec");
        // mergerSet skips null inputs and always returns a set, so an id reached through two link
        // types is handled once.
        Set<Long> detailSet = mergerSet(detailSrcSet, paySet, recSet);
        if (!EmptyUtil.isEmpty(detailSet) && detailSet.size() > 0) {
            // All collected ids are loaded as bei_transdetail_cas records, including ids that were
            // found through the bei_intelpay and bei_intelrec links.
            DynamicObject[] thisSrcDetails = BusinessDataServiceHelper.load(detailSet.toArray(), EntityMetadataCache.getDataEntityType("bei_transdetail_cas"));
            // Because && binds tighter than ||, a detail passes when ishandlink is true, or when
            // receredway is "beipay" and datasource is "fromifm" together. The result is a set, so
            // each detail object is changed and saved once.
            Set<DynamicObject> ishanglinkData = Arrays.stream(thisSrcDetails)
                    .filter(o -> o.getBoolean("ishandlink") || ("beipay".equals(o.getString("receredway"))) && "fromifm".equals(o.getString("datasource")))
                    .collect(Collectors.toSet());
            if (!EmptyUtil.isEmpty(ishanglinkData) && ishanglinkData.size() > 0) {
                // Each detail is judged on its own downstream bills, so one detail can be reset
                // while another only has this billno stripped.
                for (DynamicObject ishanglinkDatum : ishanglinkData) {
                    // 查找流水的下游单据
                    Map<String, HashSet<Long>> detailtargetBills = BFTrackerServiceHelper.findTargetBills("bei_transdetail_cas", new Long[]{(Long) ishanglinkDatum.getPkValue()});
                    Map<String, HashSet<Long>> paytargetBills = BFTrackerServiceHelper.findTargetBills("bei_intelpay", new Long[]{(Long) ishanglinkDatum.getPkValue()});
                    Map<String, HashSet<Long>> rectargetBills = BFTrackerServiceHelper.findTargetBills("bei_intelrec", new Long[]{(Long) ishanglinkDatum.getPkValue()});

                    // Merges the three lookups by target entity type into one map of type to
                    // target ids, so the count below covers every downstream path.
                    Map<String, HashSet<Long>> targetBills = mergerMap(detailtargetBills, paytargetBills, rectargetBills);
                    // 如果下游单据只有当前票据时，重置关联标识。
                    if ((targetBills.size() <= 1 && targetBills.get(entityName).size() <= 1)) {
                        logger.info("targetBills is null");
                        // Returns the detail to an unlinked, pending state: hand-link cleared,
                        // type Pending, and no receiving way or bill number.
                        ishanglinkDatum.set("ishandlink", "0");
                        ishanglinkDatum.set("receredtype", ReceredtypeEnum.Pending.getValue());
                        ishanglinkDatum.set("receredway", null);
                        ishanglinkDatum.set("recedbillnumber", null);
                    } else {
                        logger.info("targetBills is not null");
                        // 还有其他下游单据时，从关联单号中删除当前单据编号
                        String recedbillnumber = ishanglinkDatum.getString("recedbillnumber");
                        String billno = bizbill.getString("billno");
                        // Removes only this bill's number from the comma list; for example
                        // "P001,P002" with billno "P001" becomes "P002".
                        recedbillnumber = dealBankcheckflag(billno, recedbillnumber);
                        ishanglinkDatum.set("recedbillnumber", recedbillnumber);
                    }
                    // 删除下游单据（无论怎么样，如果有下游单据，就需要删除交易流水上的下游单据信息）
                    AutoMatchHelper.deleteRecedBillEntry(ishanglinkDatum, bizbill.getString("billno"));
                }
                // 更新流水明细
                TXHandle tx = TX.requiresNew();
                Throwable saveError = null;
                try {
                    SaveServiceHelper.save(ishanglinkData.toArray(new DynamicObject[ishanglinkData.size()]));
                } catch (Throwable ex) {
                    saveError = ex;
                    throw ex;
                } finally {
                    if (tx != null) {
                        if (saveError != null) {
                            try {
                                tx.close();
                            } catch (Throwable closeEx) {
                                saveError.addSuppressed(closeEx);
                            }
                        } else {
                            tx.close();
                        }
                    }

                }
                // 如果是汇兑的话，删除下游关联关系
                if ("cas_exchangebill".equals(entityName)) {
                    TXHandle tx1 = TX.requiresNew();
                    Throwable relationError = null;
                    try {
                        CasBotpHelper.deleteRation(bizbill.getPkValue());
                    } catch (Throwable ex) {
                        relationError = ex;
                        throw ex;
                    } finally {
                        if (tx1 != null) {
                            if (relationError != null) {
                                try {
                                    tx1.close();
                                } catch (Throwable closeEx) {
                                    relationError.addSuppressed(closeEx);
                                }
                            } else {
                                tx1.close();
                            }
                        }
                    }
                }
            } else {
                // Reached when upstream details exist but none is hand-linked or comes from the
                // "beipay" and "fromifm" path, so nothing is changed or saved.
                logger.info("ishanglinkDataSet is null");
            }
        }
    }

    /**
     * 用银行对账单的最晚业务日期回写代发单银行日记账的对账日期及代发单的支付时间、实际交易日期
     */
    public static void bankStatementWritBankJournal(Set<Long> bankStatement, Set<Long> bankJournal) {
        // 两个集合都非空时才进行处理
        if (bankStatement.size() < 1 || bankJournal.size() < 1) {
            return;
        }
        DynamicObject[] ids = BusinessDataServiceHelper.load("cas_bankstatement", "id,bizdate", new QFilter[]{new QFilter("id", "in", bankStatement)});
        // Keeps the later of each pair of non-empty dates, so the result is the latest statement
        // business date. If every statement has an empty bizdate, or none is found, the result is
        // null and null is written below.
        Date bizdate = Arrays.stream(ids).map(o -> o.getDate("bizdate")).filter(o -> CasHelper.isNotEmpty(o)).reduce((a, b) -> {
            return a.compareTo(b) > 0 ? a : b;
        }).orElse(null);
        // Only journals raised from cas_agentpaybill bills are loaded; journals from other source
        // types in the id set are ignored.
        DynamicObject[] jourals = BusinessDataServiceHelper
                .load("cas_bankjournal", "id,tracedate,sourcebillnumber", new QFilter[]{new QFilter("id", "in", bankJournal), new QFilter("sourcebilltype", "=", "cas_agentpaybill")});
        ArrayList<String> agentBillNos = new ArrayList<>();
        for (DynamicObject joural : jourals) {
            // Journals that already have a trace date keep it, and their agent bills are not
            // collected, so an earlier reconciliation date is never overwritten.
            if (CasHelper.isEmpty(joural.getDate("tracedate"))) {
                joural.set("tracedate", bizdate);
                agentBillNos.add(joural.getString("sourcebillnumber"));
            }
        }
        DynamicObject[] billnos = BusinessDataServiceHelper
                .load("cas_agentpaybill", "id,isagencypersonpay,paytime,entry,entry.e_paytime,acttradedate", new QFilter[]{new QFilter("billno", "in", agentBillNos)});
        for (DynamicObject billno : billnos) {
            // For bills where isagencypersonpay is false, every entry gets the statement date as
            // its pay time. Every loaded bill gets the date as its actual trade date, whatever
            // that flag is.
            if (!billno.getBoolean("isagencypersonpay")) {
                DynamicObjectCollection entry = billno.getDynamicObjectCollection("entry");
                for (DynamicObject dynamicObject : entry) {
                    dynamicObject.set("e_paytime", bizdate);
                }
            }
            billno.set("acttradedate", bizdate);
        }
        // Journals are saved before bills, in no explicit transaction, so these saves join
        // whatever transaction the caller has open.
        SaveServiceHelper.save(jourals);
        SaveServiceHelper.save(billnos);
    }


    /**
     * 清除代发单银行日记账的对账日期及代发单上的支付时间、实际交易日期
     */
    public static void clearBankJournalAndBillDate(Set<Long> bankJournal) {
        if (bankJournal.size() < 1) {
            return;
        }
        DynamicObject[] jourals = BusinessDataServiceHelper
                .load("cas_bankjournal", "id,tracedate,sourcebillnumber", new QFilter[]{new QFilter("id", "in", bankJournal), new QFilter("sourcebilltype", "=", "cas_agentpaybill")});
        ArrayList<String> agentBillNos = new ArrayList<>();
        for (DynamicObject joural : jourals) {
            joural.set("tracedate", null);
            agentBillNos.add(joural.getString("sourcebillnumber"));
        }
        // One bill number is added per loaded journal, so an empty list means no agent-pay journal
        // matched and nothing was changed that needs saving.
        if (agentBillNos.size() < 1) {
            return;
        }
        DynamicObject[] billnos = BusinessDataServiceHelper
                .load("cas_agentpaybill", "id,isagencypersonpay,paytime,entry,entry.e_paytime,acttradedate", new QFilter[]{new QFilter("billno", "in", agentBillNos)});
        for (DynamicObject billno : billnos) {
            // Same rule as in the write-back: entry pay times are cleared only for bills where
            // isagencypersonpay is false, and the trade date is cleared for all.
            if (!billno.getBoolean("isagencypersonpay")) {
                DynamicObjectCollection entry = billno.getDynamicObjectCollection("entry");
                for (DynamicObject dynamicObject : entry) {
                    dynamicObject.set("e_paytime", null);
                }
            }
            billno.set("acttradedate", null);
        }
        SaveServiceHelper.save(jourals);
        SaveServiceHelper.save(billnos);
    }


    /**
     * 删除流水交易明细上的关联标识。
     *
     * @param handlink  手工关联的流水明细ID
     * @param matchlink 勾对的流水明细ID
     * @param bizType   单据类型
     * @param bizId     单据ID
     */
    public static void dealHandLinkAndMatchAndAccount(String handlink, String matchlink, String bizType, Object bizId) {
        ArrayList<Object> detailIds = new ArrayList<>();
        Set<Long> handlinkSet = null;
        Set<Long> accountlinkSet = null;
        ArrayList<String> bankcheckflagList = new ArrayList<>();
        Object matchId = null;
        // 手工处理标识
        if (CasHelper.isNotEmpty(handlink)) {
            // fastjson returns a raw Set here; its elements are later compared with Long primary
            // keys through contains.
            handlinkSet = JSON.parseObject(handlink, Set.class);
            detailIds.addAll(handlinkSet);
        }
        // 勾对标识
        if (CasHelper.isNotEmpty(matchlink)) {
            // Parsed as a bare Object and cast to Long further down, so matchlink must hold a
            // single number.
            matchId = JSON.parseObject(matchlink, Object.class);
            detailIds.add(matchId);
        }
        // 获取业务单据
        DynamicObject bizBill = BusinessDataServiceHelper.loadSingle(bizId, bizType);
        // 获取流水明细
        DynamicObject[] detailDatas = BusinessDataServiceHelper
                .load(detailIds.toArray(), EntityMetadataCache.getDataEntityType("bei_transdetail_cas"));
        for (DynamicObject detailData : detailDatas) {
            Long pkValue = (Long) detailData.getPkValue();
            // Every loaded detail's flag is kept, hand-linked or matched, so all of them are later
            // stripped from the bill's flag string.
            bankcheckflagList.add(detailData.getString("bankcheckflag"));
            // 删除所有的下游单据关关系
            AutoMatchHelper.deleteRecedBillEntry(detailData, bizBill.getString("billno"));

            // Only details listed in handlink take this path; the matched detail alone skips to
            // the smart-match block.
            if (CasHelper.isNotEmpty(handlinkSet) && handlinkSet.contains(pkValue)) {
                // 手工关联的流水，查找其下游单据
                Map<String, HashSet<Long>> detailtargetBills = BFTrackerServiceHelper.findTargetBills("bei_transdetail_cas", new Long[]{pkValue});
                Map<String, HashSet<Long>> rectargetBills = BFTrackerServiceHelper.findTargetBills("bei_intelrec", new Long[]{pkValue});
                Map<String, HashSet<Long>> paytargetBills = BFTrackerServiceHelper.findTargetBills("bei_intelpay", new Long[]{pkValue});

                // The three lookups are merged in a different argument order than in dealHandLink.
                // The result is the same union of target ids per entity type.
                Map<String, HashSet<Long>> targetBills = mergerMap(detailtargetBills, rectargetBills, paytargetBills);
                // Other downstream bills remain when the map holds more than one entity type, or
                // when bizType's set holds more than one id. For example, {cas_paybill=[7,8]} for
                // bizType cas_paybill keeps the link and strips only this billno.
                if (CasHelper.isNotEmpty(targetBills) && (targetBills.size() > 1 || (CasHelper.isNotEmpty(targetBills.get(bizType))
                        && targetBills.get(bizType).size() > 1))) {
                    // 还有其他下游单据时，从关联单号中删除当前单据编号
                    String recedbillnumber = detailData.getString("recedbillnumber");
                    String billno = bizBill.getString("billno");
                    recedbillnumber = dealBankcheckflag(billno, recedbillnumber);
                    detailData.set("recedbillnumber", recedbillnumber);
                    // continue also skips the smart-match clearing below for this detail, so a
                    // hand-linked detail that still has other bills keeps its smart-match state.
                    continue;
                } else {
                    // If receiving entries of other bills are still on the detail after the
                    // delete, the link flags are left unchanged and the smart-match block is
                    // skipped.
                    if (detailData.getDynamicObjectCollection("recedbillentry").size() > 0) {
                        continue;
                    }
                    // 如果有没有下游了，就重置关联标识
                    detailData.set("ishandlink", "0");
                    detailData.set("receredtype", ReceredtypeEnum.Pending.getValue());
                    detailData.set("receredway", null);
                    detailData.set("recedbillnumber", null);
                }
            }

            // Grouped as (matchId set and equal to this pk) or smartmatch. So any loaded detail
            // whose smartmatch is true is cleared too, not only the one named in matchlink.
            if (CasHelper.isNotEmpty(matchId) && pkValue.compareTo((Long) matchId) == 0 || detailData.getBoolean("smartmatch")) {
                // 清除前记录是否已经智能回写过
                Boolean autorecorpay = detailData.getBoolean("autorecorpay");
                detailData.set("smartmatch", MatchStatusEnum.UNSMARTMATCH.getValue());
                detailData.set("recedbillnumber", null);
                detailData.set("autorecorpay", false);
                detailData.set("recedbilltype", null);
                // 如果已经是执行状态且智能回写过, 取消收付动作
                if (autorecorpay && BillStatusEnum.PAY.getValue().equals(bizBill.getString("billstatus"))
                        && ("cas_paybill".equals(bizType) || "cas_recbill".equals(bizType))) {
                    OperateServiceHelper.execOperate("cas_paybill".equals(bizType) ? "cancelpay" : "cancelrec", bizType, new Object[]{bizId}, OperateOption.create(), true);
                }
            }
        }
        // 修改票据银行对账标识
        String bankcheckflag = bizBill.getString("bankcheckflag_tag");
        for (String detailBankcheckflag : bankcheckflagList) {
            bankcheckflag = dealBankcheckflag(detailBankcheckflag, bankcheckflag);
        }
        // The display field takes the value CasHelper.subFlag derives from the remaining string,
        // while bankcheckflag_tag keeps the full comma list for later stripping.
        bizBill.set("bankcheckflag", CasHelper.subFlag(bankcheckflag));
        bizBill.set("bankcheckflag_tag", bankcheckflag);
        //查找银行对账流水
        DynamicObject[] bankjournals = BusinessDataServiceHelper.load("cas_bankjournal", "id,bankcheckflag,bankcheckflag_tag,batchno,accountbank,currency,creditamount,sourcebillid,tracedate", new QFilter[]{new QFilter("sourcebillid", "=", bizId)});

        // First new transaction: the journal row and the bill commit together, before the details
        // are touched.
        TXHandle tx = TX.requiresNew();
        Throwable saveError = null;
        try {
            //更新银行中间表，（保存单据）
            if (CasHelper.isNotEmpty(bankjournals) && bankjournals.length > 0) {
                bankjournals[0].set("bankcheckflag", CasHelper.subFlag(bankcheckflag));
                bankjournals[0].set("bankcheckflag_tag", bankcheckflag);
                //银行中间数据对账日期置为空
                bankjournals[0].set("tracedate", null);
                // The batch number is set to the same remaining flag string as the tag, so the two
                // stay in step.
                bankjournals[0].set("batchno", bankcheckflag);
                //更新银行中间表
                SaveServiceHelper.save(bankjournals);
            }
            //保存单据
            SaveServiceHelper.save(new DynamicObject[]{bizBill});
        } catch (Throwable ex) {
            saveError = ex;
            throw ex;
        } finally {
            if (tx != null) {
                if (saveError != null) {
                    try {
                        tx.close();
                    } catch (Throwable closeEx) {
                        saveError.addSuppressed(closeEx);
                    }
                } else {
                    tx.close();
                }
            }

        }
        //更新流水明细
        TXHandle tx1 = TX.requiresNew();
        Throwable detailSaveError = null;
        try {
            SaveServiceHelper.save(detailDatas);
        } catch (Throwable ex) {
            detailSaveError = ex;
            throw ex;
        } finally {
            if (tx1 != null) {
                if (detailSaveError != null) {
                    try {
                        tx1.close();
                    } catch (Throwable closeEx) {
                        detailSaveError.addSuppressed(closeEx);
                    }
                } else {
                    tx1.close();
                }
            }

        }
        //清除下游关系
        TXHandle tx2 = TX.requiresNew();
        Throwable relationError = null;
        try {
            CasBotpHelper.deleteRation(bizId);
        } catch (Throwable ex) {
            relationError = ex;
            throw ex;
        } finally {
            if (tx2 != null) {
                if (relationError != null) {
                    try {
                        tx2.close();
                    } catch (Throwable closeEx) {
                        relationError.addSuppressed(closeEx);
                    }
                } else {
                    tx2.close();
                }
            }

        }
    }


    /**
     * 汇兑单取消了下游单据，需要修改票据、流水、银行中间数据的银行对账标识、对账日期，并删除流水下游信息
     * @param handlink 流水明细ID
     * @param bizType 单据类型
     * @param bizId 单据ID
     */
    public static void dealHandLinkExChange(String handlink, String bizType, Object bizId) {
        Set<Long> handlinkSet = new HashSet<>(10);
        // 手工处理标识
        if (CasHelper.isNotEmpty(handlink)) {
            // The parsed ids are copied into a HashSet; its elements come from fastjson and are
            // later tested against Long primary keys.
            handlinkSet.addAll(JSON.parseObject(handlink, Set.class));
            // 获取业务单据
            DynamicObject bussBill = BusinessDataServiceHelper.loadSingle(bizId, bizType);
            // 获取流水明细
            DynamicObject[] detailDatas = BusinessDataServiceHelper.load(handlinkSet.toArray(),
                    EntityMetadataCache.getDataEntityType("bei_transdetail_cas"));
            //查找银行对账流水
            DynamicObject[] bankjournals = BusinessDataServiceHelper.load("cas_bankjournal",
                    "id,bankcheckflag,bankcheckflag_tag,batchno,accountbank,currency,creditamount,sourcebillid,tracedate",
                    new QFilter[]{new QFilter("sourcebillid", "=", bizId)});
            //获取单据银行已对账流水标识
            String sellingbankcheckflag = bussBill.getString("sellingbankcheckflag");
            String feebankcheckflag = bussBill.getString("feebankcheckflag");
            String buybankcheckflag = bussBill.getString("buybankcheckflag");
            // The bill's three amounts decide which flag string a journal row takes; a zero amount
            // never matches a row.
            BigDecimal buyAmount = bussBill.getBigDecimal("buyamount");
            BigDecimal sellMount = bussBill.getBigDecimal("sellamount");
            BigDecimal feeMount = bussBill.getBigDecimal("commissionamount");
            for (DynamicObject detailData : detailDatas) {
                Long pkValue = (Long) detailData.getPkValue();
                String bankcheckflag = detailData.getString("bankcheckflag");
                // 从买入、卖出、手续费银行对账标识中删除明细的银行对账标识
                if (buybankcheckflag.contains(bankcheckflag)) {
                    buybankcheckflag = dealBankcheckflag(bankcheckflag, buybankcheckflag);
                    bussBill.set("buybankcheckflag", buybankcheckflag);
                }
                if (sellingbankcheckflag.contains(bankcheckflag)) {
                    sellingbankcheckflag = dealBankcheckflag(bankcheckflag, sellingbankcheckflag);
                    bussBill.set("sellingbankcheckflag", sellingbankcheckflag);
                }
                if (feebankcheckflag.contains(bankcheckflag)) {
                    feebankcheckflag = dealBankcheckflag(bankcheckflag, feebankcheckflag);
                    bussBill.set("feebankcheckflag", feebankcheckflag);
                }
                // The detail must have its accountbank and currency set, since their primary keys
                // are read without a null check.
                Long accountBankId = (Long) detailData.getDynamicObject("accountbank").getPkValue();
                Long currencyId = (Long) detailData.getDynamicObject("currency").getPkValue();
                if (bankjournals.length > 0) {

                    for (int k = 0; k < bankjournals.length; k++) {
                        Long sourcebillid = bankjournals[k].getLong("sourcebillid");
                        // Compares by value, because two Long objects with the same id need not be
                        // the same instance.
                        if (sourcebillid.compareTo(((Long) bussBill.getPkValue())) == 0) {
                            Long accountbankjournal = (Long) bankjournals[k].getDynamicObject("accountbank").getPkValue();
                            Long currencyjournal = (Long) bankjournals[k].getDynamicObject("currency").getPkValue();
                            // Only journal rows on the detail's own bank account and currency are
                            // rewritten for this detail.
                            if (accountbankjournal.compareTo(accountBankId) == 0
                                    && currencyjournal.compareTo(currencyId) == 0) {
                                BigDecimal creditamount = bankjournals[k].getBigDecimal("creditamount");
                                // The sell, fee and buy amounts are tried in that order, and the
                                // first non-zero amount equal to the row's credit amount wins. For
                                // example, sell 100, fee 0, buy 50 with credit 50: sell differs,
                                // fee is zero and skipped, and buy matches, so the row takes the
                                // buy flags.
                                if (sellMount.compareTo(BigDecimal.ZERO) != 0 && (sellMount.compareTo(creditamount) == 0)) {
                                    bankjournals[k].set("bankcheckflag", CasHelper.subFlag(sellingbankcheckflag));
                                    bankjournals[k].set("bankcheckflag_tag", sellingbankcheckflag);
                                    //银行中间数据对账日期置为空
                                    bankjournals[k].set("tracedate", null);
                                } else if (feeMount.compareTo(BigDecimal.ZERO) != 0 && (feeMount.compareTo(creditamount) == 0)) {
                                    bankjournals[k].set("bankcheckflag", CasHelper.subFlag(feebankcheckflag));
                                    bankjournals[k].set("bankcheckflag_tag", feebankcheckflag);
                                    //银行中间数据对账日期置为空
                                    bankjournals[k].set("tracedate", null);
                                } else if (accountbankjournal.compareTo(accountBankId) == 0
                                        && currencyjournal.compareTo(currencyId) == 0
                                        && buyAmount.compareTo(BigDecimal.ZERO) != 0 && (buyAmount.compareTo(creditamount) == 0)) {
                                    bankjournals[k].set("bankcheckflag", CasHelper.subFlag(buybankcheckflag));
                                    bankjournals[k].set("bankcheckflag_tag", buybankcheckflag);
                                    //银行中间数据对账日期置为空
                                    bankjournals[k].set("tracedate", null);
                                }
                            }
                        }
                    }
                }
                // 删除所有的下游单据关关系
                AutoMatchHelper.deleteRecedBillEntry(detailData, bussBill.getString("billno"));

                // 手工关联的流水，查找其下游单据
                Map<String, HashSet<Long>> detailtargetBills;
                // The tracker map is assigned inside the condition. Only the bei_transdetail_cas
                // link is checked here, unlike the other unlink methods. The strip branch is taken
                // when the detail is in handlinkSet, its map is not empty, and it has more than
                // one target type or more than one id for bizType.
                if (CasHelper.isNotEmpty(handlinkSet) && handlinkSet.contains(pkValue)
                        && CasHelper.isNotEmpty((detailtargetBills = BFTrackerServiceHelper
                        .findTargetBills("bei_transdetail_cas", new Long[]{pkValue})))
                        && (detailtargetBills.size() > 1 || (CasHelper.isNotEmpty(detailtargetBills.get(bizType))
                        && detailtargetBills.get(bizType).size() > 1))) {
                    // 还有其他下游单据时，从关联单号中删除当前单据编号
                    String recedbillnumber = detailData.getString("recedbillnumber");
                    String billno = bussBill.getString("billno");
                    recedbillnumber = dealBankcheckflag(billno, recedbillnumber);
                    detailData.set("recedbillnumber", recedbillnumber);
                } else {
                    // Leaves the link flags as they are while other bills' receiving entries
                    // remain on the detail.
                    if (detailData.getDynamicObjectCollection("recedbillentry").size() > 0) {
                        continue;
                    }
                    // 如果有没有下游了，就重置关联标识
                    detailData.set("ishandlink", "0");
                    detailData.set("receredtype", ReceredtypeEnum.Pending.getValue());
                    detailData.set("recedbillnumber", null);
                    detailData.set("receredway", null);
                }
            }
            // After all details are handled, the trade date is cleared and relations are deleted
            // before any record is saved.
            bussBill.set("acttradedate", null);
            CasBotpHelper.deleteRation(bizId);
            // Journals are saved only when any were found. Details and then the bill are always
            // saved, in no explicit transaction.
            if (bankjournals.length > 0) {
                SaveServiceHelper.save(bankjournals);
            }
            SaveServiceHelper.save(detailDatas);
            SaveServiceHelper.save(new DynamicObject[]{bussBill});
        }
    }

    /**
     * 从业务单据的标识串中删除明细的标识，完全相同时返回null
     *
     * @param detailFlag 要删除的标识
     * @param bussFlag   逗号分隔的标识串
     * @return 删除后的标识串
     */
    private static String dealBankcheckflag(String detailFlag, String bussFlag) {
        if (bussFlag != null) {
            if (bussFlag.equals(detailFlag)) {
                return null;
            } else if (bussFlag.startsWith(detailFlag)) {
                return bussFlag.replace(detailFlag + ",", "");
            } else if (bussFlag.contains(detailFlag)) {
                return bussFlag.replace("," + detailFlag, "");
            }
        }
        return bussFlag;
    }

    /**
     * 按关联单号查找未智能勾对的流水，存在时返回true
     */
    public static Boolean recognitionBillSourceIsSmart(String billno) {
        // Matches the bill number exactly against the whole recedbillnumber field, so a detail
        // whose field holds a comma list with this billno does not match.
        QFilter recedbillnumberQf = new QFilter("recedbillnumber", "=", billno);
        QFilter smartmatchQf = new QFilter("smartmatch", "=", MatchStatusEnum.UNSMARTMATCH.getValue());
        DynamicObject smartBill = BusinessDataServiceHelper.loadSingle("bei_transdetail_cas", "id",
                new QFilter[]{recedbillnumberQf,smartmatchQf});
        // True when loadSingle returns any detail that has this bill number and the unsmart-match
        // status.
        if(CasHelper.isNotEmpty(smartBill)){
            return true;
        }
        return false;
    }


    /**
     * 校验付款金额是否改变 如果一致 为false 不修改金额
     */
    public static Boolean recognitionBillChange(BigDecimal newactpayamt, BigDecimal oldctpayamt) {
        // A null on either side counts as changed, so callers treat a missing amount as a change.
        // compareTo ignores scale, so 1.0 and 1.00 count as equal and give false.
        if (CasHelper.isEmpty(newactpayamt) || CasHelper.isEmpty(oldctpayamt)) {
            return true;
        }
        if (newactpayamt.compareTo(oldctpayamt) == 0) {
            return false;
        }
        return true;
    }

    /**
     * Overload that compares referenced objects by primary key; a null on either side again counts
     * as changed.
     */
    public static Boolean recognitionBillChange(DynamicObject newactpayamt, DynamicObject oldctpayamt) {
        if (CasHelper.isEmpty(newactpayamt) || CasHelper.isEmpty(oldctpayamt)) {
            return true;
        }
        if (newactpayamt.getPkValue().equals(oldctpayamt.getPkValue())) {
            return false;
        }
        return true;
    }

    /**
     * 按 Key 合并三个下游单据集合
     */
    public static Map<String, HashSet<Long>> mergerMap(Map<String, HashSet<Long>> targetBills, Map<String, HashSet<Long>> newTargetBills, Map<String, HashSet<Long>> recTargetBills) {
        // 合并集合
        HashMap<String, HashSet<Long>> returnMap = new HashMap<>();
        if (CasHelper.isNotEmpty(newTargetBills) && newTargetBills.size() > 0) {
            for (Map.Entry<String, HashSet<Long>> setEntry : newTargetBills.entrySet()) {
                returnMap.put(setEntry.getKey(), setEntry.getValue());
            }
        }
        if (CasHelper.isNotEmpty(targetBills) && targetBills.size() > 0) {
            for (Map.Entry<String, HashSet<Long>> setEntry : targetBills.entrySet()) {
                String key = setEntry.getKey();
                HashSet<Long> set = returnMap.get(key);
                if (CasHelper.isEmpty(set)) {
                    returnMap.put(key, setEntry.getValue());
                } else {
                    set.addAll(setEntry.getValue());
                    returnMap.put(key, set);
                }
            }
        }

        if (CasHelper.isNotEmpty(recTargetBills) && recTargetBills.size() > 0) {
            for (Map.Entry<String, HashSet<Long>> setEntry : recTargetBills.entrySet()) {
                String key = setEntry.getKey();
                HashSet<Long> set = returnMap.get(key);
                if (CasHelper.isEmpty(set)) {
                    returnMap.put(key, setEntry.getValue());
                } else {
                    set.addAll(setEntry.getValue());
                    returnMap.put(key, set);
                }
            }
        }
        return returnMap;
    }

    /**
     * Returns a new set holding the union of the non-null inputs; all three null gives an empty
     * set, never null.
     */
    public static Set<Long> mergerSet(Set<Long> srcBillByDestBill, Set<Long> paysrcBillByDestBill, Set<Long> recsrcBillByDestBill) {
        HashSet<Long> set = new HashSet<>();
        if (CasHelper.isNotEmpty(srcBillByDestBill)) {
            set.addAll(srcBillByDestBill);
        }
        if (CasHelper.isNotEmpty(paysrcBillByDestBill)) {
            set.addAll(paysrcBillByDestBill);
        }
        if (CasHelper.isNotEmpty(recsrcBillByDestBill)) {
            set.addAll(recsrcBillByDestBill);
        }
        return set;
    }




    /**
     * 查看选中银行票据单据是否有上游交易流水关联单据
     */
    public static Set<Long> showBotpRtansDetails(ListSelectedRowCollection selectedRows, String entityId){
        Set<Long> idsSetAll = new HashSet<>(10);
        if (CasHelper.isNotEmpty(selectedRows) && selectedRows.size() > 0) {
            Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
            List<Long> billIdsBankCheck = new ArrayList<>(10);
            for (Object primaryKeyValue : primaryKeyValues) {
                // The selected primary keys must be Long values; the cast throws otherwise.
                Long pkId = (Long) primaryKeyValue;
                Set<Long> idsSet = getBotpRtansDetails(pkId, entityId);
                if (idsSet.size() > 0) {
                    idsSetAll.addAll(idsSet);
                }
                //没有关联交易流水的单据，按银行对账标识查找
                if (idsSet.size() == 0) {
                    billIdsBankCheck.add((Long) primaryKeyValue);
                }
            }
            // Built even when every bill had direct links, in which case billIdsBankCheck is
            // empty.
            QFilter idQf = new QFilter("id", "in", billIdsBankCheck);
            // 根据付款单id，获取银行对账流水详情，拿到上游单据。
            if ("cas_paybill".equals(entityId)) {
                //查询付款单银行对账标识
                DynamicObject[] bizBills = BusinessDataServiceHelper
                        .load(entityId, "id,bankcheckentity.ebankcheckflag", new QFilter[]{idQf});
                //查询银行对账流水
                Set<Long> detailIds = getDetailIds(entityId, bizBills);
                if (detailIds != null && detailIds.size() > 0) {
                    idsSetAll.addAll(detailIds);
                }
            } else if ("cas_agentpaybill".equals(entityId)) {
                //查询代发银行对账标识
                DynamicObject[] bizBills = BusinessDataServiceHelper
                        .load(entityId, "id,entry,entry.e_bankcheckflag", new QFilter[]{idQf});
                //查询银行对账流水
                Set<Long> detailIds = getDetailIds(entityId, bizBills);
                if (detailIds != null && detailIds.size() > 0) {
                    idsSetAll.addAll(detailIds);
                }
            } else if ("cas_exchangebill".equals(entityId)) {
                //查询货币兑换已对账标识
                DynamicObject[] bizBills = BusinessDataServiceHelper
                        .load(entityId, "id,buybankcheckflag,sellingbankcheckflag,feebankcheckflag", new QFilter[]{idQf});
                List<String> list = new ArrayList<>();
                for (DynamicObject bizBill : bizBills) {
                    String buybankcheckflag = bizBill.getString("buybankcheckflag");
                    String sellingbankcheckflag = bizBill.getString("sellingbankcheckflag");
                    String feebankcheckflag = bizBill.getString("feebankcheckflag");
                    // Each comma-separated field is split into single flags, so a field holding
                    // "F1,F2" adds two flags to the query.
                    list = getbankcheckflagList(list, buybankcheckflag);
                    list = getbankcheckflagList(list, sellingbankcheckflag);
                    list = getbankcheckflagList(list, feebankcheckflag);
                }
                //查找对应交易流水id
                if (list.size() > 0) {
                    // Details are found by exact equality of their bankcheckflag with any
                    // collected single flag.
                    QFilter bankcheckflagQf = new QFilter("bankcheckflag", "in", list);
                    DynamicObject[] ids = BusinessDataServiceHelper.load("bei_transdetail_cas", "id", new QFilter[]{bankcheckflagQf});
                    //对应交易流水id分装
                    Set<Long> collect = Arrays.stream(ids).map(o -> (Long) o.getPkValue()).collect(Collectors.toSet());
                    if (CasHelper.isNotEmpty(collect) && collect.size() > 0) {
                        idsSetAll.addAll(collect);
                    }
                }
            }
        }
        return idsSetAll;
    }

    /**
     * 获取没有上游单据关联的银行对账码
     *
     * @param selectedRows 选中单据数据
     * @param entityId     业务单据类型
     */
    public static String getBankCheckFlagNoDetail(ListSelectedRowCollection selectedRows, String entityId) {
        List<String> bankCheckFlags = new ArrayList<>(10);
        if (CasHelper.isNotEmpty(selectedRows) && selectedRows.size() > 0) {
            Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
            DynamicObject[] entityDyObjs = BusinessDataServiceHelper
                    .load(entityId, "id,bankcheckentity.ebankcheckflag", new QFilter[]{new QFilter("id", "in", primaryKeyValues)});
            for (DynamicObject dyObj : entityDyObjs) {
                Long pkId = dyObj.getLong("id");
                Set<Long> idsSet = getBotpRtansDetails(pkId, entityId);
                if (idsSet.size() == 0) {
                    // Every entry's flag is added, including empty ones, which join as empty items
                    // between commas.
                    DynamicObjectCollection entryEntity = dyObj.getDynamicObjectCollection("bankcheckentity");
                    for (DynamicObject entry : entryEntity) {
                        bankCheckFlags.add(entry.getString("ebankcheckflag"));
                    }
                }
            }
        }
        String bankCheckFlag = StringUtils.join(bankCheckFlags, ",");
        return bankCheckFlag;
    }

    /**
     * 获取没有上游单据关联的银行对账码
     *
     * @param selectedRows 选中单据数据
     * @param entityId     业务单据类型
     */
    public static String getBankCheckFlagNoDetail1(ListSelectedRowCollection selectedRows, String entityId) {
        List<String> bankCheckFlags = new ArrayList<>(10);
        if (CasHelper.isNotEmpty(selectedRows) && selectedRows.size() > 0) {
            Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
            DynamicObject[] entityDyObjs = BusinessDataServiceHelper
                    .load(entityId, "id,buybankcheckflag,sellingbankcheckflag,feebankcheckflag", new QFilter[]{new QFilter("id", "in", primaryKeyValues)});
            for (DynamicObject dyObj : entityDyObjs) {
                Long pkId = dyObj.getLong("id");
                Set<Long> idsSet = getBotpRtansDetails(pkId, entityId);
                if (idsSet.size() == 0) {
                    String buybankcheckflag = dyObj.getString("buybankcheckflag");
                    String sellingbankcheckflag = dyObj.getString("sellingbankcheckflag");
                    String feebankcheckflag = dyObj.getString("feebankcheckflag");
                    if (StringUtils.isNotEmpty(buybankcheckflag)) {
                        bankCheckFlags.add(buybankcheckflag);
                    }
                    if (StringUtils.isNotEmpty(sellingbankcheckflag)) {
                        bankCheckFlags.add(sellingbankcheckflag);
                    }
                    if (StringUtils.isNotEmpty(feebankcheckflag)) {
                        bankCheckFlags.add(feebankcheckflag);
                    }
                }
            }
        }
        String bankCheckFlag = StringUtils.join(bankCheckFlags, ",");
        return bankCheckFlag;
    }

    /**
     * 获取上游交易流水
     *
     * @param pkId     选中票据ID
     * @param entityId 票据类型
     */
    public static Set<Long> getBotpRtansDetails(Long pkId, String entityId) {
        //根据票据id和票据单据类型，查询票据来源交易流水
        DynamicObjectCollection transDetails = QueryServiceHelper
                .query("bei_transdetail_cas", "id,receredway,debitamount,creditamount,recedbillentry.e_recedbillid",
                        new QFilter("recedbillentry.e_recedbillid", "=", pkId)
                                .and(new QFilter("recedbillentry.e_recedbilltype", "=", entityId)).toArray());
        if (CasHelper.isNotEmpty(transDetails)) {
            return transDetails.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());
        } else {
            return new HashSet<>();
        }
    }

    /**
     * 获取上游交易流水的回单号
     */
    public static List<String> getReceiptNoByDetails(ListSelectedRowCollection selectedRows, String entityId) {
        List<String> receiptNos = new ArrayList<>(10);
        if (CasHelper.isNotEmpty(selectedRows) && selectedRows.size() > 0) {
            Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
            Set<Long> detailIds = new HashSet<>(10);
            Set<Long> selectdIds = new HashSet<>(10);
            for (Object primaryKeyValue : primaryKeyValues) {
                Long pkId = (Long) primaryKeyValue;
                selectdIds.add(pkId);
                Set<Long> idsSet = getBotpRtansDetails(pkId, entityId);
                if (idsSet.size() > 0) {
                    detailIds.addAll(idsSet);
                }
            }
            DynamicObject[] details = BusinessDataServiceHelper
                    .load("bei_transdetail", "id,company,accountbank,currency,receiptno", new QFilter[]{new QFilter("id", "in", detailIds)});
            receiptNos = Stream.of(details).map(detail -> detail.getString("receiptno")).collect(Collectors.toList());
            //收付款单按银行账户补充银行回单号
            if (selectdIds.size() > 0) {
                // Receive bills use the bank account field accountbank with isPay false; pay bills
                // use payeracctbank with isPay true. Any other type gets no extra receipts.
                if ("cas_recbill".equalsIgnoreCase(entityId)) {
                    DynamicObject[] selectBills = BusinessDataServiceHelper.load(selectdIds.toArray(), EntityMetadataCache.getDataEntityType(entityId));
                    receiptNos = getBankReceipts(selectBills, receiptNos, "accountbank", Boolean.FALSE);
                } else if ("cas_paybill".equalsIgnoreCase(entityId)) {
                    DynamicObject[] selectBills = BusinessDataServiceHelper.load(selectdIds.toArray(), EntityMetadataCache.getDataEntityType(entityId));
                    receiptNos = getBankReceipts(selectBills, receiptNos, "payeracctbank", Boolean.TRUE);
                }
            }
        }
        return receiptNos;
    }

    /**
     * Keeps only bills whose bank account record has finorgtype equal to "1" and authquerpt true.
     * Their ids are sent, with isPay, to the getBankReceipts method of the remote
     * queryBankReceiptService. A non-null result is cast to Set<String> and appended. The passed
     * list is changed in place and also returned.
     */
    public static List<String> getBankReceipts(DynamicObject[] selectBills, List<String> receiptNos, String bankName, Boolean isPay) {
        Set<Long> ids = new HashSet<>();
        for (DynamicObject bill : selectBills) {
            DynamicObject accountBankDy = bill.getDynamicObject(bankName);
            if (accountBankDy != null) {
                String finorgType = accountBankDy.getString("finorgtype");
                Boolean authQuerpt = accountBankDy.getBoolean("authquerpt");
                if ("1".equalsIgnoreCase(finorgType) && authQuerpt) {
                    long id = (Long) bill.getPkValue();
                    ids.add(id);
                }
            }
        }
        if (ids.size() > 0) {
            Object result = DispatchServiceHelper.invokeBizService("tmc", "ifm", "queryBankReceiptService", "getBankReceipts", new Object[]{ids, isPay});
            if (result != null) {
                Set<String> bankReceipts = (Set<String>) result;
                receiptNos.addAll(bankReceipts);
            }
        }
        return receiptNos;
    }




    /**
         * 查看选中银行票据单据是否有上游交易流水关联单据
         */
        public static Set<Long> showBotpRtansDetails(Object[] primaryKeyValues, String entityId){
            Set<Long> idsSetAll = new HashSet<>(10);
            List<Long> billIdsBankCheck = new ArrayList<>(10);
            for (Object primaryKeyValue : primaryKeyValues) {
                Long pkId = (Long) primaryKeyValue;
                Set<Long> idsSet = getBotpRtansDetails(pkId, entityId);
                if (idsSet.size() > 0) {
                    idsSetAll.addAll(idsSet);
                }
                //没有关联交易流水的单据，按银行对账标识查找
                if (idsSet.size() == 0) {
                    billIdsBankCheck.add((Long) primaryKeyValue);
                }
            }
            QFilter idQf = new QFilter("id", "in", billIdsBankCheck);
            // 根据付款单id，获取银行对账流水详情，拿到上游单据。
            if ("cas_paybill".equals(entityId)) {
                //查询付款单银行对账标识
                DynamicObject[] bizBills = BusinessDataServiceHelper
                        .load(entityId, "id,bankcheckentity.ebankcheckflag,bankcheckflag_tag", new QFilter[]{idQf});
                //查询银行对账流水
                Set<Long> detailIds = getDetailIds(entityId, bizBills);
                if (detailIds != null && detailIds.size() > 0) {
                    idsSetAll.addAll(detailIds);
                }
            } else if ("cas_agentpaybill".equals(entityId)) {
                //查询代发银行对账标识
                DynamicObject[] bizBills = BusinessDataServiceHelper
                        .load(entityId, "id,entry,entry.e_bankcheckflag", new QFilter[]{idQf});
                //查询银行对账流水
                Set<Long> detailIds = getDetailIds(entityId, bizBills);
                if (detailIds != null && detailIds.size() > 0) {
                    idsSetAll.addAll(detailIds);
                }
            } else if ("cas_exchangebill".equals(entityId)) {
                //查询货币兑换已对账标识
                DynamicObject[] bizBills = BusinessDataServiceHelper
                        .load(entityId, "id,buybankcheckflag,sellingbankcheckflag,feebankcheckflag", new QFilter[]{idQf});
                List<String> list = new ArrayList<>();
                for (DynamicObject bizBill : bizBills) {
                    String buybankcheckflag = bizBill.getString("buybankcheckflag");
                    String sellingbankcheckflag = bizBill.getString("sellingbankcheckflag");
                    String feebankcheckflag = bizBill.getString("feebankcheckflag");
                    list = getbankcheckflagList(list, buybankcheckflag);
                    list = getbankcheckflagList(list, sellingbankcheckflag);
                    list = getbankcheckflagList(list, feebankcheckflag);
                }
                //查找对应交易流水id
                if (list.size() > 0) {
                    QFilter bankcheckflagQf = new QFilter("bankcheckflag", "in", list);
                    DynamicObject[] ids = BusinessDataServiceHelper.load("bei_transdetail_cas", "id", new QFilter[]{bankcheckflagQf});
                    //对应交易流水id分装
                    Set<Long> collect = Arrays.stream(ids).map(o -> (Long) o.getPkValue()).collect(Collectors.toSet());
                    if (CasHelper.isNotEmpty(collect) && collect.size() > 0) {
                        idsSetAll.addAll(collect);
                    }
                }
            }
            return idsSetAll;
        }

    /**
     * 获取没有上游单据关联的银行对账码
     * @param primaryKeyValues 选中单据数据
     * @param entityId 业务单据类型
     */
    public static String getBankCheckFlagNoDetail(Object[] primaryKeyValues, String entityId){
        List<String> bankCheckFlags = new ArrayList<>(10);
        if (CasHelper.isNotEmpty(primaryKeyValues) && primaryKeyValues.length > 0) {
            DynamicObject[] entityDyObjs = BusinessDataServiceHelper
                    .load(entityId, "id,bankcheckentity.ebankcheckflag", new QFilter[]{new QFilter("id", "in", primaryKeyValues)});
            for (DynamicObject dyObj : entityDyObjs) {
                Long pkId = dyObj.getLong("id");
                Set<Long> idsSet = getBotpRtansDetails(pkId, entityId);
                if (idsSet.size() == 0) {
                    DynamicObjectCollection entryEntity = dyObj.getDynamicObjectCollection("bankcheckentity");
                    for (DynamicObject entry : entryEntity) {
                        bankCheckFlags.add(entry.getString("ebankcheckflag"));
                    }
                }
            }
        }

        String bankCheckFlag = StringUtils.join(bankCheckFlags, ",");
        return bankCheckFlag;
    }

    /**
     * 获取上游交易流水的回单号
     */
    public static List<String> getReceiptNoByDetails(Object[] primaryKeyValues, String entityId){
        List<String> receiptNos = new ArrayList<>(10);
        if (CasHelper.isNotEmpty(primaryKeyValues) && primaryKeyValues.length > 0) {
            Set<Long> detailIds = new HashSet<>(10);
            for (Object primaryKeyValue : primaryKeyValues) {
                Long pkId = (Long) primaryKeyValue;
                Set<Long> idsSet = getBotpRtansDetails(pkId, entityId);
                if (idsSet.size() > 0) {
                    detailIds.addAll(idsSet);
                }
            }
            DynamicObject[] details = BusinessDataServiceHelper
                    .load("bei_transdetail", "id,company,accountbank,currency,receiptno", new QFilter[]{new QFilter("id", "in", detailIds)});
            receiptNos = Stream.of(details).map(detail -> detail.getString("receiptno")).collect(Collectors.toList());
        }

        return receiptNos;
    }



    /**
     * 查看选中银行票据单据是否有上游交易流水关联单据
     */
    public static Set<Long> showBotpRtansDetails(DynamicObject bizBill, String entityId) {
        Set<Long> idsSetAll = new HashSet<>(10);
        if (CasHelper.isNotEmpty(bizBill)) {
            Long pkId = (Long) bizBill.getPkValue();
            Set<Long> idsSet = getBotpRtansDetails(pkId, entityId);
            if (idsSet.size() > 0) {
                idsSetAll.addAll(idsSet);
                return idsSetAll;
            } else {
                List<String> list = new ArrayList<>();
                // 根据付款单/代发付款单，获取银行对账流水详情，拿到上游单据。
                if ("cas_paybill".equals(entityId) || "cas_agentpaybill".equals(entityId)) {
                    //查询付款单银行对账标识
                    String bankcheckflag = bizBill.getString("bankcheckflag_tag");
                    //查询银行对账流水
                    list = getbankcheckflagList(list, bankcheckflag);
                }
                if (list.size() > 0) {
                    QFilter bankcheckflagQf = new QFilter("bankcheckflag", "in", list);
                    DynamicObject[] ids = BusinessDataServiceHelper.load("bei_transdetail_cas", "id", new QFilter[]{bankcheckflagQf});
                    //对应交易流水id分装
                    Set<Long> detailIds = Arrays.stream(ids).map(o -> (Long) o.getPkValue()).collect(Collectors.toSet());
                    if (CasHelper.isNotEmpty(detailIds) && detailIds.size() > 0) {
                        idsSetAll.addAll(detailIds);
                    }
                } else if ("cas_exchangebill".equals(entityId)) {
                    // 查询货币兑换对账标识
                    String buybankcheckflag = bizBill.getString("buybankcheckflag");
                    String sellingbankcheckflag = bizBill.getString("sellingbankcheckflag");
                    String feebankcheckflag = bizBill.getString("feebankcheckflag");
                    list = getbankcheckflagList(list, buybankcheckflag);
                    list = getbankcheckflagList(list, sellingbankcheckflag);
                    list = getbankcheckflagList(list, feebankcheckflag);
                }
                //查找对应交易流水id
                if (list.size() > 0) {
                    QFilter bankcheckflagQf = new QFilter("bankcheckflag", "in", list);
                    DynamicObject[] ids = BusinessDataServiceHelper.load("bei_transdetail_cas", "id", new QFilter[]{bankcheckflagQf});
                    //对应交易流水id分装
                    Set<Long> collect = Arrays.stream(ids).map(o -> (Long) o.getPkValue()).collect(Collectors.toSet());
                    if (CasHelper.isNotEmpty(collect) && collect.size() > 0) {
                        idsSetAll.addAll(collect);
                    }
                }
            }
        }
        return idsSetAll;
    }

    /**
     * 获取没有上游单据关联的银行对账码
     */
    public static String getBankCheckFlagNoDetail(DynamicObject bizBill, String entityId) {
        String bankCheckFlag = null;
        List<String> bankCheckFlags = new ArrayList<>(10);
        if (CasHelper.isNotEmpty(bizBill)) {
            DynamicObject entityDyObjs = BusinessDataServiceHelper
                    .loadSingle(entityId, "id,bankcheckentity.ebankcheckflag", new QFilter[]{new QFilter("id", "=", bizBill.getPkValue())});
            if(entityDyObjs != null) {
                Set<Long> idsSet = getBotpRtansDetails((Long) entityDyObjs.getPkValue(), entityId);
                if (idsSet == null || idsSet.size() == 0) {
                    DynamicObjectCollection entryEntity = entityDyObjs.getDynamicObjectCollection("bankcheckentity");
                    for (DynamicObject entry : entryEntity) {
                        bankCheckFlags.add(entry.getString("ebankcheckflag"));
                    }
                }
            }
        }
        bankCheckFlag = StringUtils.join(bankCheckFlags, ",");
        return bankCheckFlag;
    }

    /**
     * 获取没有上游单据关联的银行对账码
     */
    public static String getBankCheckFlagNoDetail1(DynamicObject bizBill, String entityId) {
        List<String> bankCheckFlags = new ArrayList<>(10);
        String bankCheckFlag = null;
        if (CasHelper.isNotEmpty(bizBill)) {
            DynamicObject[] entityDyObjs = BusinessDataServiceHelper
                    .load(entityId, "id,buybankcheckflag,sellingbankcheckflag,feebankcheckflag", new QFilter[]{new QFilter("id", "=", bizBill.getPkValue())});
            if(entityDyObjs != null && entityDyObjs.length >= 1) {
                Set<Long> idsSet = getBotpRtansDetails((Long) entityDyObjs[0].getPkValue(), entityId);
                if (idsSet == null || idsSet.size() == 0) {
                    String buybankcheckflag = entityDyObjs[0].getString("buybankcheckflag");
                    String sellingbankcheckflag = entityDyObjs[0].getString("sellingbankcheckflag");
                    String feebankcheckflag = entityDyObjs[0].getString("feebankcheckflag");
                    if (StringUtils.isNotEmpty(buybankcheckflag)) {
                        bankCheckFlags.add(buybankcheckflag);
                    }
                    if (StringUtils.isNotEmpty(sellingbankcheckflag)) {
                        bankCheckFlags.add(sellingbankcheckflag);
                    }
                    if (StringUtils.isNotEmpty(feebankcheckflag)) {
                        bankCheckFlags.add(feebankcheckflag);
                    }
                }
            }
        }

        bankCheckFlag = StringUtils.join(bankCheckFlags, ",");
        return bankCheckFlag;
    }

    /**
     * 获取上游交易流水的回单号
     */
    public static List<String> getReceiptNoByDetails(DynamicObject bizBill, String entityId){
        List<String> receiptNos = new ArrayList<>(10);
        if (CasHelper.isNotEmpty(bizBill)) {
            Set<Long> detailIds = new HashSet<>(10);
            Long pkId = (Long) bizBill.getPkValue();
            Set<Long> idsSet = getBotpRtansDetails(pkId, entityId);
            if (idsSet.size() > 0) {
                detailIds.addAll(idsSet);
            }
            else {
                return receiptNos;
            }
            DynamicObject[] details = BusinessDataServiceHelper
                    .load("bei_transdetail", "id,company,accountbank,currency,receiptno", new QFilter[]{new QFilter("id", "in", detailIds)});
            receiptNos = Stream.of(details).map(detail -> detail.getString("receiptno")).collect(Collectors.toList());
        }
        return receiptNos;
    }

    /**
     * For cas_paybill it reads ebankcheckflag from bankcheckentity; any other entity type is read
     * from entry.e_bankcheckflag. Each flag is split on commas and matched against detail
     * bankcheckflag. It returns null, not an empty set, when there are no bills or no non-empty
     * flags, and both callers check for null.
     */
    private static Set<Long> getDetailIds(String entityId, DynamicObject[] bizBills) {
        if(bizBills != null && bizBills.length >= 1){
            List<String> list = new ArrayList<>(bizBills.length);
            for (DynamicObject bizBill : bizBills) {
                if ("cas_paybill".equals(entityId)) {
                    DynamicObjectCollection entrys = bizBill.getDynamicObjectCollection("bankcheckentity");
                    for (DynamicObject row : entrys) {
                        String e_bankcheckflag = row.getString("ebankcheckflag");
                        if (CasHelper.isNotEmpty(e_bankcheckflag)) {
                            list = getbankcheckflagList(list, e_bankcheckflag);
                        }
                    }
                } else {
                    DynamicObjectCollection entrys = bizBill.getDynamicObjectCollection("entry");
                    for (DynamicObject row : entrys) {
                        String e_bankcheckflag = row.getString("e_bankcheckflag");
                        if (CasHelper.isNotEmpty(e_bankcheckflag)) {
                            list = getbankcheckflagList(list, e_bankcheckflag);
                        }
                    }
                }
            }
            if (list.size() > 0) {
                QFilter bankcheckflagQf = new QFilter("bankcheckflag", "in", list);
                DynamicObject[] ids = BusinessDataServiceHelper.load("bei_transdetail_cas", "id", new QFilter[]{bankcheckflagQf});
                //对应交易流水id分装
                Set<Long> collect = Arrays.stream(ids).map(o -> (Long) o.getPkValue()).collect(Collectors.toSet());
                return collect;
            }
        }
        return null;
    }

    /**
     * Appends the single flags of a comma-separated string to the given list and returns that same
     * list. For example, "F1,F2" adds F1 and F2, while "F1" adds just F1. An empty or null string
     * leaves the list unchanged.
     */
    private static List<String> getbankcheckflagList(List<String> list, String bankcheckflag) {
        if (CasHelper.isNotEmpty(bankcheckflag)) {
            if (bankcheckflag.contains(",")) {
                String[] split = bankcheckflag.split(",");
                Collections.addAll(list, split);
            } else {
                list.add(bankcheckflag);
            }
        }
        return list;
    }
}
