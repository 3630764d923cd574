/*
 * Helpers for the claim center bill (cas_claimcenterbill) side of claiming. The write-back gathers
 * the detail ids under each claim bill that a business bill came from. It sends them, with that
 * business bill's type, number and id, to an asynchronous distributed-transaction service, and
 * isRec chooses claim or cancel. Other methods reset a claim center bill and its cas_claimbill
 * records after a cancel, switch the isunclaim flag, and renumber entry seq values. All state
 * lives in the loaded DynamicObjects, and nothing is kept between calls.
 */
package kd.fi.cas.business.helper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.writeback.task.ClaimWriteDetailParam;
import kd.fi.cas.enums.ClaimHandleStatusEnum;
import kd.fi.cas.enums.ClaimStatusEnum;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.RecClaimHelper;
import kd.fi.cas.util.EmptyUtil;

public class RecClaimBillHelper {


    /**
     * <p> 调用回写单据认领明细回写逻辑 </p>
     *
     * @param recBills
     * @param isRec true认领（写入），false取消认领（写离）
     */
    public static void writeBackByClaimBatch(DynamicObject[] recBills, Boolean isRec) {
        // Null or empty input returns at once, so no transaction session is opened.
        if (CasHelper.isEmpty(recBills)) {
            return;
        }
        // Only business bills made from a claim center bill take part, so the type read below is
        // always cas_claimcenterbill.
        List<DynamicObject> bills = Arrays.stream(recBills)
                .filter(e -> "cas_claimcenterbill".equals(e.getString("sourcebilltype")))
                .collect(Collectors.toList());
        if (bills == null || bills.size() == 0) {
            return;
        }
        //单据类型，认领详情
        String type = bills.get(0).getString("sourcebilltype");
        List<Object> sourceIds = bills.stream().map(e -> e.get("sourcebillid")).collect(Collectors.toList());
        // The source claim center bills are loaded in one call; a sourcebillid with no stored bill
        // is simply absent from the result.
        DynamicObject[] claimBills =
                BusinessDataServiceHelper.load(sourceIds.toArray(), EntityMetadataCache.getDataEntityType(type));
        // Business bills are indexed by source claim bill id, so each loaded claim bill can find
        // its business bill; if two share a source, the later one wins.
        Map<Long, DynamicObject> longDynamicObjectMap = new HashMap<>(bills.size());
        bills.forEach(e -> longDynamicObjectMap.put(e.getLong("sourcebillid"), e));

        //key明细分录id，value:需要的回写的内容
        HashMap<Long, HashMap<String, Object>> map = new HashMap<>(claimBills.length);
        if (!CasHelper.isEmpty(claimBills)) {
            for (DynamicObject claimBill : claimBills) {
                // Only claim bills whose businesstype is rec or pay add keys.
                if (StringUtils.equals(claimBill.getString("businesstype"), "rec")
                        || StringUtils.equals(claimBill.getString("businesstype"), "pay")) {
                    DynamicObject businessBill = longDynamicObjectMap.get(claimBill.getLong("id"));
                    HashMap<String, Object> transFerInfo = new HashMap<>(8);
                    transFerInfo.put("recedbilltype", businessBill.getDataEntityType().getName());
                    transFerInfo.put("recedbillnumber", businessBill.getString("billno"));
                    transFerInfo.put("billId", businessBill.getLong("id"));

                    // Detail ids are the sourceid values of the child notice bills returned for
                    // this claim bill.
                    List<Long> allDetailIds = RecClaimHelper.getAllChildNoticeBill(claimBill.getPkValue()).stream()
                            .map(dy -> dy.getLong("sourceid")).collect(Collectors.toList());
                    allDetailIds.forEach(e -> {
                        map.put(e, transFerInfo);
                    });
                }
            }
            // An empty map means no eligible claim bill or no child details, so the session is
            // skipped.
            if (map == null || map.size() == 0) {
                return;
            }
            writeBeiSyncBatch(map, isRec);
        }
    }

    /**
     * 通过分布式事务异步回写认领明细
     * @param map
     * @param isRec
     */
    public static void writeBeiSyncBatch(HashMap<Long, HashMap<String, Object>> map, Boolean isRec) {
        // isRec must not be null because it is unboxed. A claim sends the whole map with its
        // per-detail values, while a cancel sends only the detail ids.
        ClaimWriteDetailParam param = new ClaimWriteDetailParam();
        param.setWriteOrCancel(isRec);
        if (isRec) {
            param.setRecInfo(map);
        } else
            param.setIds(map.keySet().toArray());
        // A global session is opened on the cas route and tagged with the business type and the
        // detail ids as strings. It is marked asynchronous and ClaimWriteDetailService is
        // registered with the param, so the write-back runs later, not inside this call.
        ECGlobalSession.begin("CLAIM_WRITE_DETAIL", DBRoute.of("cas"), true);
        ECGlobalSession.setBusinessType("claimWrite");
        ECGlobalSession.setBusinessInfo(map.keySet().stream().map(e -> e.toString()).collect(Collectors.toList()));
        ECGlobalSession.setAsync(true);
        ECGlobalSession.register("fi", "cas", "ClaimWriteDetailService", param, null, "");
    }


