/*
 * Links cash-management business bills to their bank and cash journals in two phases that share
 * state on one adapter instance. The validation methods build or find the journals for each bill,
 * run the book or anti-book checks on them, and store the results in instance maps. The later
 * book, bookBatch, cancelBook and cancelBooks calls read those maps, so each must follow its
 * matching validate call on the same instance. The booking paths that take a mutex lock per bill
 * id release the ids they obtained in a finally block. Cancel validation collects journals both
 * from BOTP target links and from journals whose sourcebillid points at the bill, and it records
 * the last journal entity type it saw for the later reversal.
 */
package kd.fi.cas.business.journal;

import com.alibaba.fastjson.JSON;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.cas.consts.BillTypeConstants;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.BalanceAdjustHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.helper.MutexServiceHelper;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.pojo.book.BookInfo;
import kd.fi.cas.util.EmptyUtil;

/**
 * 登账接口适配器
 */
public class JournalServiceAdapter {

    /**
     * Journals produced by validateBook, keyed by the bill object passed in (or by the first bill
     * for an array) and read back by book(DynamicObject). Entries are never removed, so the map
     * grows with each validated bill for the life of the instance.
     */
    private Map<Object,List<DynamicObject>> journalMap4Book = new HashMap<Object,List<DynamicObject>>();

    /**
     * Latest per-id journal map from validateBooks. Each call replaces it wholesale, and bookBatch
     * books a filtered copy of it.
     */
    private Map<Long,List<DynamicObject>> journalMapBatchBook = new HashMap<>();

    private static final Log logger = LogFactory.getLog(JournalServiceAdapter.class);
    /**
     * When true, missing org start-up data or a failed period check in validateCancelBooks is
     * added to the caller's error map. When false, these failures are only logged and the voucher
     * is skipped.
     */
    protected boolean isConsistency = false;

    /**
     * Builds the journals for one bill and validates each one in turn. If a validate call throws,
     * the loop stops and nothing is stored for the bill, so only a fully validated list reaches
     * book.
     */
    public void validateBook(IBookJournalBuilder builder, DynamicObject bizBill){
        JournalBookImpl journalBookImpl = new JournalBookImpl();



        List<DynamicObject> journalList = builder.getJournalList(bizBill);
        // No journals means there is nothing to book. Nothing is stored, so a later book call
        // finds null and posts nothing.
        if(journalList == null || journalList.isEmpty()){
            logger.info("journalList is null");
            return;
        }

        for(DynamicObject journal : journalList){
            journalBookImpl.validate(journal);
        }
        journalMap4Book.put(bizBill, journalList);
    }

    /**
     * Batch variant: one builder call covers all bills, and the validator returns a map of
     * failures whose values are messages.
     */
    public void validateBook(IBookJournalBuilder builder, DynamicObject[] bizBills){
        if(bizBills == null || bizBills.length == 0){
            return;
        }

        DynamicObjectCollection  bizBillsCols = new DynamicObjectCollection ();
        bizBillsCols.addAll(Arrays.asList(bizBills));

        List<DynamicObject> journalList = builder.getJournalList(bizBillsCols);
        if(journalList == null || journalList.isEmpty()){
            logger.info("journalList is null");
            return;
        }
        JournalBookImpl journalBookImpl = new JournalBookImpl();
        Map<Long, String> results =journalBookImpl.validate(journalList.toArray(new DynamicObject[0]));

        // Any failure rejects the whole batch with all messages joined into one exception; two
        // failures give a text like "[msgA, msgB]".
        if (results != null && results.size() > 0){
            throw new KDBizException(results.values().toString());
        }
        // The whole batch's journals are stored under the first bill only, so book must be called
        // with bizBills[0] to post them. Calls for the other bills find no entry from this call.
        journalMap4Book.put(bizBills[0], journalList);
    }

    /**
     * Per-id batch validation that reports failures instead of throwing them. The builder and the
     * validator record failures into result, and the returned map holds the journals per Long id;
     * the same map is also kept for bookBatch.
     */
    public Map<Long,List<DynamicObject>> validateBooks(IBookJournalBuilder builder, DynamicObject[] bizBills, Map<Long, Exception> result){
        Map<Long,List<DynamicObject>> journalList = new HashMap<>();

        JournalBookImpl journalBookImpl = new JournalBookImpl();

        long startTimeTobook = System.currentTimeMillis();
        logger.info("starat to getJournalList time:"+startTimeTobook);
        DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
        dynamicObjectCollection.addAll(Arrays.asList(bizBills));
        // 校验数据
        journalList = builder.getJournalList(dynamicObjectCollection,result);
        logger.info("getJournalList cost time:"+(System.currentTimeMillis()-startTimeTobook));
        // A null or empty map is returned as it is, and journalMapBatchBook keeps its previous
        // content in that case because the assignment below is not reached.
        if(journalList == null || journalList.isEmpty()){
            logger.info("validateBooks journalList is null");
            return journalList;
        }

        long startvaliTobook = System.currentTimeMillis();
        logger.info("validate start time:"+startTimeTobook);
         journalBookImpl.validate(journalList,result);
        logger.info("validate cost :"+(System.currentTimeMillis()-startvaliTobook));
        // Replaces any earlier batch instead of merging with it. The same map object is returned,
        // so changes the caller makes to it also change what bookBatch sees.
        journalMapBatchBook = journalList;
        return journalList;
    }

