/*
 * Holds the outcome of a balance check: whether the balances matched, and the request parameter to
 * pass on to a recalculation when they did not.
 */
package kd.fi.cas.business.balancemodel.check;

import kd.fi.cas.business.balancemodel.calculate.dto.RequestBalanceParameter;

/**
 * 余额检查完成的时候的结果
 */
public class BalanceCheckResult {
    /**
     * Defaults to true, so a result that no check ever touched, such as the one returned for a
     * null request, reports the balances as fine.
     */
    private boolean checkOk = true; // 余额是否正常
    /**
     * Stays null unless checkBalanceData fills it, so callers should read it only when checkOk is
     * false.
     */
    private RequestBalanceParameter reCalObj; // 重新计算的时候需要使用的对象

    public RequestBalanceParameter getReCalObj() {
        return reCalObj;
    }

    public void setReCalObj(RequestBalanceParameter reCalObj) {
        this.reCalObj = reCalObj;
    }

    public boolean isCheckOk() {
        return checkOk;
    }

    public void setCheckOk(boolean checkOk) {
        this.checkOk = checkOk;
    }
}