    /**
     * <p> 调用取消后业务逻辑处理逻辑 </p>
     * @param sourceBillType
     */
    public static void claimCancelAccount(String[] sourceBillIds, String sourceBillType, String... reason) {
        // Null or empty ids return without loading, and so does any source type other than
        // cas_claimcenterbill.
        if (sourceBillIds == null || sourceBillIds.length == 0) {
            return;
        }
        List<String> ids = Arrays.asList(sourceBillIds);
        if (!"cas_claimcenterbill".equals(sourceBillType)) {
            return;
        }
        // Each id string is parsed with Long.valueOf, so a non-numeric id throws
        // NumberFormatException.
        DynamicObject[] claimBill =
                BusinessDataServiceHelper.load(ids.stream().map(Long::valueOf).toArray(), EntityMetadataCache.getDataEntityType(sourceBillType));
        if(!CasHelper.isEmpty(claimBill)){
            for (DynamicObject bill : claimBill) {
                // The bill returns to the CLAIMED claim status, the confirming user and date are
                // cleared, and every entry is marked NOTCLAIM.
                bill.set("claimstatus", ClaimStatusEnum.CLAIMED.getValue());
                bill.set("confirmuser", null);
                bill.set("confirmdate", null);
                DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
                for (DynamicObject entry : entrys) {
                    entry.set("e_handlestatus", ClaimHandleStatusEnum.NOTCLAIM.getValue());
                }
                // Only the first reason is stored; with no reason, chargereason keeps its current
                // value.
                if(reason != null && reason.length > 0){
                    bill.set("chargereason", reason[0]);
                }
                // Each bill is saved on its own before its linked claim bills are reset.
                SaveServiceHelper.save(new DynamicObject[]{bill});
                // cas_claimbill records are linked by claimno equal to this bill's billno, and
                // they get the same claim status plus a NOTCLAIM handle status.
                QFilter qFilter = new QFilter("claimno", "=", bill.getString("billno"));
                DynamicObject[] colls = BusinessDataServiceHelper.load("cas_claimbill", "id,claimstatus,handlestatus", new QFilter[]{qFilter});
                if(EmptyUtil.isNoEmpty(colls)){
                    for (DynamicObject coll : colls) {
                        coll.set("claimstatus", ClaimStatusEnum.CLAIMED.getValue());
                        coll.set("handlestatus", ClaimHandleStatusEnum.NOTCLAIM.getValue());
                    }
                    SaveServiceHelper.save(colls);
                }
            }
        }
    }

    /**
     * 取消退票
     * @param claimNoticeBill
     */
    public static void unClaimCancelAccount(DynamicObject[] claimNoticeBill){
        if(claimNoticeBill != null && claimNoticeBill.length > 0){
            for(DynamicObject dynamicObject : claimNoticeBill){
                // Sets isunclaim to 0 on the passed objects and saves them; null or empty input
                // does nothing.
                dynamicObject.set("isunclaim","0");
            }
            SaveServiceHelper.save(claimNoticeBill);
        }
    }

    public static void unClaimAccount(Object[] pkIds){
        // Loads claim center bills by primary key and sets isunclaim to 1, the reverse of
        // unClaimCancelAccount.
        DynamicObject[] claimNoticeBill = BusinessDataServiceHelper.load(pkIds, EntityMetadataCache.getDataEntityType("cas_claimcenterbill"));
        if(claimNoticeBill != null && claimNoticeBill.length > 0){
            for(DynamicObject dynamicObject : claimNoticeBill){
                dynamicObject.set("isunclaim","1");
            }
            SaveServiceHelper.save(claimNoticeBill);
        }
    }

    /**
     * 根据分录"关联通知单"进行排序
     * @param entrys
     * @return
     */
    public static DynamicObjectCollection claimEntryOrder(DynamicObjectCollection entrys){
        // First pass finds the highest seq among entries whose e_billstatus is false; the second
        // pass numbers the true entries after it, in collection order. Example: seq 1 true, 2
        // false, 3 true, 4 false gives num 4, so the true entries become 5 and 6. Only seq values
        // change, the element order stays as it was, and the same collection is returned. A null
        // e_billstatus fails on unboxing.
        int num = 0;
        for (DynamicObject entry : entrys) {
            Boolean billstatus = entry.getBoolean("e_billstatus");
            int seq = entry.getInt("seq");
            if (!billstatus) {
                num = seq > num ? seq : num;
            }
        }
        for (DynamicObject entry : entrys) {
            Boolean billstatus = entry.getBoolean("e_billstatus");
            if (billstatus) {
                entry.set("seq", ++num);
            }
        }
        return entrys;
    }


}
