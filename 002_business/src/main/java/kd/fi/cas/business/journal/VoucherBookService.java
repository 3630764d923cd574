/*
 * Books general-ledger vouchers into cash journals, reverses that booking, and reports per voucher
 * why either step failed. book and the "book" branch of validate read voucher entry rows ordered
 * by id through process. process rebuilds lightweight gl_voucher objects with their entries and
 * assist groups and passes them to a callback. JournalServiceAdapter then validates them and, in
 * book, posts the journals. delete and the "delete" branch of validate load vouchers directly and
 * run the cancel checks before cancelBooks. Failures become cas_voucherbook records, which
 * voucherBookSave replaces in one transaction; getSourceNumbers and queryVouchers build voucher
 * type-and-number text for journals.
 */
package kd.fi.cas.business.journal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class VoucherBookService {

    /**
     * Header and entry fields read by process; the dataset returns one row per voucher entry, with
     * the header columns repeated on each row.
     */
    private final static String SELECTFIELDSMORE = "id,billno,sourcebilltype.number,org.id,entries.id,entries.account,entries.account.isbank,entries.account.iscash,"
            + "entries.account.iscashequivalent,entries.account.isjournal,booktype.name,booktype.accounttype,sourcetype,sourcebill,period.enddate,vouchertype.name,bizdate,"
            + "bookeddate,createtime,entries.debitori,entries.creditori,entries.currency,entries.localrate,entries.edescription,ischeck";
    /**
     * Used only by getVoucherEntryIdMap to load each entry's assist group, which the dataset query
     * in process does not read.
     */
    private final static String SELECTFIELDS = "id,vouchertype.name,entries.id,entries.assgrp,entries.assgrp.value";
    private static final Log logger = LogFactory.getLog(VoucherBookService.class);
    /**
     * Threshold on the row counter in process; once reached, the vouchers gathered so far are
     * passed to the callback and the collection is cleared.
     */
    private static final int MAX_BOOT_COUNT = 5000;
    /**
     * Handed to VoucherBookJournalBuilder in book and to JournalServiceAdapter in delete; set only
     * through setConsistency or a subclass.
     */
    protected boolean isConsistency = false;

    /**
     * 校验凭证，根据action校验插账/反插账
     *
     * @param voucherPks
     * @param action     book 插账，delete 反插账
     * @return
     */
    public Map<Long, String> validate(Long[] voucherPks, String action) {
        long startTime = System.currentTimeMillis();
        logger.info("is start to book cost time :" + startTime);
        Map<Long, String> result = new HashMap<>();
        // Any action other than "book" or "delete" runs neither branch and returns an empty map.
        if("book".equals(action)) {
            // The callback runs once per batch built by process, and every batch adds its errors
            // to the same result map.
            process(voucherPks, vouchers -> {
                Map<Long, Exception> errorResult = new HashMap<>();
                long endTime1 = System.currentTimeMillis();
                // The merge function keeps the first billno if an id repeats, so toMap does not
                // throw on a duplicate key.
                Map<Long, String> mapOfIdAndBillno = vouchers.stream().collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn.getString("billno"), (e1, e2) -> e1));
                JournalServiceAdapter journalServiceAdapter = new JournalServiceAdapter();
                VoucherBookJournalBuilder builder = new VoucherBookJournalBuilder();
                // This branch only validates: validateBooks runs with a builder flagged for
                // validation, and journalServiceAdapter.book is never called, so nothing is
                // posted.
                builder.setIsValidata(Boolean.TRUE);
                Map<Long, List<DynamicObject>> journalList = journalServiceAdapter.validateBooks(builder, vouchers.toArray(new DynamicObject[0]), errorResult);
                if (errorResult.size() > 0) {
                    for (Map.Entry<Long, Exception> voucherId : errorResult.entrySet()) {
                        String billno = mapOfIdAndBillno.get(voucherId.getKey());
                        // Messages carry the bill number as a prefix, e.g. voucher 7 with billno
                        // "V01" and error "x" is stored as "V01:x".
                        result.put(voucherId.getKey(), billno + ":" + voucherId.getValue().getMessage());
                        logger.info("validateBook error:" + voucherId.getKey() + "," + voucherId.getValue().getMessage());
                    }
                }
            });
        } else if ("delete".equals(action)) {
            //过滤是否存在后台任务锁
            List<String> ids = new ArrayList<>(voucherPks.length);
            Set<Long> voucherPksSet = new HashSet<>(voucherPks.length);
            for (Long id : voucherPks) {
                ids.add(String.valueOf(id));
                voucherPksSet.add(id);
            }
            // Ids still held by a distributed transaction are reported with a localized error and
            // dropped from the set, so the cancel check below never sees them.
            List<String> lockedIds = TxCheckUtil.getLocked(ids);
            if (lockedIds.size() > 0) {
                for (String id : lockedIds) {
                    Long removeId = Long.valueOf(id);
                    voucherPksSet.remove(removeId);
                    String error = ResManager.loadKDString("还在分布式事务中，不能反复核.", "VoucherBookService_01", "fi-ai-common", new Object[0]);
                    result.put(removeId, error);
                    logger.info("validateBook error:【{}】,{}", removeId, error);
                }
            }
            //反插
            Map<Long, Exception> errorResult = new HashMap<Long, Exception>();
            // The filter uses the pruned set, so locked vouchers are not loaded and
            // validateCancelBooks receives only unlocked ones.
            QFilter qFilter = new QFilter("id", QCP.in, voucherPksSet);
            DynamicObject[] voucherDeletes = BusinessDataServiceHelper.load("gl_voucher", "id,org.id,billno,period.enddate", new QFilter[]{qFilter});
            JournalServiceAdapter journalServiceAdapter = new JournalServiceAdapter();
            long endTime2 = System.currentTimeMillis();
            // toMap has no merge function here, so it relies on load returning each id at most
            // once.
            Map<Long, DynamicObject> vouvcherMap = Arrays.stream(voucherDeletes).collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
            // No placeholder vouchers are built here, so the null-voucher map passed is empty;
            // unlike the book branch, messages have no billno prefix.
            journalServiceAdapter.validateCancelBooks(vouvcherMap, errorResult, new HashMap<Long, Boolean>());
            if (errorResult.size() > 0) {
                for (Map.Entry<Long, Exception> voucherId : errorResult.entrySet()) {
                    result.put(voucherId.getKey(), voucherId.getValue().getMessage());
                    logger.info("validateCancelBooks error:" + voucherId.getKey() + "," + voucherId.getValue().getMessage());
                }
            }
        }
        return result;
    }

    /**
     * 凭证插账
     * @param voucherPks
     */
    public Set<DynamicObject> book(Long[] voucherPks) {
        // One set is shared across all batches, so each voucherBookSave call below saves the
        // failures of every batch so far, not only the current one.
        Set<DynamicObject> errorBooks = new HashSet<>();
        process(voucherPks, vouchers -> {
            long endTime1 = System.currentTimeMillis();
            JournalServiceAdapter journalServiceAdapter = new JournalServiceAdapter();
            VoucherBookJournalBuilder builder = new VoucherBookJournalBuilder();
            builder.setConsistency(isConsistency);
            // Only vouchers whose ischeck is "c", compared without case, are validated and booked;
            // the rest of the batch is skipped without an error record.
            List<DynamicObject> voucherPksNew = vouchers.stream().filter(e->e.getString("ischeck").equalsIgnoreCase("c")).collect(Collectors.toList());
            DynamicObject[] voucherPksArr = voucherPksNew.toArray(new DynamicObject[0]);
            Map<Long, DynamicObject> vouvcherMap = voucherPksNew.stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
            long endTime2 = System.currentTimeMillis();
            Map<Long, Exception> errorResult = new HashMap<>();
            // validateBooks fills errorResult with per-voucher failures and returns the journals
            // built for the others; book then posts those and may add more failures to the same
            // map.
            Map<Long, List<DynamicObject>> journalList = journalServiceAdapter.validateBooks(builder, voucherPksArr, errorResult);
            long endTime3 = System.currentTimeMillis();
            journalServiceAdapter.book(errorResult, journalList);
            if (errorResult.size() > 0) {
                for (Map.Entry<Long, Exception> voucherId : errorResult.entrySet()) {
                    DynamicObject voucher = vouvcherMap.get(voucherId.getKey());
                    // Each failure becomes a voucher-book record of type "BOOK" built from the
                    // filtered voucher and its exception.
                    errorBooks.add(JournalServiceAdapter.getVoucherBook(voucher, "KD", "BOOK", voucherId.getValue()));
                }
            }
            long endTime4 = System.currentTimeMillis();
            voucherBookSave(errorBooks, true);
        });
        return errorBooks;
    }

    /**
     * 凭证插账、反插账过程处理
     * @param voucherPks
     */
    private void process(Long[] voucherPks, VoucherProcessService service) {
        DataSet vouchers;
        QFilter qFilterIds = new QFilter("id", QCP.in, voucherPks);
        // Ordering by id keeps all rows of one voucher adjacent, which the grouping loop below
        // depends on to start a new voucher only when the id changes.
        vouchers = QueryServiceHelper.queryDataSet(getClass().getName(), "gl_voucher",
                SELECTFIELDSMORE, new QFilter[]{qFilterIds}, "id");
        // Assist groups are looked up once for all requested vouchers and matched to rows by the
        // "voucherId_entryId" key.
        Map<String, DynamicObject> resultMap = getVoucherEntryIdMap(qFilterIds);
        logger.info("resultMap keySet:" + SerializationUtils.toJsonString(resultMap.keySet()));
        DynamicObjectCollection voucherColl = new DynamicObjectCollection();
        // currentId 0 means no voucher is being built yet; it is also reset to 0 after a batch is
        // flushed, so the next row does not re-add the voucher already flushed.
        Long currentId = 0L;
        // Counts the rows of the voucher currently being built; it restarts at 1 whenever a new id
        // appears.
        int currentIndex = 1;
        DynamicObject glVoucherDy = null;
        for (Row voucher : vouchers) {
            // A new id closes the previous voucher, if any, and starts a new one; a repeated id
            // only adds another entry to the current voucher.
            if (!currentId.equals(voucher.getLong("id"))) {
                if (currentId != 0L) {
                    voucherColl.add(glVoucherDy);
                    currentIndex = 1;
                }
                currentId = voucher.getLong("id");
                glVoucherDy = buildVoucher(voucher);
                buildVoucherEntry(voucher, glVoucherDy, resultMap);
            } else {
                currentIndex++;
                if (glVoucherDy == null) {
                    glVoucherDy = buildVoucher(voucher);
                }
                buildVoucherEntry(voucher, glVoucherDy, resultMap);
            }

            // Example: with a threshold of 5000, the 5000th row of one voucher triggers the flush,
            // and the collected vouchers go to the callback before the loop continues.
            if (currentIndex >= MAX_BOOT_COUNT) {
                voucherColl.add(glVoucherDy);
                currentId = 0L;
                currentIndex = 1;
                service.process(voucherColl);
                voucherColl.clear();
                glVoucherDy = buildVoucher(voucher);
            }
        }
        // Adds the voucher still being built after the last row, unless a flush has just handed it
        // off.
        if (currentId != 0L) {
            voucherColl.add(glVoucherDy);
        }
        // An empty filter result yields no rows, so the callback is never invoked.
        if (!voucherColl.isEmpty()) {
            service.process(voucherColl);
        }
    }

    /**
     * Builds the header from one dataset row; reference fields such as period, org, book type and
     * voucher type become new objects holding only the columns that were read.
     */
    private DynamicObject buildVoucher(Row voucher) {
        DynamicObject glVoucherDy = BusinessDataServiceHelper.newDynamicObject("gl_voucher");
        glVoucherDy.set("id", voucher.getLong("id"));
        glVoucherDy.set("billno", voucher.getString("billno"));
        DynamicObject periodDy = BusinessDataServiceHelper.newDynamicObject("bd_period");
        periodDy.set("enddate", voucher.getDate("period.enddate"));
        glVoucherDy.set("period", periodDy);
        DynamicObject entityObject = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
        entityObject.set("number", voucher.getString("sourcebilltype.number"));
        glVoucherDy.set("sourcebilltype", entityObject);
        DynamicObject bos_org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        bos_org.set("id", voucher.getLong("org.id"));
        glVoucherDy.set("org", bos_org);
        DynamicObject bd_accountbookstype = BusinessDataServiceHelper.newDynamicObject("bd_accountbookstype");
        bd_accountbookstype.set("name", voucher.getString("booktype.name"));
        bd_accountbookstype.set("accounttype", voucher.getString("booktype.accounttype"));
        glVoucherDy.set("booktype", bd_accountbookstype);
        glVoucherDy.set("sourcetype", voucher.getString("sourcetype"));
        glVoucherDy.set("sourcebill", voucher.getLong("sourcebill"));
        glVoucherDy.set("bizdate", voucher.getDate("bizdate"));
        glVoucherDy.set("bookeddate", voucher.getDate("bookeddate"));
        glVoucherDy.set("createtime", voucher.getDate("createtime"));
        glVoucherDy.set("ischeck", voucher.getString("ischeck"));
        DynamicObject vouchertypeDy = BusinessDataServiceHelper.newDynamicObject("gl_vouchertype");
        vouchertypeDy.set("name", voucher.getString("vouchertype.name"));
        glVoucherDy.set("vouchertype", vouchertypeDy);
        return glVoucherDy;
    }

    /**
     * Appends one entry per dataset row; its account, currency and assist group are partial
     * objects carrying just the fields the journal code reads.
     */
    private void buildVoucherEntry(Row voucher, DynamicObject glVoucherDy, Map<String, DynamicObject> resultMap) {
        DynamicObjectCollection entries = glVoucherDy.getDynamicObjectCollection("entries");
        DynamicObject entryDy = entries.addNew();
        DynamicObject bdAccountView = BusinessDataServiceHelper.newDynamicObject("bd_accountview");
        bdAccountView.set("id", voucher.getLong("entries.account"));
        bdAccountView.set("isbank", voucher.getBoolean("entries.account.isbank"));
        bdAccountView.set("iscash", voucher.getBoolean("entries.account.iscash"));
        bdAccountView.set("iscashequivalent", voucher.getBoolean("entries.account.iscashequivalent"));
        bdAccountView.set("isjournal", voucher.getBoolean("entries.account.isjournal"));
        entryDy.set("account", bdAccountView);
        entryDy.set("id", voucher.getLong("entries.id"));
        // The key must match the one built in getVoucherEntryIdMap, e.g. voucher 101 with entry 5
        // gives "101_5"; with no match, assgrp is set to null.
        String key = voucher.getLong("id") + "_" + voucher.getLong("entries.id");
        DynamicObject assgrp = resultMap.get(key);
        entryDy.set("assgrp", assgrp);
        entryDy.set("debitori", voucher.getBigDecimal("entries.debitori"));
        entryDy.set("creditori", voucher.getBigDecimal("entries.creditori"));
        DynamicObject currency = BusinessDataServiceHelper.newDynamicObject("bd_currency");
        currency.set("id", voucher.getLong("entries.currency"));
        entryDy.set("currency", currency);
        entryDy.set("localrate", voucher.getBigDecimal("entries.localrate"));
        entryDy.set("edescription", voucher.getString("entries.edescription"));
    }


    /**
     * Maps "voucherId_entryId" to the entry's assist group for every voucher matched by the same
     * id filter process uses.
     */
    private Map<String, DynamicObject> getVoucherEntryIdMap(QFilter qFilterIds) {
        DynamicObject[] vouchers = BusinessDataServiceHelper.load("gl_voucher", SELECTFIELDS, new QFilter[]{qFilterIds});

        Map<String, DynamicObject> resultMap = new HashMap<>();
        for (DynamicObject voucher : vouchers) {
            DynamicObjectCollection entries = voucher.getDynamicObjectCollection("entries");
            for (DynamicObject entry : entries) {
                String key = voucher.getLong("id") + "_" + entry.getLong("id");
                resultMap.put(key, entry.getDynamicObject("assgrp"));
            }
        }
        return resultMap;
    }

    /**
     * 反插账
     * @param voucherPks
     * @return
     * @throws Exception
     */
    public Set<DynamicObject> delete(Long[] voucherPks) throws Exception {
        long headstartTime = System.currentTimeMillis();
        String queryProp = "id,org.id,billno,period.enddate,ischeck";
        // Loads only the listed fields through a trimmed entity type, enough for the cancel checks
        // and error records.
        DynamicObjectType subDataEntityType = EntityMetadataCache.getSubDataEntityType("gl_voucher", Arrays.asList(queryProp.split(",")));
        DynamicObject[] vouchers = BusinessDataServiceHelper.load(voucherPks,subDataEntityType);
        Map<Long, DynamicObject> voucherMap = Arrays.asList(vouchers).stream().collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn, (e1, e2) -> e1));
        JournalServiceAdapter journalServiceAdapter = new JournalServiceAdapter();
        journalServiceAdapter.setConsistency(isConsistency);
        Set<DynamicObject> errorVcancelBooks = new HashSet<>();
        Map<Long, DynamicObject> voucherMapNew = new HashMap<>();
        Map<Long, Boolean> isNullVoucher = new HashMap<>();
        List<Long> willDeleteData = new ArrayList<>();
        //错误结果
        Map<Long, Exception> errorResult = new HashMap<Long, Exception>();
        // Loops over the requested ids rather than the loaded vouchers, so an id with no stored
        // voucher still gets a placeholder marked in isNullVoucher.
        for (Long voucherId : voucherPks) {
            DynamicObject voucher = voucherMap.get(voucherId);
            if (voucher == null) {
                voucher = BusinessDataServiceHelper.newDynamicObject("gl_voucher");
                voucher.set("id", voucherId);
                voucher.set("ischeck", "b");//未插账
                isNullVoucher.put(voucherId, true);
            }
            // Only vouchers whose ischeck is not exactly "c" go on to the cancel check;
            // placeholders always qualify because they carry "b".
            if (!"c".equals(voucher.getString("ischeck"))) {
                voucherMapNew.put(voucherId, voucher);
            }
        }
        long endTime = System.currentTimeMillis();
        // The same validateCancelBooks check used by validate, here given the placeholders map so
        // it can handle vouchers that no longer exist.
        journalServiceAdapter.validateCancelBooks(voucherMapNew, errorResult, isNullVoucher);
        if (errorResult.size() > 0) {
            for (Map.Entry<Long, Exception> voucherId : errorResult.entrySet()) {
                DynamicObject voucher = voucherMap.get(voucherId.getKey());
                // Records are built from voucherMap, which holds only vouchers that were loaded;
                // the business type "CANCELBOOK" is also the one voucherBookSave deletes by.
                errorVcancelBooks.add(JournalServiceAdapter.getVoucherBook(voucher, "KD", "CANCELBOOK", voucherId.getValue()));
                logger.info("delete error:" + voucherId.getKey() + "," + voucherId.getValue().getMessage());
            }
            // Removing the failed ids from the key set also removes their entries from
            // voucherMapNew, so only vouchers that passed are cancelled.
            voucherMapNew.keySet().removeAll(errorResult.keySet());
        }
        long endTime1 = System.currentTimeMillis();
        willDeleteData.addAll(voucherMapNew.keySet());
        journalServiceAdapter.cancelBooks(willDeleteData);
        // Only the failures are returned; vouchers whose booking was cancelled are not reported.
        voucherBookSave(errorVcancelBooks, false);
        //反核失败的数据也返回
        return errorVcancelBooks;
    }

    /**
     * 凭证插账/反插账，错误结果保存
     *
     * @param voucherBooks
     * @param isBook
     */
    public void voucherBookSave(Set<DynamicObject> voucherBooks, boolean isBook) {
        // An empty set skips the transaction entirely.
        if (voucherBooks.size() > 0) {
            // The delete and save run in one required transaction: older records for the same
            // source bills and business type are replaced by the new ones.
            try (final TXHandle tx = TX.required()) {
                try {
                    DeleteServiceHelper.delete("cas_voucherbook", new QFilter[]{
                            new QFilter("sourcebillid", QCP.in, voucherBooks.stream().map(p -> p.getLong("sourcebillid")).collect(Collectors.toList())),
                            new QFilter("businesstype", QCP.equals, isBook ? "BOOK" : "CANCELBOOK")});
                    SaveServiceHelper.save(voucherBooks.toArray(new DynamicObject[0]));
                } catch (Exception e) {
                    // On failure the transaction is marked for rollback and the error is only
                    // logged; the caller gets no exception and the old records remain.
                    tx.markRollback();
                    logger.error(e);
                }
            }
        }
    }

    /**
     * 流水业务单据来源和凭证字号
     *
     * @param journals    流水集合
     * @param journalType
     * @return
     */
    public Map<DynamicObject, SourceNumber> getSourceNumbers(Collection<DynamicObject> journals, String journalType) {

        // 获取流水对应的凭证 pk 列表
        Map<DynamicObject, Collection<Long>> voucherJournalMap = new VoucherMatcher().findRelatedVouchers(journals, journalType);

        Map<DynamicObject, SourceNumber> result = new HashMap<>();
        // All related vouchers are loaded in one query before the per-journal loop, which then
        // reads them only from the map.
        Map<Long, DynamicObject> voucherMap = queryVouchers(voucherJournalMap);

        // 根据凭证 pk 获取所需字段
        voucherJournalMap.forEach((journal, voucherPks) -> {
            List<String> voucherTypeNos = new ArrayList<>();
            List<String> voucherBillNos = new LinkedList<>();

            // 根据 pk 取凭证数据
            voucherPks.forEach(voucherPk -> {
                DynamicObject voucher = voucherMap.get(voucherPk);
                // Ids with no loaded voucher are skipped, so a journal whose vouchers are all
                // missing gets empty strings.
                if (voucher != null) {
                    // 凭证字
                    String voucherType = voucher.getString("vouchertype.name");

                    // 凭证号
                    String voucherNumber = voucher.getString("billno");

                    // 凭证字号
                    String voucherTypeNumber = voucherType + " " + voucherNumber;
                    voucherTypeNos.add(voucherTypeNumber);
                    voucherBillNos.add(voucherNumber);
                }
            });

            // 流水业务单据类型
            String sourceBillType = journal.getString("sourcebilltype");
            SourceNumber sourceNumber = new SourceNumber();
            sourceNumber.setSourceType(sourceBillType);
            // 业务单据类型为凭证时, 取凭证号
            sourceNumber.setVoucherNo(String.join(",", voucherTypeNos));
            // For journals sourced from a voucher the bill number is the list of voucher numbers;
            // otherwise it is the journal's own source bill number.
            if ("gl_voucher".equals(sourceBillType)) {
                sourceNumber.setBillno(String.join(",", voucherBillNos));
            } else {
                sourceNumber.setBillno(journal.getString("sourcebillnumber"));
            }
            result.put(journal, sourceNumber);
        });
        return result;
    }


    /**
     * Collects the voucher ids of every journal, drops duplicates and null or empty lists, and
     * loads only the voucher type name and billno, keyed by primary key.
     */
    public Map<Long, DynamicObject> queryVouchers(Map<DynamicObject, Collection<Long>> voucherJournalMap) {
        Map<Long, DynamicObject> voucherMap = new HashMap<>(50);
        List<Long> voucherPks = new LinkedList<>();
        voucherJournalMap.values().forEach(v -> voucherPks.addAll(v));

        // 根据 pk 数组, 获取所有凭证, 如果为空直接返回
        if (voucherPks.isEmpty()) {
            return voucherMap;
        }

        Collection<Collection<Long>> values = voucherJournalMap.values();
        QFilter[] filters = null;
        if(null == values){
            return voucherMap;
        }
        Set<Long> ids = new HashSet<>();
        // The set removes ids shared by several journals, so each voucher is queried once.
        values.stream().filter(t -> null != t && t.size() > 0).forEach(collection -> collection.forEach(t -> ids.add(t)));

        filters = new QFilter("id", QCP.in, ids).toArray();
        DynamicObject[] vouchers = BusinessDataServiceHelper.load("gl_voucher", "vouchertype.name,billno", filters);
        for(DynamicObject voucher : vouchers){
            // The cast assumes gl_voucher primary keys are Long values.
            voucherMap.put((Long) voucher.getPkValue(), voucher);
        }
        return voucherMap;
    }

    /**
     * Same flow as the other overload, but loads the caller's field list instead of only voucher
     * type name and billno.
     */
    public Map<Long, DynamicObject> queryVouchers(Map<DynamicObject, Collection<Long>> voucherJournalMap, String fields) {
        Map<Long, DynamicObject> voucherMap = new HashMap<>(50);
        List<Long> voucherPks = new LinkedList<>();
        voucherJournalMap.values().forEach(v -> voucherPks.addAll(v));

        // 根据 pk 数组, 获取所有凭证, 如果为空直接返回
        if (voucherPks.isEmpty()) {
            return voucherMap;
        }

        Collection<Collection<Long>> values = voucherJournalMap.values();
        QFilter[] filters = null;
        if(null == values){
            return voucherMap;
        }
        Set<Long> ids = new HashSet<>();
        values.stream().filter(t -> null != t && t.size() > 0).forEach(collection -> collection.forEach(t -> ids.add(t)));

        filters = new QFilter("id", QCP.in, ids).toArray();
        DynamicObject[] vouchers = BusinessDataServiceHelper.load("gl_voucher", fields, filters);
        for(DynamicObject voucher : vouchers){
            voucherMap.put((Long) voucher.getPkValue(), voucher);
        }
        return voucherMap;
    }


    /**
     * Must be called before book or delete for the flag to reach the builder or adapter they
     * create.
     */
    public void setConsistency(boolean consistency) {
        isConsistency = consistency;
    }
}
