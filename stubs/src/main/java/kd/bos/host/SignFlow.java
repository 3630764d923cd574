package kd.bos.host;

import java.lang.reflect.Constructor;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.sign.ISignExecutor;

/**
 * Part of the host stand-in: the platform's sign step, as a list's sign button runs a sign executor. The executor is
 * created on the bills picked in the list (its first constructor argument; the others are handed over from JSON),
 * then: prepareSignData (the ids to sign), the user's signature (taken as given), doSignOperation on the signed ids,
 * and doSignOperateSuccess with the ids the operation passed, or doSignOperateFailed where it passed none or threw.
 * Called from the runner: Runner call kd.bos.host.SignFlow run DATA.json '["EXECUTOR", "ENTITY", [ids], [args]]'
 * (a fifth argument false: the signature fails).
 */
public final class SignFlow {

    private SignFlow() {
    }

    /** Runs the sign step and returns what the list shows: the signed ids, the operation's result, the errors. */
    public static Map<String, Object> run(String executorClass, String billEntity, List<Long> billIds,
            JSONArray otherArgs) throws Exception {
        return run(executorClass, billEntity, billIds, otherArgs, true);
    }

    /**
     * The same, where the user's signature may fail (signed false: the certificate refused or the user cancelled):
     * then the platform calls doSignOperateFailed and no sign operation runs.
     */
    public static Map<String, Object> run(String executorClass, String billEntity, List<Long> billIds,
            JSONArray otherArgs, boolean signed) throws Exception {
        DynamicObject[] loaded = BusinessDataServiceHelper.load(billIds.toArray(),
                kd.bos.entity.EntityMetadataCache.getDataEntityType(billEntity));
        List<DynamicObject> bills = new ArrayList<>(Arrays.asList(loaded));
        ISignExecutor executor = create(executorClass, bills, otherArgs == null ? new JSONArray() : otherArgs);

        Map<String, Object> out = new LinkedHashMap<>();
        out.put("executor", executor.getId());
        List<Object> signIds = executor.prepareSignData();
        out.put("signedIds", signIds);
        if (signIds == null || signIds.isEmpty() || !signed) {
            executor.doSignOperateFailed(new IllegalStateException(signed ? "nothing to sign" : "signature failed"));
            out.put("signFailed", Boolean.TRUE);
            out.put("errorMessage", executor.getErrorMessage());
            return out;
        }
        OperationResult result;
        try {
            result = executor.doSignOperation(signIds, OperateOption.create());
        } catch (RuntimeException e) {
            executor.doSignOperateFailed(e);
            out.put("operationError", e.getMessage());
            out.put("errorMessage", executor.getErrorMessage());
            return out;
        }
        List<Object> successIds = result.getSuccessPkIds() == null ? new ArrayList<>() : result.getSuccessPkIds();
        List<String> messages = new ArrayList<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            messages.add(info.getMessage());
        }
        if (messages.isEmpty() && !result.isSuccess() && result.getMessage() != null) {
            messages.add(result.getMessage());
        }
        out.put("operationSuccessIds", successIds);
        out.put("operationMessages", messages);
        if (successIds.isEmpty()) {
            executor.doSignOperateFailed(new IllegalStateException(String.join("; ", messages)));
        } else {
            executor.doSignOperateSuccess(successIds);
        }
        out.put("errorMessage", executor.getErrorMessage());
        return out;
    }

    private static ISignExecutor create(String executorClass, List<DynamicObject> bills, JSONArray otherArgs)
            throws Exception {
        Class<?> cls = Class.forName(executorClass);
        for (Constructor<?> c : cls.getConstructors()) {
            if (c.getParameterCount() != otherArgs.size() + 1 || c.getParameterTypes()[0] != List.class) {
                continue;
            }
            Type[] types = c.getGenericParameterTypes();
            Object[] values = new Object[types.length];
            values[0] = bills;
            for (int i = 1; i < types.length; i++) {
                Object arg = otherArgs.get(i - 1);
                values[i] = arg == null ? null : pkValues(JSON.parseObject(JSON.toJSONString(arg), types[i]));
            }
            return (ISignExecutor) c.newInstance(values);
        }
        throw new NoSuchMethodException(executorClass + " has no constructor (List, " + otherArgs.size()
                + " more arguments)");
    }

    /** Whole numbers in an untyped list are bill ids: the platform hands them over as Long. */
    private static Object pkValues(Object value) {
        if (!(value instanceof List)) {
            return value;
        }
        List<Object> out = new ArrayList<>();
        for (Object o : (List<?>) value) {
            out.add(o instanceof Integer || o instanceof java.math.BigInteger ? ((Number) o).longValue() : o);
        }
        return out;
    }
}
