/*
 * Refills the province, city and bank number on each entry of receiving-account change bills from
 * the bank chosen on that entry, then saves the bills. upgrade loads the bills whose change type
 * is recchg, that are not cash-confirmed and whose status is A, B or C. It copies the bank's
 * province text, city text and union number into every entry that has a bank. It then saves all
 * loaded bills in one new transaction and returns the outcome as the JSON form of an RpcResult.
 */
package kd.fi.cas.business.service;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.dao.RpcResult;
import kd.fi.cas.enums.RpcResultStatusCode;

public class RecChgDataUpgrade {

    private static final Log LOGGER = LogFactory.getLog(RecChgDataUpgrade.class);

    public String upgrade() {

        RpcResult result = new RpcResult();

        //过滤数据
        QFilter qChgType = new QFilter("chgtype", "=", "recchg");
        QFilter qConfirm = new QFilter("iscashconfirm", "=", '0');
        QFilter qStatus = new QFilter("billstatus", "in", Arrays.asList('A', 'B', 'C'));
        DynamicObject[] recChgBills = BusinessDataServiceHelper.load("cas_paychgbill",
                "id,entrys,entrys.afterrecerbank,entrys.afterrecprovince,entrys.afterreccity,entrys.afterrecbanknumber",
                new QFilter[]{qChgType, qConfirm, qStatus});

        //数据处理
        for (DynamicObject recChgBill : recChgBills) {
            DynamicObjectCollection entries = recChgBill.getDynamicObjectCollection("entrys");
            for (DynamicObject entry : entries) {
                DynamicObject afterRecBank = entry.getDynamicObject("afterrecerbank");
                // Entries with no chosen bank keep their current province, city and number, and
                // are still saved with the rest.
                if (afterRecBank != null) {
                    entry.set("afterrecprovince", afterRecBank.get("provincetxt"));
                    entry.set("afterreccity", afterRecBank.get("citytxt"));
                    entry.set("afterrecbanknumber", afterRecBank.get("union_number"));
                }
            }
        }
        //保存升级结果
        try (TXHandle txHandle = TX.requiresNew("RecChgDataUpgrade.upgrade")) {
            try {
                SaveServiceHelper.save(recChgBills);
            } catch (Exception e) {
                result.setStatusCode(RpcResultStatusCode.ERROR);
                result.setMessage(e.getMessage());
                LOGGER.error(e);
                txHandle.markRollback();
            }
        }
        return JSON.toJSONString(result);
    }
}
