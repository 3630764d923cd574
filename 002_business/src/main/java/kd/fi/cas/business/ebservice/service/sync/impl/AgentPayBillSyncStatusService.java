/*
 * Applies a bank-enterprise payment status result to an agent pay bill (cas_agentpaybill) and then
 * runs follow-up processes. The main process first checks that the bill was committed to the bank,
 * sorts the returned detail statuses, and stops early if any detail is still pending. Otherwise it
 * updates the matching entries, totals, bill status, bank journal trace dates and bank check
 * flags, and saves the bill. The branch processes then book journals, sync a delegated source
 * bill, write back to upstream bills and notify the cashier, and an after process fires the
 * "synctrigger" operation. All of these share the instance fields filled by the main process, so
 * the main process must run before them on the same instance.
 */
package kd.fi.cas.business.ebservice.service.sync.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.cas.business.ebservice.bean.SyncStatusDetail;
import kd.fi.cas.business.ebservice.bean.SyncStatusInfo;
import kd.fi.cas.business.journal.AgentPayBookJournalBuilder;
import kd.fi.cas.business.journal.JournalServiceAdapter;
import kd.fi.cas.business.writeback.AgentWriteBackConsumer;
import kd.fi.cas.business.writeback.WriteBackTaskHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.consts.DBRouteConst;
import kd.fi.cas.enums.BeBillStatusEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.AgentPayBillHelper;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.RecClaimHelper;
import kd.fi.cas.param.ClaimNoticeMesParam;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.StringUtils;

/**
 * 银企联代发单同步状态的实现
 */
public class AgentPayBillSyncStatusService extends AbstractPayBillSyncStatusService {

    /**
     * Shared by every instance; the main process and each branch process log their inputs and
     * flags through it.
     */
    private static Log logger = LogFactory.getLog(AgentPayBillSyncStatusService.class);

    /**
     * 代发单对象
     */
    private DynamicObject agentPayBill;

    /**
     * 源单代发单对象
     */
    private DynamicObject srcAgentPayBill;
    /**
     * 标记是否存在待处理的记录
     */
    private boolean hasOfRecord;
    /**
     * 标记是否存在支付成功的记录
     */
    private boolean hasSucRecord;
    /**
     * 标记是否存在支付失败的记录
     */
    private boolean hasFailRecord;
    /**
     * 标记是否全部是支付成功的记录
     */
    private boolean allSucRecord;
    /**
     * 银企联业务单id
     */
    private Long bankBillId;
    /**
     * 明细id->明细原始的是否支付成功状态
     */
    private Map<Long, Boolean> entryStatusMap = new HashMap<>();

