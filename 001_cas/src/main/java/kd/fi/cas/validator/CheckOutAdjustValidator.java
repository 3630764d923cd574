/*
 * Collects month-end adjustment data for each cashier checkout being validated and hands it to
 * later steps through option variables rather than raising errors. For each checkout, its
 * organization and accounting period drive two queries on cas_balanceadjust: saved-status
 * adjustments inside the period, only when FinalCheckOutHelper says month-end adjustment applies,
 * and non-saved adjustments dated on the period end day. After the loop, the collected keys,
 * org-account-currency triples and the org-to-end-date map are written as the options existdjut,
 * adjustList and orgs.
 */
package kd.fi.cas.validator;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.FinalCheckOutHelper;
import kd.fi.cas.util.DateUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 出纳结账的月结调整校验
 *
 */
public class CheckOutAdjustValidator extends AbstractValidator {

    @Override
    public void validate() {
        Boolean checkBalance = false;
        //暂存状态月结调整单的主键
        StringBuilder sb = new StringBuilder();
        // Keyed by org id, so if two checkouts share an organization, the later one's end date
        // replaces the earlier one.
        Map<String, Date> dataMap = new HashMap<>(dataEntities.length);
        List<String> adjustList = new ArrayList<>();
        for(ExtendedDataEntity dataEntity:dataEntities){
            DynamicObject checkOut = dataEntity.getDataEntity();
            //结账组织
            DynamicObject org1 = (DynamicObject) checkOut.get("org");
            //会计期间
            DynamicObject period = (DynamicObject) checkOut.get("period");
            //会计期间的起始日期
            Date beginDate = period.getDate("begindate");
            //会计期间的截止日期
            Date endDate = period.getDate("enddate");
            dataMap.put(org1.getString( "id" ), DateUtils.getDataFormat(endDate, true));
            //判断是否启用了月结调整
            checkBalance = FinalCheckOutHelper.getInstance().toCreateBalanceAdjust(checkOut);
            // The flag is re-read for every checkout, so each organization is checked on its own
            // setting.
            if(checkBalance){
                //查询本期暂存状态的月结调整单
                DynamicObject[]   adjusts = BusinessDataServiceHelper.load("cas_balanceadjust",
                        "org,bizdate",
                        new QFilter[]{
                                new QFilter("org", QCP.equals, org1.getPkValue()),
                                new QFilter("billstatus", QCP.equals, BillStatusEnum.SAVE.getValue()),
                                new QFilter("bizdate",QCP.large_equals,beginDate)
                                        .and(new QFilter("bizdate",QCP.less_equals,endDate))
                        });
                if(adjusts.length>0){
                    for(DynamicObject adjust:adjusts){
                        // Each key gets a trailing comma, so keys 5 and 7 give "5,7,"; with no
                        // saved adjustments the string stays empty.
                        sb.append(adjust.getPkValue());
                        sb.append(',');
                    }

                }
            }
            //查询非暂存状态的月结调整单
            DynamicObject[] currAdjusts = BusinessDataServiceHelper.load("cas_balanceadjust",
                    "org,bankaccount,currency,bizdate",
                    new QFilter[]{
                            new QFilter("org", QCP.equals, org1.getPkValue()),
                            new QFilter("billstatus", QCP.not_equals, BillStatusEnum.SAVE.getValue()),
                            //业务日期为结账期间截止日期当天
                            new QFilter("bizdate",QCP.large_equals,DateUtils.getDataFormat(endDate, true))
                                    .and(new QFilter("bizdate",QCP.less_equals,DateUtils.getDataFormat(endDate, false)))
                    });
            // This query runs whether or not adjustment is enabled, bounded by the two formatted
            // forms of the end date.
            if(currAdjusts!=null &&currAdjusts.length>0){
               for (DynamicObject currAdjust : currAdjusts) {
                   // Builds org-bankaccount-currency ids, e.g. "1-2-3"; the same triple can appear
                   // twice if two checkouts share an organization.
                   adjustList.add(currAdjust.getDynamicObject("org").getString("id") + '-' +
                           currAdjust.getDynamicObject("bankaccount").getString("id") + '-' +
                           currAdjust.getDynamicObject("currency").getString("id"));
               }
            }
        }
        //记录截止日当天的月结调整：组织-账户-币别
        this.getOption().setVariableValue("adjustList", StringUtils.join(adjustList, ","));

        this.getOption().setVariableValue("existdjut", sb.toString());
        // Serialized as a JSON object mapping each org id to its formatted period end date.
        this.getOption().setVariableValue("orgs", JSON.toJSONString(dataMap));

    }
}
