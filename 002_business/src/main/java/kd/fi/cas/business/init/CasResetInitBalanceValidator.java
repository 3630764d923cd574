/*
 * Validates a request to reset a funds organization's initial balances for one period, adding
 * error messages to each entity that fails. For each entity it reads the organization's cash
 * management init record and compares the chosen reset period with that record's start and current
 * periods. It then loads the organization's record from cas_rec_edc and hands it to validateInfo
 * for the bank reconciliation check. The checks do not stop at the first failure, so one entity
 * can collect several messages.
 */
package kd.fi.cas.business.init;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * @desc: 重置校验
 */

public class CasResetInitBalanceValidator extends AbstractValidator {

    /**
     * resetinitbalperiod must be in the loaded property set, or validate cannot read it from each
     * data entity.
     */
    @Override
    public Set<String> preparePropertys() {
        final Set<String> selector = super.preparePropertys();
        selector.add("resetinitbalperiod");
        return selector;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject org = (DynamicObject) dataEntity.getValue("org");
            // The init record is fetched once per entity by organization id, so entities from
            // different organizations are each checked against their own start and current
            // periods.
            DynamicObject cashMgtInit = PeriodHelper.getCashMgtInit(org.getPkValue());
            DynamicObject currentPeriod = cashMgtInit.getDynamicObject("currentperiod");
            DynamicObject startPeriod = cashMgtInit.getDynamicObject("startperiod");
            DynamicObject resetPeriod = (DynamicObject) dataEntity.getValue("resetinitbalperiod");

            // The two period checks are independent: a reset period equal to both the start and
            // the current period gets only this message, while one equal to the start period but
            // not the current period gets both.
            if (PeriodHelper.equal(resetPeriod, startPeriod)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("当前重置期间为出纳启用期间，如需修改初始余额，请到出纳初始化菜单反初始化修改。",
                        "CasResetInitBalanceValidator_3", "fi-cas-business"));
            }

            if (!PeriodHelper.equal(resetPeriod, currentPeriod)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("资金组织当前期间已变化，请确认重置期间是否正确，如需继续请先反结账使得当前期间与重置期间相同，或者针对最新当前期间进行初始余额重置。",
                        "CasResetInitBalanceValidator_0", "fi-cas-business"));
            }
            // The filter matches on organization only; validateInfo accepts an empty result and
            // then adds no error.
            QFilter filterRecEdc = new QFilter("org", "=", org.getPkValue());
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("cas_rec_edc", "id, recperiod, startperiod", new QFilter[]{filterRecEdc});
            validateInfo(dataEntity, dynamicObject, resetPeriod, org);
        }
    }

    /**
     * Adds an error only when all of these hold: a cas_rec_edc record exists, the reset period is
     * on or after its recperiod, and cas_rec_init has at least one row for this organization whose
     * initperiod is the reset period and whose isfinishinit is true.
     */
    private void validateInfo(ExtendedDataEntity dataEntity, DynamicObject dynamicObject, DynamicObject resetPeriod, DynamicObject org) {
        if (EmptyUtil.isEmpty(dynamicObject)) {
            return;
        }
        DynamicObject recPeriod = dynamicObject.getDynamicObject("recperiod");
        // A reset period earlier than recperiod returns without querying cas_rec_init, so the
        // reconciliation check does not apply to it.
        if (!(PeriodHelper.after(resetPeriod, recPeriod) || PeriodHelper.equal(resetPeriod, recPeriod))) {
            return;
        }
        QFilter qFilterRec = new QFilter("org", "=", org.getPkValue())
                .and(new QFilter("initperiod", "=", resetPeriod.getPkValue()))
                .and(new QFilter("isfinishinit", "=", true));
        DynamicObjectCollection recInitDynamic = QueryServiceHelper.query("cas_rec_init", "id", new QFilter[]{qFilterRec}, null);
        if (EmptyUtil.isNoEmpty(recInitDynamic)) {
            addErrorMessage(dataEntity, ResManager.loadKDString("重置期间已启用银企对账并结束对账初始化，不允许重置初始余额。如需继续请删除对账初始化记录。",
                    "CasResetInitBalanceValidator_2", "fi-cas-business"));
        }
    }
}
