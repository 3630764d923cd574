/*
 * Pays agent-pay bills offline inside the operation transaction, then books journals, queues
 * write-backs and optionally pushes follow-up bills. The transaction step gathers the bills in the
 * operation plus the source bills from AgentPayServiceHelper.getSourceAgentBillList. For each
 * cross-currency bill it applies the paid amount, agreed rate and fee taken from the operation's
 * option variables and spreads them over the entry rows. Each bill then gets an offline pay
 * status, is saved and is passed to the journal book, where any result aborts the operation with
 * an exception. After the transaction, bills whose reloaded status is audited get a batch voucher
 * check, and all bills get a "synctrigger" operation.
 */
package kd.fi.cas.opplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.helper.VoucherCheckHepler;
import kd.fi.cas.business.journal.book.jourrnalbook.book.BookJournal;
import kd.fi.cas.business.opservice.helper.AgentPayServiceHelper;
import kd.fi.cas.business.pojo.PayEntryStatusInfo;
import kd.fi.cas.business.pojo.PayStatusInfo;
import kd.fi.cas.business.writeback.AgentWriteBackConsumer;
import kd.fi.cas.business.writeback.WriteBackTaskHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.AgentPayBillHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.QuotationHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.opplugin.overdraft.AgentPayBillOverDraftValidator;
import kd.fi.cas.pojo.book.BookCheckResult;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.AgentPayBillIsFreezeValidator;
import kd.fi.cas.validator.AgentPayBillWriteValidator;
import kd.fi.cas.validator.AgentPayValidator;

