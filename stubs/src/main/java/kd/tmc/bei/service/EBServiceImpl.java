package kd.tmc.bei.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stand-in for the bank interface's (bei) e-banking service "ebService": generates bank pay bills
 * (bei_bankpaybill / bei_bankagentpay) from the cash module's pay infos, and pays audited bank bills. The bank
 * answers at once: a bill whose payer account is closed or frozen fails (TF), any other succeeds (TS). Arguments and
 * results are JSON, as the real service takes and returns them.
 */
public class EBServiceImpl {

    /** Bank bill states (bankpaystate). */
    public static final String STATE_WAIT = "OF";
    public static final String STATE_SUCCESS = "TS";
    public static final String STATE_FAIL = "TF";

    /**
     * One bank bill a pay info; a pay bill that already has a bank bill which has not failed is refused (ERROR), a
     * pay info without payer account or amount rolls back (ROLLBACK).
     */
    public String generatePayBill(String bankEntityName, String payInfoListJson) {
        JSONArray payInfos = JSON.parseArray(payInfoListJson);
        List<JSONObject> results = new ArrayList<>();
        if (payInfos == null) {
            return JSON.toJSONString(results);
        }
        for (Object o : payInfos) {
            JSONObject payInfo = (JSONObject) o;
            Long payBillId = payInfo.getLong("billId");
            JSONObject result = new JSONObject();
            result.put("payBillId", payBillId);
            if (payInfo.getLong("payAcctId") == null || payInfo.getLong("payAcctId") == 0L) {
                result.put("statusCode", "ROLLBACK");
                result.put("errMsg", "付款账号为空");
                results.add(result);
                continue;
            }
            BigDecimal amount = payInfo.getBigDecimal("totalPayAmt");
            if (amount == null || amount.signum() <= 0) {
                result.put("statusCode", "ROLLBACK");
                result.put("errMsg", "付款金额必须大于0");
                results.add(result);
                continue;
            }
            DynamicObject existing = BusinessDataServiceHelper.loadSingle(bankEntityName, "id,bankpaystate",
                    new QFilter[]{new QFilter("sourcebillid", "=", payBillId),
                            new QFilter("bankpaystate", "!=", STATE_FAIL)});
            if (existing != null) {
                result.put("statusCode", "ERROR");
                result.put("errMsg", "单据" + payInfo.getString("billNo") + "已生成银行付款单");
                results.add(result);
                continue;
            }
            DynamicObject bankBill = BusinessDataServiceHelper.newDynamicObject(bankEntityName);
            long id = DBServiceHelper.genGlobalLongId();
            bankBill.set("id", id);
            bankBill.set("billno", "BEI" + payInfo.getString("billNo"));
            bankBill.set("billstatus", "A");
            bankBill.set("bankpaystate", STATE_WAIT);
            if ("bei_bankagentpay".equals(bankEntityName)) {
                bankBill.set("paystate", STATE_WAIT);
            }
            bankBill.set("sourcebilltype", payInfo.getString("billType"));
            bankBill.set("sourcebillid", payBillId);
            bankBill.set("sourcebillnumber", payInfo.getString("billNo"));
            bankBill.set("company", payInfo.getLong("companyId"));
            bankBill.set("accountbank", payInfo.getLong("payAcctId"));
            bankBill.set("currency", payInfo.getLong("payCurrencyId"));
            bankBill.set("amount", amount);
            bankBill.set("localamount", payInfo.getBigDecimal("totalLocalAmt"));
            bankBill.set("createtime", new Date());
            DynamicObjectCollection entries = bankBill.getDynamicObjectCollection("entrys");
            JSONArray details = payInfo.getJSONArray("payDetails");
            if (details != null) {
                for (int i = 0; i < details.size(); i++) {
                    JSONObject detail = details.getJSONObject(i);
                    DynamicObject entry = entries.addNew();
                    entry.set("id", DBServiceHelper.genGlobalLongId());
                    entry.set("seq", i + 1);
                    entry.set("sourceentryid", detail.getString("entryId"));
                    entry.set("recaccountname", detail.getString("recName"));
                    entry.set("recaccountbank", detail.getString("recBankAcct"));
                    entry.set("recbank", detail.getString("recBankName"));
                    entry.set("amount", detail.getBigDecimal("recAmount"));
                    entry.set("bankpaystate", STATE_WAIT);
                }
            }
            SaveServiceHelper.save(new DynamicObject[]{bankBill});
            result.put("statusCode", "SUCCESS");
            result.put("bankBillId", id);
            results.add(result);
        }
        return JSON.toJSONString(results);
    }

