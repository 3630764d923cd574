/*
 * Supplies the error codes that payment bill checks raise, one method per broken rule. The rules
 * cover a wrong bill status for submit, delete, audit, pay or cancel-pay, a blocked payer account
 * or supplier, and bills that may not be committed to the bank-enterprise link. Every method
 * passes a fixed code string and a localized message to ErrorCodeUtils.create and returns the
 * result. Each message is loaded through ResManager.loadKDString with a key of the form
 * PaymentErrorCode_n in the project fi-cas-business, with the Chinese text given beside the key.
 * No fields are kept, so calls share no state and need no order.
 */
package kd.fi.cas.business.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * All methods are instance methods, so callers reach them through an object. The message lookup
 * runs again on every call because no result is stored.
 */
public class PaymentErrorCode extends BillErrorCode {

	/**
	 * As in most methods, the code string equals the method name, but callers see only the string,
	 * so renaming the method alone changes nothing for them. The message forbids entering payment
	 * bills dated before the current period.
	 */
	public ErrorCode BIZDATE_BEFORE_CURRENTPERIOD() {
		return ErrorCodeUtils.create("BIZDATE_BEFORE_CURRENTPERIOD",
				ResManager.loadKDString(
						"不允许录入当前期间之前的付款单！", "PaymentErrorCode_0", "fi-cas-business"));

	}

	/**
	 * Raised when the amount payable would exceed the unlocked amount of the matching upstream
	 * entry.
	 */
	public ErrorCode ACTPAYAMT_LESSTHAN_UNLOCKAMT() {
		return ErrorCodeUtils.create("ACTPAYAMT_LESSTHAN_UNLOCKAMT",
				ResManager.loadKDString(
						"应付金额不能超过上游对应分录未锁定金额！", "PaymentErrorCode_1", "fi-cas-business"));
	}

	public ErrorCode FINAPBILL_NOTEXIST() {
		return ErrorCodeUtils.create("FINAPBILL_NOTEXIST",
				ResManager.loadKDString("财务应付单不存在！", "PaymentErrorCode_2", "fi-cas-business"));
	}

	public ErrorCode STATUS_CANNOT_SUBMIT() {
		return ErrorCodeUtils.create("STATUS_CANNOT_SUBMIT",
				ResManager.loadKDString(
						"只有暂存状态的单据允许提交。", "PaymentErrorCode_3", "fi-cas-business"));
	}

	public ErrorCode EXPECTDEALTIME_BEFORE_CURDATE() {
		return ErrorCodeUtils.create("EXPECTDEALTIME_BEFORE_CURDATE",
				ResManager.loadKDString(
						"期望交易日期要求必须大于等于当前日期！", "PaymentErrorCode_4", "fi-cas-business"));
	}

	public ErrorCode PAYEE_PAYER_NOTSAME() {
		return ErrorCodeUtils.create("PAYEE_PAYER_NOTSAME",
				ResManager.loadKDString(
						"收款人与付款人相同的业务用转款单实现！", "PaymentErrorCode_5", "fi-cas-business"));
	}

	/**
	 * The message has two positional placeholders, %1$s for the bank account and %2$s for the
	 * payment limit. They are not filled here, so whoever shows the text must format it with those
	 * two values in that order. This variant is for submit; ACCTBANK_OVER_MAXAMT below uses the
	 * same placeholders for committing to the bank-enterprise link.
	 */
	public ErrorCode ACCTBANK_OVER_MAXAMT_SUBMIT() {
		return ErrorCodeUtils.create("ACCTBANK_OVER_MAXAMT_SUBMIT",
				ResManager.loadKDString(
						"银行账户：%1$s超过支付限额：%2$s，不能提交！", "PaymentErrorCode_6",
						"fi-cas-business"));
	}