    /**
     * Books one bill under a distributed lock named "booklock" plus the bill's entity name, e.g.
     * "booklockcas_paybill". A lock failure or any exception is turned into one KDBizException,
     * which is thrown only after the lock is released.
     */
    public  void book(DynamicObject bizBill){
        StringJoiner errorMsg = new StringJoiner(";");
        List<String> requestIds = new ArrayList<>();
        List<String> requestFailIds = new ArrayList<>();
        String billType = "booklock" + bizBill.getDynamicObjectType().getName();
        String billno = bizBill.getString("billno");
        String billId = bizBill.getPkValue().toString();
        try {
            logger.info("billno is:"+billno +" and billType is: "+billType + " and id is:"+ billId);
            List<String> billids = new ArrayList<>();
            billids.add(billId);
            // Locks are requested per id. A false value means another holder has that id, so this
            // call must not release it.
            Map<String, Boolean> lockResultMap = MutexServiceHelper.batchRequest(billids,"fi-cas-business",billType);
            Iterator<Map.Entry<String, Boolean>> iterator = lockResultMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Boolean> next = iterator.next();
                String key = next.getKey();
                if (next.getValue()) {
                    requestIds.add(key);
                } else {
                    requestFailIds.add(key);
                }
            }

            // Journals are posted only when every requested lock was obtained.
            if (requestFailIds.size() > 0) {
                logger.info("requestFailIds:"+JSON.toJSONString(requestFailIds));
                errorMsg.add(String.format(ResManager.loadKDString("单据 %s 已被锁定，请稍后再试", "ReceivErrorCode_25", "fi-cas-business"), billno));
            } else {
                JournalBookImpl journalBookImpl = new JournalBookImpl();
                // The lookup uses the key stored by validateBook. If validation was skipped or
                // found no journals, nothing is posted and no error is raised.
                Collection<DynamicObject> journals = journalMap4Book.get(bizBill);
                if(journals != null){
                    journalBookImpl.process(journals.toArray(new DynamicObject[0]));
                }
            }

        } catch (KDBizException e) {
            logger.error("KDBizException is:",e);
            errorMsg.add(e.getMessage());
        } catch (Exception e1) {
            logger.error("Exception is:",e1);
            errorMsg.add(String.format(ResManager.loadKDString("单据 %s 登账失败", "ReceivErrorCode_30", "fi-cas-business"), billno));
        } finally {
            logger.info("release lock："+JSON.toJSONString(requestIds));
            logger.info("unlock lock："+JSON.toJSONString(requestFailIds));
            MutexServiceHelper.batchRelease(requestIds,"fi-cas-business",billType);
        }
        // The collected messages are joined with ";" as the separator.
        if (errorMsg.length() > 0) {
            logger.info("eror is:"+errorMsg.toString());
            throw new KDBizException(errorMsg.toString());
        }

    }

    /**
     * Posts a journal map supplied by the caller, with processOfBatch reporting failures into
     * errorResult. errorResult must not be null, because its size is read even when journalList is
     * null. Errors are only logged here and never thrown.
     */
    public  void book(Map<Long, Exception> errorResult,Map<Long,List<DynamicObject>> journalList){
        if(journalList != null ){
            JournalBookImpl journalBookImpl = new JournalBookImpl();

            journalBookImpl.processOfBatch(errorResult,journalList);

        }
        if (errorResult.size() > 0) {
            for ( Exception e : errorResult.values() ) {
                logger.error("book fire error info:{}", e.getMessage());
            }
        }
    }


    /**
     * Books the stored validateBooks result, restricted to the given ids. Failures are only
     * logged, so the caller gets no signal from this method.
     */
    public void bookBatch(Set<Long> ids) {
        Map<Long, Exception> errorResult = new HashMap<Long, Exception>();
        if(journalMapBatchBook != null ){
            JournalBookImpl journalBookImpl = new JournalBookImpl();
            // Copying first keeps journalMapBatchBook intact, because retainAll on the copy's key
            // set removes entries only from the copy. For example, stored ids {1,2,3} with ids
            // {2,4} books only id 2.
            Map<Long, List<DynamicObject>>  tmpMap = new HashMap <>();
            tmpMap.putAll(journalMapBatchBook);
            tmpMap.keySet().retainAll(ids);
            journalBookImpl.processOfBatch(errorResult,tmpMap);
        }

        if (errorResult.size() > 0) {
            for ( Exception e : errorResult.values() ) {
                logger.error("bookBatch fire error info:{}", e.getMessage());

            }
        }
    }

    /**
     * Pre-check before cancelling the bookings of many vouchers. It loads every related bank and
     * cash journal, and the lookup data they need, in a few set-based queries, then validates each
     * voucher and records its journal ids in journalMap4CancelBook for cancelBooks. Failures go to
     * errorResult under the voucherMapNew key, and nullVoucherMap marks vouchers that skip the org
     * and period checks.
     */
    public void validateCancelBooks(Map<Long, DynamicObject> voucherMapNew,Map<Long, Exception> errorResult,Map<Long,Boolean> nullVoucherMap){
        long startTimeAAA = System.currentTimeMillis();
        logger.info("validateCancelBooks perform data start"+startTimeAAA);
        List<DynamicObject> bizBills = new ArrayList<>(10);
        for (Map.Entry<Long, DynamicObject> voucherId:voucherMapNew.entrySet()){
            bizBills.add(voucherId.getValue());
        }
        // 集合按单据类型分组
         Map<String, Set<Long>> dataTyprMap = bizBills.stream().collect(Collectors.groupingBy(e -> e.getDataEntityType().getName(),
                Collectors.mapping(o -> o.getLong("id"), Collectors.toSet())));
        HashSet<Long> bankTargetBills = new HashSet<>();
        HashSet<Long> cashTargetBills = new HashSet<>();
        // 获取的数据分别放入银行/现金 BizBills
        getBankAndCashBotpData(dataTyprMap,bankTargetBills,cashTargetBills);
        // 根据BOTP的数据查询相应的银行/现金的分录信息
        JournalAntiBookImpl journalAntiBookImpl = new JournalAntiBookImpl();

        String journalSelectors =  String.join(",",journalAntiBookImpl.getSelector());
        Map<String,Map<Long, List<DynamicObject>>> bankCashJournalsByBotpMap = new HashMap<>();

         // The result maps "cas_bankjournal" and "cas_cashjournal" each to their journals grouped
         // by sourcebillid.
         bankCashJournalsByBotpMap = getBankCashDataByBotp(bankTargetBills,cashTargetBills,journalSelectors);

        //先获取所有的银行流水和现金流水 sourcebillid in ()
        Map<Long, String> voucherAndJouridMap = bizBills.stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e.getString("billno")));
        Set<Long> allOrgIds = new HashSet<>();
        Set<Long> orgidsOfBalance = new HashSet<>();
        Set<Long> setOfOrgIds = new HashSet<>();
        Set<Long> setOfAccIds = new HashSet<>();
        Set<Long> setOfCurrIds = new HashSet<>();
        QFilter qFilter = new QFilter("sourcebillid", "in", voucherAndJouridMap.keySet());
        DynamicObject[] bankJournalArr =  BusinessDataServiceHelper.load("cas_bankjournal",journalSelectors,new QFilter[] {qFilter});
        DynamicObject[] cashJournalArr =  BusinessDataServiceHelper.load("cas_cashjournal",journalSelectors,new QFilter[] {qFilter});
        // Cash journal orgs join the system parameter and period lookups, and cash account ids
        // feed the closed-account query at getBankAndCashResult.
        Set<Long> setOfCashOrgids = Arrays.stream(cashJournalArr).map(e -> e.getLong("org.id")).collect(Collectors.toSet());

        Set<Long> setOfCashAccIds = Arrays.stream(cashJournalArr).map(e -> e.getLong("accountcash.id")).collect(Collectors.toSet());

        allOrgIds.addAll(setOfCashOrgids);
        // 获取银行流水数据
        setOfOrgIds = Arrays.stream(bankJournalArr).map(e -> e.getLong("org.id")).collect(Collectors.toSet());
        allOrgIds.addAll(setOfOrgIds);
        // 获取组织对应系统参数map
        Map<String, Map<String,Object>> systemParamsMap =  SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList<>(allOrgIds));
        //获取流水对应凭证id和流水信息Map<Long,List<DynamicObject>> 一张凭证对多个日记，核对时需注意
        Map<Long, List<DynamicObject>> bankJournalMap = Arrays.stream(bankJournalArr).collect(Collectors.groupingBy( e -> e.getLong("sourcebillid")));
        Map<Long, List<DynamicObject>> cashJournalMap = Arrays.stream(cashJournalArr).collect(Collectors.groupingBy( e -> e.getLong("sourcebillid")));
        // balanceAdjust、orgInitMap入参
        Set<Long> setOfAccIdsForBala = new HashSet<>();
        // isEntrustCanUseAccounts入参
        Map<Long,Set<Long>> accBankIdAndOrgIdMap = new HashMap<>();

            // Collects the inputs for the balance-adjustment and entrusted-account lookups from
            // the bank journals. Journals without a bank account are skipped entirely, so their
            // org does not enter accBankIdAndOrgIdMap.
            for(DynamicObject bankJournal: bankJournalArr){
                long orgId  = DynamicObjectHelper.getPk(bankJournal,"org");
                Long accountBankId = DynamicObjectHelper.getPk(bankJournal,"accountbank");
                Long currencyBankId = DynamicObjectHelper.getPk(bankJournal,"currency");
                 if(CasHelper.isEmpty(accountBankId)){
                     continue;
                 }else{
                     setOfAccIds.add(accountBankId);
                 }
                // Only journals with both a currency and a book date are candidates for the
                // balance-adjustment query, and only when the org's cs095 parameter is false or
                // absent. The org's entry is expected in systemParamsMap, since allOrgIds included
                // every bank journal org.
                if (!CasHelper.isEmpty(currencyBankId) && null != bankJournal.getDate("bookdate")){
                    Object value = systemParamsMap.get(String.valueOf(orgId)).get("cs095");
                    Boolean parameterBooleans = getBooleanOfSysPara(value);
                    if (!parameterBooleans) {
                        orgidsOfBalance.add(orgId);
                        setOfCurrIds.add(currencyBankId);
                        setOfAccIdsForBala.add(accountBankId);
                    }
                }
                // Builds a map from account id to the set of orgs using it; two journals on
                // account 7 from orgs 1 and 2 give 7 → {1, 2}.
                if(accBankIdAndOrgIdMap.containsKey(accountBankId)){
                    accBankIdAndOrgIdMap.get(accountBankId).add(orgId);
                }else{
                    Set<Long> longSet = new HashSet<>();
                    longSet.add(orgId);
                    accBankIdAndOrgIdMap.put(accountBankId,longSet);
                }
            }
        // 期初校验
          Map<String, DynamicObject> orgInitMap = SystemStatusCtrolHelper.getSystemStatusCtrol(allOrgIds);
        // For each org record, the current period is used if present, otherwise the start period;
        // records with neither are dropped. For example, current null and start 5 yields 5.
        Set<Long> currentperiods =  orgInitMap.values().stream().filter(e -> e.getDynamicObject("currentperiod") != null || e.getDynamicObject("startperiod") != null).map(e -> e.getDynamicObject("currentperiod") == null? e.getDynamicObject("startperiod").getLong("id"):e.getDynamicObject("currentperiod").getLong("id") ).collect(Collectors.toSet());
        Map<Object,DynamicObject> periodsMap = PeriodHelper.getPeriodsByIds(currentperiods,false);
        // 余额调节表数据
        Map<String,DynamicObject> balanceResultMap = BalanceAdjustHelper.getLastBalanceAdjust(orgidsOfBalance,setOfAccIdsForBala,setOfCurrIds);
        // 委托日记判断是否受托账户信息
        Map<String, Boolean> bankResultMap = AccountBankHelper.isEntrustCanUseAccounts(setOfOrgIds, setOfAccIds, accBankIdAndOrgIdMap);
        // Holds the ids of the cash accounts whose closestatus differs from "0", and is passed to
        // every validates call.
        Set<Long> cashResultMap = getBankAndCashResult(setOfCashAccIds);

         long startTime2 = System.currentTimeMillis();
        logger.info("validateCancelBooks perform data nullVoucherMap"+ SerializationUtils.toJsonString(nullVoucherMap));
        for (Map.Entry<Long, DynamicObject> voucherId:voucherMapNew.entrySet()){
            DynamicObject bizBill = voucherId.getValue();
            try {
                boolean isNullVoucher = false;
                // A voucher is treated as a null voucher only when nullVoucherMap holds its id
                // with a non-null value. Such vouchers skip the org and period checks but still
                // have their journals validated.
                if (null != nullVoucherMap && nullVoucherMap.size() != 0){
                    long voucherPkId = bizBill.getLong("id");
                    if (nullVoucherMap.containsKey(voucherPkId)){
                        if (null != nullVoucherMap.get(voucherPkId)){
                            isNullVoucher = true;
                        }
                    }
                }
                logger.info("isNullVoucher is:"+isNullVoucher + ",bizBill id:"+bizBill.getLong("id"));
                if (!isNullVoucher){
                    // Missing org start-up data rejects the voucher. The error reaches errorResult
                    // only in consistency mode, and in either case no journal ids are recorded for
                    // the voucher in this pass.
                    DynamicObject orgInit = orgInitMap.get(bizBill.getDynamicObject("org").get("id").toString());
                    if (null == orgInit) {
                        String error = String.format(ResManager.loadKDString("出纳组织启用期间为空！%s", "JournalServiceAdapter_0", "fi-cas-business", new Object[0]),bizBill.getString("billno"));
                        BookJournalLogger.log(error);

                        if(isConsistency)
                        {
                            errorResult.put(voucherId.getKey(),new KDBizException(error));
                        }
                        continue;
                    }
                    DynamicObject startPeriod = orgInit.getDynamicObject("startperiod");
                    if (null == startPeriod || null == startPeriod.getDate("begindate")) {
                        String error = String.format(ResManager.loadKDString("出纳组织启用期间为空！%s", "JournalServiceAdapter_0", "fi-cas-business", new Object[0]),bizBill.getString("billno"));
                        BookJournalLogger.log(error);
                        if(isConsistency)
                        {
                            errorResult.put(voucherId.getKey(),new KDBizException(error));
                        }
                        continue;
                    }
                    // Receipt, payment and agent-payment bills are exempt from this check. For
                    // other vouchers, a period that ends the day before the org's start date is
                    // rejected, while one that ends on the start date passes.
                    if (!"cas_recbill".equals(bizBill.getDynamicObjectType().getName())
                            && !"cas_paybill".equals(bizBill.getDynamicObjectType().getName())
                            && !"cas_agentpaybill".equals(bizBill.getDynamicObjectType().getName())) {
                        Date voucherEnddate = bizBill.getDynamicObject("period").getDate("enddate");
                        Date orgStartPeriodStartdate = startPeriod.getDate("begindate");
                        if (voucherEnddate.before(orgStartPeriodStartdate)) {
                            String error =
                                    String.format(ResManager.loadKDString("凭证所在期间最后一天不能早于资金组织启用期间第一天！%s",
                                            "JournalServiceAdapter_1", "fi-cas-business", new Object[0]),bizBill.getString("billno"));
                            BookJournalLogger.log(error);
                            if(isConsistency)
                            {
                                errorResult.put(voucherId.getKey(),new KDBizException(error));
                            }
                            continue;
                        }
                    }
                }
                // Starts from any ids recorded by an earlier validation, so repeated calls add to
                // the set instead of resetting it.
                Collection<Long> validatedJournals = journalMap4CancelBook.get(voucherId.getKey());
                if (validatedJournals == null) {
                    validatedJournals = new HashSet<Long>();
                }
                String[]  journalEntityKeys = {"cas_bankjournal","cas_cashjournal"};

                // Each journal type is checked twice: first the journals reached through BOTP
                // links, then the journals whose sourcebillid is this voucher. Ids already
                // validated are skipped, so no journal is validated twice.
                for (String journalEntity : journalEntityKeys) {
                    Map<Long, List<DynamicObject>> botpMap = bankCashJournalsByBotpMap.get(journalEntity);
                    if (null !=  botpMap &&  botpMap.containsKey(voucherId.getKey())){
                            List<DynamicObject> journalsList = botpMap.get(voucherId.getKey());
                            for (DynamicObject journal:journalsList){
                                journalAntiBookImpl.validates(periodsMap, orgInitMap, journal,bankResultMap,systemParamsMap,balanceResultMap,cashResultMap);
                                validatedJournals.add((Long) journal.getPkValue());
                            }
                            journalMap4CancelBook.put((Long) bizBill.getPkValue(), validatedJournals);
                            // journalEntityName is one field shared by all vouchers and ends up
                            // holding the type written last. cancelBooks relies on its fallback to
                            // the other journal type to reach the remaining journals.
                            journalEntityName = journalEntity;
                    }
                    List<DynamicObject> journalsListOfDatabase = new ArrayList<>();
                    if (journalEntity.equalsIgnoreCase("cas_bankjournal")){
                        journalsListOfDatabase = bankJournalMap.get(bizBill.getLong("id"));
                    }else{
                        journalsListOfDatabase = cashJournalMap.get(bizBill.getLong("id"));
                    }
                    if (null != journalsListOfDatabase && journalsListOfDatabase.size() > 0) {
                        for (DynamicObject journal : journalsListOfDatabase) {
                            if (!validatedJournals.contains((Long)journal.getPkValue())) {
                                journalAntiBookImpl.validates(periodsMap, orgInitMap, journal,bankResultMap,systemParamsMap,balanceResultMap,cashResultMap);
                                validatedJournals.add((Long)journal.getPkValue());
                            }
                        }
                        journalMap4CancelBook.put((Long)bizBill.getPkValue(), validatedJournals);
                        journalEntityName = journalEntity;
                    }
                }


            }catch (Exception e){
                logger.error("validateCancelBooks perform data exception:",e);
                errorResult.put(voucherId.getKey(),e);
            }
        }
        logger.info("validateCancelBooks process data end"+(System.currentTimeMillis()-startTime2));


    }
    /**
     * Journal ids that passed cancel validation, keyed by bill id. Both cancel validation methods
     * fill it, and cancelBook and cancelBooks read it; entries are never removed.
     */
    private Map<Long,Collection<Long>> journalMap4CancelBook = new HashMap<Long,Collection<Long>>();

    /**
     * Entity name of the journal type last seen during cancel validation, shared across all bills.
     * It stays empty until a validation finds journals.
     */
    private String journalEntityName = "";
    /**
     * Single-bill cancel validation. For each journal type, it validates the journals linked by
     * BOTP, then the journals that point back at the bill through sourcebilltype and sourcebillid,
     * and records all their ids for cancelBook.
     */
    public void validateCancelBook(DynamicObject bizBill){
        Collection<Long> validatedJournals = journalMap4CancelBook.get((Long) bizBill.getPkValue());
        if (validatedJournals == null) {
            validatedJournals = new HashSet<Long>();
        }
        String entityName = bizBill.getDataEntityType().getName();
        // The BOTP lookup uses the bill's real entity name, before any payment-bill renaming
        // below.
        Map<String,HashSet<Long>>  targetBills = BFTrackerServiceHelper.findTargetBills(entityName,new Long[] {(Long)bizBill.getPkValue()});
        JournalAntiBookImpl journalAntiBookImpl = new JournalAntiBookImpl();
        String journalSelectors =  String.join(",",journalAntiBookImpl.getSelector());
        String[]  journalEntityKeys = {"cas_bankjournal","cas_cashjournal"};
        for (String journalEntity : journalEntityKeys) {
            HashSet<Long> journalPks = targetBills.get(journalEntity);
            if (journalPks != null) {
                DynamicObject[] journals = BusinessDataServiceHelper.load(journalEntity,journalSelectors,
                        new QFilter[] {new QFilter("id","in",journalPks)});
                for (DynamicObject journal : journals) {
                    journalAntiBookImpl.validate(journal);
                    validatedJournals.add((Long)journal.getPkValue());
                }
                journalMap4CancelBook.put((Long)bizBill.getPkValue(), validatedJournals);
                journalEntityName = journalEntity;
            }
            // Payment bills are matched under a name specific to their bill type, so the source
            // lookup must use that name. On the second journal type the rename has no further
            // effect, since entityName no longer equals "cas_paybill".
            if ("cas_paybill".equals(entityName)) {
                DynamicObject billType = bizBill.getDynamicObject("billtype");
                if (billType != null) {
                    long type = billType.getLong("id");
                    if (BillTypeConstants.PAYBILL_SYN.equals(type)) {
                        entityName = "cas_paybill_synonym";
                    }
                    if (BillTypeConstants.PAYBILL_CASH.equals(type)) {
                        entityName = "cas_paybill_cash";
                    }
                }
            }
            QFilter filter =  new QFilter("sourcebilltype", "=", entityName).and("sourcebillid", "=",bizBill.getPkValue());
            DynamicObject[] journals = BusinessDataServiceHelper.load(journalEntity,journalSelectors,
                    new QFilter[] {filter});
            if ( journals != null && journals.length > 0) {
                for (DynamicObject journal : journals) {
                    if (!validatedJournals.contains((Long)journal.getPkValue())) {
                        journalAntiBookImpl.validate(journal);
                        validatedJournals.add((Long)journal.getPkValue());
                    }
                }
                journalMap4CancelBook.put((Long) bizBill.getPkValue(), validatedJournals);
                journalEntityName = journalEntity;
            }
        }
    }

    /**
     * Reverses the bookings recorded for this bill. Journal ids are first loaded as the
     * journalEntityName type; if fewer rows come back than there are ids, all ids are loaded again
     * as the other journal type. For example, 3 ids with only 2 bank journals found trigger a cash
     * load of all 3 ids.
     */
    public void cancelBook(DynamicObject bizBill){
        JournalAntiBookImpl journalAntiBookImpl = new JournalAntiBookImpl();
        Collection<Long> journalIds =  journalMap4CancelBook.get((Long)bizBill.getPkValue());
        if (journalIds != null && journalIds.size() > 0) {
            DynamicObject[] journalBills = BusinessDataServiceHelper.load(journalIds.toArray(),
                    EntityMetadataCache.getDataEntityType(journalEntityName));
            journalAntiBookImpl.process(journalBills);
            if (journalBills == null || journalIds.size() > journalBills.length) {
                journalBills = BusinessDataServiceHelper.load(journalIds.toArray(),
                        EntityMetadataCache.getDataEntityType("cas_bankjournal".equals(journalEntityName)? "cas_cashjournal":"cas_bankjournal"));
                journalAntiBookImpl.process(journalBills);
            }
        }
    }

    /**
     * Checks whether any bank or cash journal names this bill as its source. Payment bills are
     * first mapped to the synonym or cash variant name when their bill type matches.
     */
    public boolean hasBooked(DynamicObject bizBill){
        String entityName = bizBill.getDataEntityType().getName();
        if ("cas_paybill".equals(entityName)) {
            DynamicObject billType = bizBill.getDynamicObject("billtype");
            if (billType != null) {
                long type = billType.getLong("id");
                if (BillTypeConstants.PAYBILL_SYN.equals(type)) {
                    entityName = "cas_paybill_synonym";
                }
                if (BillTypeConstants.PAYBILL_CASH.equals(type)) {
                    entityName = "cas_paybill_cash";
                }
            }
        }
        Long[] bizBillPks = {(Long)bizBill.getPkValue()};
        return  hasBooked(entityName,bizBillPks);
    }

    /**
     * Returns true as soon as a bank journal matches, and cash journals are queried only when no
     * bank journal does. Only the id field is loaded, since existence is all that is tested.
     */
    public boolean hasBooked(String entityKey,Long[] bizBillPks){
        QFilter qFilter = new QFilter("sourcebilltype", "=", entityKey);
        qFilter.and(new QFilter("sourcebillid","in",bizBillPks));
        DynamicObject[] bankJournals = BusinessDataServiceHelper.load("cas_bankjournal", "id",
                new QFilter[] {qFilter});
        if ( bankJournals != null && bankJournals.length > 0) return true;
        DynamicObject[] cashJournals = BusinessDataServiceHelper.load("cas_cashjournal", "id",
                new QFilter[] {qFilter});
        if ( cashJournals != null && cashJournals.length > 0) return true;
        return false;
    }

    /**
     * Builds a cas_voucherbook error record for a voucher without saving it, and returns null when
     * the voucher or businessType is empty. The message is cut to 255 characters, so a
     * 300-character message keeps its first 255, while the full stack trace goes to errormsg_tag.
     */
    public static DynamicObject getVoucherBook(DynamicObject voucher, String errorType, String businessType, Exception error){
        if (EmptyUtil.isEmpty(voucher) || EmptyUtil.isEmpty(businessType)) {
            return  null;
        }
        DynamicObject voucherBook = BusinessDataServiceHelper.newDynamicObject("cas_voucherbook");
        voucherBook.set("sourcebillid",voucher.getPkValue());
        voucherBook.set("errortype", errorType);
        voucherBook.set("businesstype", businessType);
        voucherBook.set("createtime", new Date());
        String errorMsg = error.getMessage();
        if (errorMsg != null && errorMsg.length()>255){
            errorMsg = errorMsg.substring(0,255);
        }
        voucherBook.set("errormsg", errorMsg);
        voucherBook.set("errormsg_tag",getStackTraceMessage(error));

        return voucherBook;
    }

    /**
     * Renders the full stack trace, including any causes, into a string through printStackTrace.
     */
    private static String getStackTraceMessage(Exception e) {
        StringWriter sw = new StringWriter();
        PrintWriter writer = new PrintWriter(sw);
        e.printStackTrace(writer);
        logger.info("errorinfo"+writer);
        writer.flush();
        return sw.toString();
    }

    /**
     * Fills the two output sets with the ids of the bank and cash journals that BOTP lists as
     * targets of the given bills, using one lookup per entity type.
     */
    private void getBankAndCashBotpData(Map<String, Set<Long>> dataTyprMap, HashSet<Long> bankTargetBills, HashSet<Long> cashTargetBills) {
        for (Map.Entry<String, Set<Long>> dataType : dataTyprMap.entrySet()) {
            Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills(dataType.getKey(), dataType.getValue().toArray(new Long[0]));
            if (targetBills.containsKey("cas_bankjournal")) {
                bankTargetBills.addAll(targetBills.get("cas_bankjournal"));
            }
            if (targetBills.containsKey("cas_cashjournal")) {
                cashTargetBills.addAll(targetBills.get("cas_cashjournal"));
            }
        }
    }

    /**
     * Loads the BOTP-linked journals of each type and groups them by sourcebillid. The result is
     * keyed by journal entity name, so callers look up a type and then a voucher id.
     */
    private Map<String,Map<Long,List<DynamicObject>>> getBankCashDataByBotp(HashSet<Long> bankTargetBills, HashSet<Long> cashTargetBills, String journalSelectors) {
        DynamicObject[] bankJournalsByBotp = BusinessDataServiceHelper.load("cas_bankjournal",journalSelectors,
                new QFilter[] {new QFilter("id","in",bankTargetBills)});
        DynamicObject[] cashJournalsByBotp = BusinessDataServiceHelper.load("cas_cashjournal",journalSelectors,
                new QFilter[] {new QFilter("id","in",cashTargetBills)});
        Map<Long,List<DynamicObject>>  bankJournalsByBotpMap =  Arrays.stream(bankJournalsByBotp).collect(Collectors.groupingBy( e -> e.getLong("sourcebillid" ) ));
        Map<Long,List<DynamicObject>>  cashJournalsByBotpMap =  Arrays.stream(cashJournalsByBotp).collect(Collectors.groupingBy( e -> e.getLong("sourcebillid" ) ));
        Map<String,Map<Long,List<DynamicObject>>> bankCashJournalsByBotpMap = new HashMap<>();
        bankCashJournalsByBotpMap.put("cas_bankjournal",bankJournalsByBotpMap);
        bankCashJournalsByBotpMap.put("cas_cashjournal",cashJournalsByBotpMap);
        return bankCashJournalsByBotpMap;
    }

    /**
     * Reads a parameter as a boolean. Null gives false and a Boolean is used as it is; any other
     * value is true only if it equals the string "true" exactly, so "TRUE" gives false.
     */
    private Boolean getBooleanOfSysPara(Object value) {
        Boolean parameterBooleans = false;
        if (null != value) {
            if (value instanceof Boolean) {
                parameterBooleans = (Boolean) value;
            } else {
                parameterBooleans = "true".equals(value);
            }
        }
        return parameterBooleans;
    }

    /**
     * Returns the ids among the given cash accounts whose closestatus is not "0". Null or empty
     * input returns an empty set without running a query.
     */
    public Set<Long> getBankAndCashResult(Set<Long> setOfCashAccIds) {
        Set<Long> cashResultSet =  new HashSet<>();
        if(null == setOfCashAccIds || setOfCashAccIds.size()==0) {
             return cashResultSet;
        }
        QFilter qFilterOfClosestatus = new QFilter("closestatus", "!=", "0");
        QFilter qFilterOfId = new QFilter("id", "in", setOfCashAccIds);
        QFilter qFilterAll = qFilterOfClosestatus.and(qFilterOfId);
        DynamicObjectCollection accountCashs = QueryServiceHelper.query("cas_accountcash", "id,closestatus", new QFilter[]{qFilterAll});
        cashResultSet = accountCashs.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());



        return cashResultSet;
    }

    /**
     * Batch reversal that merges the journal ids recorded for every given bill into one list and
     * processes them together. It uses the same fallback to the other journal type as cancelBook,
     * and bills with no recorded ids are ignored.
     */
    public void cancelBooks(List<Long> bizBillIds) {
        JournalAntiBookImpl journalAntiBookImpl = new JournalAntiBookImpl();

        List<Long> journalIds = new ArrayList<Long>();

        for(Long bizBillId : bizBillIds){
            Collection<Long> journalIdsByBillId =  journalMap4CancelBook.get(bizBillId);
            if(null != journalIdsByBillId){
                journalIds.addAll(journalIdsByBillId);
            }
        }

        if (journalIds.size() > 0) {
            DynamicObject[] journalBills = BusinessDataServiceHelper.load(journalIds.toArray(),
                    EntityMetadataCache.getDataEntityType(journalEntityName));
            journalAntiBookImpl.processes(journalBills,journalEntityName);
            if (journalBills == null || journalIds.size() > journalBills.length) {
                String journalType = "cas_bankjournal".equals(journalEntityName)? "cas_cashjournal":"cas_bankjournal";
                journalBills = BusinessDataServiceHelper.load(journalIds.toArray(),
                        EntityMetadataCache.getDataEntityType(journalType));
                journalAntiBookImpl.processes(journalBills,journalType);
            }
        }
    }


    public  void setConsistency(boolean consistency){
        this.isConsistency  = consistency;
    }


    /**
     * Books the prepared journals of several bills under one lock per bill. Only BookInfo entries
     * whose getBizId is among the bills are used, and their book objects are posted together only
     * when every lock was obtained.
     */
    public void book(List<DynamicObject> bizBills, List<BookInfo> okBookInfos) {
        if(bizBills == null || bizBills.size() == 0){
            return;
        }
        if(okBookInfos == null || okBookInfos.size() == 0){
            return;
        }
        Set<Long> _retainbillIds = bizBills.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());
        List<BookInfo> _retains = okBookInfos.stream().filter(o -> _retainbillIds.contains(o.getBizId())).collect(Collectors.toList());
        // Maps the bill id string to its bill number. These keys are the lock ids, and the numbers
        // are shown when a lock fails; duplicate ids in bizBills make toMap throw.
        Map<String, String>  _retainMaps = bizBills.stream().collect(Collectors.toMap(o -> o.getPkValue().toString(), o-> o.getString("billno") ));

        List<DynamicObject> journals = new ArrayList<>();
        _retains.forEach( o-> journals.addAll(o.getBookObjs()));
        // Returning here also means _retains has at least one element whenever its first element
        // is read below.
        if(journals.size() == 0){
            return;
        }
        StringJoiner errorMsg = new StringJoiner(";");
        //分布式锁ID集合
        List<String> requestIds = new ArrayList<>();
        List<String> requestFailIds = new ArrayList<>();
        List<String> requestFailNums = new ArrayList<>();
        //单据标识
        String billType = "booklock" + _retains.get(0).getBizBillType();
        try {
            Map<String, Boolean> lockResultMap = MutexServiceHelper.batchRequest(new ArrayList<>(_retainMaps.keySet()),"fi-cas-business",billType);
            for (Map.Entry<String, Boolean> lockResult : lockResultMap.entrySet()) {
                String id = lockResult.getKey();
                Boolean isNotLock = lockResult.getValue();
                if (isNotLock){
                    requestIds.add(id);
                }else{
                    requestFailIds.add(id);
                    requestFailNums.add(_retainMaps.get(id));
                }
            }

            if (requestFailIds.size() > 0) {
                logger.info("requestFailIds:"+JSON.toJSONString(requestFailIds));
                // One message lists every locked bill number, e.g. "[P001, P002]".
                errorMsg.add(String.format(ResManager.loadKDString("单据 %s 已被锁定，请稍后再试", "ReceivErrorCode_25", "fi-cas-business"), requestFailNums.toString()));
            } else {
                if(journals != null && journals.size() >0){
                    new JournalBookImpl().process(journals.toArray(new DynamicObject[0]));
                }

            }

        } catch (KDBizException e) {
            logger.error("KDBizException is:",e);
            errorMsg.add(e.getMessage());
        } catch (Exception e1) {
            // Unexpected errors are reported with the request trace id, so the matching log entry
            // can be found.
            logger.error("Exception is:",e1);
            errorMsg.add(String.format(ResManager.loadKDString("登账失败，请联系管理员查看日志【tranceid：%s】",
                            "JournalServiceAdapter_2", "fi-cas-business", new Object[0])
                    , RequestContext.get().getTraceId()));

        } finally {
            logger.info("release lock："+JSON.toJSONString(requestIds));
            logger.info("unlock lock："+JSON.toJSONString(requestFailIds));
            // Only the obtained lock ids are released, whether or not posting succeeded.
            MutexServiceHelper.batchRelease(requestIds,"fi-cas-business",billType);
        }

        if (errorMsg.length() > 0) {
            logger.info("eror is:"+errorMsg.toString());
            throw new KDBizException(errorMsg.toString());
        }

    }
}
