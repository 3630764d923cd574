/*
 * Checks an imported bank statement set against balances already in the system and turns the
 * comparison into a result code. calcSystemBalance takes a given opening balance, or builds one
 * from the latest stored statement before the set's begin date plus the first detail's amounts. It
 * then rolls the remaining details forward to an expected closing balance and compares both ends
 * with the balances in the file. The result is written onto the set's statistics row and onto the
 * set. enableImportBtn reads the collected codes to decide whether importing may go ahead, and
 * moneyDeal formats amounts for display.
 */
package kd.fi.cas.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.CheckResultEnum;
import kd.fi.cas.model.BankStatementDetail;
import kd.fi.cas.model.BankStatementSet;

public class BankStatementImportCheckHelper {
    private static Log log = LogFactory.getLog(BankStatementImportCheckHelper.class);

    private static final String SYSTEM_ID = "fi-cas-common";
    private static final String PAGE_CAS_BANKSTATEMENT = "cas_bankstatement";

    private BankStatementImportCheckHelper() {
    }
    /**
     * No instance state is kept, so every call returns an interchangeable fresh helper.
     */
    public static BankStatementImportCheckHelper newInstance() {
        return new BankStatementImportCheckHelper();
    }

    /**
     * 计算系统期初
     *
     * @param bankStatementSets
     * @param sysFristValue
     */

    public String calcSystemBalance(BankStatementSet bankStatementSets, BigDecimal sysFristValue) {
        // If none of the comparison branches below matches, the result stays null and null is what
        // gets stored and returned.
        String result = null;
        BankStatementDetail bankStatement = bankStatementSets.getStatistics();
        // A caller-supplied opening balance wins and is recorded as is. Only when it is null is
        // the stored statement history consulted.
        BigDecimal sysFristAmount = Optional.ofNullable(sysFristValue)
                .map(o -> {
                    bankStatement.setSysFristBalance(o);
                    return o;
                })
                .orElseGet(() -> {
                    DynamicObject sysBankStatement =
                            getLastBankStatementData(
                                    bankStatement.getBankAccountNumber(), bankStatement.getBeginDate(),bankStatement.getCurrencyNumber());
                    return Optional.ofNullable(sysBankStatement)
                            .map(o -> {
                                BigDecimal num = o.getBigDecimal("balanceamt");
                                // The first imported detail is applied on top of the stored
                                // balance, so the system opening already includes that detail. For
                                // example, a stored 1000 with a first detail of credit 100 and
                                // debit 0 gives 1100. This is why calcLastBalance starts from the
                                // second detail.
                                BigDecimal sysFristBalance = clacBanlanceByDC(num, bankStatementSets.getDetails().get(0));
                                bankStatement.setSysFristBalance(sysFristBalance);
                                return sysFristBalance;
                            })
                            .orElseGet(() -> null);
                });
        if (sysFristAmount != null) {
            // For example, an opening of 1100 and later details totalling credit 200 and debit 50
            // give an expected closing of 1250.
            bankStatement.setCalcLastBalance(calcLastBalance(bankStatementSets, sysFristAmount));
            if (bankStatement.getFileFristBalance() != null && bankStatement.getFileLastBalance() != null) {
                //期初相等但期末不相等 【系统期初和文件期初相等，但文件期末和计算期末不相等】
                if (0 == bankStatement.getFileFristBalance().compareTo(sysFristAmount) && 0 != bankStatement.getFileLastBalance().compareTo(bankStatement.getCalcLastBalance())) {
                    result = CheckResultEnum.RESULT_A.getResult();
                }
                //期初期末都相等 【系统期初和文件期初相等，且文件期末和计算期末相等】
                else if (0 == bankStatement.getFileFristBalance().compareTo(sysFristAmount) && 0 == bankStatement.getFileLastBalance().compareTo(bankStatement.getCalcLastBalance())) {
                    result = CheckResultEnum.RESULT_C.getResult();
                }
                //期初不一致 【系统期初和文件期初不相等】
                else if (0 != bankStatement.getFileFristBalance().compareTo(sysFristAmount)) {
                    result = CheckResultEnum.RESULT_B.getResult();
                }
            } else if (bankStatement.getFileFristBalance() == null && bankStatement.getFileLastBalance() == null) {
                //期初期末都不存在
                result = CheckResultEnum.RESULT_D.getResult();
            } else if (bankStatement.getFileFristBalance() == null || bankStatement.getFileLastBalance() == null) {
                //期初期末一个存在一个不存在
                result = CheckResultEnum.RESULT_A.getResult();
            }

        } else {
            //无法找到期初值（系统无数据，或系统流水余额为空）
            bankStatement.setSysFristBalance(null);
            bankStatement.setCalcLastBalance(null);
            result = CheckResultEnum.RESULT_E.getResult();
        }
        // The same code is stored on the statistics row, on the set, and returned, so callers may
        // read it from any of the three.
        bankStatement.setResult(result);
        bankStatementSets.setStatistics(bankStatement);
        bankStatementSets.setResult(result);
        return result;
    }

