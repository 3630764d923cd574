/*
 * Runs platform operations on bills, by id or by loaded data, and handles failure in three ways.
 * execOperate throws a business exception carrying the collected error text.
 * execOperateWithoutThrow turns exceptions into a failed result, and executeOperate returns
 * whatever the platform returns. Every path passes the option through prepare, which supplies a
 * default option and can set the permission skip flag. decodeErrorMsg flattens a result's messages
 * and is also used by checkResult.
 */
package kd.fi.cas.helper;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 执行单据操作：失败时抛出异常或返回带错误信息的结果
 */
public class OperateServiceHelper {

    private static final Log logger = LogFactory.getLog(OperateServiceHelper.class);

    public static OperationResult execOperate(String operationKey, String entityName, Object[] ids,
            OperateOption option) {
        return execOperate(operationKey, entityName, ids, option, false);
    }

    /**
     * @param isHasRight 为 true 时跳过操作权限校验
     */
    public static OperationResult execOperate(String operationKey, String entityName, Object[] ids,
            OperateOption option, boolean isHasRight) {
        OperationResult result = OperationServiceHelper.executeOperation(operationKey, entityName, ids,
                prepare(option, isHasRight));
        // A failed result never reaches the caller here because checkResult throws instead. A
        // successful or null result is returned as it is.
        return checkResult(result);
    }

    public static OperationResult execOperate(String operationKey, String entityName, DynamicObject[] dataEntities,
            OperateOption option) {
        return execOperate(operationKey, entityName, dataEntities, option, false);
    }

    public static OperationResult execOperate(String operationKey, String entityName, DynamicObject[] dataEntities,
            OperateOption option, boolean isHasRight) {
        OperationResult result = OperationServiceHelper.executeOperation(operationKey, entityName, dataEntities,
                prepare(option, isHasRight));
        return checkResult(result);
    }

    /**
     * 执行操作，异常与失败都放在返回结果中，不抛出
     */
    public static OperationResult execOperateWithoutThrow(String operationKey, String entityName, Object[] ids,
            OperateOption option) {
        try {
            // Only runtime exceptions are caught and logged. A result that reports failure is
            // returned unchecked, so callers must test isSuccess themselves.
            return OperationServiceHelper.executeOperation(operationKey, entityName, ids, prepare(option, false));
        } catch (RuntimeException e) {
            logger.error("execOperateWithoutThrow " + operationKey + " " + entityName, e);
            return failResult(e);
        }
    }

    public static OperationResult execOperateWithoutThrow(String operationKey, String entityName,
            DynamicObject[] dataEntities, OperateOption option) {
        try {
            return OperationServiceHelper.executeOperation(operationKey, entityName, dataEntities,
                    prepare(option, false));
        } catch (RuntimeException e) {
            logger.error("execOperateWithoutThrow " + operationKey + " " + entityName, e);
            // The failed result carries only the exception message and has no per-item error
            // entries.
            return failResult(e);
        }
    }

    /**
     * 直接执行操作并返回结果
     */
    public static OperationResult executeOperate(String operationKey, String entityName, Object[] ids,
            OperateOption option) {
        // Unlike execOperate, a failed result is not turned into an exception here.
        return OperationServiceHelper.executeOperation(operationKey, entityName, ids, prepare(option, false));
    }

    /**
     * 把操作结果中的错误信息拼成一段文本
     */
    public static String decodeErrorMsg(OperationResult result) {
        if (result == null) {
            return "";
        }
        Set<String> messages = new LinkedHashSet<>();
        // Collects every error or validation message in first-seen order, dropping blanks and
        // duplicates. Two items with the same text appear once.
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            if (info.getMessage() != null && !info.getMessage().trim().isEmpty()) {
                messages.add(info.getMessage());
            }
        }
        // The result's own message is a fallback, used only when the result failed and no item
        // message was found.
        if (messages.isEmpty() && !result.isSuccess() && result.getMessage() != null) {
            messages.add(result.getMessage());
        }
        // Messages are joined with a carriage return and line feed, so messages A and B become A,
        // a line break, then B.
        return String.join("\r\n", messages);
    }

    private static OperateOption prepare(OperateOption option, boolean isHasRight) {
        OperateOption opOption = option == null ? OperateOption.create() : option;
        if (isHasRight) {
            // The flag is set on the passed option object itself, so it stays on that object for
            // any later call that reuses it.
            opOption.setVariableValue("ishasright", "true");
        }
        return opOption;
    }

    private static OperationResult checkResult(OperationResult result) {
        if (result != null && !result.isSuccess()) {
            String msg = decodeErrorMsg(result);
            // Falls back to a generic localized text, so the thrown exception never has an empty
            // message.
            if (msg.isEmpty()) {
                msg = ResManager.loadKDString("操作执行失败。", "OperateServiceHelper_0", "fi-cas-common");
            }
            throw new KDBizException(msg);
        }
        return result;
    }

    private static OperationResult failResult(RuntimeException e) {
        OperationResult result = new OperationResult();
        result.setSuccess(false);
        result.setMessage(e.getMessage());
        return result;
    }
}
