/*
 * Decides whether each claim bill may be unaudited by checking its own status and the claim status
 * of its notice bill, found by billno equal to claimno. The bill must be audited and not already
 * confirmed as claimed. The notice status must match the claim type: waiting, partly claimed or
 * claimed for claim bills, in change for change bills, in appeal for appeal and adjust bills. An
 * appeal is further blocked when another claim bill on the same notice is still waiting for
 * handling.
 */
package kd.fi.cas.validator.recclaim;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.ClaimHandleStatusEnum;
import kd.fi.cas.enums.ClaimStatusEnum;
import kd.fi.cas.enums.ClaimTypeEnum;
import kd.fi.cas.util.EmptyUtil;

public class ClaimBillUnAuditValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity data : this.dataEntities) {
            DynamicObject claimData = data.getDataEntity();
            String billstatus = claimData.getString("billstatus");
            // A wrong bill status does not stop the loop, so the later checks still add their
            // messages too.
            if (!BillStatusEnum.AUDIT.getValue().equals(billstatus)) {
                String msg = ResManager.loadKDString("只有已审核的单据才能执行反审核操作",
                        "ClaimBillUnSubmitValidator_0", "fi-cas-opplugin");
                this.addMessage(data, msg, ErrorLevel.Error);
            }
            String claimno = claimData.getString("claimno");
            QFilter billnoQf = new QFilter("billno", "=", claimno);
            DynamicObject[] cas_claimnoticebills = BusinessDataServiceHelper.load("cas_claimcenterbill", "id,claimstatus",
                    new QFilter[]{billnoQf});
            // This is the only check that skips the rest, since the status checks below read the
            // notice bill.
            if (cas_claimnoticebills.length < 1) {
                String msg = ResManager.loadKDString("未找到对应通知单",
                        "ClaimBillUnSubmitValidator_1", "fi-cas-opplugin");
                this.addMessage(data, msg, ErrorLevel.Error);
                continue;
            }
            String claimstatus = cas_claimnoticebills[0].getString("claimstatus");
            String claimtype = claimData.getString("claimtype");
            String handlestatus = claimData.getString("handlestatus");
            if (StringUtils.equals(handlestatus,ClaimHandleStatusEnum.CLAIMED.getValue())) {
                String msg = ResManager.loadKDString("已经确认过的认领单不能反审核",
                        "ClaimBillUnSubmitValidator_4", "fi-cas-opplugin");
                this.addMessage(data, msg, ErrorLevel.Error);
            }
            // Each claim type is checked only against its own allowed notice statuses; types not
            // named in these three rules pass them.
            if (StringUtils.equals(claimtype, ClaimTypeEnum.CLAIM.getValue())
                    && (!ClaimStatusEnum.WAIT.getValue().equals(claimstatus)
                    && !ClaimStatusEnum.PART.getValue().equals(claimstatus)
                    && !ClaimStatusEnum.CLAIMED.getValue().equals(claimstatus))) {
                String msg = ResManager.loadKDString("通知单不为待认领、部分认领、已认领，无法反审核认领单",
                        "ClaimBillUnSubmitValidator_5", "fi-cas-opplugin");
                this.addMessage(data, msg, ErrorLevel.Error);
            }
            if (StringUtils.equals(claimtype, ClaimTypeEnum.CHANGE.getValue())
                    && !ClaimStatusEnum.CHANGE.getValue().equals(claimstatus)) {
                String msg = ResManager.loadKDString("通知单不为变更中，无法反审核变更单",
                        "ClaimBillUnSubmitValidator_6", "fi-cas-opplugin");
                this.addMessage(data, msg, ErrorLevel.Error);
            }
            // Appeal and adjust bills share one rule: the notice must be in appeal.
            if ((StringUtils.equals(claimtype, ClaimTypeEnum.APPEAL.getValue())
                    || StringUtils.equals(claimtype, ClaimTypeEnum.ADJUST.getValue()))
                    && !ClaimStatusEnum.APPEAL.getValue().equals(claimstatus)) {

                String msg = ResManager.loadKDString("通知单不为申诉中，无法反审核申诉单或调整单",
                        "ClaimBillUnSubmitValidator_7", "fi-cas-opplugin");
                this.addMessage(data, msg, ErrorLevel.Error);
            }
            if (StringUtils.equals(claimtype, ClaimTypeEnum.APPEAL.getValue())) {
                // Searches claim bills with the same claimno, not-claimed handle status and bill
                // status "H"; any match means the appeal is already being handled and blocks the
                // unaudit.
                QFilter qFilter = new QFilter("claimno", "=", claimno);
                qFilter.and(new QFilter("handlestatus", "=", ClaimHandleStatusEnum.NOTCLAIM.getValue()))
                        .and(new QFilter("billstatus", "=", "H"));
                DynamicObject[] claimbills = BusinessDataServiceHelper.load("cas_claimbill", "id", new QFilter[]{qFilter});
                if (EmptyUtil.isNoEmpty(claimbills)) {
                    String msg = ResManager.loadKDString("申诉已在处理中，不能进行反审核。如有问题，可联系认领结果确认人员进行驳回。",
                            "ClaimBillUnSubmitValidator_8", "fi-cas-opplugin");
                    this.addMessage(data, msg, ErrorLevel.Error);
                }
            }


        }


    }


}
