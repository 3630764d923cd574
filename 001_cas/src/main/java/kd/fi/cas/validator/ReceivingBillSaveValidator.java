/*
 * Runs save checks for receiving bills. A first pass gathers the ids of saved bills and the source
 * ids of bills made from bank transaction details, so two batch loads can fetch the stored virtual
 * bills and the source details. The second pass checks each bill against its own entries and these
 * two maps. A zero header amount is replaced by the entry total before the limit and comparison
 * checks.
 */
package kd.fi.cas.validator;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 收款单保存校验：收款金额上限、银行账户与现金账户不能同时录入、已录入的收款金额须等于分录实收金额合计，
 * 收款单生成的虚拟收款单不能修改收款金额，交易明细生成的收款单实收金额须等于交易明细收款金额
 */
public class ReceivingBillSaveValidator extends AbstractValidator {

    /**
     * Math.pow(10, 13) is exact in a double, so the limit is 10000000000000, and amounts equal to
     * or above it are rejected.
     */
    private static final BigDecimal MAX_AMOUNT = BigDecimal.valueOf(Math.pow(10, 13));

    @Override
    public void validate() {
        // Bills with id 0 have not been saved yet, so they cannot have a stored virtual copy and
        // are left out.
        Set<Long> ids = new HashSet<>(this.dataEntities.length);
        Set<Long> beiIds = new HashSet<>(this.dataEntities.length);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject recBill = dataEntity.getDataEntity();
            if (recBill.getLong("id") != 0L) {
                ids.add(recBill.getLong("id"));
            }
            // Only bills from a transaction detail with a nonzero source id need the detail
            // loaded.
            if ("bei_intelrec".equals(recBill.getString("sourcebilltype")) && recBill.getLong("sourcebillid") != 0L) {
                beiIds.add(recBill.getLong("sourcebillid"));
            }
        }
        // 库中由收款单生成的虚拟收款单
        Map<Long, DynamicObject> virtualBillMap = ids.isEmpty() ? new HashMap<>()
                : Arrays.stream(BusinessDataServiceHelper.load("cas_recbill", "id,sourcebilltype,isvirtual,actrecamt",
                        new QFilter[]{new QFilter("id", "in", ids), new QFilter("isvirtual", "=", "1")}))
                .collect(Collectors.toMap(o -> o.getLong("id"), Function.identity(), (a, b) -> a));
        // 来源交易明细
        Map<Long, DynamicObject> beiBillMap = beiIds.isEmpty() ? new HashMap<>()
                : Arrays.stream(BusinessDataServiceHelper.load("bei_intelrec", "id,creditamount",
                        new QFilter[]{new QFilter("id", "in", beiIds)}))
                .collect(Collectors.toMap(o -> o.getLong("id"), Function.identity(), (a, b) -> a));

        // Both maps are keyed by record id, and an empty id set skips the query and leaves the map
        // empty.
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject recBill = dataEntity.getDataEntity();
            DynamicObjectCollection entry = recBill.getDynamicObjectCollection("entry");
            BigDecimal sumActAmt = BigDecimal.ZERO;
            for (DynamicObject row : entry) {
                // The entry total is needed both to fill an empty header amount and to cross-check
                // a filled one.
                sumActAmt = sumActAmt.add(row.getBigDecimal("e_actamt"));
            }
            // 收款金额未录入时由保存处理按分录合计
            BigDecimal actRecAmt = recBill.getBigDecimal("actrecamt");
            // With a zero header amount and rows of 100 and 50, the value 150 is used for all
            // later checks, so no mismatch can be reported.
            if (actRecAmt.signum() == 0) {
                actRecAmt = sumActAmt;
            } else if (!entry.isEmpty() && actRecAmt.compareTo(sumActAmt) != 0) {
                // A mismatch counts only when the header amount is nonzero and entries exist; for
                // example, a header of 200 against rows totalling 150 fails.
                this.addErrorMessage(dataEntity, ResManager.loadKDString("分录中实收金额总和与单据头收款金额不相等！",
                        "ReceivingBillSaveValidator_6", "fi-cas-opplugin"));
            }
            // The limit check uses the substituted amount when the header amount was zero.
            if (MAX_AMOUNT.compareTo(actRecAmt) <= 0) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("收款金额超过最大值！",
                        "ReceivingBillSaveValidator_15", "fi-cas-opplugin"));
            }
            if (recBill.getDynamicObject("accountbank") != null && recBill.getDynamicObject("accountcash") != null) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("银行账号和现金账号不能同时存在",
                        "ReceivingBillSaveValidator_7", "fi-cas-opplugin"));
            }
            // 收款单生成的虚拟收款单不能修改收款金额
            DynamicObject virtualBill = virtualBillMap.get(recBill.getLong("id"));
            // Only stored virtual bills whose own source is a receiving bill are locked. Their
            // stored amount must equal the new, or substituted, amount.
            if (virtualBill != null && "cas_recbill".equals(virtualBill.getString("sourcebilltype"))
                    && virtualBill.getBigDecimal("actrecamt").compareTo(actRecAmt) != 0) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("修改后的收款金额数值与原来金额数值【%s】不一致,不能保存",
                        "ReceivingBillSaveValidator_3", "fi-cas-opplugin"), virtualBill.getBigDecimal("actrecamt")));
            }
            // 交易明细生成的收款单（非合并生成）实收金额须等于交易明细收款金额
            if (!"bei_intelrec".equals(recBill.getString("sourcebilltype")) || recBill.getLong("sourcebillid") == 0L) {
                // Bills not made from a transaction detail, or with no source id, skip the
                // remaining checks.
                continue;
            }
            DynamicObject beiBill = beiBillMap.get(recBill.getLong("sourcebillid"));
            if (beiBill == null) {
                // The source detail was not found by the batch load, so there is no amount to
                // compare.
                this.addErrorMessage(dataEntity, ResManager.loadKDString("当前单据为银行交易明细生成的收款单，但对对应的交易明细数据已不存在。",
                        "ReceivingBillSaveValidator_10", "fi-cas-opplugin"));
                continue;
            }
            String sourceBillNumbers = recBill.getString("sourcebillnumber");
            // A comma list of more than one source number marks a merged bill. For example, "A,B"
            // is merged and skips the amount check, while "A" is checked.
            boolean isMerged = EmptyUtil.isNoEmpty(sourceBillNumbers) && sourceBillNumbers.split(",").length > 1;
            BigDecimal creditAmount = beiBill.getBigDecimal("creditamount");
            if (!isMerged && creditAmount.compareTo(actRecAmt) != 0) {
                DynamicObject currency = recBill.getDynamicObject("currency");
                // The currency sign shown in the message falls back to "￥" when the currency or
                // its sign is missing.
                String sign = currency == null || EmptyUtil.isEmpty(currency.getString("sign")) ? "￥" : currency.getString("sign");
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("当前单据为银行交易明细生成的收款单，实收金额必须等于交易明细的收款金额（%1$s %2$s）。",
                        "ReceivingBillSaveValidator_11", "fi-cas-opplugin"), sign, creditAmount));
            }
        }
    }
}
