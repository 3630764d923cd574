/*
 * Wraps four remote finance service calls made when a pay bill is refunded or paid again:
 * unsettling, pay/receive settlement, re-settling the unrefunded part, and releasing locked
 * amounts on the source bill. It turns their varied return values into a Result. Each public
 * method builds its arguments and goes through invoke. invoke turns a runtime failure into code
 * "1" and hands any return value to toResult.
 */
package kd.fi.cas.business.writeback.ar;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.cas.business.writeback.ar.bean.Result;

/**
 * 付款单退款、重付时调用应收应付的核销及反写服务，统一转换为反写结果（code 为 0 表示成功）
 */
public class ArWriteBackHelper {

    private static final Log logger = LogFactory.getLog(ArWriteBackHelper.class);

    /**
     * Result code for success; toResult also compares a map's code against this text.
     */
    private static final String SUCCESS = "0";

    private static final String FAIL = "1";

    /**
     * 反核销付款单的付款核销记录
     */
    public static Result cancelSettle(DynamicObject payBill) {
        // The entity key and an array holding the single pay bill id are passed to unSettle.
        return invoke("ap", "APSettleService", "unSettle", "cas_paybill", new Long[] { payBill.getLong("id") });
    }

    /**
     * 退款收款单与付款单款核销
     */
    public static Result payRecSettle(DynamicObject payBill, DynamicObject recBill) {
        // The settled amount is the received amount plus the fee; for example, actrecamt 100 and
        // fee 2 settle 102.
        BigDecimal amount = recBill.getBigDecimal("actrecamt").add(recBill.getBigDecimal("fee"));
        return invoke("ar", "ARSettleService", "payRecSettle", payBill.getLong("id"), recBill.getLong("id"), amount);
    }

    /**
     * 部分退款时付款单未退款部分重新与应付核销
     */
    public static Result apPaySettle(DynamicObject payBill) {
        // The re-settled amount is actpayamt minus the sum of every entry's e_refundamt; for
        // example, 1000 paid with entries refunding 300 and 200 gives 500.
        BigDecimal refundAmt = BigDecimal.ZERO;
        for (DynamicObject entry : payBill.getDynamicObjectCollection("entry")) {
            refundAmt = refundAmt.add(entry.getBigDecimal("e_refundamt"));
        }
        BigDecimal amount = payBill.getBigDecimal("actpayamt").subtract(refundAmt);
        return invoke("ap", "APSettleService", "paySettle", payBill.getLong("id"), amount);
    }

    /**
     * 源单为财务应付单、财务应收单的付款单退款、重付时反写源单（释放锁定金额）
     */
    public static Result writerBackAP(DynamicObject payBill) {
        // The whole bill object is passed to the service rather than its id.
        return invoke("ap", "apDisposer", "dispose4Refund", payBill);
    }

    private static Result invoke(String app, String service, String method, Object... args) {
        Object ret;
        try {
            // A runtime exception becomes a failed Result carrying the exception message, so
            // callers check the code instead of catching.
            ret = DispatchServiceHelper.invokeBizService("fi", app, service, method, args);
        } catch (RuntimeException e) {
            logger.error(String.format("调用 %s.%s 失败", service, method), e);
            return result(FAIL, e.getMessage());
        }
        return toResult(ret);
    }

    private static Result toResult(Object ret) {
        // A null return is treated as success, as is any type not handled below.
        if (ret == null) {
            return result(SUCCESS, null);
        }
        if (ret instanceof Result) {
            return (Result) ret;
        }
        if (ret instanceof Boolean) {
            return (Boolean) ret ? result(SUCCESS, null) : result(FAIL, null);
        }
        if (ret instanceof OperationResult) {
            OperationResult operationResult = (OperationResult) ret;
            if (operationResult.isSuccess()) {
                return result(SUCCESS, null);
            }
            List<OperateErrorInfo> errors = operationResult.getAllErrorInfo();
            // The first error info's message takes precedence over the overall result message.
            String message = errors.isEmpty() ? operationResult.getMessage() : errors.get(0).getMessage();
            return result(FAIL, message);
        }
        if (ret instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) ret;
            Object success = map.get("success");
            Object code = map.get("code");
            Object message = map.get("message") != null ? map.get("message") : map.get("errorInfo");
            // In a map, an explicit success flag decides first; without one, a missing code or
            // code "0" means success. For example, {code=1, errorInfo=x} gives FAIL with text x,
            // because message is absent and errorInfo is used instead.
            boolean isSuccess = success != null ? Boolean.parseBoolean(String.valueOf(success))
                    : code == null || SUCCESS.equals(String.valueOf(code));
            return result(isSuccess ? SUCCESS : FAIL, message == null ? null : String.valueOf(message));
        }
        return result(SUCCESS, null);
    }

    private static Result result(String code, String errorInfo) {
        Result result = new Result();
        result.setCode(code);
        result.setErrorInfo(errorInfo);
        return result;
    }
}
