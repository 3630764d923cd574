/*
 * Reconciles bank statements with the bank journal automatically for each selected check entry.
 * For each entity, a BankVCCheckInfo is built from its org, bank account and currency plus option
 * variables: check type, date range, scheme and batch size. A check service is then created for
 * that type and run. Many-to-many checking uses a configurable check field; any other type uses
 * one-to-one checking. Missing variables fall back to defaults or are left unset.
 */
package kd.fi.cas.opplugin.checkAcct;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.opservice.AbstractBankVCCheckService;
import kd.fi.cas.business.opservice.impl.Many2ManyServiceImpl;
import kd.fi.cas.business.opservice.impl.One2OneServiceImpl;
import kd.fi.cas.business.pojo.BankVCCheckInfo;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;

/**
 * 银行存款对账自动对账：按对账账户、币别把银行对账单与银行日记账自动勾对（一对一按金额方向，多对多按核对字段）
 */
public class BankVCAutoCheckOp extends AbstractOperationServicePlugIn {

    /**
     * Only this exact check type selects the many-to-many service; every other value, including
     * the default one2one, goes to One2OneServiceImpl.
     */
    private static final String MANY_TO_MANY = "many2many";

    private static final String DATE_PATTERN = "yyyy-MM-dd";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // These three reference fields are read in the transaction handler and must be loaded for
        // idOf to see them.
        e.getFieldKeys().addAll(Arrays.asList("org", "accountbank", "currency"));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Read once, so every entity in the batch uses the same check type.
        String checkType = getVariable("checktype");
        for (DynamicObject bankCheck : e.getDataEntities()) {
            BankVCCheckInfo checkInfo = new BankVCCheckInfo();
            checkInfo.setOrgId(idOf(bankCheck.getDynamicObject("org")));
            checkInfo.setAccountBankId(idOf(bankCheck.getDynamicObject("accountbank")));
            checkInfo.setCurrencyId(idOf(bankCheck.getDynamicObject("currency")));
            // An empty or missing checktype variable falls back to one2one.
            checkInfo.setCheckType(EmptyUtil.isEmpty(checkType) ? "one2one" : checkType);
            // Both dates are parsed with the yyyy-MM-dd pattern; a missing or empty variable
            // leaves the date null.
            checkInfo.setStartDate(getDate("startdate"));
            checkInfo.setEndDate(getDate("enddate"));
            String schemeId = getVariable("checkscheme");
            // The scheme is loaded only when an id is given; Long.valueOf throws
            // NumberFormatException for text that is not a number.
            if (EmptyUtil.isNotEmpty(schemeId)) {
                checkInfo.setCheckScheme(BusinessDataServiceHelper.loadSingle(Long.valueOf(schemeId), "cas_bankcheckscheme"));
            }
            String onceCount = getVariable("oncecount");
            // Left unset when absent; Integer.parseInt throws NumberFormatException for
            // non-numeric text.
            if (EmptyUtil.isNotEmpty(onceCount)) {
                checkInfo.setOnceCount(Integer.parseInt(onceCount));
            }
            // A new service instance is created for each entity and runs the check with that
            // entity's info.
            createService(checkInfo.getCheckType()).doCheck(checkInfo);
        }
    }

    /**
     * Chooses the check service from the check type, reading any extra option the chosen service
     * needs.
     */
    private AbstractBankVCCheckService createService(String checkType) {
        if (MANY_TO_MANY.equals(checkType)) {
            String condition = getVariable("checkcondition");
            // The check field defaults to bankcheckflag when no checkcondition variable is given,
            // and the anonymous subclass returns it as the check condition.
            String checkField = EmptyUtil.isEmpty(condition) ? "bankcheckflag" : condition;
            return new Many2ManyServiceImpl() {
                @Override
                public String getCheckCondition() {
                    return checkField;
                }
            };
        }
        // Boolean.parseBoolean gives false for a missing variable, so noselecteditem is true only
        // when its value is "true", ignoring case.
        return new One2OneServiceImpl(Boolean.parseBoolean(getVariable("noselecteditem")));
    }

    private String getVariable(String name) {
        // Returns null both when there is no option and when the variable is absent, so callers
        // test only for emptiness.
        return getOption() != null && getOption().containsVariable(name) ? getOption().getVariableValue(name) : null;
    }

    private java.util.Date getDate(String name) {
        String value = getVariable(name);
        // Empty or missing values give null and are not parsed.
        return EmptyUtil.isEmpty(value) ? null : DateUtils.stringToDate(value, DATE_PATTERN);
    }

    private static Long idOf(DynamicObject obj) {
        // Null-safe, so an entity with an empty reference field yields a null id rather than
        // failing.
        return obj == null ? null : obj.getLong("id");
    }
}
