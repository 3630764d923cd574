/*
 * Checks, before a receipt/payment entry rule is enabled, that no other enabled rule of the same
 * business type already covers one of its organisations. If the rule lists no organisations, it
 * checks that no other such rule also lists none. For each entity in dataEntities, it gathers the
 * rule's applicable organisations and loads every other enabled cas_recpayrule with the same
 * biztype. It then compares organisation primary keys, or looks for an empty organisation list,
 * and adds one Error message per conflicting entity.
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

/**
 * @Description 收付款规则启用校验器
 */
public class RecPayRuleEnableValidator extends AbstractValidator {
    @Override
    public void validate() {
        // 检查重复启用性
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject recPayRule = dataEntity.getDataEntity();
            String biztype = recPayRule.getString("biztype");
            DynamicObjectCollection orgEntrys = recPayRule.getDynamicObjectCollection("org_entry");
            // An empty set means the rule has no org_entry rows; the message text treats that as a
            // rule that applies to all organisations, and it selects the else branch below.
            HashSet<DynamicObject> orgSet = new HashSet<>();
            for (DynamicObject orgEntry : orgEntrys) {
                orgSet.add(orgEntry.getDynamicObject("u_org"));
            }

            // 业务类型判断，收付款 并且状态为可用
            QFilter biztypeQf = new QFilter("biztype", "=", biztype);
            biztypeQf.and(new QFilter("enable", "=", "1"));
            // Excluding the rule's own id stops its stored copy from matching itself; with the
            // biztype and enable = "1" filter, only other enabled rules of the same type are
            // loaded.
            QFilter idQf = new QFilter("id", "!=", recPayRule.getPkValue());
            DynamicObject[] recpayrules = BusinessDataServiceHelper.load("cas_recpayrule",
                    "id,number,org_entry,org_entry.u_org", new QFilter[] { idQf, biztypeQf });
            // 存在状态可用的单据，且业务类型跟当前单据相同，检查组织是否相同
            Boolean isExist = false;
            DynamicObject orgExits = null;
            // Maps an organisation primary key to the numbers of the other rules that list it; it
            // is read only when building the conflict message.
            HashMap<Object, Set<String>> orgToBillNo = new HashMap<>();
            // 前组织适用有单据录组织情况
            if (orgSet.size() > 0) {
                // 已存在的单据的组织集合
                Set<Object> orgCollect =
                        Arrays.stream(recpayrules).map(rec -> rec.getDynamicObjectCollection("org_entry")).flatMap(Collection::stream).filter(o -> o.getDynamicObject("u_org") != null).map(o -> o.getDynamicObject("u_org").getPkValue()).collect(Collectors.toSet());
                // 遍历适用组织，封装组织对应单据
                for (DynamicObject recpayrule : recpayrules) {
                    DynamicObjectCollection dynamicObjectCollection = recpayrule.getDynamicObjectCollection("org_entry");
                    for (DynamicObject dynamicObject : dynamicObjectCollection) {
                        DynamicObject u_org = dynamicObject.getDynamicObject("u_org");
                        if (u_org != null) {
                            // Example: if rules N1 and N2 both list organisation B, the map ends
                            // with B → {N1, N2} after the loop.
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
                    // The scan stops at the first shared organisation, so only one organisation is
                    // named even when several overlap.
                    if (orgCollect.contains(org.getPkValue())) {
                        isExist = true;
                        orgExits = org;
                        break;
                    }
                }
            } else {
                for (DynamicObject recpayrule : recpayrules) {
                    DynamicObjectCollection dynamicObjectCollection = recpayrule.getDynamicObjectCollection("org_entry");
                    // An all-organisations rule conflicts only with another enabled rule that also
                    // has no org_entry rows; rules that list specific organisations are not
                    // compared in this branch.
                    if (dynamicObjectCollection.size() == 0) {
                        isExist = true;
                        break;
                    }
                }
            }

            if (isExist) {
                String bizTypeStr = "";
                // Only "rec" gets the receipt label; every other biztype value is shown with the
                // payment label.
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
                    // The set is never empty here, because orgExits' key came from orgCollect,
                    // which is built from the same org_entry rows as the map; the substring drops
                    // the trailing comma, so {N1, N2} becomes "N1,N2" in set order.
                    String substring = stringBuilder.toString().substring(0, stringBuilder.toString().length() - 1);
                    this.addMessage(dataEntity,
                            String.format(ResManager.loadKDString("该组织【%1$s】在业务类型为【%2$s】单据编号【%3$s】已经存在【可用】状态的收付入账规则，请检查。", "RecPayRuleEnableValidator_0", "fi-cas-opplugin"), orgExits.getString("name"), bizTypeStr, substring), ErrorLevel.Error);
                } else {
                    this.addMessage(dataEntity,
                            String.format(ResManager.loadKDString("在业务类型为【%s】时已经存在【适用全组织】的收付入账规则，请检查。", "RecPayRuleEnableValidator_1", "fi-cas-opplugin"), bizTypeStr),
                            ErrorLevel.Error);
                }
            }
        }
    }
}