    /**
     * Outcome summary: if any detail is pending (OF), nothing is changed or saved. Otherwise the
     * bill becomes PAY when every non-repaid entry succeeded, or BEING when some did not, and the
     * bill and its bank journals are saved in separate calls.
     */
    @Override
    protected void doSyncStatusMainProcess(SyncStatusInfo info) {
        logger.info("-------执行代发单同步状态主流程: SyncStatusInfo = " + SerializationUtils.toJsonString(info));
        // 代发单id
        Long agentPayId = info.getPayBillId();
        boolean isbitback = info.isBitBack();
        String bitbackopinion = info.getBitbackopinion();
        bankBillId = info.getBankBillId();
        // The bill is loaded into the shared field, so the branch processes work on the same
        // object this method changes.
        agentPayBill = BusinessDataServiceHelper.loadSingle(agentPayId, "cas_agentpaybill");
        //执行前校验cas_agentpaybill单据是否已经提交至银企联
        String sql = "update T_CAS_AgentPayBill set fmodifytime = ? where fid = " + agentPayId + " and FIsCommitBE = ? and fbillstatus = ? ";
        // The update only touches fmodifytime and matches only when the bill has FIsCommitBE "1"
        // and fbillstatus "E". Its row count serves as the check that the bill was committed,
        // without reading the bill again.
        int[] result = DB.executeBatch(DBRouteConst.cas, sql, Collections.singletonList(new Object[] {DateUtils.getCurrentDate(), "1", "E"}));
        // 修改失败，说明代发单没到银企，没更新成正在付款 退出：
        if (result.length < 1 || result[0] == 0) {
            // Throwing here aborts the sync before any detail or entry is processed.
            logger.info("-------执行代发单同步状态主流程失败，代发单是否提交银企为否: SyncStatusInfo = " + SerializationUtils.toJsonString(info));
            throw new KDBizException(ResManager.loadKDString("代发单是否提交银企为否，同步更新代发单状态失败。",
                "AgentPayBillSyncStatusService_14", "fi-cas-business", new Object[0]));
        }

        // 处理明细状态信息
        for (SyncStatusDetail detail : info.getDetailList()) {
            // 银企联返回的明细状态
            String bankPayStatus = detail.getBankEntryPayStatus();
            // The first pass only sets the three flags from all details; statuses other than OF,
            // TS and TF set none. The flags stay on the instance and are read later by book and
            // writeBack.
            if (BeBillStatusEnum.OF.getValue().equals(bankPayStatus)) {
                // 待处理
                hasOfRecord = true;
            } else if (BeBillStatusEnum.TS.getValue().equals(bankPayStatus)) {
                // 交易成功
                hasSucRecord = true;
            } else if (BeBillStatusEnum.TF.getValue().equals(bankPayStatus)) {
                // 交易失败
                hasFailRecord = true;
            }
        }

        // 如果存在待处理的记录
        logger.info(String.format("===代发单更新状态(hasOfRecord):%s===", hasOfRecord));
        // Returning here leaves entryStatusMap empty, so writeBack finds no prior status for any
        // entry and queues no task.
        if (hasOfRecord) {
            return;
        }

        DynamicObjectCollection entries = agentPayBill.getDynamicObjectCollection("entry");
        for (DynamicObject entry : entries) {
            entryStatusMap.put(entry.getLong("id"), entry.getBoolean("e_issuccess"));
        }
        // 多币别
        boolean isDifCurrency = agentPayBill.getBoolean("isdiffcur");
        // 交易流水号
        String bankcheckflag = "";
        boolean checkflag = Boolean.FALSE;
        Date currentDate = DateUtils.getCurrentDate();
        String oldbankagentstatus = agentPayBill.getString("bankagentpaystatus");

        StringBuilder bankCheckFlagSb = new StringBuilder();
        // 批量银行交易流水号
        List<String> bankCheckFlagList = new ArrayList<String>(10);
        // Each detail is matched to entries by primary key. A detail whose entry id matches no
        // entry is skipped without error.
        for (SyncStatusDetail detail : info.getDetailList()) {
            // 代发单明细id
            Long entryId = detail.getPayBillEntryId();
            for (DynamicObject entry : entries) {
                if (entry.getPkValue().equals(entryId)) {
                    // 银企联返回的明细状态
                    Object state = detail.getBankEntryPayStatus();
                    // 明细错误信息描述
                    String returnMsg = detail.getEbStatusMsg();
                    // 发放汇率
                    String exchangeRateStr = detail.getExchangeRate();
                    // 发放金额
                    String actualAmountStr = detail.getActualAmount();
                    // Only TS counts as success here. Since pending details ended the method
                    // earlier, every other status, TF included, is handled as a failure.
                    boolean isSuccess = BeBillStatusEnum.TS.getValue().equals(state);
                    logger.info("状态：" + state + ",oldbankagentstatus:" + oldbankagentstatus);
                    if (isSuccess) {
                        bankcheckflag = detail.getBankDetailSeqId();
                        // 批量银行交易流水号
                        if (bankcheckflag != null && bankcheckflag.trim().length() > 0 && !bankCheckFlagList.contains(bankcheckflag)) {
                            bankCheckFlagList.add(bankcheckflag);
                        }
                        // 银行交易流水号
                        if (!checkflag && bankcheckflag != null && bankcheckflag.trim().length() > 0) {
                            checkflag = Boolean.TRUE;
                        }
                    }
                    // 多币别的才有汇率和发放金额
                    if (isDifCurrency && StringUtils.isNotEmpty(exchangeRateStr) && StringUtils.isNotEmpty(actualAmountStr)) {
                        // 发放汇率
                        BigDecimal exchangeRate = new BigDecimal(exchangeRateStr);
                        // 发放金额
                        BigDecimal actualAmount = new BigDecimal(actualAmountStr);
                        // 加密金额
                        String encryptAmt = entry.getString("e_encryptamount");
                        // Fee example: decoded amount 100 at rate 7.1 gives a standard amount of
                        // 710. With an actual amount of 712, e_fee is 712 - 710 = 2, and
                        // e_dplocalamt is 712 times the bill's dpexchangerate.
                        BigDecimal amt = AgentPayBillHelper.decodeAmount(encryptAmt);
                        // 标准金额
                        BigDecimal dpAmt = amt.multiply(exchangeRate);
                        // 汇兑损益手续费（利息）
                        entry.set("e_fee", actualAmount.add(dpAmt.negate()));
                        // 实际发放金额
                        entry.set("e_dpamt", actualAmount);
                        // 实际发放本币金额
                        entry.set("e_dplocalamt", actualAmount.multiply(agentPayBill.getBigDecimal("dpexchangerate")));
                        // 约定汇率
                        agentPayBill.set("agreedrate", exchangeRate);
                    }
                    // For a failed entry this runs after the multi-currency block, so its fee is
                    // zeroed even if a rate was supplied.
                    if (!isSuccess) {
                        // 支付失败
                        entry.set("e_fee", BigDecimal.ZERO);
                        // 清空真实支付时间
                        entry.set("e_paytime", null);
                    }else if(!entryStatusMap.get(entryId)){
                        // A pay time is set only for an entry that was not successful before this
                        // sync, so a repeated success keeps its first pay time.
                        entry.set("e_paytime", currentDate);
                    }
                    // e_issuccess is written only after the prior value was captured in
                    // entryStatusMap, which the rules above and writeBack rely on.
                    entry.set("e_issuccess", isSuccess);
                    entry.set("bankreturnmsg", returnMsg);
                    // 赋值银行交易流水号
                    if (detail.getBankDetailSeqId() != null && detail.getBankDetailSeqId().trim().length() > 0) {
                        // A blank sequence id leaves any existing flag in place for a successful
                        // entry. The check below then clears the flag for any non-TS entry, so
                        // failed entries never keep one.
                        entry.set("e_bankcheckflag", detail.getBankDetailSeqId());
                    }
                    if (!BeBillStatusEnum.TS.getValue().equals(state)) {
                        // 支付失败 置空
                        entry.set("e_bankcheckflag", null);
                    }

                    //交易成功时执行付款后触发操作
                    if (isSuccess) {
                        // Runs once for each successful detail and always on the whole bill,
                        // before the bill is saved at the end of this method.
                        OperateServiceHelper.execOperate("afterpaytrigger", agentPayBill.getDataEntityType().getName(),
                            new DynamicObject[] {agentPayBill}, OperateOption.create());
                    }
                }
            }
        }
        // 实付金额
        BigDecimal sucAmt = BigDecimal.ZERO;
        // 手续费
        BigDecimal feeAmt = BigDecimal.ZERO;
        // 实付笔数
        int sucCnt = 0;
        // Totals cover every entry by its current e_issuccess, including entries this sync's
        // details did not mention. Example: entries of 100 and 50 succeed and one of 30 fails,
        // giving sucAmt 150 and sucCnt 2.
        for (DynamicObject entry : entries) {
            boolean issuccess = entry.getBoolean("e_issuccess");
            if (issuccess) {
                String encryptAmt = entry.getString("e_encryptamount");
                BigDecimal amt = AgentPayBillHelper.decodeAmount(encryptAmt);
                sucAmt = sucAmt.add(amt);
                feeAmt = feeAmt.add(entry.getBigDecimal("e_fee"));
                sucCnt++;
                String entryBankCheckFlag = entry.getString("e_bankcheckflag");
                if (EmptyUtil.isNoEmpty(entryBankCheckFlag)) {
                    bankCheckFlagSb.append(entryBankCheckFlag);
                    bankCheckFlagSb.append(',');
                }
            }
        }
        // 全部 分录是否支付成功
        allSucRecord = entries.stream().filter(dy -> !dy.getBoolean("e_isrepaid")).allMatch(dy -> dy.getBoolean("e_issuccess"));

        // Amounts are decoded from e_encryptamount, so these totals are plain values.
        agentPayBill.set("actpayamount", sucAmt);
        agentPayBill.set("actcount", sucCnt);
        logger.info(String.format("===代发单更新状态(hasSucRecord):%s===", hasSucRecord) + String.format("===代发单更新状态(hasFailRecord):%s===", hasFailRecord)
            + String.format("===代发单更新状态(allSucRecord):%s===", allSucRecord));
        // 多币别的才有汇率和发放金额
        if (isDifCurrency) {
            // 约定汇率
            BigDecimal agreedRate = agentPayBill.getBigDecimal("agreedrate");
            // 标准金额
            BigDecimal dpAmt = sucAmt.multiply(agreedRate);
            // The header standard amount is the success total times the bill's agreedrate, for
            // example 150 × 7 = 1050. The rate is the last one written by the detail loop, or the
            // stored rate if no detail carried one.
            agentPayBill.set("dpamt", dpAmt);
            agentPayBill.set("fee", feeAmt);
        }

        // 判断代发单支付状态
        if (allSucRecord) {
            // 全部支付成功 单据状态为已付款
            agentPayBill.set("billstatus", BillStatusEnum.PAY.getValue());
            // The bill's pay time and trade date are set only when the old bank status was empty
            // or not already TS, so a repeated TS result keeps the earlier dates.
            if (CasHelper.isEmpty(oldbankagentstatus) || !BeBillStatusEnum.TS.getValue().equals(oldbankagentstatus)) {
                agentPayBill.set("paytime", currentDate);
                agentPayBill.set("acttradedate", currentDate);
            }
            if (CasHelper.isNotEmpty(oldbankagentstatus)
                && (BeBillStatusEnum.TF.getValue().equals(oldbankagentstatus) || BeBillStatusEnum.NC.getValue().equals(oldbankagentstatus))) {
                // 原状态为交易失败或结果未确认 清空交易日期
                currentDate = null;
                // When the old status was TF or NC, currentDate becomes null. This clears
                // acttradedate (set just above), skips back-filling entry pay times, and makes the
                // journals below get a null tracedate.
                agentPayBill.set("acttradedate", null);
            } else {
                // 明细没有真实付款时间的补上
                for (DynamicObject entry : entries) {
                    // Back-fills only entries with no pay time; this includes failed entries,
                    // whose pay time was cleared above.
                    if (CasHelper.isEmpty(entry.getDate("e_paytime"))) {
                        entry.set("e_paytime", currentDate);
                    }
                }
            }
            Long pkValue = (Long)agentPayBill.getPkValue();
            // Journals are matched by sourcebillid equal to this bill's id. Only the listed fields
            // are loaded before tracedate is set and saved.
            DynamicObject[] bankjournals =
                BusinessDataServiceHelper.load("cas_bankjournal",
                    "id,bankcheckflag,bankcheckflag_tag,batchno,accountbank,currency,creditamount,sourcebillid,tracedate",
                    new QFilter[] {new QFilter("sourcebillid", "=", pkValue)});
            for (DynamicObject bankjournal : bankjournals) {
                bankjournal.set("tracedate", currentDate);
            }
            // Journals are saved here, separately and before the bill itself is saved at the end
            // of this method.
            SaveServiceHelper.save(bankjournals);
        } else {
            // 部分支付成功 单据状态为正在付款
            agentPayBill.set("billstatus", BillStatusEnum.BEING.getValue());
            // A partial result clears the trade date on the bill and the trace date on its
            // journals, so neither keeps a date from an earlier full success.
            agentPayBill.set("acttradedate", null);
            Long pkValue = (Long)agentPayBill.getPkValue();
            DynamicObject[] bankjournals =
                BusinessDataServiceHelper.load("cas_bankjournal",
                    "id,bankcheckflag,bankcheckflag_tag,batchno,accountbank,currency,creditamount,sourcebillid,tracedate",
                    new QFilter[] {new QFilter("sourcebillid", "=", pkValue)});
            for (DynamicObject bankjournal : bankjournals) {
                bankjournal.set("tracedate", null);
            }
            SaveServiceHelper.save(bankjournals);
        }
        // 银企联代发单状态
        agentPayBill.set("bankagentpaystatus", info.getBankPayStatus());
        // 将交易流水号补充，方便进行查询
        if (bankCheckFlagSb.length() > 0) {
            String subFlag = bankCheckFlagSb.toString();
            logger.info("==AgentPayBillSyncStatusService==bankCheckFlagSb: before dealing with:{}", subFlag);
            // Every flag was appended with a trailing comma, so the last comma is dropped; for
            // example "F1,F2," becomes "F1,F2".
            if (subFlag.lastIndexOf(",") > 0) {
                //取消最后一位的逗号
                subFlag = subFlag.substring(0, bankCheckFlagSb.lastIndexOf(","));
            }
            logger.info("==AgentPayBillSyncStatusService==bankCheckFlagSb: after dealing with:{}", subFlag);
            // bankcheckentity gains one row per distinct non-empty flag. Values already present in
            // ebankcheckflag are not added again, so repeated syncs do not duplicate rows.
            DynamicObjectCollection bankCheckEntity = agentPayBill.getDynamicObjectCollection("bankcheckentity");
            String[] split = subFlag.split(",");
            for (String value : split) {
                if (!EmptyUtil.isEmpty(value)) {
                    if (bankCheckEntity.stream().noneMatch(row -> value.equals(row.getString("ebankcheckflag")))) {
                        DynamicObject entryEntity = bankCheckEntity.addNew();
                        entryEntity.set("ebankcheckflag", value);
                    }
                }
            }
            //多个银行流水号用，分隔 方便对接流水回写下推代发单  文本
            agentPayBill.set("bankcheckflag", CasHelper.subFlag(subFlag));
            //多个银行流水号用，分隔 多行文本
            agentPayBill.set("bankcheckflag_tag", subFlag);
        }
        // Any overall status other than TS clears both flag fields and every bankcheckentity row,
        // overriding the block above.
        if (!BeBillStatusEnum.TS.getValue().equals(info.getBankPayStatus())) {
            // 交易成功才有流水号
            agentPayBill.set("bankcheckflag", null);
            agentPayBill.set("bankcheckflag_tag", null);
            DynamicObjectCollection bankCheckEntity = agentPayBill.getDynamicObjectCollection("bankcheckentity");
            bankCheckEntity.clear();
        }
        // Stores the bit-back flag and opinion from the request as the repulsed state, whatever
        // the payment outcome.
        agentPayBill.set("isrepulsed", isbitback);
        agentPayBill.set("repulsedreason", bitbackopinion);
        logger.info("isrepulsed 是：" + isbitback + ";repulsedreason 是：" + bitbackopinion + "");
        // One save persists all entry and header changes made above, including the bankcheckentity
        // rows.
        SaveServiceHelper.save(new DynamicObject[] {agentPayBill});
    }

