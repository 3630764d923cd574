/*
 * Marks receipt bills as used by an upstream source bill, or releases them, from a JSON array sent
 * by the caller. Each public entry point parses the array and calls changePayBill inside a new
 * transaction, which is marked for rollback on any exception before the exception is rethrown.
 * updateReceiveBill and lockReceiveBill occupy bills, while releaseReceiveBill releases them.
 * changePayBill gathers per-bill values and mutex keys, takes batch locks on every receipt bill
 * ID, hands off to holdUsed or releaseUsed, and releases the locks in finally. holdUsed checks
 * every bill before saving, so one failing bill aborts the whole batch.
 */
package kd.fi.cas.business.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cas.helper.MutexServiceHelper;
import kd.fi.cas.util.EmptyUtil;

public class ReceiveBillSynUseService {

    private static final Log logger = LogFactory.getLog(ReceiveBillSynUseService.class);

    /**
     * Passes null for isRelease, which changePayBill treats like false, so this behaves the same
     * as lockReceiveBill.
     */
    public void updateReceiveBill(String objectJson) {
        logger.info("ReceiveBillSynUseService： receive the upstream parameter:{}",objectJson);
        try (TXHandle tx = TX.requiresNew()){
            try {
                List<JSONObject> jsonObjectList = JSON.parseObject(objectJson, new TypeReference<List<JSONObject>>(){});
                changePayBill(jsonObjectList,null);
            } catch (Exception e) {
                // Marking rollback before rethrowing undoes any save made by holdUsed or
                // releaseUsed in this transaction.
                tx.markRollback();
                throw e;
            }
        } catch (Exception e) {
            throw e;
        }
    }

