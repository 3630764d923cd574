/*
 * Runs submit checks for agent-pay bills that depend on org-level settings. Parameters tm018 and
 * cs103 and each org's current cash period are loaded once for all orgs in the batch. Each bill is
 * then checked for a settle type or delegating org, for a business date not before the period
 * start, and, on the bei channel, for payee bank province and city data. Payer bank accounts of
 * orgs whose tm018 value is 0 are gathered per org across the loop, and a single permission check
 * over them after the loop throws, rejecting the whole batch when it fails.
 */
package kd.fi.cas.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.fi.cas.business.errorcode.AgentPayErrorCode;
import kd.fi.cas.business.errorcode.CasErrorCode;
import kd.fi.cas.business.errorcode.PaymentErrorCode;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.CountryHelper;
import kd.fi.cas.helper.ExtendConfigHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.EmptyUtil;

public class AgentPayBillSubmitValidator extends AbstractValidator {
    @Override
    public void validate() {
        CasErrorCode casErrorCode = new CasErrorCode();
        // A set, so each org is queried once even when many bills share it.
        Set<Long> orgIdList = Arrays.stream(this.dataEntities).map(c -> c.getDataEntity().getDynamicObject("org").getLong("id")).collect(Collectors.toSet());
        Map<String, Integer> params = SystemParameterHelper.getBatchTm018(new ArrayList<>(orgIdList));
        // Org id to the payer bank account ids collected for the account-permission check after
        // the loop.
        Map<Long, Set<Long>> checkMap = new HashMap<>(16);

        Map<String, Object> orgParamMap = new HashMap<>();
        Map<Long, DynamicObject> casInitMap = new HashMap<>();
        if (EmptyUtil.isNoEmpty(orgIdList)) {
            orgParamMap = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList(orgIdList), "cs103");

            casInitMap = SystemStatusCtrolHelper.getCurrentPeriod(orgIdList);
        }
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();

            AgentPayErrorCode agentPayErrorCode = new AgentPayErrorCode();

            //校验规则按组织校验
            Long orgId = info.getDynamicObject("org").getLong("id");
            // Only orgs whose tm018 value is 0 have their payer accounts collected for the
            // permission check.
            boolean tm018 = params.get(String.valueOf(orgId)) == 0;
            if (tm018) {

                DynamicObject accountBank = info.getDynamicObject("payeracctbank");
                if (null != accountBank) {
                    if (checkMap.get(orgId) == null) {
                        Set<Long> accountBankIdList = new HashSet<>();
                        accountBankIdList.add(accountBank.getLong("id"));
                        checkMap.put(orgId, accountBankIdList);
                    } else {
                        Set<Long> accountBankIdList = checkMap.get(orgId);
                        accountBankIdList.add(accountBank.getLong("id"));
                        checkMap.put(orgId, accountBankIdList);
                    }
                }
            }

            Object settleType = info.get("settletype");

            Object delegOrg = info.get("delegorg");

            // Fails only when both are empty; a delegating org alone is enough.
            if (CasHelper.isEmpty(settleType) && CasHelper.isEmpty(delegOrg)) {
                this.addErrorMessage(dataEntity,
                        String.format(new PaymentErrorCode().BILL_CANNOT_NULL().getMessage(), ResManager.loadKDString("结算方式", "PaymentSubmitImpl_8", "fi-cas-business", new Object[0])));

            }

            DynamicObject org = info.getDynamicObject("org");
            if (EmptyUtil.isNoEmpty(org) && EmptyUtil.isNoEmpty(orgId)) {

                Date bizDate = info.getDate("bizDate");
                Object orgParam = orgParamMap.get(String.valueOf(orgId));

                DynamicObject casInit = casInitMap.get(orgId);

                // Uses the org's current period, or when it is unset and isInitOnlySet() is true,
                // the start period; otherwise there is no period and the date check is skipped.
                DynamicObject currentperiod = EmptyUtil.isEmpty(casInit) ? null : (EmptyUtil.isEmpty(casInit.getDynamicObject("currentperiod")) ? null : casInit.getDynamicObject("currentperiod"));
                if (currentperiod == null && !EmptyUtil.isEmpty(casInit)) {

                    if (ExtendConfigHelper.isInitOnlySet()) {

                        currentperiod = casInit.getDynamicObject("startperiod");
                    }
                }

                Date beginDate = currentperiod == null ? null : currentperiod.getDate("beginDate");

                // Runs only when cs103 is set and false and both dates exist; e.g. a business date
                // a day before the period's beginDate fails.
                if (EmptyUtil.isNoEmpty(orgParam) && (!(Boolean) orgParam) && EmptyUtil.isNoEmpty(bizDate) && EmptyUtil.isNoEmpty(beginDate)) {

                    if (bizDate.before(beginDate)) {
                        // Reported through exceptionProcess, which also marks the whole validation
                        // result unsuccessful.
                        this.exceptionProcess(dataEntity, new KDBizException(agentPayErrorCode.BIZDATE_BEFORE_CURRENTPERIOD(), new Object[0]), ErrorLevel.Error);
                        // Skips the bank-channel checks for this bill.
                        continue;
                    }
                }

            }

            String paymentChannel = info.getString("paymentchannel");
            // Compared case-insensitively.
            if("bei".equalsIgnoreCase(paymentChannel)){
                DynamicObjectCollection entryDoc = info.getDynamicObjectCollection("entry");

                if(entryDoc != null && entryDoc.size() > 0){
                    for (DynamicObject entryDo : entryDoc) {
                        String beBankNumber = entryDo.getString("payeebanknumber");
                        // Entries without a payee bank number are not checked.
                        if(!EmptyUtil.isEmpty(beBankNumber)){
                            DynamicObject country = entryDo.getDynamicObject("reccountry");
                            boolean isChinaMainland = CountryHelper.isChina(country);

                            String provinceTxt = entryDo.getString("recprovince");
                            String cityTxt = entryDo.getString("reccity");
                            // For mainland China both province and city are required; elsewhere
                            // only the city is.
                            if (isChinaMainland) {
                                if (!EmptyUtil.isEmpty(provinceTxt) && !EmptyUtil.isEmpty(cityTxt)) {
                                    continue;
                                }else {
                                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("操作失败，收款行行号【%1$s】的省份（银企）、城市（银企）信息不完善，请到【行名行号】及时维护。", "AgentPayBillSubmint_Err00", "fi-cas-opplugin", new Object[0]),beBankNumber));
                                }
                            }else{
                                if (EmptyUtil.isEmpty(cityTxt)) {
                                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("操作失败，收款行行号【%1$s】的城市（银企）信息不完善，请到【行名行号】及时维护。", "AgentPayBillSubmint_Err01", "fi-cas-opplugin", new Object[0]),beBankNumber));
                                }
                            }
                        }
                    }
                }
            }
        }
        // Runs once after every bill is checked; a failure throws and rejects the whole batch
        // instead of adding a per-bill message.
        if (!AccountBankHelper.batchCanUseAccount(checkMap)) {
            throw new KDBizException(casErrorCode.ORG_NOT_ACCTAUTH(), new Object[0]);
        }
    }

    /**
     * Adds the exception's message at the given level and sets the validation result to failed.
     */
    protected void exceptionProcess(ExtendedDataEntity dataEntity, Exception e, ErrorLevel error) {
        this.addMessage(dataEntity, e.getMessage(), error);
        this.getValidateResult().setSuccess(false);
    }
}