    @Override
    protected List<IBranchProcess> getBranchProcess() {
        // Order matters: updateSrcAgentBillStatus replaces srcAgentPayBill and entryStatusMap, and
        // writeBack, which comes after it, reads both.
        return Arrays.asList(book(), updateSrcAgentBillStatus(), writeBack(), sendNoticeMessage());
    }

    /**
     * Books bank journals for the bill when this sync reported any success or failure.
     */
    private IBranchProcess book() {
        return new IBranchProcess() {
            @Override
            public String doBranchProcessWithoutException() {
                logger.info(String.format("===代发单登日记账信息：%s===", SerializationUtils.toJsonString(agentPayBill)));
                if (hasSucRecord || hasFailRecord) {
                    // Reloads the saved bill, so booking uses the persisted state and the shared
                    // field now holds this fresh copy for later branches.
                    agentPayBill = BusinessDataServiceHelper.loadSingle(agentPayBill.getPkValue(), agentPayBill.getDataEntityType().getName());
                    // 登日记账
                    JournalServiceAdapter bookService = new JournalServiceAdapter();
                    // An existing booking is validated and cancelled before booking again, so
                    // repeated syncs replace the journal rather than adding to it.
                    if (bookService.hasBooked(agentPayBill)) {
                        bookService.validateCancelBook(agentPayBill);
                        bookService.cancelBook(agentPayBill);
                    }
                    logger.info("===代发开始登日记账");
                    // Called on the reloaded bill before the builder-based validation and the
                    // booking.
                    AgentPayBillHelper.decodeAmount(agentPayBill);
                    bookService.validateBook(new AgentPayBookJournalBuilder(), agentPayBill);
                    bookService.book(agentPayBill);

                    // Runs after booking, on the same reloaded bill.
                    AgentPayBillHelper.saveBankCheckFlag(agentPayBill);
                }
                return null;
            }

            @Override
            public String getProcessName() {
                return ResManager.loadKDString("代发单登账", "AgentPayBillSyncStatusService_6", "fi-cas-business", new Object[0]);
            }
        };

    }