    public void lockReceiveBill(String objectJson) {
        logger.info("ReceiveBillSynUseService： receive the upstream parameter:{}",objectJson);
        try (TXHandle tx = TX.requiresNew()){
            try {
                List<JSONObject> jsonObjectList = JSON.parseObject(objectJson, new TypeReference<List<JSONObject>>(){});
                changePayBill(jsonObjectList,false);
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        } catch (Exception e) {
            throw e;
        }
    }

    public void releaseReceiveBill(String objectJson) {
        logger.info("ReceiveBillSynUseService： receive the upstream parameter:{}",objectJson);
        try (TXHandle tx = TX.requiresNew()){
            try {
                List<JSONObject> jsonObjectList = JSON.parseObject(objectJson, new TypeReference<List<JSONObject>>(){});
                changePayBill(jsonObjectList,true);
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     *
     * @param jsonObjectList
     * @param isRelease True:释放;不传或者false:锁定
     */
    private void changePayBill(List<JSONObject> jsonObjectList,Boolean isRelease){
        // Each element is read for receiveBillId, isUsed, usesourcebill and an optional batchNum;
        // an empty list still requests locks but leads holdUsed or releaseUsed to return without
        // loading.
        int size = jsonObjectList.size();
        Map<Long, JSONObject> usedInfo = new HashMap<>(size);
        List<String> lockIds = new ArrayList<>(size);
        List<String> sourceBills = new ArrayList<>(size);
        for (JSONObject jsonObject : jsonObjectList) {
            JSONObject mapValues = new JSONObject();
            Long receiveBillId = jsonObject.getLong("receiveBillId");
            String batchNum = jsonObject.getString("batchNum");
            String sourceBill = jsonObject.getString("usesourcebill");
            // 需要更新状态
            mapValues.put("isUsed",jsonObject.getBoolean("isUsed"));
            mapValues.put("usesourcebill",sourceBill);
            mapValues.put("batchNum",batchNum);
            // A batch number takes precedence over the source bill as the key; for example,
            // batchNum B1 with usesourcebill S1 adds B1, and holdUsed applies the same preference.
            if (EmptyUtil.isNoEmpty(batchNum)){
                sourceBills.add(batchNum);
            }else {
                sourceBills.add(sourceBill);
            }
            // A repeated receiveBillId replaces its earlier values in usedInfo, while lockIds
            // still lists the ID twice.
            usedInfo.put(receiveBillId,mapValues);
            lockIds.add(String.valueOf(receiveBillId));
        }
        try {
            Map<String, Boolean> request = MutexServiceHelper.batchRequest(lockIds,
                    "cas_recBill_f7", "changeReceiveBillUsed");
            // Any lock that is not granted aborts the whole call before any bill is loaded.
            if (request.containsValue(false)){
                throw new KDBizException(ResManager.loadKDString("收款单已被其它操作锁定","ReceiveBillSynUseService_0","fi-cas-business"));
            }
            // Boolean.TRUE.equals avoids unboxing a null flag and sends it to holdUsed.
            if(Boolean.TRUE.equals(isRelease)){
                releaseUsed(usedInfo,sourceBills);
            }else{
                holdUsed(usedInfo);
            }
        } finally {
            // Runs whether or not the update throws, so the locks are given back in both cases.
            MutexServiceHelper.batchRelease(lockIds,"cas_recBill_f7", "changeReceiveBillUsed");
        }
    }

    /**
     * 释放引用关系
     * @param usedInfo
     * @param sourceBills
     */
    private void releaseUsed(Map<Long, JSONObject> usedInfo,List<String> sourceBills){
        // Returns early when either collection is empty.
        if(usedInfo.size()<=0 || sourceBills.size() <= 0){
            return;
        }
        Set<Long> ids = usedInfo.keySet();
        QFilter filterIds = new QFilter("id", "in", ids.toArray());
        QFilter filterIsUsed = new QFilter("isused", "=", true);
        // Only requested bills that are still used and whose usesourcebill is one of the sent keys
        // are cleared; a bill used by another source is skipped without error.
        QFilter filterSourceBill = new QFilter("usesourcebill", "in", sourceBills);
        DynamicObject[] existReceiveBills = BusinessDataServiceHelper
                .load("cas_recbill", "id, isused, usesourcebill", new QFilter[]{filterIds,filterIsUsed,filterSourceBill});
        for (DynamicObject existReceiveBill : existReceiveBills) {
            existReceiveBill.set("isused",false);
            existReceiveBill.set("usesourcebill","");
        }
        if (existReceiveBills.length > 0) {
            SaveServiceHelper.save(existReceiveBills);
        }
    }

    /**
     * 占用引用关系
     * @param usedInfo
     */
    private void holdUsed(Map<Long, JSONObject> usedInfo){
        if(usedInfo.size()<=0 ){
            return;
        }
        Set<Long> ids = usedInfo.keySet();
        List<String> falseUsedBill = new ArrayList<>(ids.size());
        List<String> statusVolatile = new ArrayList<>(ids.size());
        // Loads whole bills because billstatus and billno are needed for the checks, in addition
        // to the fields being set.
        DynamicObject[] receiveBills = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType("cas_recbill"));
        for (DynamicObject receiveBill : receiveBills) {
            JSONObject mapValues = usedInfo.get(receiveBill.get("id"));
            Boolean getIsUsed = mapValues.getBoolean("isUsed");
            String getUseSourceBillId = mapValues.getString("usesourcebill");
            String batchNum = mapValues.getString("batchNum");
            Boolean queryIsUsed = receiveBill.getBoolean("isused");
            String useSourceBillId = receiveBill.getString("usesourcebill");
            String billStatus = receiveBill.getString("billstatus");
            // A batch number replaces the source bill as the value stored, matching the key that
            // changePayBill collects.
            if(StringUtils.isNotEmpty(batchNum)){
                getUseSourceBillId = batchNum;
            }
            // Every bill whose status is not D is collected for the error raised below.
            if(!"D".equals(billStatus)){
                statusVolatile.add(receiveBill.getString("billno"));
            }
            // A conflict arises only when the request occupies a bill that is already used under a
            // different key; re-occupying with the same key, or sending isUsed false, passes.
            if (getIsUsed && queryIsUsed && !(getUseSourceBillId.equals(useSourceBillId))) {
                falseUsedBill.add(receiveBill.getString("billno"));
            }
            // Fields are set even on bills that fail a check, but the exceptions below stop the
            // save and the caller rolls back.
            receiveBill.set("isused",getIsUsed);
            receiveBill.set("usesourcebill",getUseSourceBillId);
        }
        // The check for bills used by another source is reported before the status check, so a
        // bill failing both appears only in the first message.
        if (falseUsedBill.size()>0) {
            String info = String.format(ResManager.loadKDString(
                    "收款单:%1$s已被使用", "ReceiveBillSynUseService_1",
                    "fi-cas-business"
            ),falseUsedBill);
            throw new KDBizException(info);
        }
        if (statusVolatile.size()>0) {
            String info = String.format(ResManager.loadKDString(
                    "收款单:%1$s状态不为已收款", "ReceiveBillSynUseService_2",
                    "fi-cas-business"
            ),statusVolatile);
            throw new KDBizException(info);
        }
        // All loaded bills are saved together, and only after every check has passed.
        if (receiveBills.length > 0){
            SaveServiceHelper.save(receiveBills);
        }
    }
}
