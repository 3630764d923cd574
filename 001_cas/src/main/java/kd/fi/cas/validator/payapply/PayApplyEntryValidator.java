/*
 * Asks for the application entry collection and each entry's payee and payee type to be loaded;
 * its validate loop adds no message for any entity.
 */
package kd.fi.cas.validator.payapply;

import java.util.Set;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class PayApplyEntryValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        Set<String> selectors = super.preparePropertys();
        selectors.add("cas_payapplyentry");
        selectors.add("cas_payapplyentry.e_payee");
        selectors.add("cas_payapplyentry.e_payeetype");
        return selectors;
    }

    @Override
    public void validate() {
        for(ExtendedDataEntity entity : this.dataEntities) {

        }
    }
}