    /**
     * Pays the bank bills: an unaudited bill is refused (ERROR); otherwise the bank answers at once (see the class
     * comment) and the bill records the state, the trade time and a bank check flag.
     */
    public String pay(String bankEntityName, String bankBillIdsJson) {
        JSONArray ids = JSON.parseArray(bankBillIdsJson);
        List<JSONObject> results = new ArrayList<>();
        if (ids == null) {
            return JSON.toJSONString(results);
        }
        for (int i = 0; i < ids.size(); i++) {
            Long bankBillId = ids.getLong(i);
            DynamicObject bankBill = BusinessDataServiceHelper.loadSingle(bankBillId, bankEntityName);
            JSONObject info = new JSONObject();
            info.put("bankBillId", bankBillId);
            info.put("sourceType", bankEntityName);
            if (bankBill == null) {
                info.put("statusCode", "ERROR");
                info.put("errMsg", "银行付款单不存在：" + bankBillId);
                results.add(info);
                continue;
            }
            info.put("payBillId", bankBill.getLong("sourcebillid"));
            if (!"C".equals(bankBill.getString("billstatus"))) {
                info.put("statusCode", "ERROR");
                info.put("errMsg", "银行付款单" + bankBill.getString("billno") + "未审核");
                results.add(info);
                continue;
            }
            String state = isPayable(bankBill) ? STATE_SUCCESS : STATE_FAIL;
            String checkFlag = STATE_SUCCESS.equals(state) ? "BCF" + bankBillId : null;
            String message = STATE_SUCCESS.equals(state) ? "交易成功" : "付款账户不可用";
            bankBill.set("bankpaystate", state);
            if ("bei_bankagentpay".equals(bankEntityName)) {
                // the bank agent-pay bill shows its state as paystate
                bankBill.set("paystate", state);
            }
            bankBill.set("bankcheckflag", checkFlag);
            bankBill.set("paytime", new Date());
            List<JSONObject> details = new ArrayList<>();
            for (DynamicObject entry : bankBill.getDynamicObjectCollection("entrys")) {
                entry.set("bankpaystate", state);
                JSONObject detail = new JSONObject();
                detail.put("payBillEntryId", toLong(entry.get("sourceentryid")));
                detail.put("bankEntryPayStatus", state);
                detail.put("bankDetailSeqId", checkFlag == null ? null : checkFlag + "_" + entry.get("seq"));
                detail.put("ebStatusMsg", message);
                details.add(detail);
            }
            if (details.isEmpty()) {
                JSONObject detail = new JSONObject();
                detail.put("bankEntryPayStatus", state);
                detail.put("bankDetailSeqId", checkFlag);
                detail.put("ebStatusMsg", message);
                details.add(detail);
            }
            SaveServiceHelper.save(new DynamicObject[]{bankBill});
            info.put("statusCode", "SUCCESS");
            info.put("bankPayStatus", state);
            info.put("commitBe", "1");
            info.put("commitBeTime", new Date());
            info.put("detailList", details);
            results.add(info);
        }
        return JSON.toJSONString(results);
    }

    private boolean isPayable(DynamicObject bankBill) {
        DynamicObject account = BusinessDataServiceHelper.loadSingle(bankBill.get("accountbank"), "bd_accountbanks");
        if (account == null) {
            return false;
        }
        String status = account.getString("acctstatus");
        return !"closed".equals(status) && !"freeze".equals(status);
    }

    private static Long toLong(Object value) {
        if (value == null || "".equals(value)) {
            return null;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
    }
}
