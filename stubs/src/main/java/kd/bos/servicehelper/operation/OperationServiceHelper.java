package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.BillStatusValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.host.HostSettings;
import kd.bos.host.MemoryStore;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

/**
 * Stand-in for the Cosmic platform's operation service: runs an entity's operation as the settings file binds it,
 * calling its plug-ins and validators in the platform's order, then the operation type's own effect.
 */
public class OperationServiceHelper {

    /** The same as executeOperation (the platform's other name for it). */
    public static OperationResult executeOperate(String opKey, String entityName, DynamicObject[] bills,
            OperateOption option) {
        return executeOperation(opKey, entityName, bills, option);
    }

    public static OperationResult executeOperate(String opKey, String entityName, Object[] pks,
            OperateOption option) {
        return executeOperation(opKey, entityName, pks, option);
    }

    public static OperationResult executeOperation(String opKey, String entityName, Object[] pks,
            OperateOption option) {
        List<DynamicObject> bills = new ArrayList<>();
        OperationResult result = new OperationResult();
        for (Object pk : pks) {
            DynamicObject bill = MemoryStore.get(entityName, pk);
            if (bill == null) {
                result.addErrorInfo(error(pk, entityName, "数据不存在：" + pk));
            } else {
                bills.add(bill);
            }
        }
        OperationResult run = executeOperation(opKey, entityName, bills.toArray(new DynamicObject[0]), option);
        run.getAllErrorInfo().addAll(0, result.getAllErrorInfo());
        run.setSuccess(run.isSuccess() && result.getAllErrorInfo().isEmpty());
        return run;
    }

    public static OperationResult executeOperation(String opKey, String entityName, DynamicObject[] bills,
            OperateOption option) {
        OperateOption opOption = option == null ? OperateOption.create() : option;
        JSONObject opSettings = HostSettings.operation(entityName, opKey);
        OperationResult result = new OperationResult();
        if (opSettings == null) {
            result.setSuccess(false);
            result.setMessage("operation " + opKey + " is not bound for " + entityName);
            return result;
        }
        BillEntityType type = (BillEntityType) EntityMetadataCache.getDataEntityType(entityName);
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (Object cls : list(opSettings, "plugins")) {
            AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) newInstance(cls.toString());
            plugin.initialize(type, opKey, opOption, result);
            plugin.initializeOperationResult(result);
            plugins.add(plugin);
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        plugins.forEach(p -> p.onPreparePropertys(prepare));

        String opType = opSettings.getString("type") == null ? opKey : opSettings.getString("type");
        if ("save".equals(opType)) {
            // a bill saved without a number takes one from its code rule before it is checked, as on the platform
            List<DynamicObject> billsWithStatus = new ArrayList<>();
            for (DynamicObject bill : bills) {
                if (!bill.getString("billstatus").isEmpty()) {
                    billsWithStatus.add(bill);
                }
            }
            fillBillNos(entityName, billsWithStatus);
        }
        ExtendedDataEntity[] extended = new ExtendedDataEntity[bills.length];
        for (int i = 0; i < bills.length; i++) {
            extended[i] = new ExtendedDataEntity(bills[i], i, 0);
        }
        AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs(extended);
        JSONArray allowedStatus = opSettings.getJSONArray("status");
        if (allowedStatus != null) {
            // the operation's own data-status check comes before the validators that the plug-ins add
            AbstractValidator statusValidator = new BillStatusValidator(allowedStatus.toJavaList(String.class));
            statusValidator.setEntityKey(entityName);
            statusValidator.setOperateKey(opKey);
            statusValidator.setOperationName(opSettings.getString("name") == null ? opKey : opSettings.getString("name"));
            addValidators.addValidator(statusValidator);
        }
        plugins.forEach(p -> p.onAddValidators(addValidators));
        for (Object cls : list(opSettings, "validators")) {
            addValidators.addValidator((AbstractValidator) newInstance(cls.toString()));
        }
        Set<Object> failed = new HashSet<>();
        for (AbstractValidator validator : addValidators.getValidators()) {
            List<ExtendedDataEntity> valid = new ArrayList<>();
            for (ExtendedDataEntity e : extended) {
                if (!failed.contains(e.getBillPkId())) {
                    valid.add(e);
                }
            }
            if (valid.isEmpty()) {
                break;
            }
            validator.setDataEntities(valid.toArray(new ExtendedDataEntity[0]));
            validator.setEntityKey(entityName);
            validator.setOperateKey(opKey);
            validator.setOption(opOption);
            try {
                validator.validate();
            } catch (RuntimeException ex) {
                // the platform stops the operation for the bills under check and reports the exception's message
                for (ExtendedDataEntity e : valid) {
                    result.addErrorInfo(error(e.getBillPkId(), entityName, ex.getMessage()));
                    failed.add(e.getBillPkId());
                }
                continue;
            }
            if (!validator.getValidateResult().getAllErrorInfo().isEmpty()) {
                result.getValidateResult().addValidateError(validator.getValidateResult());
            }
            for (OperateErrorInfo info : validator.getValidateResult().getAllErrorInfo()) {
                if (info.getLevel() == ErrorLevel.Error || info.getLevel() == ErrorLevel.FatalError) {
                    failed.add(info.getPkValue());
                }
            }
        }
        List<DynamicObject> passed = new ArrayList<>();
        for (ExtendedDataEntity e : extended) {
            if (!failed.contains(e.getBillPkId())) {
                passed.add(e.getDataEntity());
            }
        }
        DynamicObject[] valid = passed.toArray(new DynamicObject[0]);
        result.setSuccess(failed.isEmpty());
        if (valid.length > 0) {
            run(opKey, opType, entityName, opSettings.getString("target"), plugins, valid, result);
        }
        ReturnOperationArgs returnArgs = new ReturnOperationArgs(result);
        plugins.forEach(p -> p.onReturnOperation(returnArgs));
        if (!result.getAllErrorInfo().isEmpty()) {
            result.setSuccess(false);
        }
        return result;
    }

