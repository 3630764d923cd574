/*
 * Validates a receipt/payment entry rule on save in two stages. The first stage is the same
 * duplicate-enable check used on enable. It loads the other enabled cas_recpayrule records with
 * the same biztype and reports an organisation they already cover, or a second rule with no
 * organisations. The second stage checks the rows of entryentity one by one. It looks for
 * conflicting counterparty functions in the applicability condition, a payer given alongside such
 * a function, a missing notification scheme for claim schemes, and missing receiving/payer or
 * payment/payee types. Each problem adds an Error message to the entity being validated.
 */
package kd.fi.cas.validator.recpayrule;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.helper.CasHelper;

/**
 * @Description 收付款规则保存校验器
 */
public class RecPayRuleSaveValidator extends AbstractValidator {
    @Override
    public void validate() {
        // 检查重复启用性
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject recPayRule = dataEntity.getDataEntity();
            String biztype = recPayRule.getString("biztype");
            DynamicObjectCollection orgEntrys = recPayRule.getDynamicObjectCollection("org_entry");
            // Rows with no u_org are skipped, so the getPkValue calls on orgSet members below
            // never see a null organisation.
            HashSet<DynamicObject> orgSet = new HashSet<>();
            for (DynamicObject orgEntry : orgEntrys) {
                if (orgEntry.getDynamicObject("u_org") != null) {
                    orgSet.add(orgEntry.getDynamicObject("u_org"));
                }
            }
            // 业务类型判断，收付款 并且状态为可用
            QFilter biztypeQf = new QFilter("biztype", "=", biztype);
            biztypeQf.and(new QFilter("enable", "=", "1"));
            // The rule's own id is excluded so that re-saving an enabled rule does not conflict
            // with its stored copy.
            QFilter idQf = new QFilter("id", "!=", recPayRule.getPkValue());
            DynamicObject[] recpayrules = BusinessDataServiceHelper.load("cas_recpayrule",
                    "id,number,org_entry,org_entry.u_org", new QFilter[] { idQf, biztypeQf });

            // 存在状态可用的单据，且业务类型跟当前单据相同，检查组织是否相同
            Boolean isExist = false;
            DynamicObject orgExits = null;
            HashMap<Object, Set<String>> orgToBillNo = new HashMap<>();
            // 前组织适用有单据录组织情况
            if (orgSet.size() > 0) {
                // 已存在的单据的组织集合
                Set<Object> orgCollect =
                        Arrays.stream(recpayrules).map(rec -> rec.getDynamicObjectCollection("org_entry")).flatMap(Collection::stream).filter(o -> o.getDynamicObject("u_org") != null).map(o -> o.getDynamicObject("u_org").getPkValue()).collect(Collectors.toSet());
                // 遍历适用组织，封装组织对应单据
                for (DynamicObject recpayrule : recpayrules) {
                    // Example: rule N1 lists organisations A and B and rule N2 lists B, giving A →
                    // {N1} and B → {N1, N2}; if the current rule lists B, the message names B with
                    // "N1,N2".
                    DynamicObjectCollection dynamicObjectCollection = recpayrule.getDynamicObjectCollection("org_entry");
                    for (DynamicObject dynamicObject : dynamicObjectCollection) {
                        DynamicObject u_org = dynamicObject.getDynamicObject("u_org");
                        if (u_org != null) {
                            Set<String> setBillNo = orgToBillNo.get(u_org.getPkValue());
                            if (setBillNo == null) {
                                setBillNo = new HashSet<>();
                            }
                            setBillNo.add(recpayrule.getString("number"));
                            orgToBillNo.put(u_org.getPkValue(), setBillNo);
                        }
                    }
                }
                // 前单据适用组织，是否存在已录入的组织
                for (DynamicObject org : orgSet) {
                    // The first shared organisation found ends the scan, and only that one is
                    // reported.
                    if (orgCollect.contains(org.getPkValue())) {
                        isExist = true;
                        orgExits = org;
                        break;
                    }
                }
            } else {
                // This branch runs when the current rule has no organisations; it is flagged only
                // if another enabled rule of the same type also has an empty org_entry.
                for (DynamicObject recpayrule : recpayrules) {
                    DynamicObjectCollection dynamicObjectCollection = recpayrule.getDynamicObjectCollection("org_entry");
                    if (dynamicObjectCollection.size() == 0) {
                        isExist = true;
                        break;
                    }
                }
            }

            if (isExist) {
                String bizTypeStr = "";
                // Only "rec" gets the receipt label; "recticket", "pay" and any other value get
                // the payment label.
                if (biztype.equals("rec")) {
                    bizTypeStr = ResManager.loadKDString("收款", "RecPayRuleEnableValidator_2", "fi-cas-opplugin");
                } else {
                    bizTypeStr = ResManager.loadKDString("付款", "RecPayRuleEnableValidator_3", "fi-cas-opplugin");
                }
                if (orgSet.size() > 0 && orgExits != null) {
                    Set<String> strings = orgToBillNo.get(orgExits.getPkValue());
                    StringBuilder stringBuilder = new StringBuilder();
                    for (String billno : strings) {
                        stringBuilder.append(billno).append(',');
                    }
                    // The set is non-empty because orgExits' key was found in orgCollect, which is
                    // built from the same entries as the map; the last character removed is the
                    // trailing comma.
                    String substring = stringBuilder.toString().substring(0, stringBuilder.toString().length() - 1);
                    this.addMessage(dataEntity,
                            String.format(ResManager.loadKDString("该组织【%1$s】在业务类型为【%2$s】单据编号【%3$s】已经存在【可用】状态的收付入账规则，请检查。", "RecPayRuleSaveValidator_0", "fi-cas-opplugin"), orgExits.getString("name"), bizTypeStr, substring), ErrorLevel.Error);
                } else {
                    this.addMessage(dataEntity,
                            String.format(ResManager.loadKDString("在业务类型为【%s】时已经存在【适用全组织】的收付入账规则，请检查。", "RecPayRuleSaveValidator_1", "fi-cas-opplugin"), bizTypeStr),
                            ErrorLevel.Error);
                }
            }


            // 入账规则条目校验
            DynamicObjectCollection entryentity = recPayRule.getDynamicObjectCollection("entryentity");
            // With no entry rows, the message is added and continue skips all row checks for this
            // rule; the duplicate check above has already run and may have added its own message.
            if (entryentity == null || entryentity.size() == 0) {
                this.addMessage(dataEntity, ResManager.loadKDString("请先输入入账规则!", "RecPayRuleSaveValidator_70", "fi-cas-opplugin"), ErrorLevel.Error);
                continue;
            }

            for (int i = 0; i < entryentity.size(); i++) {
                DynamicObject entry = entryentity.get(i);
                // The condition's tag text is searched by substring for function names, so a name
                // that appears anywhere in it counts as used.
                String filterStr = entry.getString("e_datafilter_TAG");
                // 处理方案
                String handlescheme = entry.getString("e_handlescheme");
                if (CasHelper.isNotEmpty(filterStr) && !"".equals(filterStr)) {
                    String payer = entry.getString("e_payer");
                    boolean isCustomer = filterStr.contains("IsCustomer");
                    boolean isSupplier = filterStr.contains("IsSupplier");
                    boolean isInnerSC = filterStr.contains("IsInnerSC");

                    // Each break in these five checks stops the row loop, so after the first
                    // conflict of this kind no later rows are checked, including their
                    // notification and type checks.
                    if (isCustomer && isSupplier) {
                        this.addMessage(dataEntity,
                                String.format(ResManager.loadKDString("入账规则第%s行：适用条件同时使用了“交易对方是否客户”,“交易对方是否供应商”多个函数，存在冲突。请根据实际情况，使用其中一个函数。",
                                        "RecPayRuleSaveValidator_2", "fi-cas-opplugin"), i + 1), ErrorLevel.Error);
                        break;
                    }
                    if (isCustomer && isInnerSC) {
                        this.addMessage(dataEntity,
                                String.format(ResManager.loadKDString("入账规则第%s行：适用条件同时使用了“交易对方是否客户”,“是否内部客商”多个函数，存在冲突。请根据实际情况，使用其中一个函数。",
                                        "RecPayRuleSaveValidator_3", "fi-cas-opplugin"), i + 1), ErrorLevel.Error);
                        break;
                    }
                    if (isSupplier && isInnerSC) {
                        this.addMessage(dataEntity,
                                String.format(ResManager.loadKDString("入账规则第%s行：适用条件同时使用了“交易对方是否供应商”,“是否内部客商”多个函数，存在冲突。请根据实际情况，使用其中一个函数。",
                                        "RecPayRuleSaveValidator_4", "fi-cas-opplugin"), i + 1), ErrorLevel.Error);
                        break;
                    }
                    // A fixed payer conflicts with the customer or supplier function, which the
                    // message says also supplies the payer; an inner-counterparty condition with a
                    // payer is not rejected here.
                    if (CasHelper.isNotEmpty(payer) && isCustomer) {
                        this.addMessage(dataEntity,
                                String.format(ResManager.loadKDString("入账规则第%s行：适用条件使用了“交易对方是否客户”函数，又同时指定“付款人”，存在冲突。请根据实际情况，使用函数获取付款人，或指定具体的付款人。",
                                        "RecPayRuleSaveValidator_5", "fi-cas-opplugin"), i + 1), ErrorLevel.Error);
                        break;
                    }
                    if (CasHelper.isNotEmpty(payer) && isSupplier) {
                        this.addMessage(dataEntity,
                                String.format(ResManager.loadKDString("入账规则第%s行：适用条件使用了“交易对方是否供应商”函数，又同时指定“付款人”，存在冲突。请根据实际情况，使用函数获取付款人，或指定具体的付款人。",
                                        "RecPayRuleSaveValidator_6", "fi-cas-opplugin"), i + 1), ErrorLevel.Error);
                        break;
                    }
                }

                // The notification check applies only to rec, recticket and pay rules whose
                // handling scheme is recv, ticket or pay.
                if (CasHelper.isNotEmpty(handlescheme) && ("rec".equals(biztype) || "recticket".equals(biztype) || "pay".equals(biztype))) {
                    if (handlescheme.equals("recv") || handlescheme.equals("ticket")
                            || handlescheme.equals("pay")) {
                        String savenotifiTag = entry.getString("e_savenotifi_TAG");// 通知类型
                        String savenotifi = entry.getString("e_notifische");// 通知方案
                        // The notification type tag and the scheme must both be filled; missing
                        // either one adds the message, but the loop goes on to the next checks.
                        if (CasHelper.isEmpty(savenotifi) || CasHelper.isEmpty(savenotifiTag)) {
                            addMessage(dataEntity,
                                    String.format(ResManager.loadKDString("入账规则第%s行，当处理方案为收款认领、付款认领、收票认领时,通知方案不能为空,请检查。",
                                            "RecPayRuleSaveValidator_7", "fi-cas-opplugin"),
                                            (i + 1)), ErrorLevel.Error);
                        }
                    }
                }

                // For receipt types the receiving type and payer type are required unless the
                // scheme is a recv claim or the bill is entered from an upstream or downstream
                // bill.
                if ("rec".equals(biztype) || "recticket".equals(biztype)) {
                    String handleBill = entry.getString("e_handlebill");// 上下游录单判断
                    String e_receivingtypestr = entry.getString("e_receivingtypestr");// 收款类型
                    String e_payertypestr = entry.getString("e_payertypestr");// 付款人类型
                    boolean flag = "upbill".equals(handleBill) || "downbill".equals(handleBill);
                    // 认领或上下游录单时类型可以为空
                    if (!"recv".equals(handlescheme) && !flag) {
                        if (CasHelper.isEmpty(e_receivingtypestr) || CasHelper.isEmpty(e_payertypestr)) {
                            addMessage(dataEntity,
                                    String.format(ResManager.loadKDString("入账规则第%s行，收款类型或者付款人类型为空,请检查",
                                            "RecPayRuleSaveValidator_8", "fi-cas-opplugin"),
                                            (i + 1)), ErrorLevel.Error);
                        }
                    }
                }
                // For pay rules the payment type and payee type are required unless the scheme is
                // a pay claim or handlebill is upbill or downbill.
                if ("pay".equals(biztype)) {
                    String handleBill = entry.getString("e_handlebill");// 上下游录单判断
                    String e_paymenttypestr = entry.getString("e_paymenttypestr");// 付款类型
                    String e_payeetypestr = entry.getString("e_payeetypestr");// 收款人类型
                    boolean flag = "upbill".equals(handleBill) || "downbill".equals(handleBill);
                    // 认领或上下游录单时类型可以为空
                    if (!"pay".equals(handlescheme) && !flag) {
                        if (CasHelper.isEmpty(e_paymenttypestr) || CasHelper.isEmpty(e_payeetypestr)) {
                            addMessage(dataEntity,
                                    String.format(ResManager.loadKDString("入账规则第%s行，付款类型或者收款人类型为空,请检查",
                                            "RecPayRuleSaveValidator_9", "fi-cas-opplugin"),
                                            (i + 1)), ErrorLevel.Error);
                        }
                    }
                }
            }

        }
    }
}
