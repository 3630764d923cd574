/*
 * Deletes claim bills and reverses their effect on claimed amounts. First, every distinct source
 * claim referenced through sourceclaimid is loaded once into a map keyed by id. A change-status
 * bill also returns its source bills, found through the bill link, to the confirmed status. Each
 * deleted bill then adds core-amount records to one shared list, built against its source claim
 * when it has one. That list is written back in a single call at the end.
 */
package kd.fi.cas.opplugin.recclaim;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.enums.ClaimStatusEnum;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.EntityPropertyHelper;
import kd.fi.cas.helper.RecClaimHelper;
import kd.fi.cas.info.ClaimCoreInfo;
import kd.fi.cas.util.EmptyUtil;

/**
 * Delete operation plugin for cas_claimbill that reads header and entryentity fields.
 */
public class ClaimBillClaimDeleteOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(EntityPropertyHelper.getPropertys("cas_claimbill"));
        fieldKeys.addAll(EntityPropertyHelper.getEntryPropertys("cas_claimbill", "entryentity"));
    }
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] infos = e.getDataEntities();
        // Collects one sourceclaimid per bill being deleted, so the list is non-empty whenever any
        // bill is deleted.
        List<Long> sourceClaimIdList = Arrays.stream(infos)
                .map(o -> o.getLong("sourceclaimid"))
                .collect(Collectors.toList());

        Map<Long, DynamicObject> sourceClaimBillMap = null;
        // Only the core-bill entry fields and receivable amount are loaded for the source claims.
        // The map is keyed by each loaded bill's id.
        if (sourceClaimIdList.size() > 0) {
            DynamicObject[] sourceClaimBill = BusinessDataServiceHelper.load("cas_claimbill",
                    "id,entryentity.e_corebilltype,entryentity.claimdimension,entryentity.claimcomtrol,entryentity.e_corebillid," +
                            "entryentity.e_corebillentryid,entryentity.e_receivableamt"
                    , new QFilter[]{
                            new QFilter("id", "in", sourceClaimIdList)
                    });
            sourceClaimBillMap = Arrays.stream(sourceClaimBill)
                    .collect(Collectors.toMap(o -> o.getLong("id"), Function.identity()));
        }
        List<ClaimCoreInfo> claimCoreInfoList = new ArrayList<>(10);
        for (DynamicObject info : infos) {
            //变更状态的理赔单删除后，源理赔单的理赔状态回写为确认
            String claimStatus = info.getString("claimstatus");
            if (ClaimStatusEnum.CHANGE.getValue().equals(claimStatus)) {
                // The source bills of a change bill are found through the bill link, not through
                // sourceclaimid. They are fully loaded and set to the confirmed status.
                Set<Long> detailSet = CasBotpHelper.getSrcBillByDestBill((Long) info.getPkValue(), "cas_claimbill", "cas_claimbill");
                DynamicObject[] thisSrcDetails = BusinessDataServiceHelper.load(detailSet.toArray(), EntityMetadataCache.getDataEntityType("cas_claimbill"));
                Arrays.stream(thisSrcDetails).forEach(v -> v.set("claimstatus", ClaimStatusEnum.SURE.getValue()));
                // The save runs in its own new transaction, separate from the delete operation's
                // transaction.
                try (TXHandle tx = TX.requiresNew()) {
                    SaveServiceHelper.save(thisSrcDetails);
                }
            }

            Long sourceclaimid = info.getLong("sourceclaimid");
            // Bills with a source claim build their records against that source. All other bills
            // use the plain delete variant.
            if (EmptyUtil.isNoEmpty(sourceclaimid) && null != sourceClaimBillMap) {
                DynamicObject sourceclaim = sourceClaimBillMap.get(sourceclaimid);
                RecClaimHelper.getClaimCoreInfo(sourceclaim, info, claimCoreInfoList);
            } else {
                RecClaimHelper.getDelClaimCoreInfo(info, claimCoreInfoList);
            }
        }
        // All collected records are written back in one call after the loop.
        RecClaimHelper.writeBackAmt(claimCoreInfoList);
    }
}