	/**
	 * Covers a frozen payer account at submit time; a closed account has its own code just below.
	 */
	public ErrorCode ACCOUNT_CANNOT_SUBMIT() {
		return ErrorCodeUtils.create("ACCOUNT_CANNOT_SUBMIT",
				ResManager.loadKDString(
						"冻结状态的付款方账户不能提交付款。", "PaymentErrorCode_50",
						"fi-cas-business"));
	}
	
	/**
	 * The code string is ACCOUNT_CLOSED, not the method name, so a caller matching on the code
	 * must compare against ACCOUNT_CLOSED.
	 */
	public ErrorCode ACCOUNT_CLOSED_SUBMIT() {
		return ErrorCodeUtils.create("ACCOUNT_CLOSED",
				ResManager.loadKDString(
						"已销户状态的付款方账户不能提交付款。", "PaymentErrorCode_51",
						"fi-cas-business"));
	}

	public ErrorCode STATUS_CANNOT_DELETE() {
		return ErrorCodeUtils.create("STATUS_CANNOT_DELETE",
				ResManager.loadKDString(
						"只有暂存状态的单据允许删除。", "PaymentErrorCode_7", "fi-cas-business"));
	}

	public ErrorCode HASSRCBILL_CANNOT_DELETE() {
		return ErrorCodeUtils.create("HASSRCBILL_CANNOT_DELETE",
				ResManager.loadKDString(
						"由收款单生成的付款单，不能删除！", "PaymentErrorCode_8", "fi-cas-business"));
	}

	public ErrorCode STATUS_CANNOT_AUDIT() {
		return ErrorCodeUtils.create("STATUS_CANNOT_AUDIT",
				ResManager.loadKDString(
						"只有已提交状态的单据允许审核。", "PaymentErrorCode_9", "fi-cas-business"));
	}

	public ErrorCode STATUS_CANNOT_UNAUDIT() {
		return ErrorCodeUtils.create("STATUS_CANNOT_UNAUDIT",
				ResManager.loadKDString(
						"只有已审核状态的单据允许反审核。", "PaymentErrorCode_10",
						"fi-cas-business"));
	}

	public ErrorCode STATUS_CANNOT_PAY() {
		return ErrorCodeUtils.create("STATUS_CANNOT_PAY",
				ResManager.loadKDString(
						"只有已审核状态的单据允许付款。", "PaymentErrorCode_11", "fi-cas-business"));
	}

	public ErrorCode STATUS_CANNOT_CANCELPAY() {
		return ErrorCodeUtils.create("STATUS_CANNOT_CANCELPAY",
				ResManager.loadKDString(
						"只有已付款状态的单据允许取消付款。", "PaymentErrorCode_12",
						"fi-cas-business"));
	}

	/**
	 * The message says that cancelling payment for a bank payroll bill that was sent back requires
	 * the bill to be in bank-enterprise processing status.
	 */
	public ErrorCode STATUS_CANNOT_CANCELPAY_BITBACK() {
		return ErrorCodeUtils.create("STATUS_CANNOT_CANCELPAY_BITBACK",
				ResManager.loadKDString(
						"银行代发单打回取消付款必须是银企处理中状态的单据！",
						"PaymentErrorCode_13", "fi-cas-business"));

	}

	public ErrorCode COMMITBE_CANNOT_CANCELPAY() {
		return ErrorCodeUtils.create("COMMITBE_CANNOT_CANCELPAY",
				ResManager.loadKDString(
						"提交银企的，不能取消付款！", "PaymentErrorCode_14", "fi-cas-business"));

	}

	public ErrorCode DESTBILL_CANNOT_CANCELPAY() {
		return ErrorCodeUtils.create("DESTBILL_CANNOT_CANCELPAY",
				ResManager.loadKDString(
						"下游已收款的单据不能取消付款！", "PaymentErrorCode_15", "fi-cas-business"));
	}

	public ErrorCode STATUS_CANNOT_COMMITBE() {
		return ErrorCodeUtils.create("STATUS_CANNOT_COMMITBE",
				ResManager.loadKDString(
						"只有已审核状态的单据允许提交银企！", "PaymentErrorCode_16",
						"fi-cas-business"));
	}

