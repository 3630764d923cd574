/*
 * Applies a bank-enterprise payment status, received as a SyncStatusInfo, to a cas_paybill record
 * and then passes the result on to journal booking, upstream write-backs, collaborative receipts,
 * notices and payment scheduling. doSyncStatusMainProcess loads the bill, checks it with a
 * conditional update, rewrites its status, check-flag and date fields for the new bank status, and
 * saves the bill and its bank journals. It leaves the bill, the new status, the bank bill id and
 * the old/new status pair in instance fields. The branch processes read those fields, so they work
 * only after the main process has run on the same instance.
 */
package kd.fi.cas.business.ebservice.service.sync.impl;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.ExceptionUtils;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.fi.cas.business.ebservice.bean.SyncStatusDetail;
import kd.fi.cas.business.ebservice.bean.SyncStatusInfo;
import kd.fi.cas.business.journal.JournalServiceAdapter;
import kd.fi.cas.business.journal.PaymentBillBookJournalBuilder;
import kd.fi.cas.business.opservice.helper.PaymentServiceHelper;
import kd.fi.cas.business.writeback.PaymentDisposeConsumer;
import kd.fi.cas.business.writeback.WriteBackTaskHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.consts.DBRouteConst;
import kd.fi.cas.enums.BeBillStatusEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.message.MessageSceneEnum;
import kd.fi.cas.helper.AgentPayBillHelper;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.RecClaimHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.param.ClaimNoticeMesParam;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.StringUtils;

import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.commons.lang3.tuple.Pair;

/**
 * @description : 同步付款单主流程
 */
public class PayBillSyncStatusService extends AbstractPayBillSyncStatusService {

    private static final Log logger = LogFactory.getLog(PayBillSyncStatusService.class);

    /**
     * 用来记录操作前的交易状态，方便进行反写, 记录的格式是 map[付款单ID, [原银行交易状态，现银行交易状态]]
     */
    private Map<Long, Pair<String, String>> paymentStatusMap = new HashMap<Long, Pair<String, String>>();

    /**
     * Shared by the booking branch to check, validate, book and cancel journal entries for the
     * loaded bill.
     */
    private JournalServiceAdapter journalServiceAdapter = new JournalServiceAdapter();
    
    /**
     * 付款单DynamicObject
     */
    private DynamicObject payBill;
    
    /**
     * Set from the first detail's bank detail sequence id; used only as the check flag written to
     * the bill and its bankcheckentity rows.
     */
    private String bankcheckflag;
    /**
     * New bank status code from the sync info; every branch process chooses its work by comparing
     * this with the BeBillStatusEnum values.
     */
    private String bankpaystate;
    /**
     * Id of the bei_bankpaybill record; the notice branch does nothing when it is empty.
     */
    private Long bankBillId;