    /**
     * Only for bills where isDelegPush is true, this mirrors the entry results onto the source
     * agent pay bill and recomputes its totals and status.
     */
    private IBranchProcess updateSrcAgentBillStatus() {
        return new IBranchProcess() {
            @Override
            public String doBranchProcessWithoutException() {
                if (AgentPayBillHelper.isDelegPush(agentPayBill)) {
                    Set<Long> setLongs = CasBotpHelper.getSrcBillByDestBill(((Long)(agentPayBill.get("id"))), "cas_agentpaybill", "cas_agentpaybill");
                    for (Long id : setLongs) {
                        srcAgentPayBill = BusinessDataServiceHelper.loadSingle(id, agentPayBill.getDynamicObjectType());
                    }
                    // This lookup by billno against the bill's sourcebillnumber replaces whatever
                    // the loop above loaded, so srcAgentPayBill ends up as that bill or null.
                    srcAgentPayBill = BusinessDataServiceHelper.loadSingle("cas_agentpaybill", new QFilter[] {new QFilter("billno", "=", agentPayBill.get("sourcebillnumber"))});
                    logger.info(String.format("===代发单更新状态(hasOfRecord):%s===", hasOfRecord));
                    if (srcAgentPayBill != null) {
                        logger.info(String.format("===代发单更新源单状态：%s===", SerializationUtils.toJsonString(srcAgentPayBill)));
                        // The map is rebuilt with the source entries' prior success flags, keyed
                        // by source entry id. writeBack, which works on the source bill for
                        // delegated bills, looks entries up by those ids.
                        entryStatusMap.clear();
                        DynamicObjectCollection entries = agentPayBill.getDynamicObjectCollection("entry");
                        DynamicObjectCollection srcEntries = srcAgentPayBill.getDynamicObjectCollection("entry");
                        for (DynamicObject entry : entries) {
                            for (DynamicObject srcEntry : srcEntries) {
                                // Source entries are matched to current entries through
                                // sourceentryid, compared as primitive longs.
                                if (srcEntry.getLong("id") == entry.getLong("sourceentryid")) {
                                    entryStatusMap.put(srcEntry.getLong("id"), srcEntry.getBoolean("e_issuccess"));
                                    // 源单的支付状态与当前的单据保持一致
                                    srcEntry.set("e_issuccess", entry.getString("e_issuccess"));
                                    srcEntry.set("bankreturnmsg", entry.getString("bankreturnmsg"));
                                    srcEntry.set("e_bankcheckflag", entry.getString("e_bankcheckflag"));
                                }
                            }
                        }
                        // 实付金额
                        BigDecimal actPayAmount = BigDecimal.ZERO;
                        // 实付笔数
                        int actCount = 0;
                        // The source totals sum e_amount directly and skip null amounts, but those
                        // entries still add to actCount.
                        for (DynamicObject srcEntry : srcEntries) {
                            if (srcEntry.getBoolean("e_issuccess")) {
                                if (srcEntry.getBigDecimal("e_amount") != null) {
                                    actPayAmount = actPayAmount.add(srcEntry.getBigDecimal("e_amount"));
                                }
                                actCount++;
                            }
                        }
                        srcAgentPayBill.set("actpayamount", actPayAmount);
                        srcAgentPayBill.set("actcount", actCount);
                        // Uses the current bill's allSucRecord rather than re-checking the source
                        // entries.
                        if (allSucRecord) {
                            // 全部支付成功 单据状态为已付款
                            srcAgentPayBill.set("billstatus", BillStatusEnum.PAY.getValue());
                        } else {
                            // 部分支付成功 单据状态为正在付款
                            srcAgentPayBill.set("billstatus", BillStatusEnum.BEING.getValue());
                        }
                        // Copies the header status and flags from the current bill as reloaded by
                        // book, that is, the values saved by the main process.
                        srcAgentPayBill.set("bankagentpaystatus", agentPayBill.getString("bankagentpaystatus"));
                        srcAgentPayBill.set("bankcheckflag", CasHelper.subFlag(agentPayBill.getString("bankcheckflag")));
                        srcAgentPayBill.set("bankcheckflag_tag", agentPayBill.getString("bankcheckflag_tag"));
                        SaveServiceHelper.save(new DynamicObject[] {srcAgentPayBill});
                    }
                }
                return null;
            }

            @Override
            public String getProcessName() {
                return ResManager.loadKDString("更新委托代发单", "AgentPayBillSyncStatusService_7", "fi-cas-business", new Object[0]);
            }
        };
    }

