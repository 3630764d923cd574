/*
 * Matches pending transaction details against a newly enabled rule using the parent's default
 * filtering and grouping.
 */
package kd.fi.cas.business.recpayrule.transfer;

import kd.bos.dataentity.entity.DynamicObject;

public class EnableMatchDataTransfer extends AbstractMatchDataTransfer {
    public EnableMatchDataTransfer(DynamicObject rule) {
        super("bei_transdetail_cas", rule, null);
    }
}