    /**
     * Runs first and fills payBill, bankpaystate, bankcheckflag, bankBillId and paymentStatusMap
     * for the branches. For TS the bill is also passed to the syncstatus operation before the
     * final save, and the journals are saved before the bill.
     */
    @Override
    protected void doSyncStatusMainProcess(SyncStatusInfo info) {
        logger.info("-------执行付款单同步状态主流程: SyncStatusInfo = " + SerializationUtils.toJsonString(info));
        Long payBillId = info.getPayBillId();
        this.bankBillId = info.getBankBillId();
        payBill = BusinessDataServiceHelper.loadSingle(payBillId, "cas_paybill");

        // Bills whose source type is ifm_transhandlebill skip the check and instead get their
        // commit fields copied from the info near the end.
        if (!"ifm_transhandlebill".equals(info.getSourceType())) {
            // 加锁
            String sql = "update T_CAS_PaymentBill set fmodifytime = ? where fid = " + payBillId + " and FIsCommitBE = ? ";
            // The update changes a row only when FIsCommitBE is "1". It serves as the lock named
            // above and as a check that the bill was submitted to the bank; zero rows updated
            // means the bill is rejected with a business exception.
            int[] result = DB.executeBatch(DBRouteConst.cas, sql, Collections.singletonList(new Object[]{DateUtils.getCurrentDate(), "1"}));
            if (result.length < 1 || result[0] == 0) {
                logger.info("-------执行付款单同步状态主流程失败，付款单是否提交银企为否: SyncStatusInfo = " + SerializationUtils.toJsonString(info));
                throw new KDBizException(ResManager.loadKDString("付款单是否提交银企为否，同步更新付款单状态失败。", "PayBillSyncStatusService_14", "fi-cas-business", new Object[0]));
            }
        }

        // Only the first detail is read, so a detail list with no entries would fail here.
        SyncStatusDetail infoDetail = info.getDetailList().get(0);
        bankpaystate = info.getBankPayStatus();
        bankcheckflag = infoDetail.getBankDetailSeqId();
        boolean isbitback = info.isBitBack();
        String bitbackopinion = info.getBitbackopinion();// 驳回意见
        String bankReturnMsg = infoDetail.getEbStatusMsg();

        String exchangeRateStr = infoDetail.getExchangeRate();
        String actualAmountStr = infoDetail.getActualAmount();

        // 记录原付款单交易状态，方便反写上游业务单据
        paymentStatusMap.put(payBillId, new MutablePair<>(payBill.getString("bankpaystatus"), bankpaystate));

        //付款单交易状态
        String bankpaystatus = payBill.getString("bankpaystatus");
        //交易日期
        Date currentDate = DateUtils.getCurrentDate();
        
        // The bank journals generated from this bill are loaded so their trace date can follow the
        // bill's actual trade date.
        Long pkValue = (Long)payBill.getPkValue();
        DynamicObject[] bankjournals = BusinessDataServiceHelper.load("cas_bankjournal", "id,bankcheckflag,bankcheckflag_tag,batchno,accountbank,currency,creditamount,sourcebillid,tracedate",
                new QFilter[]{new QFilter("sourcebillid","=",pkValue)});
        
        DynamicObjectCollection bankCheckEntity = payBill.getDynamicObjectCollection("bankcheckentity");
        //OF、OP 状态下清空付款单的对账标识码、交易日期
        if(BeBillStatusEnum.OF.getValue().equals(bankpaystate) || BeBillStatusEnum.OP.getValue().equals(bankpaystate)) {
        	// OF and OP clear only the check flags, the check entries and the journal trace date;
        	// the bill status, bank status and return message are left as they were.
        	payBill.set("bankcheckflag", null);
            payBill.set("bankcheckflag_tag", null);
            bankCheckEntity.clear();
            currentDate = null;
        }else if (BeBillStatusEnum.TS.getValue().equals(bankpaystate)) {
        	//银行付款状态为交易成功，更新付款单状态为已付款
        	payBill.set("billstatus", BillStatusEnum.PAY.getValue());
        	payBill.set("bankpaystatus", bankpaystate);
        	payBill.set("bankreturnmsg",bankReturnMsg);
        	if(bankcheckflag != null && bankcheckflag.trim().length() > 0) {
        		// The new check entry row gets the full flag, while the header stores the
        		// CasHelper.subFlag form in bankcheckflag and the full value in bankcheckflag_tag.
        		DynamicObject entryEntity = bankCheckEntity.addNew();
            	if(!bankCheckEntity.contains(bankcheckflag)) {
        			entryEntity.set("ebankcheckflag", bankcheckflag);
        		}
                payBill.set("bankcheckflag", CasHelper.subFlag(bankcheckflag));
                payBill.set("bankcheckflag_tag", bankcheckflag);
        	}
            //原交易状态不是交易成功时，设置付款日期和实际交易日期
        	if (CasHelper.isEmpty(bankpaystatus) || !BeBillStatusEnum.TS.getValue().equals(bankpaystatus)) {
                // Payment and trade dates are set only when the previous status was empty or not
                // TS, so a repeated TS sync keeps the first dates.
                payBill.set("paydate", new Date());
                payBill.set("acttradedate", currentDate);
            }
            // 交易待复核转交易成功，或者交易失败转交易成功
            if (CasHelper.isNotEmpty(bankpaystatus) && (BeBillStatusEnum.TF.getValue().equals(bankpaystatus) || BeBillStatusEnum.NC.getValue().equals(bankpaystatus))) {
                // When the bill moves from TF or NC to TS, the trade date and the journal trace
                // date are cleared instead of being stamped with today.
                currentDate = null;
                payBill.set("acttradedate", null);
            }
            boolean isDifCurrency = payBill.getBoolean("isdiffcur");
            if (isDifCurrency && StringUtils.isNotEmpty(actualAmountStr) && StringUtils.isNotEmpty(exchangeRateStr)) {
                // Cross-currency bills with both amount and rate filled in have their figures
                // recomputed. Example: actpayamt 100 and rate 7.1 give dpamt 710; actual amount
                // 715 gives fee 715 − 710 = 5 and totalpayamt 710 + 5 = 715, which always equals
                // the bank's actual amount.
                BigDecimal exchangeRate = new BigDecimal(exchangeRateStr);
                BigDecimal actualAmount = new BigDecimal(actualAmountStr);
                BigDecimal payAmt = payBill.getBigDecimal("actpayamt");
                BigDecimal dpAmt = payAmt.multiply(exchangeRate);

                payBill.set("dpamt", dpAmt);
                payBill.set("agreedrate", exchangeRate);
                BigDecimal fee = actualAmount.add(dpAmt.negate());
                payBill.set("fee", fee);
                payBill.set("totalpayamt", dpAmt.add(fee));
            }
            OperateOption operateOption = OperateOption.create();
            String syncStatusInfoJsonString = SerializationUtils.toJsonString(info);
            // The whole sync info is passed as JSON in the operation variable SyncStatusInfo, so
            // the syncstatus operation can read the bank data.
            operateOption.setVariableValue("SyncStatusInfo",syncStatusInfoJsonString);

            OperateServiceHelper.execOperate("syncstatus", payBill.getDataEntityType().getName(), new Object[]{ payBill.getPkValue() }, operateOption);
        } else if (BeBillStatusEnum.TF.getValue().equals(bankpaystate)) {
        	//银行付款状态为：交易失败，更新交易状态为交易失败
            logger.info("银行付款单:点击同步付款状态:交易失败 对账标识码bankcheckflag: " + bankcheckflag);
            // TF puts the bill back to the BEING status and removes all check-flag data and the
            // trade date, so a later retry starts clean.
            payBill.set("billstatus", BillStatusEnum.BEING.getValue());
            payBill.set("bankpaystatus", bankpaystate);
        	payBill.set("bankreturnmsg", bankReturnMsg);
            payBill.set("bankcheckflag", null);
            payBill.set("bankcheckflag_tag", null);
            payBill.set("acttradedate", null);
            bankCheckEntity.clear();
            currentDate = null;
        }else {
        	//不是交易成功和交易失败是肯定有些字段不会被更新的
        	payBill.set("bankcheckflag", null);
            payBill.set("bankcheckflag_tag", null);
            payBill.set("bankpaystatus", bankpaystate);
        	payBill.set("bankreturnmsg",bankReturnMsg);
        	payBill.set("acttradedate", null);
        	 bankCheckEntity.clear();
            currentDate = null;
        }
        //更新日记账上的交易日期（用于获取月份）
        for (DynamicObject bankjournal : bankjournals) {
        	// currentDate is null on every path except TS without a prior TF/NC status, so most
        	// syncs clear the journal trace date.
        	bankjournal.set("tracedate",currentDate);
        }
        if("ifm_transhandlebill".equals(info.getSourceType())) {
            payBill.set("bankpaystatus", bankpaystate);
            payBill.set("iscommitbe", info.getCommitBe());
            payBill.set("commitbetime", info.getCommitBeTime());
            payBill.set("bankreturnmsg", bankReturnMsg);
        }

        // The rejection flag and reason are overwritten on every sync, so a later sync without
        // rejection clears an earlier one.
        payBill.set("isrepulsed", isbitback);
        payBill.set("repulsedreason", bitbackopinion);
        logger.info("isrepulsed 是：" + isbitback + ";repulsedreason 是：" + bitbackopinion + "");
        // Journals are saved before the bill; the bill save carries all the field changes made
        // above, including those for ifm_transhandlebill sources.
        SaveServiceHelper.save(bankjournals);
        SaveServiceHelper.save(new DynamicObject[] { payBill});
    }

