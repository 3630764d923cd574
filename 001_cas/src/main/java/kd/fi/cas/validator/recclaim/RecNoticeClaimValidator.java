/*
 * Rejects receipt transaction records from a claim notice when their receredtype is "3" or when an
 * existing cas_claimcenterbill already names them as its sourceid. A single query loads the
 * claim-center bills for every primary key in the batch. The loop then checks each record against
 * that set in memory.
 */
package kd.fi.cas.validator.recclaim;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class RecNoticeClaimValidator extends AbstractValidator {

    @Override
    public void validate() {
        // 检查是否来源于已入账数据
        // 检查是否已有重复的通知认领单，避免重复通知
        Set<String> ids = Arrays.stream(this.dataEntities).map(d -> String.valueOf(d.getDataEntity().getPkValue()))
                .collect(Collectors.toSet());
        // The primary keys are turned into strings so that the same form serves both this filter
        // and the membership test further down.
        DynamicObjectCollection claimNoticeBills =
                QueryServiceHelper.query("cas_claimcenterbill", "id, sourceid", new QFilter[] {new QFilter("sourceid", "in", ids)});
        Set<Object> noticeIds =
                claimNoticeBills.stream().map(o -> o.get("sourceid")).collect(Collectors.toSet());
        // The two checks are independent, so one record can receive both error messages.
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject transdetail = dataEntity.getDataEntity();
            if (StringUtils.equals("3", transdetail.getString("receredtype"))) {
                String msg = ResManager.loadKDString("已入账数据不能通知认领", "RecNoticeClaimValidator_0", "fi-cas-opplugin");
                addMessage(dataEntity, msg, ErrorLevel.Error);
            }
            // A match needs the queried sourceid value to equal the string form of the primary
            // key, for example sourceid "1001" for key 1001L.
            if (noticeIds.contains(String.valueOf(transdetail.getPkValue()))) {
                String msg = ResManager.loadKDString("已被通知认领数据不能重复通知认领", "RecNoticeClaimValidator_1", "fi-cas-opplugin");
                addMessage(dataEntity, msg, ErrorLevel.Error);
            }
        }
    }
}
