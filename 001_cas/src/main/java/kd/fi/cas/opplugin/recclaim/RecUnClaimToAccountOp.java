/*
 * Prepares the unclaimed-to-account-claim operation. It loads the extra fields isunclaim and
 * sourceid onto the records and registers RecUnClaimToAccountValidator. No transaction logic is
 * defined here, so the checks for this operation come from that validator.
 */
package kd.fi.cas.opplugin.recclaim;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.fi.cas.validator.recclaim.RecUnClaimToAccountValidator;

/**
 * 认领工作台—未认领转入账认领
 */
public class RecUnClaimToAccountOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        super.onPreparePropertys(args);
        List<String> lst= args.getFieldKeys();
        lst.add("isunclaim");
        lst.add("sourceid");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new RecUnClaimToAccountValidator());
    }


}