    /**
     * Branch processes in list order: book, update the entrusting bill, write back upstream,
     * generate collaborative receipts, send the failure notice, then push or cancel internal
     * receipts.
     */
    @Override
    protected List<AbstractPayBillSyncStatusService.IBranchProcess> getBranchProcess() {
        return Arrays.asList(book(), updateSrcPayBillStatus(), writeBack(), generateRecPayBill(),
                sendNoticeMessage(),pushOrCancelIfmAndInnerRec());
    }

    /**
     * TS books the bill into the journal unless already booked, then saves its bank check flag; TF
     * cancels an existing booking. Other statuses do nothing.
     */
    private AbstractPayBillSyncStatusService.IBranchProcess book() {
        return new AbstractPayBillSyncStatusService.IBranchProcess() {
            @Override
            public String doBranchProcessWithoutException() {
                if (BeBillStatusEnum.TS.getValue().equals(bankpaystate)) {
                    if (!journalServiceAdapter.hasBooked(payBill)) {
                        // Validation runs before booking, so a bill that fails validation is not
                        // booked.
                        journalServiceAdapter.validateBook(new PaymentBillBookJournalBuilder(),payBill);
                        journalServiceAdapter.book(payBill);
                    }
                    AgentPayBillHelper.saveBankCheckFlag(payBill);
                } else if (BeBillStatusEnum.TF.getValue().equals(bankpaystate)) {
                    if (journalServiceAdapter.hasBooked(payBill)) {
                        journalServiceAdapter.validateCancelBook(payBill);
                        journalServiceAdapter.cancelBook(payBill);
                    }
                }
                return null;
            }

            @Override
            public String getProcessName() {
                return ResManager.loadKDString("付款单登账", "PayBillSyncStatusService_6", "fi-cas-business");
            }
        };
    }