    private static void run(String opKey, String type, String entityName, String target,
            List<AbstractOperationServicePlugIn> plugins, DynamicObject[] valid, OperationResult result) {
        BeforeOperationArgs before = new BeforeOperationArgs(opKey, valid);
        for (AbstractOperationServicePlugIn p : plugins) {
            p.beforeExecuteOperationTransaction(before);
            if (before.isCancel()) {
                result.setSuccess(false);
                result.addErrorInfo(error(null, entityName, before.getCancelMessage()));
                return;
            }
        }
        if ("save".equals(type) || "submit".equals(type)) {
            for (DynamicObject bill : valid) {
                MemoryStore.assignIds(bill);
            }
        }
        try (TXHandle tx = TX.required(opKey)) {
            try {
                BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(opKey, valid);
                plugins.forEach(p -> p.beginOperationTransaction(begin));
                effect(type, entityName, valid, target);
                EndOperationTransactionArgs end = new EndOperationTransactionArgs(opKey, valid);
                plugins.forEach(p -> p.endOperationTransaction(end));
            } catch (RuntimeException ex) {
                tx.markRollback();
                RollbackOperationArgs rollback = new RollbackOperationArgs(opKey, valid);
                plugins.forEach(p -> p.rollbackOperation(rollback));
                result.setSuccess(false);
                result.setMessage(ex.getMessage());
                result.addErrorInfo(error(null, entityName, ex.getMessage()));
                return;
            }
        }
        List<Object> pks = new ArrayList<>();
        for (DynamicObject bill : valid) {
            pks.add(bill.getPkValue());
        }
        result.setSuccessPkIds(pks);
        for (int i = 0; i < valid.length; i++) {
            result.getBillNos().put(String.valueOf(i), valid[i].getString("billno"));
        }
        AfterOperationArgs after = new AfterOperationArgs(opKey, valid);
        plugins.forEach(p -> p.afterExecuteOperationTransaction(after));
    }

    private static void effect(String type, String entityName, DynamicObject[] bills, String target) {
        switch (type) {
            case "pushandsave":
                pushAndSave(entityName, target, bills);
                break;
            case "save":
                SaveServiceHelper.save(bills);
                break;
            case "submit":
                setStatus(bills, "B");
                break;
            case "audit":
                setStatus(bills, "C");
                break;
            case "unaudit":
                setStatus(bills, "B");
                break;
            case "unsubmit":
                setStatus(bills, "A");
                break;
            case "enable":
            case "disable":
                // the platform's enable/disable types set the data's usable status ("enable": "1" / "0") and save it
                for (DynamicObject bill : bills) {
                    bill.set("enable", "enable".equals(type) ? "1" : "0");
                }
                SaveServiceHelper.save(bills);
                break;
            case "delete":
                for (DynamicObject bill : bills) {
                    MemoryStore.remove(entityName, bill.getPkValue());
                }
                break;
            default:
                break;
        }
    }

    /** The "push and save" type: each bill pushed by the conversion rule to the settings' target, then saved. */
    private static void pushAndSave(String entityName, String target, DynamicObject[] bills) {
        List<kd.bos.entity.datamodel.ListSelectedRow> rows = new ArrayList<>();
        for (DynamicObject bill : bills) {
            rows.add(new kd.bos.entity.datamodel.ListSelectedRow(bill.getPkValue()));
        }
        kd.bos.entity.botp.runtime.PushArgs args = new kd.bos.entity.botp.runtime.PushArgs();
        args.setSourceEntityNumber(entityName);
        args.setTargetEntityNumber(target);
        args.setSelectedRows(rows);
        kd.bos.entity.botp.runtime.ConvertOperationResult pushed = kd.bos.host.Conversions.push(args,
                new kd.bos.entity.botp.runtime.ConvertOperationResult());
        if (!pushed.isSuccess()) {
            throw new kd.bos.exception.KDBizException(pushed.getMessage());
        }
        List<DynamicObject> targets = pushed.loadTargetDataObjects(null,
                EntityMetadataCache.getDataEntityType(target));
        fillBillNos(target, targets);
        SaveServiceHelper.save(targets.toArray(new DynamicObject[0]));
    }

    /** Gives each bill without a number one from its entity's code rule. */
    private static void fillBillNos(String entityName, List<DynamicObject> bills) {
        for (DynamicObject bill : bills) {
            String billNo = bill.getString("billno");
            if (billNo.trim().isEmpty()) {
                bill.set("billno", CodeRuleServiceHelper.getNumber(entityName, bill, null));
            }
        }
    }

    private static void setStatus(DynamicObject[] bills, String status) {
        for (DynamicObject bill : bills) {
            bill.set("billstatus", status);
        }
        SaveServiceHelper.save(bills);
    }

    private static OperateErrorInfo error(Object pk, String entityName, String message) {
        OperateErrorInfo info = new OperateErrorInfo("", ErrorLevel.Error, pk, entityName);
        info.setMessage(message);
        return info;
    }

    private static List<Object> list(JSONObject settings, String key) {
        JSONArray arr = settings.getJSONArray(key);
        return arr == null ? new ArrayList<>() : arr;
    }

    public static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }
}