public class AgentPayPayOP extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        // Adds the service helper's selectors so the fields read in the transaction step below are
        // loaded onto the data entities.
        fieldKeys.addAll(AgentPayServiceHelper.getSelectors());
    }
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] agentPayBillDts = e.getDataEntities();

        // 加载关联的源单
        List<Long> agentIdList = Arrays.stream(agentPayBillDts).map(bill -> bill.getLong("id")).collect(Collectors.toList());
        List<DynamicObject> agentPayBillList = new ArrayList<>(10);
        DynamicObject[] agentPaySourceBillList = AgentPayServiceHelper.getSourceAgentBillList(agentIdList);
        for (DynamicObject agentPaySourceBill : agentPaySourceBillList) {
            agentPayBillList.add(agentPaySourceBill);
        }

        // Bills without an org, or whose org id is empty, add nothing to the set and so are left
        // out of the parameter query.
        Set<Long> orgIds =  Arrays.stream(agentPayBillDts)
                .parallel()
                .filter((d)-> CasHelper.isNotEmpty(d.getDynamicObject("org")) && CasHelper.isNotEmpty(d.getDynamicObject("org").getLong("id")))
                .map((d)->d.getDynamicObject("org").getLong("id")).collect(Collectors.toSet());
        // Parameter cs088 is read per org, and the map is looked up below by the org id as a
        // string.
        Map<String, Object> pushMap = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList(orgIds), "cs088");

        List<DynamicObject> pushBills = new ArrayList<>();
        for (DynamicObject info : e.getDataEntities()) {
            agentPayBillList.add(info);
            // 是否需要自动下推
            if (AgentPayBillHelper.isDelegPush(info)) {
                String orgId = info.getDynamicObject("org").getString("id");
                // An empty org id counts as no push; otherwise the org's cs088 value decides.
                boolean isPush = EmptyUtil.isEmpty(orgId) ? false : (Boolean)pushMap.get(orgId);
                if (isPush) {
                    pushBills.add(info);
                }
            }
        }

        // Option variables are strings; when agreedrate is present, dpamt and fee must also be
        // present as numeric text, because new BigDecimal throws on null or non-numeric input.
        Map<String, String> params = this.getOption().getVariables();

        // 更新付款状态
        for (DynamicObject info : agentPayBillList) {
            if (info.getBoolean("isdiffcur")) {
                Object agreeRate = params.get("agreedrate");
                if (agreeRate != null) {
                    BigDecimal dpAmt = new BigDecimal(params.get("dpamt"));
                    BigDecimal fee = new BigDecimal(params.get("fee"));

                    info.set("paytime", new Date());
                    info.set("dpamt", dpAmt);
                    info.set("agreedrate", agreeRate);
                    info.set("fee", fee);
                    //汇总
                    BigDecimal dpExchangeRate = info.getBigDecimal("dpexchangerate");
                    DynamicObject basecurrency = info.getDynamicObject("basecurrency");
                    String dppayquotation = info.getString("dppayquotation");
                    String agreedquotation = info.getString("agreedquotation");

                    // Converts the paid amount to base currency using the payment exchange rate
                    // and quotation mode, rounded to the base currency precision.
                    BigDecimal dpLocalAmt = QuotationHelper.callToCurrency(dpAmt, dpExchangeRate, dppayquotation, basecurrency.getInt("amtprecision"));
                    BigDecimal localAmt = info.getBigDecimal("localamt");

                    info.set("dplocalamt", dpLocalAmt);
                    // The loss is the booked local amount minus the converted paid local amount,
                    // e.g. localamt 1000 and dplocalamt 985 give lossamt 15.
                    info.set("lossamt", localAmt.subtract(dpLocalAmt));
                    // 分摊
                    BigDecimal payAmount = info.getBigDecimal("payamount");
                    BigDecimal agreedrate = info.getBigDecimal("agreedrate");
                    DynamicObject dpcurrency = info.getDynamicObject("dpcurrency");

                    BigDecimal sumDpamt = BigDecimal.ZERO;
                    BigDecimal sumDpLocalamt = BigDecimal.ZERO;
                    BigDecimal sumEFee = BigDecimal.ZERO;
                    DynamicObjectCollection entry = info.getDynamicObjectCollection("entry");
                    // Every row except the last is computed from its own decoded amount and added
                    // to running sums; the last row takes the remainder, so row totals match the
                    // header exactly despite rounding, and a single-row bill gets the full values.
                    for (int i = 0; i < entry.size(); i++) {
                        DynamicObject row = entry.get(i);

                        BigDecimal edpamt = BigDecimal.ZERO;
                        BigDecimal edplocalamt = BigDecimal.ZERO;
                        BigDecimal efee = BigDecimal.ZERO;
                        if (i == entry.size() - 1) {
                            edpamt = dpAmt.subtract(sumDpamt);
                            edplocalamt = dpLocalAmt.subtract(sumDpLocalamt);
                            // Example: a fee of 10 over three equal rows at precision 2 gives 3.33
                            // and 3.33, and the last row gets 10 - 6.66 = 3.34.
                            efee = fee.subtract(sumEFee);
                        }
                        else {
                            String encryptAmt = row.getString("e_encryptamount");
                            // The row amount is held encrypted in e_encryptamount and must be
                            // decoded before it can be converted or weighted.
                            BigDecimal eamount = AgentPayBillHelper.decodeAmount(encryptAmt);
                            if (dpcurrency != null) {
                                edpamt = QuotationHelper.callToCurrency(eamount, agreedrate, agreedquotation, dpcurrency.getInt("amtprecision"));
                            } else {
                                // Without a payment currency the converted amount is rounded to 10
                                // decimal places instead of a currency precision.
                                edpamt = QuotationHelper.callToCurrency(eamount, agreedrate, agreedquotation, 10);
                            }
                            sumDpamt = sumDpamt.add(edpamt);

                            edplocalamt = QuotationHelper.callToCurrency(edpamt, dpExchangeRate, dppayquotation, basecurrency.getInt("amtprecision"));
                            sumDpLocalamt = sumDpLocalamt.add(edplocalamt);

                            // When dpcurrency is null, efee stays zero for every row but the last,
                            // so the last row receives the whole fee.
                            if (dpcurrency != null) {
                                // 分摊手续费
                                efee = fee.multiply(eamount.divide(payAmount, 10, RoundingMode.HALF_UP)).setScale(dpcurrency.getInt("amtprecision"), RoundingMode.HALF_UP);
                            }
                            sumEFee = sumEFee.add(efee);
                        }
                        row.set("e_dpamt", edpamt);
                        row.set("e_dplocalamt", edplocalamt);
                        row.set("e_fee", efee);
                        row.set("e_paytime", new Date());
                    }
                }
            }

            // Offline pay status with every entry row marked as paid, passed with the bill to the
            // service helper's update.
            PayStatusInfo payStatus = new PayStatusInfo();
            payStatus.setId((Long)info.getPkValue());
            payStatus.setPayMode(PayStatusInfo.PayMode.OffLine);
            List<PayEntryStatusInfo> entryStatus = new ArrayList<>();
            DynamicObjectCollection entry = info.getDynamicObjectCollection("entry");
            for (DynamicObject row : entry) {
                entryStatus.add(new PayEntryStatusInfo((Long)row.getPkValue(), true, null));
            }
            payStatus.setEntryStatus(entryStatus);
            // 解密金额
            AgentPayBillHelper.decodeAmount(info);
            AgentPayServiceHelper.updateAgentPayBill(payStatus, info);
            // 清理敏感字段
            boolean isencryption = info.getBoolean("isencryption");
            for (DynamicObject r : entry) {
                // 是否加密
                if (isencryption) {
                    r.set("e_amount", null);
                    r.set("e_localamt", null);
                }
            }

        }
        // All bills, source bills included, are saved before booking, so the journal works on the
        // updated pay data.
        SaveServiceHelper.save(agentPayBillList.toArray(new DynamicObject[0]));

        //执行日记账处理
        List<BookCheckResult> results = BookJournal.getInstance().doBook(agentPayBillList);
        // Any returned result is treated as a failure; the message joins each bill number and its
        // info on its own line, and throwing here stops the operation.
        if (results != null && results.size() > 0) {
            StringBuilder strInfos = new StringBuilder();
            results.forEach((result) -> {
                strInfos.append(result.getBizBillNo()).append(result.getInfo()).append("\r\n");
            });
            throw new KDBizException(strInfos.toString());
        }

        for (DynamicObject agentPayBill : agentPayBillList) {
            String source = agentPayBill.getString("source");
            // Only bills created through BOTP queue a real-time PAY write-back to their source
            // bill type.
            if (!"BOTP".equals(source)) {
                continue;
            }
            WriteBackTaskHelper.addRealtimeTask(agentPayBill, agentPayBill.getString("sourcebilltype"), WriteBackOperateEnum.PAY, AgentWriteBackConsumer.class);
        }

        // The push runs only after saving and booking have succeeded, and only for bills that
        // passed both push checks above.
        if (pushBills.size() > 0) {
            OperateServiceHelper.execOperate("genotherarbill","cas_agentpaybill",pushBills.toArray(new DynamicObject[0]), OperateOption.create());
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AgentPayValidator());
        // 回写校验器
        e.addValidator(new AgentPayBillWriteValidator(WriteBackOperateEnum.PAYVALIDATE));
        e.addValidator(new AgentPayBillOverDraftValidator());
        e.getValidators().add(new AgentPayBillIsFreezeValidator());
    }
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);

        List<DynamicObject> checkBills = new ArrayList<>();
        // Reloads the bills by primary key so billstatus is read as stored after the transaction,
        // not from the in-memory entities.
        List<Object> agentIdList = Arrays.stream(e.getDataEntities()).map(o -> o.getPkValue()).collect(Collectors.toList());
        DynamicObject[] agentDts = BusinessDataServiceHelper.load(agentIdList.toArray(), MetadataServiceHelper.getDataEntityType("cas_agentpaybill"));
        Map<Object, DynamicObject> agentDtsMap = Arrays.stream(agentDts).collect(Collectors.toMap(o -> o.getPkValue(), Function.identity()));

        for (DynamicObject info : e.getDataEntities()) {
            DynamicObject bill = agentDtsMap.get(info.getPkValue());
            // Bills missing from the reload are skipped, and the in-memory entity rather than the
            // reloaded one is sent to the voucher check.
            if (null != bill && BillStatusEnum.AUDIT.getValue().equals(bill.getString("billstatus"))) {
                checkBills.add(info);
            }
        }
        // 批量执行凭证检查
        if (EmptyUtil.isNoEmpty(checkBills)) {
            VoucherCheckHepler.batchDoVoucherCheck(checkBills);
        }

        // Runs for every bill in the operation, whatever its status or voucher check result.
        OperateServiceHelper.execOperate("synctrigger","cas_agentpaybill",e.getDataEntities(),OperateOption.create());

    }
}