    /**
     * For TS on an agency payment the source payment bill is marked paid and written back. For TF,
     * NC or BP a bill sourced from a transfer apply has its apply details synced.
     */
    private AbstractPayBillSyncStatusService.IBranchProcess updateSrcPayBillStatus() {
        return new AbstractPayBillSyncStatusService.IBranchProcess() {
            @Override
            public String doBranchProcessWithoutException() {
                if (BeBillStatusEnum.TS.getValue().equals(bankpaystate)) {
                    // 判断该付款单是否是代付协同单据
                    if (!CasHelper.isEmpty(payBill.get("applyorg"))
                            && "cas_paybill".equals(payBill.get("sourcebilltype"))
                            && !CasHelper.isEmpty(payBill.get("sourcebillid"))
                    ) {
                        // 更新付款单
                        DynamicObject payMent = BusinessDataServiceHelper.loadSingle(payBill.get("sourcebillid"), "cas_paybill");
                        // Only when the source bill still exists: it is marked paid with today as
                        // payment and trade date, saved, then written back to its own source type
                        // (if any) and to ap_settle.
                        if (!CasHelper.isEmpty(payMent)) {
                            payMent.set("billstatus", BillStatusEnum.PAY.getValue());
                            payMent.set("paydate",new Date());
                            payMent.set("acttradedate", DateUtils.getCurrentDate());// 实际交易日期
                            SaveServiceHelper.save(new DynamicObject[]{payMent});
                            if (!CasHelper.isEmpty(payMent.getString("sourcebilltype"))) {
                                WriteBackTaskHelper.addRealtimeTask(payMent, payMent.getString("sourcebilltype"), WriteBackOperateEnum.PAY, PaymentDisposeConsumer.class);
                            }
                            WriteBackTaskHelper.addRealtimeTask(payMent, "ap_settle", WriteBackOperateEnum.PAY, PaymentDisposeConsumer.class);
                            // 获取付款单所属财务组织启用参数
                            boolean isPushArAp = SystemParameterHelper.getParameterBoolean(payBill.getDynamicObject("org").getLong("id"), "cs088");
                            if (isPushArAp) {
                                // 代付单生成应收应付单
                                OperateServiceHelper.execOperate("paypusharandsave", payBill.getDataEntityType().getName(), new DynamicObject[]{payBill}, OperateOption.create());
                            }
                        }
                    }
                } 
                else if (BeBillStatusEnum.TF.getValue().equals(bankpaystate)
                        || BeBillStatusEnum.NC.getValue().equals(bankpaystate)
                        || BeBillStatusEnum.BP.getValue().equals(bankpaystate)) {
                    logger.info("银行付款单状态：{}", bankpaystate);
                    if (Objects.nonNull(payBill)
                            && Objects.equals(payBill.getDataEntityType().getName(), "cas_paybill")) {
                        // 加载付款单
                        DynamicObject payment = BusinessDataServiceHelper.loadSingle(payBill.getPkValue(), "cas_paybill");
                        if (!CasHelper.isEmpty(payment)) {
                            if ("cas_transferapply".equals(payment.get("sourcebilltype"))) {
                                // 同步调拨申请明细状态
                                WriteBackTaskHelper.addRealtimeTask(payment, payment.getString("sourcebilltype"), WriteBackOperateEnum.SYNCSTATUS, PaymentDisposeConsumer.class);
                                logger.info("银行付款单状态同步调拨申请明细");
                            }
                        }
                    }
                }
                return null;
            }

            @Override
            public String getProcessName() {
                return ResManager.loadKDString("更新委托付款单", "PayBillSyncStatusService_7", "fi-cas-business");
            }
        };
    }

