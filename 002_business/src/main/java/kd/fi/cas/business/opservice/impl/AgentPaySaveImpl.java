/*
 * Save service for agent-pay bills. validate decodes the amounts, then rejects bills not in the
 * SAVE status and entries with negative amounts. process fills a default status and base currency,
 * decodes again, fills the exchange rate and amounts, and sets the unmatched amount. Both methods
 * change the given object in memory and do not save it.
 */
package kd.fi.cas.business.opservice.impl;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.fi.cas.business.helper.AgentFillPropHelper;
import kd.fi.cas.business.opservice.AbstractOpService;
import kd.fi.cas.business.opservice.helper.AgentPayServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.AgentPayBillHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.OrgHelper;

/**
 * 代发单保存：校验单据状态和分录金额，计算本位币金额、付款金额等属性
 */
public class AgentPaySaveImpl extends AbstractOpService {

    @Override
    public List<String> getSelector() {
        return AgentPayServiceHelper.getSelectors();
    }

    @Override
    public void validate(DynamicObject info) throws KDException {
        String status = info.getString("billstatus");
        // An empty status means a new bill and passes; any status other than SAVE fails.
        if (CasHelper.isNotEmpty(status) && !BillStatusEnum.SAVE.getValue().equals(status)) {
            throw new KDBizException(ResManager.loadKDString("只有暂存状态的单据允许保存。", "AgentPaySaveImpl_0",
                    "fi-cas-business", new Object[0]));
        }
        // Amounts are decoded before the check, so e_amount is read after decoding.
        AgentPayBillHelper.decodeAmount(info);
        DynamicObjectCollection entry = info.getDynamicObjectCollection("entry");
        for (int i = 0; i < entry.size(); i++) {
            BigDecimal amount = entry.get(i).getBigDecimal("e_amount");
            // Null and zero amounts pass. The row number in the message is 1-based, so the first
            // entry is row 1.
            if (amount != null && BigDecimal.ZERO.compareTo(amount) > 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("分录第%s行-金额不能为负数！",
                        "AgentPaySubmitImpl_3", "fi-cas-business", new Object[0]), i + 1));
            }
        }
    }

    @Override
    public void process(DynamicObject info) throws KDException {
        // A new bill with an empty status starts as SAVE.
        if (CasHelper.isEmpty(info.getString("billstatus"))) {
            info.set("billstatus", BillStatusEnum.SAVE.getValue());
        }
        DynamicObject org = info.getDynamicObject("org");
        // The base currency comes from the org only when none is set yet.
        if (org != null && info.getDynamicObject("basecurrency") == null) {
            info.set("basecurrency", OrgHelper.getBaseCurrency(org.getLong("id")));
        }
        // Decodes once more before the amounts below are computed from the entries.
        AgentPayBillHelper.decodeAmount(info);
        // 汇率为空时取汇率表的汇率并计算金额
        new BillPropertyValueHandle(info);
        AgentFillPropHelper.calculateAmt(info);
        // 未匹配金额
        if (BigDecimal.ZERO.compareTo(info.getBigDecimal("matchamount")) == 0) {
            info.set("unmatchamount", info.getBigDecimal("payamount"));
        }
    }
}
