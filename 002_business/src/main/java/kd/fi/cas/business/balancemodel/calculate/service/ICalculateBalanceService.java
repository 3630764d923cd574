/*
 * Defines the balance-model calculation contract: initialise or reverse initialisation,
 * recalculate for one request parameter, record a calculation-result log string, and look up
 * balances. Each lookup has two result shapes, a map keyed by string or a list, and comes in a
 * single-parameter and a list-parameter overload, each also taking a type.
 */
package kd.fi.cas.business.balancemodel.calculate.service;

import java.util.List;
import java.util.Map;

import kd.fi.cas.business.balancemodel.calculate.dto.RequestBalanceParameter;
import kd.fi.cas.business.balancemodel.calculate.dto.ResponseBalance;
import kd.fi.cas.business.balancemodel.calculate.dto.ResponseBalances;

public interface ICalculateBalanceService {

    boolean doInitOrAntiInit() throws Exception;

    boolean reCalculate(RequestBalanceParameter param) throws Exception;

    boolean calculateLog(String calculateResultLog) throws Exception;

    Map<String, ResponseBalance> getBalances(List<RequestBalanceParameter> objs, String type) throws Exception;

    List<ResponseBalances> fetchBalances(List<RequestBalanceParameter> objs, String type) throws Exception;

    Map<String, ResponseBalance> getBalances(RequestBalanceParameter obj, String type) throws Exception;

    List<ResponseBalances> fetchBalances(RequestBalanceParameter obj, String type) throws Exception;
}