	public ErrorCode MINUS_CANNOT_COMMITBE() {
		return ErrorCodeUtils.create("MINUS_CANNOT_COMMITBE",
				ResManager.loadKDString(
						"付款金额必须大于零！", "PaymentErrorCode_17", "fi-cas-business"));
	}

	public ErrorCode TRANSDETAILGEN_CANNOT_COMMITBE() {
		return ErrorCodeUtils.create("TRANSDETAILGEN_CANNOT_COMMITBE",
				ResManager.loadKDString(
						"由交易明细生成的付款单，不能提交银企！", "PaymentErrorCode_18",
						"fi-cas-business"));
	}

	public ErrorCode ACCTBANK_NOTSET_BEINTERFACE() {
		return ErrorCodeUtils.create("ACCTBANK_NOTSET_BEINTERFACE",
				ResManager.loadKDString(
						"付款账户没有设置银行接口，不能提交银企！", "PaymentErrorCode_19",
						"fi-cas-business"));
	}

	public ErrorCode SETTLETYPE_HAS_THROUGHBE() {
		return ErrorCodeUtils.create("SETTLETYPE_HAS_THROUGHBE",
				ResManager.loadKDString(
						"本单选择的支付渠道不支持提交银企付款", "PaymentErrorCode_20",
						"fi-cas-business"));
	}

	public ErrorCode ACCTBANK_IS_READONLY() {
		return ErrorCodeUtils.create("ACCTBANK_IS_READONLY",
				ResManager.loadKDString(
						"仅开通查询的银行账户，不能提交银企", "PaymentErrorCode_21", "fi-cas-business"));
	}

	public ErrorCode ACCTBANK_OVER_MAXAMT() {
		return ErrorCodeUtils.create("ACCTBANK_OVER_MAXAMT",
				ResManager.loadKDString(
						"银行账户：%1$s超过支付限额：%2$s，不能提交银企！", "PaymentErrorCode_22",
						"fi-cas-business"));

	}

	/**
	 * One message lists every condition at once: the payer account has a bank interface, and
	 * payee, payee bank, payee account, province and city/county are all filled in. The user is
	 * not told which condition failed.
	 */
	public ErrorCode CONDITION_NOT_ENOUGH() {
		return ErrorCodeUtils.create("CONDITION_NOT_ENOUGH",
				ResManager.loadKDString(
						"只有付款账户已设置银行接口、且收款人、收款银行、收款账户、省份、市/县均不为空时，允许提交银企！",
						"PaymentErrorCode_23", "fi-cas-business"));

	}

	public ErrorCode HASSRCBILL_CANNOT_COMMITBE() {
		return ErrorCodeUtils.create("HASSRCBILL_CANNOT_COMMITBE",
				ResManager.loadKDString(
						"由收款单生成的付款单，不能提交银企！", "PaymentErrorCode_24", "fi-cas-business"));

	}

	public ErrorCode HASSRCBILL_CANNOT_UNADIUT() {
		return ErrorCodeUtils.create("HASSRCBILL_CANNOT_UNADIUT",
				ResManager.loadKDString(
						"代理付款公司的付款单非暂存状态，该付款单不能反审核！", "PaymentErrorCode_25", "fi-cas-business"));
	}

	public ErrorCode WTRCBILL_CANNOT_DELETE() {
		return ErrorCodeUtils.create("WTRCBILL_CANNOT_DELETE",
				ResManager.loadKDString(
						"由委托付款单生成的付款单不能直接删除，由委托付款单反审核删除！", "PaymentErrorCode_26",
						"fi-cas-business"));

	}

	public ErrorCode VRRCBILL_CANNOT_CANCELPAY() {
		return ErrorCodeUtils.create("VRRCBILL_CANNOT_CANCELPAY",
				ResManager.loadKDString(
						"委托付款单已生成凭证,代付款付款单不能取消付款！", "PaymentErrorCode_27",
						"fi-cas-business"));

	}

