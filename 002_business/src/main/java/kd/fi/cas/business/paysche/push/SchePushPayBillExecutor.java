/*
 * Builds the unsaved payment bills for one batch of PaySchePayInfo. When the batch is a single
 * info with statusConvert, push converts an existing waiting bill. Otherwise push creates a bill
 * from each info's source and trims its entries to the scheduled amount, then moves the entries of
 * the later bills into the first bill, renumbers them and recomputes the header totals. Each
 * resulting entry is recorded as a PushLinkInfo, which getPayScheLink returns after push.
 */
package kd.fi.cas.business.paysche.push;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.fi.cas.business.paysche.PayScheHelper;
import kd.fi.cas.business.paysche.bean.PaySchePayInfo;
import kd.fi.cas.business.paysche.bean.PushLinkInfo;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.CasBotpHelper;

/**
 * 一个付款批次的推单：
 * 单个排程且可直接转换状态时，待排程付款单转为正常付款单；
 * 否则由源单按转换规则生成付款单，付款金额按排程金额依次分配到各分录，同一批次的多个排程合并成一张付款单
 */
public class SchePushPayBillExecutor implements IPushPayBillExecutor {

    private static final Log logger = LogFactory.getLog(SchePushPayBillExecutor.class);

    private static final String PAY_BILL = "cas_paybill";

    /**
     * The batch is kept as the caller's list, not copied.
     */
    private final List<PaySchePayInfo> payInfoBatch;

    /**
     * Filled only by addLink during push; it stays empty until push runs.
     */
    private final List<PushLinkInfo> linkList = new ArrayList<>();

    public SchePushPayBillExecutor(List<PaySchePayInfo> payInfoBatch) {
        this.payInfoBatch = payInfoBatch;
    }

    @Override
    public List<DynamicObject> push() {
        // Clearing first makes the links reflect only the latest push, so a second call does not
        // duplicate them.
        linkList.clear();
        if (payInfoBatch.isEmpty()) {
            return Collections.emptyList();
        }
        // Conversion needs exactly one info; a flagged info inside a larger batch goes through
        // pushFromSource.
        if (payInfoBatch.size() == 1 && payInfoBatch.get(0).isStatusConvert()) {
            return Collections.singletonList(convertWaitBill(payInfoBatch.get(0)));
        }
        // The first pushed bill becomes the merged bill. Later bills only give up their entries,
        // and their own headers (ids, source fields, fee) are not returned.
        DynamicObject mainBill = null;
        for (PaySchePayInfo info : payInfoBatch) {
            DynamicObject payBill = pushFromSource(info);
            if (mainBill == null) {
                mainBill = payBill;
            } else {
                DynamicObjectCollection mainEntries = mainBill.getDynamicObjectCollection("entry");
                for (DynamicObject entry : payBill.getDynamicObjectCollection("entry")) {
                    mainEntries.add(entry);
                }
            }
        }
        // Entries are renumbered from 1 after merging; for example, two bills with two entries
        // each end up with seq 1 to 4.
        int seq = 1;
        for (DynamicObject entry : mainBill.getDynamicObjectCollection("entry")) {
            entry.set("seq", seq++);
        }
        // Totals are recomputed only after merging, so they cover the entries of every schedule in
        // the batch.
        PayScheHelper.sumPayBillHead(mainBill);
        for (DynamicObject entry : mainBill.getDynamicObjectCollection("entry")) {
            // Each link takes the schedule id from its own entry, so the entries of different
            // schedules in one merged bill still map back to their schedules, all under the merged
            // bill's id.
            addLink(entry.getLong("e_scheid"), mainBill.getLong("id"), entry.getLong("id"));
        }
        return Collections.singletonList(mainBill);
    }

    @Override
    public List<PushLinkInfo> getPayScheLink() {
        return linkList;
    }

