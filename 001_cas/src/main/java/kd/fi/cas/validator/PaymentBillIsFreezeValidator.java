/*
 * Blocks payment bills whose payee is a supplier on payment hold. Supplier payee ids are gathered,
 * and one query on bd_supplier returns those with payhold set to "1". A second pass then flags
 * bills whose payee is among them. When no payee is a supplier, or none is frozen, validate
 * returns early.
 */
package kd.fi.cas.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.errorcode.PaymentErrorCode;
import kd.fi.cas.enums.AsstActTypeEnum;

/**
 * 付款单供应商冻结校验：收款人为付款冻结状态的供应商时，不允许操作
 */
public class PaymentBillIsFreezeValidator extends AbstractValidator {

    @Override
    public void validate() {
        Set<Long> supplierIds = new HashSet<>(this.dataEntities.length);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject payBill = dataEntity.getDataEntity();
            // An id of 0 means no payee is set, so it is left out of the query.
            if (AsstActTypeEnum.SUPPLIER.getValue().equals(payBill.getString("payeetype")) && payBill.getLong("payee") != 0L) {
                supplierIds.add(payBill.getLong("payee"));
            }
        }
        if (supplierIds.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("id", "in", supplierIds);
        filter.and("payhold", "=", "1");
        DynamicObjectCollection frozenSuppliers = QueryServiceHelper.query("bd_supplier", "id", filter.toArray());
        if (frozenSuppliers.isEmpty()) {
            return;
        }
        Set<Long> frozenIds = new HashSet<>(frozenSuppliers.size());
        for (DynamicObject supplier : frozenSuppliers) {
            frozenIds.add(supplier.getLong("id"));
        }
        // The message is built once and shared by every flagged bill.
        String message = new PaymentErrorCode().CANOTDOTHISOP_WHENSUPPLIERFREEZE().getMessage();
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject payBill = dataEntity.getDataEntity();
            // Payee type is checked again because the same id could belong to a payee of another
            // type.
            if (AsstActTypeEnum.SUPPLIER.getValue().equals(payBill.getString("payeetype"))
                    && frozenIds.contains(payBill.getLong("payee"))) {
                this.addErrorMessage(dataEntity, message);
            }
        }
    }
}
