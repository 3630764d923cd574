/*
 * Works out the cashier payment date of a payment bill and sets the paid status and
 * partial-payment flags on a payment application. confirmPayDate chooses a date in a fixed order:
 * the user's date or the org's pay-date rule first, then the expected date, then the paydate field
 * for one source type, and a business finish date overrides all of them. The two status methods
 * only read the status sets they are given and write string flags onto the application record.
 */
package kd.fi.cas.payment;

import java.util.Date;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.enums.PayApplyPayStatusEnum;
import kd.fi.cas.enums.SysParamCs1046Enum;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.util.DateUtils;

/**
 * 付款相关的公共处理：出纳付款日期、付款申请单的部分付款与付款状态
 */
public class PaymentPayHelper {

    private static final Log logger = LogFactory.getLog(PaymentPayHelper.class);

    private PaymentPayHelper() {
    }

    /**
     * 确认出纳付款日期：
     * 付款确认项含付款日期时取用户录入的付款日期，否则按组织的付款日取值参数（期望付款日、业务日期、系统日期、审核日期）；
     * 仍为空时取期望付款日；下游传入业务完成日期时以其为准
     *
     * @param payBill    付款单
     * @param cs1046     参数cs1046付款确认项
     * @param params     操作参数
     * @param paydateMap 组织id -> 付款日取值参数
     * @return 付款日期
     */
    public static Date confirmPayDate(DynamicObject payBill, String cs1046, Map<String, String> params, Map<String, Object> paydateMap) {
        Date payDate = null;
        // contains is a substring test on the cs1046 text, so the user-entered date is used
        // whenever the PAYDATE value appears anywhere in it.
        if (cs1046 != null && cs1046.contains(SysParamCs1046Enum.PAYDATE.getValue())) {
            // A missing or blank paydate parameter leaves payDate null, and the fallback below
            // then supplies it.
            Object payDateObj = params == null ? null : params.get("paydate");
            if (payDateObj != null && StringUtils.isNotBlank(payDateObj.toString())) {
                payDate = DateUtils.stringToDate(payDateObj.toString(), "yyyy-MM-dd HH:mm:ss");
            }
        } else {
            DynamicObject org = payBill.getDynamicObject("org");
            // The map is keyed by the org id as text; a missing org, map or entry means expectdate
            // is used.
            Object value = org == null || paydateMap == null ? null : paydateMap.get(org.getString("id"));
            String paydateStr = value == null ? "expectdate" : value.toString();
            // The rule value picks the bill field, e.g. "auditdate" uses the audit date, and any
            // unknown value falls to the expected date.
            switch (paydateStr) {
                case "bizdate":
                    payDate = payBill.getDate("bizdate");
                    break;
                case "sysdate":
                    payDate = new Date();
                    break;
                case "auditdate":
                    payDate = payBill.getDate("auditdate");
                    break;
                case "expectdate":
                default:
                    payDate = payBill.getDate("expectdate");
                    break;
            }
        }
        if (payDate == null) {
            payDate = payBill.getDate("expectdate");
            // Only for source type fca_transupbill (compared case-insensitively) does the bill's
            // own paydate field serve as the last fallback.
            if (payDate == null && "fca_transupbill".equalsIgnoreCase(payBill.getString("sourcebilltype"))) {
                payDate = payBill.getDate("paydate");
            }
        }
        // A bizFinishDate parameter replaces whatever was chosen above; it is parsed as
        // yyyy-MM-dd, so the time part is dropped.
        if (params != null && CasHelper.isNotEmpty(params.get("bizFinishDate"))) {
            logger.info("bizFinishDate is that:" + params.get("bizFinishDate"));
            payDate = DateUtils.stringToDate(params.get("bizFinishDate"), "yyyy-MM-dd");
        }
        return payDate;
    }

    /**
     * 付款申请单的部分付款标记和退单标记：
     * 已有付款金额且付款明细未全部付款成功时为部分付款；存在作废/退单的付款明细时标记退单
     *
     * @param payApplyData 付款申请单
     * @param status       付款明细的付款状态（已转换为付款申请单付款状态）
     * @param isPartPay    是否有付款明细已付款
     * @param existReject  是否存在作废/退单的付款明细
     */
    public static void setPartPay(DynamicObject payApplyData, Set<String> status, boolean isPartPay, boolean existReject) {
        // A null or empty status set counts as not all successful.
        boolean allSuccess = status != null && !status.isEmpty()
                && status.stream().allMatch(s -> PayApplyPayStatusEnum.SUCCESS.getValue().equals(s));
        // e.g. isPartPay true with statuses {SUCCESS, NOTPAYING} gives partpay "1", while all
        // SUCCESS gives "0".
        boolean partPay = isPartPay && !allSuccess;
        payApplyData.set("partpay", partPay ? "1" : "0");
        // Both flags are stored as the strings "1" and "0", not as booleans.
        payApplyData.set("backbillflag", existReject ? "1" : "0");
    }

    /**
     * 付款申请单表头付款状态：有效付款明细全部付款成功时为已付款，否则为未付款
     *
     * @param payApplyData 付款申请单
     * @param paidStatus   有效付款明细的付款状态（已转换为付款申请单付款状态）
     */
    public static void setPaidStatus(DynamicObject payApplyData, Set<String> paidStatus) {
        // An empty or null set, or any status other than SUCCESS, leaves the header as NOTPAYING.
        boolean allSuccess = paidStatus != null && !paidStatus.isEmpty()
                && paidStatus.stream().allMatch(s -> PayApplyPayStatusEnum.SUCCESS.getValue().equals(s));
        payApplyData.set("paidstatus", allSuccess ? PayApplyPayStatusEnum.SUCCESS.getValue()
                : PayApplyPayStatusEnum.NOTPAYING.getValue());
    }
}
