/*
 * Checks (vouchercheck) or unchecks (voucheruncheck) the gl_voucher records linked to cash bills
 * through ai_daptracker rows, and throws a KDBizException when the platform operation fails. The
 * single-bill and batch entry points both skip bills whose isvoucher flag is off or whose org
 * fails the billbook-journal test. They then find each bill's vouchers and narrow them: checking
 * keeps unchecked, unreversed, non-"A" vouchers with at least one cash, bank or cash-equivalent
 * account, while unchecking keeps checked, unposted ones. operateCheck then decides whether to run
 * the operation at all, leaving alone a voucher shared with other source bills while any of those
 * bills is not in the status getStatus gives. All methods are static and share no state apart from
 * the "c" marker.
 */
package kd.fi.cas.business.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.errorcode.CasErrorCode;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.EmptyUtil;

public class VoucherCheckHepler {

    /**
     * Value of a voucher's ischeck field meaning checked; it excludes vouchers when checking and
     * selects them when unchecking.
     */
    private static final String VCHECKED = "c";

    /**
     * A bill that needs no check returns true and passes silently; only a false result becomes a
     * VOUCHER_NOT_CHECK error.
     */
    public static void doVoucherCheck(DynamicObject info) {
        boolean result = vouCherCheck(info);
        if(!result)
            throw new KDBizException(new CasErrorCode().VOUCHER_NOT_CHECK());
    }