	/**
	 * The message has four positional placeholders, not filled here, that the caller must supply
	 * in order. The text tells the user to reverse the generated other receivable bill before
	 * cancelling payment.
	 */
	public ErrorCode ARBILL() {
		return ErrorCodeUtils.create("ARBILL",
				ResManager.loadKDString(
						"%1$s付款单生成了%2$s的%3$s其他应收单，目前不是暂存状态，不能删除，请先反向操作%4$s其他应收单,再取消付款",
						"PaymentErrorCode_28", "fi-cas-business"));

	}

	/**
	 * Same shape and placeholder order as ARBILL, but for a generated other payable bill.
	 */
	public ErrorCode APBILL() {
		return ErrorCodeUtils.create("APBILL",
				ResManager.loadKDString(
						"%1$s付款单生成了%2$s的%3$s其他应付单，目前不是暂存状态，不能删除，请先反向操作%4$s其他应付单,再取消付款",
						"PaymentErrorCode_29", "fi-cas-business"));

	}

	public ErrorCode WT_NOT_PAY() {
		return ErrorCodeUtils.create("WT_NOT_PAY",
				ResManager.loadKDString(
						"已委托其他组织付款，由受理方完成付款！", "PaymentErrorCode_30", "fi-cas-business"));

	}

	public ErrorCode WT_NOT_CANCELPAY() {
		return ErrorCodeUtils.create("WT_NOT_CANCELPAY",
				ResManager.loadKDString(
						"已委托其他组织付款，由受理方取消付款！", "PaymentErrorCode_31", "fi-cas-business"));

	}

	/**
	 * Uses the same key, PaymentErrorCode_30, and the same text as WT_NOT_PAY, so the two codes
	 * show one message and differ only in their code string. Editing that resource entry changes
	 * both.
	 */
	public ErrorCode WT_NOT_BEICOMMIT() {
		return ErrorCodeUtils.create("WT_NOT_BEICOMMIT",
				ResManager.loadKDString(
						"已委托其他组织付款，由受理方完成付款！", "PaymentErrorCode_30", "fi-cas-business"));

	}

	public ErrorCode EXCHANGERATE_MUSTINPUT() {
		return ErrorCodeUtils.create("EXCHANGERATE_MUSTINPUT",
				ResManager.loadKDString("汇率不能为空", "PaymentErrorCode_33", "fi-cas-business"));

	}

	public ErrorCode CANOTDOTHISOP_WHENISSAVE() {
		return ErrorCodeUtils.create("CANOTDOTHISOP_WHENISSAVE",
				ResManager.loadKDString(
						"供应商已经暂缓，该操作不成功！", "PaymentErrorCode_34", "fi-cas-business"));

	}

	/**
	 * Despite the submit wording in the code string, the message concerns entrusted payment. Bills
	 * whose settlement type is an acceptance draft, cheque or promissory note cannot be paid on
	 * entrustment.
	 */
	public ErrorCode DRAFT_CANNO_SUMBIT() {
		return ErrorCodeUtils.create("DRAFT_CANNO_SUMBIT",
				ResManager.loadKDString(
						"结算方式类型为承兑汇票、支票或本票的付款单不支持委托付款！",
						"PaymentErrorCode_32", "fi-cas-business"));
	}

	public ErrorCode CDM_CANNO_UNDIT() {
		return ErrorCodeUtils.create("CDM_CANNO_UNDIT",
				ResManager.loadKDString(
						"付款单已进行开票登记，不支持反审核！",
						"PaymentErrorCode_35", "fi-cas-business"));
	}

	public ErrorCode CDM_CANNO_CANCEL() {
		return ErrorCodeUtils.create("CDM_CANNO_CANCEL",
				ResManager.loadKDString(
						"付款单据存在关联单据不能取消付款！", 
						"PaymentErrorCode_36", "fi-cas-business"));
	}

