/*
 * Runs a source-bill write-back check for a cashier bill and turns a failed check into a business
 * exception. writeBackValidate reads the bill's sourcebilltype, builds a task through
 * WriteBackTaskHelper, creates a fresh instance of the given consumer class and lets it consume
 * the task. Whatever the consumer returns goes to WriteBackResultDeal, which throws only when that
 * value is an unsuccessful OperationResult.
 */
package kd.fi.cas.business.writeback;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.business.writeback.task.WriteBackTask;
import kd.fi.cas.helper.CasHelper;

/**
 * 反写校验：调用源单的反写校验服务，校验不通过时抛出源单返回的错误信息
 */
public class WriteBackValidateHelper {

    private static final Log logger = LogFactory.getLog(WriteBackValidateHelper.class);

    /**
     * 按单据的源单类型执行反写校验
     *
     * @param bill 目标单据（出纳单据）
     * @param operation 反写校验操作
     * @param consumer 反写消费者
     */
    public static <T extends WriteBackTaskConsumer> void writeBackValidate(DynamicObject bill,
            WriteBackOperateEnum operation, Class<T> consumer) {
        String sourceEntityKey = bill.getString("sourcebilltype");
        // A bill without a source bill type has nothing to check, so validation passes without
        // building a task.
        if (CasHelper.isEmpty(sourceEntityKey)) {
            return;
        }
        WriteBackTask task = WriteBackTaskHelper.createTask(bill, sourceEntityKey, operation, consumer, null);
        WriteBackTaskConsumer instance;
        try {
            // A new consumer is created reflectively on each call, so the class needs an
            // accessible no-argument constructor; reflection failures are wrapped in
            // IllegalStateException.
            instance = consumer.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        Object result = instance.consumeTask(task);
        WriteBackResultDeal(bill, result, sourceEntityKey, operation);
    }

    /**
     * 处理反写校验结果：结果为操作结果且不成功时抛出错误信息
     */
    public static void WriteBackResultDeal(DynamicObject bill, Object result, String sourceEntityKey,
            WriteBackOperateEnum operation) {
        // A result of any other type, including null, counts as a pass.
        if (!(result instanceof OperationResult)) {
            return;
        }
        OperationResult operationResult = (OperationResult) result;
        if (operationResult.isSuccess()) {
            return;
        }
        // The message is chosen in priority order: the first validation error's first detailed
        // error info, else that error's own message, then the first operation error info, then the
        // result's message. The generic localized text is used only when all of these are empty.
        String message = ResManager.loadKDString("上游单据反写校验异常", "WriteBackTaskHelper_0", "fi-cas-business");
        List<ValidateResult> validateErrors = operationResult.getValidateResult().getValidateErrors("");
        if (validateErrors != null && !validateErrors.isEmpty()) {
            message = validateErrors.get(0).getMessage();
            List<OperateErrorInfo> allErrorInfo = validateErrors.get(0).getAllErrorInfo();
            if (allErrorInfo != null && !allErrorInfo.isEmpty()) {
                message = allErrorInfo.get(0).getMessage();
            }
        } else if (!operationResult.getAllErrorInfo().isEmpty()) {
            message = operationResult.getAllErrorInfo().get(0).getMessage();
        } else if (CasHelper.isNotEmpty(operationResult.getMessage())) {
            message = operationResult.getMessage();
        }
        logger.info(String.format("反写校验不通过，单据：%s，源单标识：%s，操作：%s，信息：%s", bill.getString("billno"),
                sourceEntityKey, operation.getValue(), message));
        throw new KDBizException(message);
    }
}