    /**
     * Queues write-back tasks for upstream bills, per entry, based on how each entry's success
     * flag changed in this sync.
     */
    private IBranchProcess writeBack() {
        return new IBranchProcess() {
            @Override
            public String doBranchProcessWithoutException() {
                DynamicObject writeBackAgentPayBill = null;
                // With no success or failure in this sync the target stays null and nothing is
                // queued; for delegated bills the target is the source bill, which may be null.
                if (hasSucRecord || hasFailRecord) {
                    if (AgentPayBillHelper.isDelegPush(agentPayBill)) {
                        writeBackAgentPayBill = srcAgentPayBill;
                    } else {
                        writeBackAgentPayBill = agentPayBill;
                    }
                }
                // Write-back needs an upstream bill type; a bill without sourcebilltype is
                // skipped.
                if (writeBackAgentPayBill != null && !CasHelper.isEmpty(writeBackAgentPayBill.getString("sourcebilltype"))) {
                    DynamicObjectCollection entries = writeBackAgentPayBill.getDynamicObjectCollection("entry");
                    List<Long> payEntryPks = new ArrayList<>(entries.size());
                    List<Long> cancelPayEntryPks = new ArrayList<>(entries.size());
                    for (DynamicObject entry : entries) {
                        Long entryId = entry.getLong("id");
                        Boolean preStatus = entryStatusMap.get(entryId);
                        // Entries with no recorded prior status are skipped, as are entries whose
                        // status did not change.
                        if (preStatus == null) {
                            continue;
                        }
                        boolean isSuccess = entry.getBoolean("e_issuccess");
                        // Example: an entry that was unpaid and now succeeds goes to PAY; one that
                        // was paid and now failed goes to CANCELPAY.
                        if (!preStatus && isSuccess) {
                            payEntryPks.add(entryId);
                        } else if (preStatus && !isSuccess) {
                            cancelPayEntryPks.add(entryId);
                        }
                    }
                    if (!payEntryPks.isEmpty()) {
                        Map<String, Object> params = new HashMap<>(2);
                        params.put("entryPks", payEntryPks);
                        // Only the changed entry ids are passed, under the key "entryPks", to a
                        // realtime task handled by AgentWriteBackConsumer.
                        WriteBackTaskHelper.addRealtimeTask(writeBackAgentPayBill, writeBackAgentPayBill.getString("sourcebilltype"),
                            WriteBackOperateEnum.PAY, AgentWriteBackConsumer.class, params);
                    }
                    if (!cancelPayEntryPks.isEmpty()) {
                        Map<String, Object> params = new HashMap<>(2);
                        params.put("entryPks", cancelPayEntryPks);
                        WriteBackTaskHelper.addRealtimeTask(writeBackAgentPayBill, writeBackAgentPayBill.getString("sourcebilltype"),
                            WriteBackOperateEnum.CANCELPAY, AgentWriteBackConsumer.class, params);
                    }
                }
                return null;
            }

            @Override
            public String getProcessName() {
                return ResManager.loadKDString("反写上游单据", "AgentPayBillSyncStatusService_8", "fi-cas-business", new Object[0]);
            }
        };

    }