    /**
     * 待排程付款单直接转为正常付款单
     */
    private DynamicObject convertWaitBill(PaySchePayInfo info) {
        // Only the first id in payIdList is loaded; any further ids are ignored.
        DynamicObject payBill = BusinessDataServiceHelper.loadSingle(info.getPayIdList().get(0), PAY_BILL);
        if (payBill == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("待排程付款单不存在，付款单ID:%s",
                    "SchePushPayBillExecutor_0", "fi-cas-business"), info.getPayIdList().get(0)));
        }
        // The bill becomes a normal bill in SAVE status with its amounts untouched; only the
        // schedule id is stamped on each entry.
        payBill.set("iswaitsche", false);
        payBill.set("billstatus", BillStatusEnum.SAVE.getValue());
        for (DynamicObject entry : payBill.getDynamicObjectCollection("entry")) {
            entry.set("e_scheid", info.getScheId());
            addLink(info.getScheId(), payBill.getLong("id"), entry.getLong("id"));
        }
        return payBill;
    }

    /**
     * 由源单生成付款单，按排程金额分配分录金额
     */
    private DynamicObject pushFromSource(PaySchePayInfo info) {
        DynamicObject sourceBill = BusinessDataServiceHelper.loadSingle(info.getSourceBillId(), info.getSourceBillType());
        if (sourceBill == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("付款排程的源单不存在，源单ID:%s",
                    "SchePushPayBillExecutor_1", "fi-cas-business"), info.getSourceBillId()));
        }
        // The conversion may return several bills; only the first is used, and an empty result is
        // an error.
        DynamicObject[] payBills = CasBotpHelper.push(new DynamicObject[]{sourceBill}, PAY_BILL);
        if (payBills.length == 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("源单%s未生成付款单",
                    "SchePushPayBillExecutor_2", "fi-cas-business"), sourceBill.getString("billno")));
        }
        DynamicObject payBill = payBills[0];
        // A new global id is set here and on each kept entry below, because the bill is not saved
        // yet and push needs real ids for the links it records.
        payBill.set("id", DBServiceHelper.genGlobalLongId());
        payBill.set("iswaitsche", false);
        payBill.set("billstatus", BillStatusEnum.SAVE.getValue());
        // The source type and id are overwritten from the info, whatever the conversion rules
        // filled in.
        payBill.set("sourcebilltype", info.getSourceBillType());
        payBill.set("sourcebillid", info.getSourceBillId());

        // A zero exchange rate is treated as 1, so the local amounts equal the transaction amount.
        BigDecimal rate = payBill.getBigDecimal("exchangerate");
        if (rate.signum() == 0) {
            rate = BigDecimal.ONE;
        }
        // remain is the scheduled amount still to place. Entries are filled in order, each taking
        // the smaller of remain and its own amount.
        BigDecimal remain = info.getScheAmt();
        Iterator<DynamicObject> it = payBill.getDynamicObjectCollection("entry").iterator();
        while (it.hasNext()) {
            DynamicObject entry = it.next();
            // The entry's actual amount is used unless it is zero, in which case the payable
            // amount is used.
            BigDecimal entryAmt = entry.getBigDecimal("e_actamt").signum() != 0 ? entry.getBigDecimal("e_actamt")
                    : entry.getBigDecimal("e_payableamt");
            // For example, scheAmt 150 over entries of 100, 80 and 60 gives 100 (remain 50), then
            // 50 (remain 0), and the third entry gets 0.
            BigDecimal amount = remain.min(entryAmt);
            // Entries that receive zero or less are removed through the iterator, which is what
            // allows removal while looping.
            if (amount.signum() <= 0) {
                it.remove();
                continue;
            }
            remain = remain.subtract(amount);
            entry.set("id", DBServiceHelper.genGlobalLongId());
            entry.set("e_scheid", info.getScheId());
            // Payable, actual, unsettled and unlocked amounts are all set to the allotted amount,
            // and discount, settled and locked amounts are reset to zero.
            entry.set("e_payableamt", amount);
            entry.set("e_discountamt", BigDecimal.ZERO);
            entry.set("e_actamt", amount);
            entry.set("e_settledamt", BigDecimal.ZERO);
            entry.set("e_unsettledamt", amount);
            entry.set("e_lockamt", BigDecimal.ZERO);
            entry.set("e_unlockamt", amount);
            // Local amounts are the amount times the rate, with no rounding here; for example, 50
            // at rate 7.1 gives 355.0.
            entry.set("e_payablelocamt", amount.multiply(rate));
            entry.set("e_localamt", amount.multiply(rate));
            entry.set("e_unsettledlocalamt", amount.multiply(rate));
        }
        // Any remainder means the source entries cannot cover scheAmt; for example, 300 over
        // entries of 100, 80 and 60 leaves 60, which is reported as the excess.
        if (remain.signum() > 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("排程金额超过源单%1$s的可付款金额，超出金额：%2$s",
                    "SchePushPayBillExecutor_3", "fi-cas-business"), sourceBill.getString("billno"), remain.toPlainString()));
        }
        logger.info("push pay bill from " + info.getSourceBillType() + ":" + info.getSourceBillId()
                + ", scheId:" + info.getScheId() + ", amount:" + info.getScheAmt());
        return payBill;
    }

    /**
     * Shared by both push paths, so every returned entry gets exactly one link record.
     */
    private void addLink(Long payScheId, Long payBillId, Long payBillEntryId) {
        PushLinkInfo link = new PushLinkInfo();
        link.setPayScheId(payScheId);
        link.setPayBillId(payBillId);
        link.setPayBillEntryId(payBillEntryId);
        linkList.add(link);
    }
}