    /**
     * All bills are taken to share the entity of the first one. The method throws at the first
     * source bill whose vouchers fail to check, and vouchers already checked for earlier bills are
     * not undone here.
     */
    public static void batchDoVoucherCheck(List<DynamicObject> infos){
        if(EmptyUtil.isEmpty(infos)) return;
        String entityname = infos.get(0).getDataEntityType().getName();
        Set<Long> ids = infos.parallelStream().map(d -> d.getLong("id")).collect(Collectors.toSet());
        // Re-reads isvoucher and org from storage for all ids in one query instead of using the
        // passed objects.
        DynamicObjectCollection bills = QueryServiceHelper.query(entityname, "id,isvoucher,org.id", new QFilter[]{new QFilter("id","in", ids)});
        Set<Long> orgIds = bills.parallelStream().filter(d -> EmptyUtil.isNoEmpty(d.getLong("org.id"))).map(d -> d.getLong("org.id")).collect(Collectors.toSet());
        // One call loads parameter cs105 for every distinct org; the returned map is keyed by the
        // org id as a string.
        Map<String,Object> orgParamMap = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList<Long>(orgIds),"cs105");
        Map<Long, DynamicObject> map = bills.parallelStream().collect(Collectors.toMap(d -> d.getLong("id"), Function.identity()));
        for(Map.Entry<Long,DynamicObject> entry : map.entrySet()){
            Long id = entry.getKey();
            DynamicObject object = entry.getValue();
            boolean isvoucher = object.getBoolean("isvoucher");
            Long orgId = EmptyUtil.isNoEmpty(object.getLong("org.id")) ? object.getLong("org.id") : 0l;
            // A bill without an org uses key "0"; when the map has no entry the value turns into
            // the string "null", which never equals "0", so the bill is dropped.
            boolean isBillBookJournal = "0".equals(String.valueOf(orgParamMap.get(String.valueOf(orgId))));
            // Keeps only bills that generate vouchers and whose org parameter is "0"; ids the
            // query did not return are never visited and so stay in the set.
            if (!(isvoucher && isBillBookJournal)){
                ids.remove(id);
            }
        }
        if(EmptyUtil.isEmpty(ids)) return;
        DynamicObjectCollection daptrackers = QueryServiceHelper.query("ai_daptracker", "sourcebillid,voucherid", new QFilter[]{new QFilter("sourcebillid", "in", ids)});
        if(EmptyUtil.isNoEmpty(daptrackers)){
            // Grouping by source bill lets each bill's vouchers be checked with that bill's id,
            // which operateCheck needs to tell this bill apart from other sources of a shared
            // voucher.
            Map<Long, List<DynamicObject>> daptracerGroup = daptrackers.parallelStream().collect(Collectors.groupingBy(d -> d.getLong("sourcebillid")));
            for(Map.Entry<Long,List<DynamicObject>> daptracker : daptracerGroup.entrySet()){
                Long sourceId = daptracker.getKey();
                List<DynamicObject> list = daptracker.getValue();
                // Tracker rows with an empty voucher id are skipped.
                List<Long> voucherIds = list.parallelStream().filter(d -> EmptyUtil.isNoEmpty(d.getLong("voucherid"))).map(d -> d.getLong("voucherid")).collect(Collectors.toList());
                if(EmptyUtil.isNoEmpty(voucherIds)){
                    // The same rules as isCheck, applied in the query: not checked, not reversed,
                    // not already reversed, billstatus not "A".
                    QFilter[] qFilters = new QFilter[]{
                            new QFilter("id","in",voucherIds),
                            new QFilter("ischeck", "!=", VCHECKED),
                            new QFilter("isreverse", "=", "0"),
                            new QFilter("hasreverse", "=", "0"),
                            new QFilter("billstatus", "!=", "A")
                    };
                    // Because entry-level account fields are selected, one voucher can come back
                    // as several rows, which is why rows are grouped by voucher id below.
                    DynamicObjectCollection voucherList = QueryServiceHelper.query("gl_voucher", "id,sourcebilltype.number,entries.account.iscash,entries.account.isbank,entries.account.iscashequivalent", qFilters);
                    if(EmptyUtil.isEmpty(voucherList)) continue;
                    Map<Long, List<DynamicObject>> voucherMap = voucherList.parallelStream().collect(Collectors.groupingBy(d->d.getLong("id")));
                    List<Long> needVoucherIds = new ArrayList<>();
                    for(Map.Entry<Long,List<DynamicObject>> voucher : voucherMap.entrySet()){
                        Long voucherId = voucher.getKey();
                        List<DynamicObject> dyObjList = voucher.getValue();
                        // A voucher qualifies when any of its rows has a cash, bank or
                        // cash-equivalent account, the same rule as isCashAcct.
                        Optional<DynamicObject> isCashBank = dyObjList.parallelStream().filter(d ->
                                    d.getBoolean("entries.account.iscash")
                                    || d.getBoolean("entries.account.isbank")
                                    || d.getBoolean("entries.account.iscashequivalent")
                            ).findFirst();
                        if(isCashBank.isPresent())
                            needVoucherIds.add(voucherId);
                    }
                    if(EmptyUtil.isNoEmpty(needVoucherIds)){
                        // The type number comes from the first returned row and serves for all of
                        // this bill's vouchers; operateCheck uses it as the entity in which to
                        // look up other source bills.
                        String srctype = voucherList.get(0).getString("sourcebilltype.number");
                        boolean vouchercheck = operateCheck(needVoucherIds,srctype, sourceId,"vouchercheck");
                        if(!vouchercheck)
                            throw new KDBizException(new CasErrorCode().VOUCHER_NOT_CHECK());
                    }
                }
            }
        }
    }


    /**
     * A false result from cancelCoucherCheck becomes a VOUCHER_NOT_CHECKED error.
     */
    public static void doCancelCoucherCheck(DynamicObject info) {
        boolean result = cancelCoucherCheck(info);
        if(!result)
            throw new KDBizException(new CasErrorCode().VOUCHER_NOT_CHECKED());
    }

    /**
     * Uses the same bill filtering as batchDoVoucherCheck, but has no cash or bank account filter,
     * and throws at the first source bill whose uncheck fails.
     */
    public static void batchoCancelCoucherCheck(List<DynamicObject> infos){
        if(EmptyUtil.isEmpty(infos)) return;
        String entityname = infos.get(0).getDataEntityType().getName();
        Set<Long> ids = infos.parallelStream().map(d -> d.getLong("id")).collect(Collectors.toSet());
        DynamicObjectCollection bills = QueryServiceHelper.query(entityname, "id,isvoucher,org.id", new QFilter[]{new QFilter("id","in", ids)});
        Set<Long> orgIds = bills.parallelStream().filter(d -> EmptyUtil.isNoEmpty(d.getLong("org.id"))).map(d -> d.getLong("org.id")).collect(Collectors.toSet());
        Map<String,Object> orgParamMap = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList<Long>(orgIds),"cs105");
        Map<Long, DynamicObject> map = bills.parallelStream().collect(Collectors.toMap(d -> d.getLong("id"), Function.identity()));
        for(Map.Entry<Long,DynamicObject> entry : map.entrySet()){
            Long id = entry.getKey();
            DynamicObject object = entry.getValue();
            boolean isvoucher = object.getBoolean("isvoucher");
            Long orgId = EmptyUtil.isNoEmpty(object.getLong("org.id")) ? object.getLong("org.id") : 0l;
            boolean isBillBookJournal = "0".equals(String.valueOf(orgParamMap.get(String.valueOf(orgId))));
            if (!(isvoucher && isBillBookJournal)){
                ids.remove(id);
            }
        }
        if(EmptyUtil.isEmpty(ids)) return;
        DynamicObjectCollection daptrackers = QueryServiceHelper.query("ai_daptracker", "sourcebillid,voucherid", new QFilter[]{new QFilter("sourcebillid", "in", ids)});
        if(EmptyUtil.isNoEmpty(daptrackers)){
            Map<Long, List<DynamicObject>> daptracerGroup = daptrackers.parallelStream().collect(Collectors.groupingBy(d -> d.getLong("sourcebillid")));
            for(Map.Entry<Long,List<DynamicObject>> daptracker : daptracerGroup.entrySet()){
                Long sourceId = daptracker.getKey();
                List<DynamicObject> list = daptracker.getValue();
                List<Long> voucherIds = list.parallelStream().filter(d -> EmptyUtil.isNoEmpty(d.getLong("voucherid"))).map(d -> d.getLong("voucherid")).collect(Collectors.toList());
                if(EmptyUtil.isNoEmpty(voucherIds)){
                    // Only checked vouchers that are not posted are selected for unchecking.
                    QFilter[] qFilters = new QFilter[]{
                            new QFilter("id","in",voucherIds),
                            new QFilter("ischeck", "=",VCHECKED),
                            new QFilter("ispost", "=", "0"),
                    };
                    DynamicObjectCollection vouchers = QueryServiceHelper.query("gl_voucher", "id,sourcebilltype", qFilters);
                    if(EmptyUtil.isEmpty(vouchers)) continue;
                    // For voucheruncheck, operateCheck never queries source bills, so this type
                    // value is only passed along.
                    String type = vouchers.get(0).getString("sourcebilltype");
                    List<Long> checkedIds = vouchers.stream().map(d -> d.getLong("id")).collect(Collectors.toList());
                    boolean voucheruncheck = operateCheck(checkedIds,type, sourceId,"voucheruncheck");
                    if(!voucheruncheck)
                        throw new KDBizException(new CasErrorCode().VOUCHER_NOT_CHECKED());
                }
            }
        }

    }
    /**
     * Returns true without acting when the bill makes no vouchers, has no org, fails the
     * billbook-journal test, or has no tracked or qualifying vouchers; otherwise it returns the
     * result of operateCheck.
     */
    private static boolean vouCherCheck(DynamicObject info) {

        boolean result = true;
        Long sourceBillId = info.getLong("id");
        // Reloads the bill by id so the flags come from storage, not from the passed object.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(sourceBillId,info.getDataEntityType().getName() ,"id,isvoucher,org");

        DynamicObject org = bill.getDynamicObject("org");

        if (!bill.getBoolean("isvoucher")
                || org == null
                || !SystemParameterHelper.isBillBookJournal(org.getLong("id"))) {
            return  result;
        }

        List<Long> voucherIds = new ArrayList<>();


        QFilter filter = new QFilter("sourcebillid", "=", sourceBillId);
        DynamicObjectCollection vouchersDaps = QueryServiceHelper.query("ai_daptracker", "sourcebillid,voucherid", new QFilter[]{filter});

        // No tracker rows means no vouchers were generated, which counts as success.
        if (vouchersDaps == null || vouchersDaps.size() <= 0) {
            return result;
        }

        vouchersDaps.forEach(
                v -> voucherIds.add(v.getLong("voucherid"))
        );

        if(voucherIds.size()<=0){
            return result;
        }

        //过滤凭证 是否现金银行
        DynamicObject[] vouchers = BusinessDataServiceHelper.load(
                voucherIds.toArray(), MetadataServiceHelper.getDataEntityType("gl_voucher"));

        // Full vouchers are loaded because isCashBank walks their entries and accounts; if none
        // load, the bill passes.
        if(vouchers == null || vouchers.length<=0){
            return result;
        }
        // The list is reused to hold only the vouchers that pass both isCheck and isCashBank.
        voucherIds.clear();

        for (DynamicObject v : vouchers) {
            if(isCheck(v) && isCashBank(v)) {
                voucherIds.add(v.getLong("id"));
            }
        }

        if(voucherIds.size()<=0){
            return result;
        }

        // The type is read from the first loaded voucher, which may be one filtered out above, and
        // is then used for every kept voucher.
        DynamicObject typeObj = vouchers[0].getDynamicObject("sourcebilltype");
        String type = typeObj.getString("number");

        result = operateCheck(voucherIds,type, sourceBillId,"vouchercheck");

        return result;
    }

    /**
     * 未审核，非红冲、非制单
     */
    private static boolean isCheck(DynamicObject vouvher){
        // All four conditions must hold; a null ischeck counts as not checked because each
        // comparison starts from the constant.
        if(!VCHECKED.equals(vouvher.getString("ischeck"))
                && "0".equals(vouvher.getString("isreverse"))
                && "0".equals(vouvher.getString("hasreverse"))
                && !"A".equals(vouvher.getString("billstatus"))
        ){
            return true;
        }
        return false;
    }

    /**
     * Mirrors vouCherCheck with the same early true returns, but selects vouchers in the query as
     * checked and unposted and has no cash or bank filter.
     */
    private static boolean cancelCoucherCheck(DynamicObject info) {
        boolean result = true;
        Long sourceBillId = info.getLong("id");
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(sourceBillId,info.getDataEntityType().getName(),"id,isvoucher,org");

        DynamicObject org = bill.getDynamicObject("org");

        if (!bill.getBoolean("isvoucher")
                || org == null
                || !SystemParameterHelper.isBillBookJournal(org.getLong("id"))) {
            return  result;
        }

        List<Long> voucherIds = new ArrayList<>();


        QFilter filter = new QFilter("sourcebillid", "=", sourceBillId);
        DynamicObjectCollection vouchersDaps = QueryServiceHelper.query("ai_daptracker", "sourcebillid,voucherid", new QFilter[]{filter});

        if (vouchersDaps == null || vouchersDaps.size() <= 0) {
            return result;
        }

        vouchersDaps.forEach(
                v -> voucherIds.add(v.getLong("voucherid"))
        );

        if(voucherIds.size()<=0){
            return result;
        }

        //过滤凭证
        QFilter covFilter = new QFilter("id","in",voucherIds);
        covFilter.and(new QFilter("ischeck","=",VCHECKED)).and(new QFilter("ispost","=","0"));
        DynamicObjectCollection vouchers = QueryServiceHelper.query("gl_voucher", "id,sourcebilltype", new QFilter[]{covFilter});

        if(vouchers==null || vouchers.size()<=0){
            return result;
        }
        voucherIds.clear();
        vouchers.forEach(
                v-> voucherIds.add(v.getLong("id"))
        );

        // As in the batch path, this type only passes through operateCheck, which does not query
        // source bills for voucheruncheck.
        String type = vouchers.get(0).getString("sourcebilltype");

        result = operateCheck(voucherIds,type, sourceBillId,"voucheruncheck");

        return result;
    }

    /**
     * Returns true when operKey ran successfully or was deliberately skipped. A voucher shared
     * with other source bills is skipped, with true, while any other bill's billstatus differs
     * from getStatus; voucheruncheck skips that test and always runs. Returns false when the
     * tracker query gives null or a single voucher has no tracker rows.
     */
    private static boolean operateCheck(List<Long> voucherIds,String sourceBillType, Long sourceBillId, String operKey) {
        boolean result = false;
        if( voucherIds.size() == 1)
        {
            QFilter filter = new QFilter("voucherid", "=",voucherIds.get(0));
            DynamicObjectCollection vouchersDaps = QueryServiceHelper.query("ai_daptracker", "sourcebillid,voucherid", new QFilter[]{filter});

            if(vouchersDaps!=null)
            {
                // Only this bill produced the voucher, so the operation runs directly.
                if (vouchersDaps.size() == 1) {
                    result = getOpResult(voucherIds,operKey);
                } else if (vouchersDaps.size() > 1) {
                    // Example: voucher 9 is tracked from bills 1 and 2, bill 1 is being checked,
                    // and bill 2 has billstatus "C" while getStatus gives "D"; result becomes true
                    // and voucher 9 is not checked now. If bill 2 had "D", result stays false and
                    // the check runs.
                    if(!"voucheruncheck".equals(operKey)) {
                        List<Long> sourceIds = new ArrayList<>();
                        vouchersDaps.forEach(
                                s -> {
                                    Long sId = s.getLong("sourcebillid");
                                    if (!sourceBillId.equals(sId))
                                        sourceIds.add(sId);
                                }
                        );
                        if (sourceIds.size() > 0) {
                            // Other bills are looked up by id in the entity named by
                            // sourceBillType.
                            QFilter sFilter = new QFilter("id", "in", sourceIds.toArray());

                            DynamicObjectCollection sourceBills = QueryServiceHelper.query(sourceBillType, "id,billstatus", new QFilter[]{sFilter});

                            for (DynamicObject sourceBill : sourceBills) {
                                if (!getStatus(sourceBillType).equals(sourceBill.getString("billstatus"))) {
                                    result = true;
                                }
                            }
                        }
                    }
                    // Reached when every other bill matched the status, or for voucheruncheck,
                    // where the test is skipped.
                    if(!result)
                        result = getOpResult(voucherIds, operKey);
                }
            }
        }
        else
        {
            // For several vouchers, tracker rows for all of them are read together, and the
            // other-source test covers every voucher at once.
            QFilter filter = new QFilter("voucherid", "in",voucherIds);
            DynamicObjectCollection vouchersDaps = QueryServiceHelper.query("ai_daptracker", "sourcebillid,voucherid", new QFilter[]{filter});
            if(vouchersDaps!=null) {
                List<Long> sourceIds = new ArrayList<>();
                vouchersDaps.forEach(
                        v -> {
                            if(!sourceBillId.equals(v.getLong("sourcebillid")))
                                sourceIds.add(v.getLong("sourcebillid"));
                        }
                );
                if (sourceIds.size() > 0 && !"voucheruncheck".equals(operKey)) {
                    // This branch filters other bills by fid, while the single-voucher branch
                    // filters by id.
                    QFilter sFilter = new QFilter("fid", "in", sourceIds.toArray());
                    DynamicObjectCollection sourceBills = QueryServiceHelper.query(sourceBillType, "id,billstatus", new QFilter[]{sFilter});
                    for(DynamicObject sourceBill:sourceBills){
                        if(!getStatus(sourceBillType).equals( sourceBill.getString("billstatus") )) {
                            result = true;
                        }
                    }
                    // One differing bill skips the whole set of vouchers with true; the operation
                    // runs only when every other source bill is in the getStatus status.
                    if(!result){
                        result = getOpResult(voucherIds,operKey);
                    }
                } else {
                    // No other source bills, or an uncheck: the operation runs on all vouchers.
                    result = getOpResult(voucherIds,operKey);
                }
            }
        }

        return result;
    }

    /**
     * Runs the named gl_voucher operation with invokingApp set to cas; a null OperationResult
     * counts as failure.
     */
    private static boolean getOpResult(List<Long> voucherIds,String operKey){
        OperateOption oper = OperateOption.create();
        oper.setVariableValue("invokingApp","cas");
        OperationResult result = OperateServiceHelper.executeOperate(operKey, "gl_voucher", voucherIds.toArray(), oper);
        if(result!=null)
        {
            return result.isSuccess();
        }
        return false;
    }

    /**
     * True when any entry's account passes isCashAcct; the loop stops at the first match.
     */
    private static boolean isCashBank(DynamicObject voucher) {
        DynamicObjectCollection ves = voucher.getDynamicObjectCollection("entries");
        boolean isCashBank = false;
        for (DynamicObject ve : ves) {
            DynamicObject accInfo = ve.getDynamicObject("account");
            if (isCashAcct(accInfo)) {
                isCashBank = true;
                break;
            }
        }
        return isCashBank;
    }

    /**
     * A null account is never a cash account; otherwise any one of the three flags is enough.
     */
    public static boolean isCashAcct(DynamicObject acct) {
        if(acct == null) {
            return false;
        }

        if (acct.getBoolean("iscash")
                || acct.getBoolean("isbank")
                || acct.getBoolean("iscashequivalent")) {
            return true;
        }

        return false;
    }

    /**
     * The status other source bills must have before a shared voucher is operated on: "F" for
     * cas_exchangebill and "D" for every other type.
     */
    private static String getStatus(String type){
        if("cas_exchangebill".equals(type)){
            return "F";
        }else {
            return "D";
        }
    }
}
