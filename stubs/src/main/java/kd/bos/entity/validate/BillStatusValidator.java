package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

/**
 * Stand-in for the Cosmic platform's data-status check of an operation (the operation's "status" condition in its
 * metadata): a bill whose billstatus is not one that the operation allows is refused. The host adds it first, before
 * the plug-ins add theirs, when the settings file gives the operation a "status" list.
 */
public class BillStatusValidator extends AbstractValidator {

    private final List<String> allowed;

    public BillStatusValidator(List<String> allowed) {
        this.allowed = new ArrayList<>(allowed);
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            String status = bill.getString("billstatus");
            if (!allowed.contains(status)) {
                String name = getOperationName() == null ? getOperateKey() : getOperationName();
                addErrorMessage(dataEntity, String.format("%s：数据状态（%s）不满足“%s”操作的条件。",
                        bill.getString("billno"), status, name));
            }
        }
    }
}
