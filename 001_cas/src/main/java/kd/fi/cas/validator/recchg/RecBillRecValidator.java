package kd.fi.cas.validator.recchg;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.business.journal.JournalServiceAdapter;
import kd.fi.cas.enums.BillStatusEnum;

/**
 * 收款单收款校验：只有已审核状态的收款单允许收款
 */
public class RecBillRecValidator extends AbstractValidator {

    private JournalServiceAdapter journalServiceAdapter;

    public RecBillRecValidator(JournalServiceAdapter journalServiceAdapter) {
        this.journalServiceAdapter = journalServiceAdapter;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject recBill = dataEntity.getDataEntity();
            if (!BillStatusEnum.AUDIT.getValue().equals(recBill.getString("billstatus"))) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("收款单%s不是已审核状态，不允许收款。",
                        "RecBillRecValidator_0", "fi-cas-opplugin"), recBill.getString("billno")));
            }
        }
    }
}
