/*
 * Rejects the advanced retract of cashier initialization for any entity whose discard flag is set,
 * naming the entity by its bill number in the error.
 */
package kd.fi.cas.business.init;

import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * desc: 出纳初始化高级反初始化 rule 编写
 */
public class CasResetInitRetractValidator extends AbstractValidator {
    /**
     * discard is added to the loaded properties so that validate reads the stored flag for each
     * entity.
     */
    @Override
    public Set<String> preparePropertys() {
        final Set<String> selector = super.preparePropertys();
        selector.add("discard");
        return selector;
    }

    @Override
    public void validate() {
        for (final ExtendedDataEntity dataEntity : this.dataEntities) {
            final Boolean discard = (Boolean) dataEntity.getValue("discard");
            if (discard) {
                // The localized text holds a %1$s placeholder, which String.format fills with the
                // entity's bill number.
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("【%1$s】已经作废,不能撤销.", "CasResetInitRetractValidator_1", "fi-cas-business"), dataEntity.getBillNo()));
            }
        }
    }
}