    /**
     * Chooses the write-back from the old/new status pair in paymentStatusMap; a bill with no
     * recorded pair gets no write-back.
     */
    private AbstractPayBillSyncStatusService.IBranchProcess writeBack() {
        return new AbstractPayBillSyncStatusService.IBranchProcess() {
            @Override
            public String doBranchProcessWithoutException() {
                Pair<String, String> status = paymentStatusMap.get(payBill.getLong("id"));
                if (status == null) {
                    return null;
                }
                // A TS to TF move is treated as a refund and cancels the payment upstream and in
                // ap_settle; a move into TS from any other status writes the payment upstream and
                // to ap_settle.
                if (isRefund(status)) {
                    if (!CasHelper.isEmpty(payBill.getString("sourcebilltype"))) {
                        WriteBackTaskHelper.addRealtimeTask(payBill, payBill.getString("sourcebilltype"), WriteBackOperateEnum.CANCELPAY, PaymentDisposeConsumer.class);
                    }
                    // 反写应付
                    WriteBackTaskHelper.addRealtimeTask(payBill, "ap_settle", WriteBackOperateEnum.CANCELPAY, PaymentDisposeConsumer.class);
                } else if (isStatusChanged(status) && isSuccess(status)) {
                    WriteBackOperateEnum opertion = WriteBackOperateEnum.PAY;
                    // 状态变化且银行交易状态为交易成功，反写上游单据
                    if (!CasHelper.isEmpty(payBill.getString("sourcebilltype"))) {
                        WriteBackTaskHelper.addRealtimeTask(payBill, payBill.getString("sourcebilltype"), opertion, PaymentDisposeConsumer.class);
                    }
                    WriteBackTaskHelper.addRealtimeTask(payBill, "ap_settle", opertion, PaymentDisposeConsumer.class);
                }
                return null;
            }

            @Override
            public String getProcessName() {
                return ResManager.loadKDString("反写上游单据", "PayBillSyncStatusService_8", "fi-cas-business");
            }
        };
    }

