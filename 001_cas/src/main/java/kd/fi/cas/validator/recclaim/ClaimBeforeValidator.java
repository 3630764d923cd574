/*
 * Validates notice bills before claim bills are created from them. The whole batch is first
 * grouped by businesstype, and the current user's CLAIM-type claim bills in SUBMIT or SAVE status
 * whose claimno matches any batch billno are loaded in one query and grouped by claimno. For each
 * notice, claimstatus must be WAIT, PART or CLAIMED. The batch must not mix pay with rec or
 * recticket. Unless the org's cs120 parameter is true, unclaimamount must be above zero. The
 * notice's own claim bills, or failing those the saved ones across the batch, then decide whether
 * another claim may be added.
 */
package kd.fi.cas.validator.recclaim;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.ClaimStatusEnum;
import kd.fi.cas.enums.ClaimTypeEnum;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.SystemParameterHelper;

/**
 * 通知单转认领单前校验
 *
 */
public class ClaimBeforeValidator extends AbstractValidator {

    @Override
    public void validate() {
        // 业务类型
        final Map<String, List<ExtendedDataEntity>> businessType = Arrays.stream(dataEntities).collect(Collectors.groupingBy(o -> o.getDataEntity().getString("businesstype")));
        // The notice billnos become the claimno filter, linking claim bills back to notices.
        List<String> billNoList = Arrays.stream(dataEntities).map(o -> o.getDataEntity().getString("billno")).collect(Collectors.toList());
        List<Object> billStatusList = new ArrayList<>();
        billStatusList.add(BillStatusEnum.SUBMIT.getValue());
        billStatusList.add(BillStatusEnum.SAVE.getValue());
        QFilter qFilter = new QFilter("claimno", "in", billNoList);
        QFilter billstatusQf = new QFilter("billstatus", "in", billStatusList);
        // Limits the check to claim bills created by the user running the operation.
        QFilter creatorQf = new QFilter("creator", "=", Long.valueOf(RequestContext.get().getUserId()));
        QFilter claimtypeQf = new QFilter("claimtype", "=", ClaimTypeEnum.CLAIM.getValue());

        // Loaded once for the whole batch; entryentity is needed for the entry-count rule further
        // down.
        DynamicObject[] claimBills = BusinessDataServiceHelper.load("cas_claimbill", "id,claimno,billstatus,createtime,entryentity",
                new QFilter[]{qFilter,billstatusQf,creatorQf,claimtypeQf});

        // Keyed by claimno so the lookup by the notice's billno below finds that notice's claim
        // bills.
        Map<String, List<DynamicObject>> claimMap = Arrays.stream(claimBills).collect(Collectors.groupingBy(o -> o.getString("claimno")));

        for (ExtendedDataEntity data:this.dataEntities){
            DynamicObject claimData = data.getDataEntity();
            BigDecimal unClaimAmount = claimData.getBigDecimal("unclaimamount");
            //认领状态为待认领、部分认领、已认领可以继续执行；
            if(!StringUtils.equals(claimData.getString("claimstatus"),ClaimStatusEnum.WAIT.getValue())
                    && !StringUtils.equals(claimData.getString("claimstatus"),ClaimStatusEnum.PART.getValue())
                    && !StringUtils.equals(claimData.getString("claimstatus"),ClaimStatusEnum.CLAIMED.getValue())
                    ){
                String msg = ResManager.loadKDString("只有可认领的记录，才能进行认领操作","ClaimNoticeEditPlugin_31",  "fi-cas-formplugin", new Object[0]);
                this.addMessage(data, msg, ErrorLevel.Error);
            }
            // Read per notice from its own org, so notices from different orgs in one batch can
            // follow different excess rules.
            boolean isExcess = SystemParameterHelper.getParameterBoolean(claimData.getDynamicObject("org").getLong("id"), "cs120");
            // 批量认领不能同时包含付款和收款
            if (businessType.containsKey("pay") && (businessType.containsKey("rec") || businessType.containsKey("recticket"))) {
                // The condition depends only on the batch, so when it holds every notice gets this
                // error; a batch of two pay notices and one rec notice yields three messages.
                String msg = ResManager.loadKDString("批量认领不同时支持付款和收款，请重新选择","ClaimBeforeValidator_3", "fi-cas-opplugin", new Object[0]);
                this.addMessage(data, msg, ErrorLevel.Error);
            }
            // 允许超款，则认领通知单无需判断未认领金额大于0
            if (!isExcess) {
                // Zero and negative amounts both fail, for example 0.00 or -5.
                if (unClaimAmount.compareTo(new BigDecimal("0")) <=0){
                    String msg = ResManager.loadKDString("未认领金额大于0的认领通知单，才能够认领/批量认领，请重新选择","ClaimBeforeValidator_0", "fi-cas-opplugin", new Object[0]);
                    this.addMessage(data, msg, ErrorLevel.Error);
                }
            }
            List<DynamicObject> claimblls = claimMap.get(claimData.getString("billno"));
            if(null==claimblls ||claimblls.size()<=0){
                // Filters all loaded claim bills, not only this notice's, since this notice has
                // none of its own.
                List<DynamicObject> claimbllsSave = Arrays.stream(claimBills).filter(o -> BillStatusEnum.SAVE.getValue().equals(o.get("billstatus"))).collect(Collectors.toList());
                //只能存在一份暂存的，并且只能包含一行的认领明细
                if(null!=claimbllsSave &&claimbllsSave.size()>0){
                    MainEntityType entityType = EntityMetadataCache.getDataEntityType("cas_claimbill");
                    DynamicObject recentObj = new DynamicObject(entityType);
                    // Stays null until the first saved bill sets it.
                    Date recentDate =null;
                    // The first bill sets recentDate and recentObj; recentDate is never changed
                    // after that, and each later bill whose createtime is after that first date
                    // replaces recentObj.
                    for (DynamicObject claimbill : claimbllsSave) {
                        Date createtime = claimbill.getDate("createtime");
                        if(recentDate==null){
                            recentDate = createtime;
                            recentObj=claimbill;
                        }
                        recentObj = createtime.compareTo(recentDate)>0? claimbill :recentObj;
                    }
                    // One entry or none passes; two or more block the claim.
                    if(CasHelper.isNotEmpty(recentObj) && recentObj.getDynamicObjectCollection("entryentity").size()>1){
                        String msg = ResManager.loadKDString("当前用户已有暂存的认领单，且存在多条认领明细，不能进行认领/批量认领，请重新选择","ClaimBeforeValidator_2", "fi-cas-opplugin", new Object[0]);
                        this.addMessage(data, msg, ErrorLevel.Error);
                    }
                }
                // Skips the submitted-bill check, which only applies to notices that already have
                // claim bills of their own.
                continue;
            }
            //有的话就不能再继续添加
            List<DynamicObject> submitDtList = claimblls.stream().filter(o -> BillStatusEnum.SUBMIT.getValue().equals(o.get("billstatus"))).collect(Collectors.toList());
            // Any submitted claim bill for this notice by this user blocks it; saved bills alone
            // do not.
            if (null!=submitDtList &&submitDtList.size()>0){
                String msg = ResManager.loadKDString("当前用户已有已提交的认领单，不能认领/批量认领，请重新选择","ClaimBeforeValidator_1", "fi-cas-opplugin", new Object[0]);
                this.addMessage(data, msg, ErrorLevel.Error);
            }
        }
    }
}
