/*
 * Groups one totals row with a list of statement lines, plus an overall check result.
 */
package kd.fi.cas.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 银行对账单导入集合：统计信息与明细
 */
public class BankStatementSet {

    /**
     * 统计信息
     */
    private BankStatementDetail statistics;

    /**
     * 明细
     */
    private List<BankStatementDetail> details = new ArrayList<>(16);

    /**
     * 检查结果
     */
    private String result;

    /**
     * The statistics row is a BankStatementDetail of its own and is null until set.
     */
    public BankStatementDetail getStatistics() {
        return statistics;
    }

    public void setStatistics(BankStatementDetail statistics) {
        this.statistics = statistics;
    }

    /**
     * Returns the live list, which starts empty rather than null, so adding to it changes this set
     * directly.
     */
    public List<BankStatementDetail> getDetails() {
        return details;
    }

    public void setDetails(List<BankStatementDetail> details) {
        this.details = details;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }
}
