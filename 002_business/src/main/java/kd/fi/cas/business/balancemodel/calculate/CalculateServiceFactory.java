/*
 * Maps an operation type string to a new calculator instance for the given stored and incoming
 * balance maps. It is exposed as a single shared factory.
 */
package kd.fi.cas.business.balancemodel.calculate;

import java.util.Map;

import kd.fi.cas.business.balancemodel.calculate.dto.BalanceData;

public class CalculateServiceFactory {

    // 懒汉式：相对于饿汉式来说，直到使用时才开始实例化，是线程安全的
    static class Singleton {
        private static final CalculateServiceFactory INSTANCE = new CalculateServiceFactory();
    }

    public static CalculateServiceFactory getInstance() {
        return Singleton.INSTANCE;
    }

    private CalculateServiceFactory(){}

    /**
     * Each call returns a new calculator, and an unrecognized type returns null. A null
     * operationType throws NullPointerException in the switch. The factory does not call
     * setOperationType on the result.
     */
    public ICalculateBalance getBean(String operationType, Map<String, BalanceData> dataSourceBalances, Map<String, BalanceData> dealBalanceData){
        switch (operationType){
            case "BALANCE_LOG":
                return new LogCalculateBalance(dataSourceBalances,dealBalanceData);
            case "BALANCE_RECALCULATE":
                return new RecalculateBalance(dataSourceBalances,dealBalanceData);
            case "BALANCE_INIT":
                return new InitCalculateBalance(dataSourceBalances,dealBalanceData);
            case "BALANCE_ANTI_INIT":
                return new AntiCalculateBalance(dataSourceBalances,dealBalanceData);
            default:
                return null;
        }
    }
}