	/**
	 * Uses the same settlement-type set as DRAFT_CANNO_SUMBIT above and CDM_CANNO_COMMITBE below;
	 * only the blocked operation differs.
	 */
	public ErrorCode CDM_CANNO_PAY() {
		return ErrorCodeUtils.create("CDM_CANNO_PAY",
				ResManager.loadKDString(
						"结算方式类型为承兑汇票、支票或本票的付款单不支持付款！",
						"PaymentErrorCode_38", "fi-cas-business"));
	}

	public ErrorCode CDM_CANNO_COMMITBE() {
		return ErrorCodeUtils.create("CDM_CANNO_COMMITBE",
				ResManager.loadKDString(
						"结算方式类型为承兑汇票、支票或本票的付款单不支持提交银企！",
						"PaymentErrorCode_44", "fi-cas-business"));
	}

	public ErrorCode CDM_CANNO_CANCELDRAFT() {
		return ErrorCodeUtils.create("CDM_CANNO_CANCELDRAFT",
				ResManager.loadKDString(
						"付款单进行背书的业务处理单非暂存状态，不支持取消付款！",
						"PaymentErrorCode_39", "fi-cas-business"));
	}

	/**
	 * The message says the supplier is frozen and the operation failed, without naming the
	 * operation.
	 */
	public ErrorCode CANOTDOTHISOP_WHENFREEZE() {
		return ErrorCodeUtils.create("CANOTDOTHISOP_WHENFREEZE",
				ResManager.loadKDString(
						"供应商已经冻结，该操作不成功！", "PaymentErrorCode_40", "fi-cas-business"));
	}
	
	/**
	 * Separate from CANOTDOTHISOP_WHENFREEZE above: this text refers to a supplier in
	 * payment-freeze status and forbids paying specifically.
	 */
	public ErrorCode CANOTDOTHISOP_WHENSUPPLIERFREEZE() {
		return ErrorCodeUtils.create("CANOTDOTHISOP_WHENSUPPLIERFREEZE",
				ResManager.loadKDString(
						"当前供应商为付款冻结状态，不允许支付！", "PaymentErrorCode_54",
						"fi-cas-business"));
	}

	public ErrorCode PAYEE_NOTNULL_COUNTER() {
		return ErrorCodeUtils.create("PAYEE_NOTNULL_COUNTER",
				ResManager.loadKDString(
						"收款人必填！", "PaymentErrorCode_41", "fi-cas-business"));
	}

	public ErrorCode PAYEE_NOTNULL_SETTLEORG() {
		return ErrorCodeUtils.create("PAYEE_NOTNULL_SETTLEORG",
				ResManager.loadKDString("参与结算的付款类型的付款单，结算组织不能为空!",
						"PaymentErrorCode_42", "fi-cas-business"));
	}

	/**
	 * Its wording allows a date equal to today, as does EXPECTDEALTIME_BEFORE_CURDATE, which
	 * covers the expected transaction date instead of the expected payment date.
	 */
	public ErrorCode EXPECTDATE_CANNOTLESS_CURRDATE() {
		return ErrorCodeUtils.create("EXPECTDATE_CANNOTLESS_CURRDATE",
				ResManager.loadKDString(
						"期望付款日期不能小于当前日期!", "PaymentErrorCode_43", "fi-cas-business"));
	}

	/**
	 * Matching a bill to a transaction detail blocks committing it to the bank-enterprise link;
	 * the next code blocks deleting it.
	 */
	public ErrorCode ISMATCH_CANNOT_COMMITBE() {
		return ErrorCodeUtils.create("ISMATCH_CANNOT_COMMITBE",
				ResManager.loadKDString(
						"已匹配了交易明细，不能提交银企。", "PaymentErrorCode_45", "fi-cas-business"));
	}

	public ErrorCode ISMATCH_CANNOT_DELETE() {
		return ErrorCodeUtils.create("ISMATCH_CANNOT_DELETE",
				ResManager.loadKDString(
						"已匹配交易明细的单据不允许删除。", "PaymentErrorCode_46", "fi-cas-business"));
	}
}