    /**
     * TS pre-generates purchase-payment collaboration and builds a receiving bill. TF deletes the
     * collaboration and any cas_recbill records pushed from this bill.
     */
    private AbstractPayBillSyncStatusService.IBranchProcess generateRecPayBill() {
        return new AbstractPayBillSyncStatusService.IBranchProcess() {
            @Override
            public String doBranchProcessWithoutException() {
                //交易成功生成收款单，交易失败删除已生成的收款单
                if (BeBillStatusEnum.TS.getValue().equals(bankpaystate)) {
                    // 生成收付协同单据
                    OperateServiceHelper.execOperate("pregenpurpay", "cas_paybill", new DynamicObject[]{payBill}, OperateOption.create());
                    PaymentServiceHelper.genReceivingBill(payBill);
                } else if (BeBillStatusEnum.TF.getValue().equals(bankpaystate)) {
                    // 反写协同默认删除
                    OperateServiceHelper.execOperate("delpurpay", "cas_paybill", new DynamicObject[]{payBill}, OperateOption.create());
                    //当前付款单下推的收款单
                    Set<Long> recIds = CasBotpHelper.getDestBillBySrcBill("cas_paybill", payBill.getLong("id"), "cas_recbill");
                    //当前单据下生成的收款单
                    if (EmptyUtil.isNoEmpty(recIds)) {
                        // The link relation is removed before the receipts are deleted, so no link
                        // is left pointing at deleted bills.
                        CasBotpHelper.deleteRation(payBill.getPkValue(), new String[]{"cas_recbill"});//删除关系
                        DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType("cas_recbill"), recIds.toArray(new Long[]{}));
                    }
                }
                return null;
            }

            @Override
            public String getProcessName() {
                return ResManager.loadKDString("生成收付协同", "PayBillSyncStatusService_10", "fi-cas-business");
            }
        };
    }

    /**
     * Asks the tmc psd service whether the bill came from payment scheduling and, if so, sends the
     * bill id and status to UpdatePayScheBillService through an asynchronous global session.
     */
    private AbstractPayBillSyncStatusService.IBranchProcess updatePayScheBill() {
        return new AbstractPayBillSyncStatusService.IBranchProcess() {
            @Override
            public String doBranchProcessWithoutException() {
                long payBillId = payBill.getLong("id");
                // The service result is cast straight to boolean, so it must return a non-null
                // Boolean.
                boolean isPaySchePush = (boolean) DispatchServiceHelper.invokeBizService("tmc", "psd", "tmcPayScheService",
                        "isSchePayBill", new Object[]{payBillId});
                List<Long> infos = Collections.singletonList(payBillId);
                logger.info("是否付款排程下推：{}, 付款单id：{}", isPaySchePush, payBillId);
                if(isPaySchePush){
                    Map<String, String> params = new HashMap<>();
                    params.put("payBillIds", JSON.toJSONString(infos));
                    params.put("status", bankpaystate);
                    try {
                        CommonParam param = new CommonParam();
                        logger.info("银行付款单状态：{}", bankpaystate);
                        // TS sends the payload under the key and operation "pay"; every other
                        // status uses "synPaySche" with the same payload.
                        if (BeBillStatusEnum.TS.getValue().equals(bankpaystate)) {
                            param.put("pay", JSON.toJSONString(params));
                            param.put("operation", "pay");
                        } else {
                            param.put("synPaySche", JSON.toJSONString(params));
                            param.put("operation", "synPaySche");
                        }
                        // Registration happens in a new transaction. Exceptions from this block
                        // are logged by the inner catch and not rethrown; only exceptions while
                        // building the parameters reach the outer catch, which logs and rethrows.
                        try(TXHandle tx = TX.requiresNew()){
                            try {
                                ECGlobalSession.begin("paybill_syncstatus", DBRoute.of("tmc"), true);
                                ECGlobalSession.setAsync(true);
                                ECGlobalSession.register("tmc", "psd", "UpdatePayScheBillService", param);
                            }catch (Throwable e){
                                throw e;
                            }
                        }catch (Exception e){
                            logger.error("error:", e);
                        }
                    }catch (Exception ext){
                        logger.error("反写付款排程单最终一致性向服务端发送消息异常：",ext);
                        throw ext;
                    }
                }
                return null;
            }

            @Override
            public String getProcessName() {
                return ResManager.loadKDString("反写付款排程单", "PayBillSyncStatusService_11", "fi-cas-business");
            }
        };
    }

    private AbstractPayBillSyncStatusService.IBranchProcess sendNoticeMessage() {
        return new AbstractPayBillSyncStatusService.IBranchProcess() {
            @Override
            public String doBranchProcessWithoutException() {
                try {
                    // Only runs when a bank bill id is present. The status is read from the stored
                    // bei_bankpaybill record, not from the incoming info, and only TF or NC
                    // continues.
                    if(!EmptyUtil.isNoEmpty(bankBillId)) {
                        return null;
                    }
                    QFilter qFilter = new QFilter("id", "=", bankBillId);
                    DynamicObject detail =
                            BusinessDataServiceHelper.loadSingle("bei_bankpaybill", "id,bankpaystate,billno", new QFilter[]{qFilter});
                    if (detail == null){
                        return null;
                    }
                    String payState = detail.getString("bankpaystate");
                    if (!(BeBillStatusEnum.TF.getValue().equals(payState) || BeBillStatusEnum.NC.getValue().equals(payState))){
                        return null;
                    }
                    DynamicObject cashier = payBill.getDynamicObject("cashier");
                    // Bills with no cashier send nothing, because the cashier is the only
                    // recipient.
                    if(EmptyUtil.isEmpty(cashier)){
                        return null;
                    }

                    ClaimNoticeMesParam claimNoticeMesParam = new ClaimNoticeMesParam();
                    claimNoticeMesParam.setTag(ResManager.loadKDString("银企支付结果", "PayBillSyncStatusService_0", "fi-cas-business"));
                    claimNoticeMesParam.setNoticeType("pay");
                    claimNoticeMesParam.setPkId(bankBillId);
                    claimNoticeMesParam.setUserIds(Collections.singleton(cashier.getLong("id")));

                    String title = "";
                    String content = "";
                    if (BeBillStatusEnum.TF.getValue().equals(payState)){
                        title = ResManager.loadKDString("银行付款单支付失败，请尽快查看和处理。", "PayBillSyncStatusService_1", "fi-cas-business");
                        content = String.format(ResManager.loadKDString("银行付款单：%s 交易失败，请及时处理。", "PayBillSyncStatusService_2", "fi-cas-business"),detail.getString("billno"));
                    }else if (BeBillStatusEnum.NC.getValue().equals(payState)){
                        title = ResManager.loadKDString("银行付款单交易结果未确认，请尽快查看和处理。", "PayBillSyncStatusService_3", "fi-cas-business");
                        content = String.format(
                                ResManager.loadKDString("银行付款单：%s 交易结果未确认，请及时处理。", "PayBillSyncStatusService_4", "fi-cas-business"),detail.getString("billno"));
                    }
                    claimNoticeMesParam.setTitle(title);
                    claimNoticeMesParam.setContent(content);
                    // 交易失败发消息至消息中心
                    if (BeBillStatusEnum.TF.getValue().equals(payState)) {
                        MessageInfo message = new MessageInfo();
                        message.setTitle(title);
                        message.setContent(content);
                        message.setContentUrl(
                                UrlService.getDomainContextUrl() + "/index.html?formId=bei_bankpaybill&pkId="+bankBillId);
                        message.setTplScene(MessageSceneEnum.BEI_BANKPAYBILL_FAIL.getValue());
                        message.setUserIds(Collections.singletonList(cashier.getLong("id")));
                        message.setType("message");
                        message.setEntityNumber("cas_payapplybill");
                        message.setBizDataId(bankBillId);
                        message.setNotifyType(MessageCenterServiceHelper.getChannelsOfMsgType("message"));
                        MessageCenterServiceHelper.sendMessage(message);
                        return null;
                    }
                    RecClaimHelper.sendNoticeMessage(claimNoticeMesParam);
                    return null;
                }catch (Exception e){
                    logger.error(String.format(ResManager.loadKDString("银行付款单ID：%s发送消息失败", "PayBillSyncStatusService_5", "fi-cas-business"), bankBillId) + ExceptionUtils.getExceptionStackTraceMessage(e));
                    return null;
                }
            }

            @Override
            public String getProcessName(){
                return ResManager.loadKDString("交易失败发送消息", "PayBillSyncStatusService_12", "fi-cas-business");
            }
        };
    }

    /**
     * 是否退票
     * 
     * @param status [原银行交易状态，现银行交易状态]
     */
    private boolean isRefund(Pair<String, String> status) {
        // True only for TS before and TF now, meaning a paid bill was refunded.
        return BeBillStatusEnum.TS.getValue().equals(status.getLeft())
                && BeBillStatusEnum.TF.getValue().equals(status.getRight());
    }
    
    /**
     * Uses Objects.equals, so an empty old status (null) compared with any new code counts as
     * changed.
     */
    private boolean isStatusChanged(Pair<String, String> status) {
        return !Objects.equals(status.getLeft(), status.getRight());
    }

    /**
     * Looks only at the new status: for example ("NC","TS") is changed and successful, while
     * ("TS","TS") is not changed and triggers no write-back.
     */
    private boolean isSuccess(Pair<String, String> status) {
        return BeBillStatusEnum.TS.getValue().equals(status.getRight());
    }

    /**
     * These run after the main branch list: budget execution write-back first, then payment
     * scheduling.
     */
    @Override
    protected List<AbstractPayBillSyncStatusService.IBranchProcess> getBranchProcessAfter() {
        logger.info("===getBranchProcessAfter===");
        return Arrays.asList(writeBackOther(), updatePayScheBill());
    }

    private AbstractPayBillSyncStatusService.IBranchProcess writeBackOther() {
        return new AbstractPayBillSyncStatusService.IBranchProcess() {
            @Override
            public String doBranchProcessWithoutException() {
                // Runs the synctrigger operation for every status.
                OperateServiceHelper.execOperate("synctrigger", payBill.getDataEntityType().getName(), new DynamicObject[]{payBill}, OperateOption.create());
                return null;
            }

            @Override
            public String getProcessName() {
                return ResManager.loadKDString("写入预算执行数", "PayBillSyncStatusService_13", "fi-cas-business");
            }
        };
    }

    private AbstractPayBillSyncStatusService.IBranchProcess pushOrCancelIfmAndInnerRec() {
        return new AbstractPayBillSyncStatusService.IBranchProcess() {
            @Override
            public String doBranchProcessWithoutException() {

                // TS runs syncpay and TF runs synccancelpay on the bill; other statuses do
                // nothing.
                if (BeBillStatusEnum.TS.getValue().equals(bankpaystate)) {// 已付款
                    OperateServiceHelper.execOperate("syncpay", "cas_paybill", new DynamicObject[]{payBill}, OperateOption.create());
                } else if (BeBillStatusEnum.TF.getValue().equals(bankpaystate)) {// 付款失败
                    OperateServiceHelper.execOperate("synccancelpay", "cas_paybill", new DynamicObject[]{payBill}, OperateOption.create());
                }

                return null;
            }

            @Override
            public String getProcessName() {
                return ResManager.loadKDString("下推或取消下推收款交易处理单和内部收款单。", "PayBillSyncStatusService_15", "fi-cas-business");
            }
        };
    }
}