    /**
     * Sends a message to the bill's cashier when the bank business bill shows a failed,
     * unconfirmed or "PS" result.
     */
    private IBranchProcess sendNoticeMessage() {
        return new IBranchProcess() {
            @Override
            public String doBranchProcessWithoutException() {
                try {
                    DynamicObject cashier = agentPayBill.getDynamicObject("cashier");
                    // Needs both a cashier on the bill and the bank bill id from the request;
                    // otherwise no message is sent.
                    if (EmptyUtil.isNoEmpty(cashier) && EmptyUtil.isNoEmpty(bankBillId)) {
                        QFilter qFilter = new QFilter("id", "=", bankBillId);
                        // The bank's own bill record is read by bankBillId, and its paystate
                        // decides whether to notify and what status text to use.
                        DynamicObject detail = BusinessDataServiceHelper.loadSingle("bei_bankagentpay", "id,paystate,billno", new QFilter[] {qFilter});
                        if (detail != null) {
                            String payState = detail.getString("paystate");
                            if (BeBillStatusEnum.TF.getValue().equals(payState) || BeBillStatusEnum.NC.getValue().equals(payState)
                                || "PS".equals(payState)) {
                                // 交易失败、结果未确认或部分支付失败发送推送信息
                                ClaimNoticeMesParam claimNoticeMesParam = new ClaimNoticeMesParam();
                                claimNoticeMesParam.setTag(ResManager.loadKDString("银企支付结果", "PayBillSyncStatusService_0", "fi-cas-business", new Object[0]));
                                claimNoticeMesParam.setNoticeType("agentpay");
                                claimNoticeMesParam.setPkId(bankBillId);
                                // 接收人
                                claimNoticeMesParam.setUserIds(Collections.singleton(cashier.getLong("id")));
                                String statusDes = "";
                                if (BeBillStatusEnum.TF.getValue().equals(payState)) {
                                    // 交易失败
                                    statusDes = ResManager.loadKDString("交易失败", "AgentPayBillSyncStatusService_1", "fi-cas-business", new Object[0]);
                                } else if (BeBillStatusEnum.NC.getValue().equals(payState)) {
                                    // 结果未确认
                                    statusDes = ResManager.loadKDString("交易结果未确认", "AgentPayBillSyncStatusService_2", "fi-cas-business", new Object[0]);
                                } else if ("PS".equals(payState)) {
                                    // 部分支付失败
                                    statusDes = ResManager.loadKDString("部分支付失败", "AgentPayBillSyncStatusService_0", "fi-cas-business", new Object[0]);
                                }
                                // The same status text fills both the title and the content, and
                                // the content also carries the bank bill's number.
                                claimNoticeMesParam.setTitle(String.format(ResManager.loadKDString("银行代发单%s，请尽快查看和处理。",
                                    "AgentPayBillSyncStatusService_3", "fi-cas-business", new Object[0]), statusDes));
                                claimNoticeMesParam.setContent(String.format(ResManager.loadKDString("银行付款单：%1$s %2$s，请及时处理。",
                                    "AgentPayBillSyncStatusService_4", "fi-cas-business", new Object[0]), detail.getString("billno"), statusDes));
                                RecClaimHelper.sendNoticeMessage(claimNoticeMesParam);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure while loading or sending is logged with the bank bill id and
                    // stack trace and not rethrown, so it does not stop the sync.
                    logger.error(
                        String.format(ResManager.loadKDString("银行代发单ID：%s发送消息失败。", "AgentPayBillSyncStatusService_5", "fi-cas-business", new Object[0]),
                            bankBillId) + ExceptionUtils.getExceptionStackTraceMessage(e));

                }
                return null;
            }

            @Override
            public String getProcessName() {
                return ResManager.loadKDString("交易失败发送消息", "AgentPayBillSyncStatusService_9", "fi-cas-business", new Object[0]);
            }
        };

    }

    @Override
    protected List<IBranchProcess> getBranchProcessAfter() {
        // The after phase holds only writeBackOther.
        return Collections.singletonList(writeBackOther());
    }

    /**
     * Fires the bill's "synctrigger" operation on the shared bill object, the copy reloaded by
     * book if that branch ran.
     */
    private IBranchProcess writeBackOther() {
        return new IBranchProcess() {

            @Override
            public String doBranchProcessWithoutException() {
                // Runs as a named operation on a one-bill array with default options.
                OperateServiceHelper.execOperate("synctrigger", agentPayBill.getDataEntityType().getName(), new DynamicObject[] {agentPayBill},
                    OperateOption.create());
                return null;
            }

            @Override
            public String getProcessName() {
                return ResManager.loadKDString("反写集成云下推单据", "AgentPayBillSyncStatusService_10", "fi-cas-business", new Object[0]);
            }
        };
    }

}