    /**
     * 根据方向计算余额
     */
    private BigDecimal clacBanlanceByDC(BigDecimal banlance, BankStatementDetail detail) {
        // Credit raises the balance and debit lowers it, and a null amount counts as zero. For
        // example, 500 plus credit 100 minus debit 30 gives 470. A null balance comes back as
        // null.
        if (null != detail && null != banlance) {
            banlance = banlance.add(Optional.ofNullable(detail.getCreditamount()).map(num -> num).
                    orElseGet(() -> BigDecimal.ZERO)).

                    subtract(Optional.ofNullable(detail.getDebitamount()).map(num -> num).
                            orElseGet(() -> BigDecimal.ZERO));
            return banlance;
        }
        return banlance;
    }

    /**
     * 查询指定日期之前最后一条银行流水
     *
     * @param bankAccountNumber
     * @param queryDate
     * @param currency
     */
    private DynamicObject getLastBankStatementData(String bankAccountNumber, Date queryDate,String currency) {
        QFilter accountBankFilter = new QFilter("accountbank.bankaccountnumber", "=", bankAccountNumber);
        QFilter currencyFilter = new QFilter("currency.number", "=", currency);
        // The strict "<" leaves out statements dated on the begin date itself. Sorting by bizdate
        // and then sequencenumber, both descending, with a limit of 1, keeps only the latest
        // earlier row.
        QFilter bizDateFilter = new QFilter("bizdate", "<", queryDate);
        QFilter[] qFilters = {accountBankFilter, currencyFilter, bizDateFilter};
        DynamicObjectCollection bankStatement = QueryServiceHelper.query("cas_bankstatement",
                "id,currency,balanceamt,debitamount,creditamount,transtime,createtime,sequencenumber",
                qFilters,"bizdate desc, sequencenumber desc", 1);
        // An empty query result becomes null, which calcSystemBalance treats as having no opening
        // value.
        return Optional.of(bankStatement)
                .map(o -> o.isEmpty() ? null : o.get(0))
                .orElseGet(() -> null);
    }

    /**
     * 通过系统期初和流水的借贷方向和金额 计算期末
     *
     * @param bankStatementSets
     * @param sysFirstAmount
     */

    private BigDecimal calcLastBalance(BankStatementSet bankStatementSets, BigDecimal sysFirstAmount) {
        List<BankStatementDetail> bankStatementDetails = bankStatementSets.getDetails();
        BigDecimal totalCreditAmount = new BigDecimal(0);
        BigDecimal totalDebitAmount = new BigDecimal(0);
        // Index 0 is skipped because its amounts are already in the opening, whether derived or
        // supplied. A set with one or no details therefore returns the opening unchanged.
        for (int index = 1; index < bankStatementDetails.size(); index++) {
            BankStatementDetail bankStatementDetail = bankStatementDetails.get(index);
            BigDecimal debitamount = bankStatementDetail.getDebitamount();
            BigDecimal creditamount = bankStatementDetail.getCreditamount();
            totalCreditAmount = totalCreditAmount.add(creditamount == null ? BigDecimal.ZERO : creditamount);

            totalDebitAmount = totalDebitAmount.add(debitamount == null ? BigDecimal.ZERO : debitamount);
        }
        sysFirstAmount = sysFirstAmount == null ? BigDecimal.ZERO : sysFirstAmount;
        return sysFirstAmount.add(totalCreditAmount).subtract(totalDebitAmount);
    }

    /**
     * 计算前一天时间
     *
     * @param date 指定日期
     * @return 指定日期前一天
     */
    public static Date getPreviousOfDay(Date date) {
        Date today = date;
        Calendar c = Calendar.getInstance();
        c.setTime(today);
        // Calendar rolls across month and year boundaries. For example, 1 March becomes the last
        // day of February, and 1 January becomes 31 December of the previous year.
        c.add(Calendar.DAY_OF_MONTH, -1);
        return c.getTime();
    }

    /**
     * 按币别精度处理金额,带币别符号
     *
     * @param amount
     * @param currency
     */
    public static String moneyDeal(BigDecimal amount, DynamicObject currency) {
        // A null amount gives an empty string. Otherwise the amount is rounded half up to the
        // currency's precision and prefixed with its sign, so 12.345 at precision 2 shows as 12.35
        // after the sign.
        return amount == null ? "" :
                String.format("%s%s", currency.getString("sign"), amount.setScale(currency.getInt("amtprecision"), RoundingMode.HALF_UP));
    }

    public static void enableImportBtn(Map<String, String> results, IFormView view, String btnSign) {
        // Any A, B or E result among the checked sets disables the button. Only sets that are all
        // C, D or null leave it enabled.
        if (results.containsValue(CheckResultEnum.RESULT_A.getResult()) || results.containsValue(CheckResultEnum.RESULT_B.getResult())
                || results.containsValue(CheckResultEnum.RESULT_E.getResult())) {
            view.setEnable(false, new String[]{btnSign});
        } else {
            view.setEnable(true, new String[]{btnSign});
        }
    }
}
