/*
 * Books cash and bank journal entries. Each entry is checked against its organisation's
 * initialisation state, account authorisation or closure, business date, period and
 * exchange-adjustment rules. Entries whose source bill already has a journal are rejected, mapped
 * fields are copied from the source bill, bill values and account balances are updated, the
 * entries are saved grouped by entity type and relations are recorded through the shared
 * JournalRelationBuilder. The batch path runs validate(Map, Map) and then processOfBatch, both
 * keyed by voucher id, so one error drops the whole voucher before the next stage. The
 * single-entry path throws on the first failure instead.
 */
package kd.fi.cas.business.journal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.errorcode.CasErrorCode;
import kd.fi.cas.business.errorcode.JournalErrorCode;
import kd.fi.cas.business.opservice.AbstractOpService;
import kd.fi.cas.enums.PaymentChannelEnum;
import kd.fi.cas.errorcode.KDBatchDealDBException;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.BalanceAdjustHelper;
import kd.fi.cas.helper.CasBankJournalHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.helper.EntityPropertyHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;

/**
 * 生成日记账
 */
public class JournalBookImpl extends AbstractOpService{
	private static Log logger = LogFactory.getLog(JournalBookImpl.class);
	
	/**
	 * Shared by every process path: addRelation only collects relations, and nothing is written
	 * until save is called, so callers must add all relations before saving.
	 */
	private JournalRelationBuilder journalRelationBuilder;

    public JournalBookImpl() {
        this(new JournalRelationBuilder());
    }

    /**
     * Lets a caller supply the relation builder; the no-argument constructor creates a new one.
     */
    public JournalBookImpl(JournalRelationBuilder journalRelationBuilder) {
        this.journalRelationBuilder = journalRelationBuilder;
    }

    /**
     * Returns a fresh empty list on every call.
     */
    @Override
	public List<String> getSelector() {
    	return new ArrayList<String>();
    }
    
	/**
     * 数据校验，出错的凭证记入result
     * 
     * @param journalListMap
     * @param result
     */
    public void validate(Map<Long,List<DynamicObject>> journalListMap, Map<Long, Exception> result){
    	// Batch validation. All journals of all vouchers are flattened first so that every lookup
    	// (system parameters, balance adjustments, entrust authorisation, virtual accounts, closed
    	// cash accounts, system status, periods) runs once for the whole set. Each voucher is then
    	// checked separately. The first exception thrown for any journal of a voucher is stored in
    	// result under that voucher id, and the other vouchers are still checked. Journals on
    	// virtual bank accounts are removed from the voucher's own list in place, which changes
    	// the map the caller passed.
    	logger.info("validate perform data start");
    	long startTimeTobook = System.currentTimeMillis();
		logger.info("JournalBookImpl开始validate时间"+startTimeTobook);
    	List<DynamicObject> journalList = new ArrayList<DynamicObject>();
    	
		for (Entry<Long, List<DynamicObject>> vouvherId : journalListMap.entrySet()) {
			journalList.addAll(vouvherId.getValue());
		}
		
		Set<Long> orgids = journalList.stream().map(j -> DynamicObjectHelper.getPk(j, "org"))
				.collect(Collectors.toSet());
		long startTime1 = System.currentTimeMillis();
		logger.info("validate getSystemParamsByOrgIds  start:" + startTime1);
		Map<String, Map<String,Object>> systemParamsMap = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList<Long>(orgids));
		logger.info("validate getSystemParamsByOrgIds  end:" + (System.currentTimeMillis() - startTime1));
		
		
		// These sets collect ids only from bank journals with a non-empty bank account; cash
		// journals only feed setOfCashAccIds.
		Set<Long> orgidsOfBalance = new HashSet<Long>();
		Set<Long> setOfBankOrgIds = new HashSet<Long>();
		Set<Long> setOfBankAccIds = new HashSet<Long>();
		Set<Long> setOfBankAccIdsForBala = new HashSet<Long>();
		Set<Long> setOfBankCurrIds = new HashSet<Long>();
		Set<Long> setOfCashAccIds = new HashSet<Long>();
		
		// Several orgs may book to the same bank account. The entrust check needs every org per
		// account, for example account 7 used by orgs 1 and 2 gives 7 -> {1, 2}.
		Map<Long,Set<Long>> accBankIdAndOrgIdMap = new HashMap<Long,Set<Long>>();//银行账户对应的单据组织
		
		for (DynamicObject journal : journalList) {
			String entityName = journal.getDynamicObjectType().getName();
			long orgId = DynamicObjectHelper.getPk(journal, "org");
			if ("cas_bankjournal".equals(entityName)) {
				setOfBankOrgIds.add(orgId);
				Long accountBankId = DynamicObjectHelper.getPk(journal, "accountbank");
				Long currencyBankId = DynamicObjectHelper.getPk(journal, "currency");
				if (!CasHelper.isEmpty(accountBankId)) {
					setOfBankAccIds.add(accountBankId);
					// The balance-adjustment lookup is limited to journals that have a currency
					// and a book date and whose org has cs095 false; the per-journal check below
					// receives the same cs095 value.
					if (!CasHelper.isEmpty(currencyBankId) && null != journal.getDate("bookdate")) {
						Object value = systemParamsMap.get(String.valueOf(orgId)).get("cs095");
						Boolean parameterBooleans = getBooleanOfSysPara(value);
						if(!parameterBooleans){
							orgidsOfBalance.add(orgId);
							setOfBankCurrIds.add(currencyBankId);
							setOfBankAccIdsForBala.add(accountBankId);
						}
					}
					if(accBankIdAndOrgIdMap.containsKey(accountBankId)) {
						accBankIdAndOrgIdMap.get(accountBankId).add(orgId);
		            }else {
		            	Set<Long> longSet = new HashSet<Long>();
		            	longSet.add(orgId);
		            	accBankIdAndOrgIdMap.put(accountBankId, longSet);
					}
				}
			} else {
				Long accountCashId = DynamicObjectHelper.getPk(journal, "accountcash");
					setOfCashAccIds.add(accountCashId);
			}

		}
		
		Map<String,DynamicObject> balanceResultMap = BalanceAdjustHelper.getLastBalanceAdjust(orgidsOfBalance,setOfBankAccIdsForBala,setOfBankCurrIds);
		// Keys of the returned map are read below as "accountId_orgId"; an entry that is present
		// means the org may use the account.
		Map<String,Boolean> bankResultMap = AccountBankHelper.isEntrustCanUseAccounts(setOfBankOrgIds,setOfBankAccIds,accBankIdAndOrgIdMap);
		Set<Long> virtualBankIds = AccountBankHelper.getVirtualBankIds(setOfBankAccIds);
		// Holds the ids of cash accounts whose closestatus is not "0", not a map.
		Set<Long> cashResultMap = getBankAndCashResult(setOfCashAccIds);
		Map<String,DynamicObject> orgInitMap = SystemStatusCtrolHelper.getSystemStatusCtrol(orgids);
		
		// Keyed by period primary key, holding each org's current period or, if it has none, its
		// start period.
		Map<Object, DynamicObject> periodsMap = getAdjustperiodData(orgInitMap);
		
		//查询支付渠道为BEI的来源单据
		Map<String, Set<Object>> sourceBillTypeMap = new HashMap<>();
		getBeiPayChannelMap(journalList, sourceBillTypeMap);
		// orgInitMap is keyed by org id as a string, so its keys are converted back to Long to
		// match the keys of initEnableBatch.
		Map<Long, Boolean> initEnableBatch = SystemStatusCtrolHelper.isInitEnable(orgInitMap.keySet().stream().map(k -> Long.valueOf(k)).collect(Collectors.toSet()));
		
		long startTime2 = System.currentTimeMillis();
		logger.info("validate perform data end"+(startTime2-startTimeTobook));
		for (Entry<Long, List<DynamicObject>> voucherId : journalListMap.entrySet()) {
			List<DynamicObject> journalListNew = voucherId.getValue();

			// Holds "accountId_orgId" keys; after all journals of the voucher pass, every journal
			// with a matching key is dropped from the voucher.
			Set<String> removeJournals = new HashSet<String>(journalListNew.size());//如果为虚拟账户，取消生成日记账
			
			try {
				for (DynamicObject journal : journalListNew) {
					long orgId = DynamicObjectHelper.getPk(journal, "org");
					String orgIdStr = String.valueOf(orgId);
					DynamicObject orgInit = orgInitMap.get(orgIdStr);
					Boolean initEnable = initEnableBatch.get(orgId);
					// An org counts as ready only if a system status row exists and the init flag
					// is true; a missing or null flag fails the check.
					boolean isFinishInit = EmptyUtil.isNoEmpty(orgInit) && initEnable != null && initEnable;
					if (!isFinishInit) {
						throw new KDBizException(SystemStatusCtrolHelper.getNotInitMsg(orgId));
					}
					String entityName = journal.getDynamicObjectType().getName();
					if ("cas_bankjournal".equals(entityName)) {

						Long accountBankId = DynamicObjectHelper.getPk(journal, "accountbank");
						if (!CasHelper.isEmpty(accountBankId)) {
							// 银行账户是否具备委托授权的组织范围内
							String keyStr = accountBankId+"_"+orgIdStr;
							// The key has the same "accountId_orgId" form as the keys of
							// bankResultMap.
							boolean isEntrustCanUse = bankResultMap.containsKey(keyStr);
							if(!isEntrustCanUse) {
								throw new KDBizException(new CasErrorCode().ORG_NOT_ACCTAUTH());
							}
							// A virtual account is not an error: the journal is marked for removal
							// and checking continues.
							if (virtualBankIds.contains(accountBankId)) {
								logger.info("虚拟账户不登日记账:orgId:{},accountId:{}", orgId,accountBankId);
								removeJournals.add(keyStr);
							}
						}
					} else {
						Long accountCashId = DynamicObjectHelper.getPk(journal, "accountcash");
						boolean closestatus = cashResultMap.contains(accountCashId);
						if (closestatus) {
							throw new KDBizException(new CasErrorCode().ACCT_IS_CLOSE());
						}
					}
					// 校验业务日期
					Object dataInt = systemParamsMap.get(orgIdStr).get("cs104");
					// A missing cs104 value counts as 0, so the date check only applies when the
					// value parses to exactly 2.
					int CS104 = null == dataInt?0:Integer.parseInt(dataInt.toString());
					if (CS104 == 2) {
						Date bizDate = DateUtils.truncateDate(journal.getDate("bizDate"));
						// The business date is truncated to the day before the comparison, so a
						// business date later in the same day as the book date does not fail; any
						// later day does.
						if (bizDate.compareTo(journal.getDate("bookDate")) > 0) {
							throw new KDBizException(new JournalErrorCode().BIZDATE_LARGETHAN_SYSDATE());
						}
					}

					// 校验期间
					if (journal.get("period") == null) {
						throw new KDBizException(new JournalErrorCode().BEYONDPERIOD_CANNOT_BOOK());
					}
					// The fallback from current period to start period matches the key choice in
					// getAdjustperiodData, so the lookup in periodsMap uses the same id.
					DynamicObject currentPeriod2 = orgInit
							.getDynamicObject("currentperiod");
					if (currentPeriod2 == null) {
						currentPeriod2 = orgInit.getDynamicObject("startperiod");
					}
					DynamicObject currentPeriod = periodsMap.get(currentPeriod2.getPkValue());
					// 调汇期间不能生成日记账
					if (currentPeriod.getBoolean("isadjustperiod")) {
						throw new KDBizException(new JournalErrorCode().ADJUSTPERIOD_CANNOT_BOOK());
					}
					// 校验调汇
					Object value = systemParamsMap.get(orgIdStr).get("cs095");
					Boolean parameterBooleans = getBooleanOfSysPara(value);
					// Passes the batch-loaded balance adjustments so that no query runs per
					// journal; an empty message means the check passed.
					String errorMsg = AccountBankHelper.checkBalanceAdjust(journal, true,parameterBooleans,balanceResultMap);
					if (!CasHelper.isEmpty(errorMsg)) {
						throw new KDBizException(errorMsg);
					}
				}
				// Removal runs only when every journal of the voucher passed; if one threw, the
				// list is left as it was and the voucher is marked as an error.
				if(removeJournals.size() > 0) {//删除虚拟银行账户的数据
					logger.info("删除虚拟银行账户的数据......");
					journalListNew.removeIf(j -> removeJournals
							.contains(DynamicObjectHelper.getPk(j, "accountbank") + "_" + DynamicObjectHelper.getPk(j, "org")));
				}
			} catch (Exception e) {
				logger.error("Exception:",e);
				result.put(voucherId.getKey(), e);
				continue;
			}
		}
		logger.info("validate process data is end"+(System.currentTimeMillis()-startTime2));
	}
    
    /**
     * Batch booking inside one required transaction. Duplicates are checked against existing
     * journals first. Then field copying, bill value update, balance update, save and relation
     * creation run as a pipeline. Vouchers that fail a stage are recorded in errorResult and
     * removed from journalsMap before the next stage, so later stages only see surviving vouchers.
     * A failure in save or in the relation stage is not per voucher: it rolls back the whole
     * transaction and is rethrown as a KDBizException that carries the request trace id.
     */
    public void processOfBatch(Map<Long, Exception> errorResult, Map<Long, List<DynamicObject>> journalsMap) throws KDException {
    	long startTimeTobook = System.currentTimeMillis();
		logger.info("processOfBatch start"+startTimeTobook);
		if(EmptyUtil.isEmpty(journalsMap)) {
			return;
		}
		JournalErrorCode journalErrorCode = new JournalErrorCode();
		// Flattened copy of all journals, used only for the duplicate query; journalsMap is what
		// the later stages change.
		DynamicObject[] journals = getJournalArr(journalsMap);
		Set<Long> errorVoucherIdSet = new HashSet<Long>();
		try (TXHandle tx = TX.required()) {
			try {
				if (journals != null && journals.length > 0) {
					Set<String> sourcebilltypeSet = new HashSet<>(10);
					Set<Long> sourcebillIdSet = new HashSet<>(10);
					Set<Long> sourceBillEntryIds = new HashSet<>(10);
					for (DynamicObject journal : journals) {
						sourcebilltypeSet.add(journal.getString("sourcebilltype"));
						sourcebillIdSet.add(journal.getLong("sourcebillid"));
						sourceBillEntryIds.add(journal.getLong("sourcebillentryid"));
					}
					// Each field is matched with an IN over the whole batch, so a row is returned
					// if its type, id and entry id each occur somewhere in the batch, not
					// necessarily on the same journal.
					QFilter filter = new QFilter("sourcebilltype", QCP.in, sourcebilltypeSet)
							.and("sourcebillid", QCP.in, sourcebillIdSet).and("sourcebillentryid",QCP.in,sourceBillEntryIds);
					DynamicObjectCollection existsResults = new DynamicObjectCollection();
					long startTime1 = System.currentTimeMillis();
					logger.info(" queryJournal  start:"+startTime1);

					// Both journal entities are queried, so a source bill booked as cash is also
					// found when the new entry is a bank journal, and the other way round.
					DynamicObjectCollection existsResultsOfCash = QueryServiceHelper.query(
							"cas_cashjournal", "sourcebilltype,sourcebillid",
							new QFilter[] { filter });
					DynamicObjectCollection existsResultsOfBank = QueryServiceHelper.query(
							"cas_bankjournal", "sourcebilltype,sourcebillid",
							new QFilter[] { filter });
					logger.info(" queryJournal  end:"+(System.currentTimeMillis()-startTime1));

					existsResults.addAll(existsResultsOfCash);
					existsResults.addAll(existsResultsOfBank);
					// Grouped by "sourcebilltype_sourcebillid" without the entry id, so any
					// existing journal of a source bill blocks every new journal of that bill.
					Map<String, List<DynamicObject>> existMap = existsResults.stream().collect(
							Collectors.groupingBy(j -> j.getString("sourcebilltype") + "_" + j.getLong("sourcebillid")));
					logger.info("processOfBatch perform data end");
					
					for (Entry<Long, List<DynamicObject>> voucherId : journalsMap.entrySet()) {

						for (DynamicObject journal : voucherId.getValue()) {
							String keyStr = journal.getString("sourcebilltype") + "_" + journal.getLong("sourcebillid");
							//如果存在记录，将此凭证下的所有数据删除。
							if (existMap.containsKey(keyStr)) {
								errorVoucherIdSet.add(voucherId.getKey());
								errorResult.put(voucherId.getKey(), new KDBizException(journalErrorCode.JOURNAL_NOT_RE()));
								logger.error("====JournalBookImpl:exist journal keyStr: {}, key:{}, info:{}",keyStr,voucherId.getKey(),journalErrorCode.JOURNAL_NOT_RE());
								break;
							}
							// A null or zero primary key means the entry is new, so it gets a
							// global id before the later stages and the relation builder use it.
							if (journal.getPkValue() == null || ((Long) journal.getPkValue()).equals(0L)) {
								long pk = DBServiceHelper.genGlobalLongId();
								journal.set("id", pk);
							}
						}
					}
				}
				// Called after each stage because every stage can add to errorVoucherIdSet; the
				// call removes those vouchers and clears the set so the next stage starts empty.
				deleteJournalByVoucherId(journalsMap, errorVoucherIdSet);
				long startTimeTobook3 = System.currentTimeMillis();
				logger.info("process judge end");
				setPropsByEntityBatch(errorResult,journalsMap,errorVoucherIdSet);
				deleteJournalByVoucherId(journalsMap, errorVoucherIdSet);
				long startTimeTobook4 = System.currentTimeMillis();
				logger.info("setPropsByEntityBatch cost:"+(startTimeTobook4-startTimeTobook3));
				CasBankJournalHelper.updateBillValues(errorResult,journalsMap,errorVoucherIdSet);
				deleteJournalByVoucherId(journalsMap, errorVoucherIdSet);
				long startTimeTobook5 = System.currentTimeMillis();
				logger.info("updateBillValues cost:"+(startTimeTobook5-startTimeTobook4));
				CasBankJournalHelper.updateBalances(errorResult,journalsMap,errorVoucherIdSet);
				deleteJournalByVoucherId(journalsMap, errorVoucherIdSet);
				long startTimeTobook6 = System.currentTimeMillis();
				logger.info("updateBalances cost:"+(startTimeTobook6-startTimeTobook5));
				saveJournal(journalsMap);
				long startTimeTobook7 = System.currentTimeMillis();
				logger.info("saveJournal cost:"+(startTimeTobook7-startTimeTobook6));
				
				for (Entry<Long, List<DynamicObject>> voucherId : journalsMap.entrySet()) {
					// dealRelationData throws KDBatchDealDBException on the first failing voucher,
					// which ends this loop and rolls back the transaction.
					dealRelationData(errorResult, errorVoucherIdSet, voucherId);
				}
				try {
					// Writes every relation collected by dealRelationData in one call; a failure
					// here also triggers a rollback.
					journalRelationBuilder.save();
				}catch (Exception ex) {
					logger.error(ex);
					throw new KDBatchDealDBException(ResManager.loadKDString("关联关系数据保存失败", "CasErrorCode_13", "fi-cas-business"));
				}
				deleteJournalByVoucherId(journalsMap, errorVoucherIdSet);
				logger.info("addRelation cost:"+(System.currentTimeMillis()-startTimeTobook7));
			}catch (KDBatchDealDBException ex) {
				logger.error(ex);
				// Both handlers mark the transaction for rollback before rethrowing, so journals
				// already saved in this batch are not committed.
				tx.markRollback();
				throw new KDBizException(String.format(ResManager.loadKDString("登账过程发生异常，请联系管理员查看日志(traceId:%1$s)", "JournalBookImpl_1", "fi-cas-business",
						new Object[0]),RequestContext.get().getTraceId()));
			}
			catch (Exception ex) {
				logger.error(ex);
				tx.markRollback();
				throw new KDBizException(String.format(ResManager.loadKDString("登账过程发生异常，请联系管理员查看日志(traceId:%1$s)", "JournalBookImpl_1", "fi-cas-business",
						new Object[0]),RequestContext.get().getTraceId()));
			}
		}
    }

	/**
	 * Adds a relation for each journal of one voucher. On failure the voucher is recorded, but the
	 * method still throws a batch exception, so one bad voucher stops the whole batch.
	 */
	private void dealRelationData(Map<Long, Exception> errorResult, Set<Long> errorVoucherIdSet,
			Entry<Long, List<DynamicObject>> voucherId) {
		try {
			for (DynamicObject journal : voucherId.getValue()) {
				journalRelationBuilder.addRelation(journal);
			}
		} catch (Exception e) {
			errorVoucherIdSet.add(voucherId.getKey());
			errorResult.put(voucherId.getKey(), e);
			logger.error("error:",e);
			throw new KDBatchDealDBException(ResManager.loadKDString("关联关系数据保存失败", "CasErrorCode_13", "fi-cas-business"));
		}
	}

    /**
     * Single-entry form of the batch validate. It applies the same checks but loads everything per
     * call, including the org's current period and the cash account row. It throws on the first
     * failing rule instead of storing the error.
     */
    public void validate(DynamicObject journal) throws KDException {
        long orgId = DynamicObjectHelper.getPk(journal, "org");
        // 判断该组织是否初始化并已启用
        if (!SystemStatusCtrolHelper.isInitEnable(orgId)) {
            throw new KDBizException(SystemStatusCtrolHelper.getNotInitMsg(orgId));
        }
        // 校验银行账号和现金账号有效性
        String entityName = journal.getDynamicObjectType().getName();
        if ("cas_bankjournal".equals(entityName)) {
            //银行企业账号支持委托授权越组织录入日记账
            Long accountBankId = DynamicObjectHelper.getPk(journal, "accountbank");
            logger.info("validate ORG_NOT_ACCTAUTH accountBankId ：" + accountBankId);
            if (!CasHelper.isEmpty(accountBankId)) {
                logger.info("validate ORG_NOT_ACCTAUTH orgId ：" + orgId);
                if(!AccountBankHelper.isEntrustCanUseAccount(orgId,accountBankId)) {
                    throw new KDBizException(new CasErrorCode().ORG_NOT_ACCTAUTH());
                }
            }
        } else {
        	//校验现金账户是否关闭
            Long accountCashId = DynamicObjectHelper.getPk(journal, "accountcash");
            DynamicObject accountCash = QueryServiceHelper.queryOne("cas_accountcash", "id,closestatus",
                new QFilter[] {new QFilter("id", "=", accountCashId)});
            // A cash account that cannot be found passes; only a found account with a non-zero
            // closestatus is rejected.
            if (null != accountCash && 0 != accountCash.getInt("closestatus")) {
                throw new KDBizException(new CasErrorCode().ACCT_IS_CLOSE());
            }
        }
        // 校验业务日期
        int CS104 = SystemParameterHelper.getParameterInteger(orgId, "cs104");
        if (CS104 == 2) {
            Date bizDate = DateUtils.truncateDate(journal.getDate("bizDate"));
            if (bizDate.compareTo(journal.getDate("bookDate")) > 0) {
                throw new KDBizException(new JournalErrorCode().BIZDATE_LARGETHAN_SYSDATE());
            }
        }
        // 校验期间
        if (journal.get("period") == null) {
            throw new KDBizException(new JournalErrorCode().BEYONDPERIOD_CANNOT_BOOK());
        }
        // Reloaded by id because the period from the system status may not carry isadjustperiod.
        DynamicObject currentPeriod = SystemStatusCtrolHelper.getCurrentPeriod(orgId);
        currentPeriod = PeriodHelper.getPeriodById(currentPeriod.getLong("id"));
        // 调汇期间不能生成日记账
        if (currentPeriod.getBoolean("isadjustperiod")) {
            throw new KDBizException(new JournalErrorCode().ADJUSTPERIOD_CANNOT_BOOK());
        }
        // 校验调汇
        String errorMsg = AccountBankHelper.checkBalanceAdjust(journal,true);
        if (!CasHelper.isEmpty(errorMsg)) {
            throw new KDBizException(errorMsg);
        }
    }
    
	/**
     * 日记账处理逻辑
     * 
     * @param journal
     * @throws KDException
     */
    public void process(DynamicObject journal) throws KDException {
    	// Saves the single entry directly, without duplicate check, field copying or balance
    	// update, then records and writes its relation.
    	SaveServiceHelper.save(new DynamicObject[] {journal});
    	//合并处理关联关系
        journalRelationBuilder.addRelation(journal);
        journalRelationBuilder.save();
    }
    
    /**
     * Array booking. The super class process runs first, then each entry is checked for an
     * existing journal of the same source bill type and id in its own entity only. Entries then
     * get ids, copied fields, bill values and balances, and are saved per entity type. Relations
     * are written last. Any failure throws and stops the rest of the array.
     */
    public void process(DynamicObject[] journals) throws KDException {
    	if(EmptyUtil.isEmpty(journals)) {
    		return;
    	}
    	JournalErrorCode journalErrorCode = new JournalErrorCode();
    	super.process(journals);// 校验
    	if (journals != null && journals.length > 0) {
			for (DynamicObject journal : journals) {
				// 校验重复因子：来源类型+来源单据
				QFilter filter = new QFilter("sourcebilltype", QCP.equals, journal.get("sourcebilltype"))
						.and("sourcebillid", QCP.equals, journal.get("sourcebillid"));
				// The check uses the journal's own entity name, so unlike processOfBatch it does
				// not look in the other journal entity.
				boolean exists = QueryServiceHelper.exists(journal.getDataEntityType().getName(), new QFilter[] { filter });
				logger.info("filter："+SerializationUtils.toJsonString(filter));
				logger.info("exists？："+exists);
				if (exists) {
					throw new KDBizException(journalErrorCode.JOURNAL_NOT_RE());
				}
				if (journal.getPkValue() == null || ((Long)journal.getPkValue()).equals(0L)) {
					long pk = DBServiceHelper.genGlobalLongId();
					journal.set("id", pk);
				}
			}
		}
    	setPropsByEntity(journals);
    	CasBankJournalHelper.updateBillValue(journals);
    	//更新账户余额
    	CasBankJournalHelper.updateBalance(journals);
    	if (journals != null && journals.length > 0) {
			OperateOption option = OperateOption.create();
			// The same option is set here and in saveJournal before every save call.
			option.setVariableValue("ishasright", "true");

			// Entries are grouped by entity name because each save call takes one entity type; a
			// mixed array gives one save per type.
			Map<String, List<DynamicObject>> needSaves = Arrays.stream(journals)
					.collect(Collectors.groupingBy(e -> e.getDataEntityType().getName()));
			for (Map.Entry<String, List<DynamicObject>> needSave : needSaves.entrySet()) {
				OperateServiceHelper.execOperate("save",needSave.getKey(), needSave.getValue().toArray(new DynamicObject[0]), option);
			}	
		}
        for (DynamicObject journal : journals) {
        	journalRelationBuilder.addRelation(journal);
        }
        //合并处理关联关系
        journalRelationBuilder.save();
        
    }
    
    /**
     * For each journal, loads the fields that EntityPropertyHelper maps between the journal entity
     * and its source bill type. It reads them from the source bill and sets them on the journal
     * under the same names. Journals without a mapping or without a found source bill are left
     * unchanged.
     */
    public void setPropsByEntity(DynamicObject[] journals) {
    	for (DynamicObject journal : journals) {
    		String sourceBillType = journal.getString("sourcebilltype");
    		// Both variant bill types are read from cas_paybill, so mapping and load use that
    		// entity.
    		if ("cas_paybill_synonym".equals(sourceBillType) || "cas_paybill_cash".equals(sourceBillType)) {
				sourceBillType = "cas_paybill";
			}
			Set<String> props = EntityPropertyHelper.getEntryFieldProp(journal.getDataEntityType().getName(),
					sourceBillType);//根据日记账和收付款单的字段映射关系，查询映射关系的值
			if (props == null || props.size() == 0) {
				continue;
			}
			DynamicObject[] bills = BusinessDataServiceHelper.load(sourceBillType,
					StringUtils.join(props.toArray(), ","),
					new QFilter[] { new QFilter("id", QCP.equals, journal.getLong("sourcebillid")) });
			if (CasHelper.isEmpty(bills)) {
				continue;
			}
			DynamicObject bill = bills[0];
			props.forEach(prop -> journal.set(prop, bill.get(prop)));
		}
    }
    
    /**
     * 将系统参数值转换为布尔值，为空时返回false
     * @param value
     * @return parameterBooleans
     */
    private Boolean getBooleanOfSysPara(Object value) {
		// A Boolean is used as is, and any other type counts as true only if it equals the String
		// "true", compared case-sensitively: "TRUE" or the number 1 give false, and null gives
		// false.
		Boolean parameterBooleans = false;
		if(null != value) {
			if(value instanceof Boolean){
				parameterBooleans = (Boolean) value;
			} else {
				parameterBooleans = "true".equals(value);
			}
		}
		return parameterBooleans;
	}
    
	/**
	 * 现金账户关闭状态返回
	 * @param setOfCashAccIds
	 * @return cashResultSet
	 */
	public Set<Long> getBankAndCashResult(Set<Long> setOfCashAccIds) {
		// Returns only the ids of accounts in the given set whose closestatus is not "0", so
		// containment in the result means closed; an empty or null input returns an empty set
		// without a query.
		Set<Long> cashResultSet = new HashSet<>();
		if(null == setOfCashAccIds || setOfCashAccIds.size() == 0) {
			return cashResultSet;
		}
		QFilter qFilterOfClosestatus = new QFilter("closestatus","!=","0");
		QFilter qFilterOfId = new QFilter("id",QCP.in,setOfCashAccIds);
		QFilter qFilterAll = qFilterOfClosestatus.and(qFilterOfId);
		Long startTime1 = System.currentTimeMillis();
		logger.info(" getBankAndCashResult  start:"+startTime1);
		DynamicObjectCollection accountCashs = QueryServiceHelper.query("cas_accountcash", "id,closestatus",
				new QFilter[] { qFilterAll });
		logger.info(" getBankAndCashResult  end:"+(System.currentTimeMillis()-startTime1));
		cashResultSet = accountCashs.stream().map(e->e.getLong("id")).collect(Collectors.toSet());

		return cashResultSet;
	}
	
	private Map<Object, DynamicObject> getAdjustperiodData(Map<String, DynamicObject> orgInitMap) {
		// Orgs with neither a current nor a start period add no id, so their status lookups in the
		// batch validate find nothing in the returned map.
		Set<Long> currentperiods = orgInitMap.values().stream()
				.filter(e -> e.getDynamicObject("currentperiod") != null || e.getDynamicObject("startperiod") != null)
				.map(e -> e.getDynamicObject("currentperiod") == null 
						? e.getDynamicObject("startperiod").getLong("id") 
								: e.getDynamicObject("currentperiod").getLong("id"))
				.collect(Collectors.toSet());
		Long startTime1 = System.currentTimeMillis();
		logger.info(" getPeriodsByIds  start:"+startTime1);
		Map<Object, DynamicObject> periodsMap = PeriodHelper.getPeriodsByIds(currentperiods, true);
		logger.info(" getPeriodsByIds  end:"+(System.currentTimeMillis()-startTime1));
		return periodsMap;
	}
	
	private void getBeiPayChannelMap(List<DynamicObject> journalList, Map<String, Set<Object>> sourceBillTypeMap) {
		// Groups the source bill ids by source bill type, for example two journals from one
		// payment bill and one from another give that type -> {id1, id2}.
		Map<String, Set<Long>> sourceBillIdMap = journalList.stream().collect(Collectors.groupingBy(j -> j.getString("sourceBillType"),Collectors.mapping(j -> j.getLong("sourceBillId"), Collectors.toSet())));
		for (Map.Entry<String, Set<Long>> sourceBillType : sourceBillIdMap.entrySet()) {
			// Receipt bills are skipped and get no entry in the result map.
			if("cas_recbill".equals(sourceBillType.getKey())) {//收款单不做查询
				continue;
			}
			QFilter qFilter1 = new QFilter("id",QCP.in,sourceBillType.getValue().toArray());
			QFilter qFilter2 = new QFilter("paymentchannel","=",PaymentChannelEnum.BEI.getValue());
			QFilter qFilterAll = qFilter1.and(qFilter2);
			try {
				// Only bills whose payment channel equals the BEI value are loaded; their primary
				// keys are stored per bill type.
				Map<Object, DynamicObject> sourceBill = BusinessDataServiceHelper.loadFromCache(sourceBillType.getKey(),
						"paymentchannel", new QFilter[] { qFilterAll });
				if(null != sourceBill && sourceBill.size() > 0) {
					sourceBillTypeMap.put(sourceBillType.getKey(), sourceBill.keySet());
				}
			} catch (Exception e) {
				logger.error(sourceBillType.getKey() + "，：无支付渠道字段，不进行匹配判断");
			}
		}
	}

	/**
	 * Concatenates the voucher lists in the map's iteration order.
	 */
	private DynamicObject[] getJournalArr(Map<Long, List<DynamicObject>> journalsMap) {
		List<DynamicObject> journalsList = new ArrayList<DynamicObject>(64);
		for(Entry<Long,List<DynamicObject>> voucherId : journalsMap.entrySet()) {
			journalsList.addAll(voucherId.getValue());
		}
    	DynamicObject[] journals = journalsList.toArray(new DynamicObject[0]);
		return journals;
	}
	/**
	 * 登账过程有错误，删除日记账前删除map中的凭证数据
	 * @param journalsMap
	 * @param errorVoucherIdSet
	 */
	private void deleteJournalByVoucherId(Map<Long, List<DynamicObject>> journalsMap, Set<Long> errorVoucherIdSet) {
		// Does nothing when the set is empty; otherwise removes those vouchers from the map and
		// clears the set, so a voucher id is only ever removed once.
		if(errorVoucherIdSet.size() > 0) {
			logger.info("删除日记账前的凭证数："+journalsMap.size());
	        journalsMap.keySet().removeIf(errorVoucherIdSet::contains);
	        logger.info("删除完日记账还剩下的凭证数："+journalsMap.size());
			errorVoucherIdSet.clear();
		}
	}
	
	
	/**
	 * 批量设置日记账
	 * @param journalsMap
	 */
	public void setPropsByEntityBatch(Map<Long, Exception> errorResult, Map<Long, List<DynamicObject>> journalsMap, Set<Long> errorVoucherIdSet) {
		// Batch form of setPropsByEntity. Journals are grouped by "sourceBillType_journalEntity"
		// so that the field mapping is looked up and the source bills are loaded once per group
		// rather than once per journal. The loaded fields are then copied per voucher. An
		// exception while copying marks only that voucher as failed, and processOfBatch removes it
		// afterwards.
		List<DynamicObject> journalsListNew = new ArrayList<>();
		for (Entry<Long, List<DynamicObject>> voucherId : journalsMap.entrySet()) {
			journalsListNew.addAll(voucherId.getValue());
		}
		//获取来源单据的id信息
		Map<String, Set<Long>> sourceBillIdMap = new HashMap<String, Set<Long>>();
		Map<String, Set<String>> sourceTypeAndPropsMap = new HashMap<>();//结构：来源单据类型_日记账类型对应映射字段
		Map<String, String> sourceTypeAndDataTypeMap = new HashMap<>();//结构：来源单据类型_日记账类型对应来源单据类型
		for (DynamicObject dynamicObject : journalsListNew) {
			String sourceBillType = dynamicObject.getString("sourceBillType");
			// The paybill variants are normalised before building the key, so they share a group
			// and a load with cas_paybill itself.
			if ("cas_paybill_synonym".equals(sourceBillType) || "cas_paybill_cash".equals(sourceBillType)) {
				sourceBillType = "cas_paybill";
			}
			String dataEntityTypeName = dynamicObject.getDataEntityType().getName();
			String sourceTypeAndPropsKey = sourceBillType + "_" + dataEntityTypeName;
			if(sourceBillIdMap.containsKey(sourceTypeAndPropsKey)) {
				sourceBillIdMap.get(sourceTypeAndPropsKey).add(dynamicObject.getLong("sourceBillId"));
			}else {
				Set<Long> sourceBillIdSet = new HashSet<>();
				sourceBillIdSet.add(dynamicObject.getLong("sourceBillId"));
				sourceBillIdMap.put(sourceTypeAndPropsKey, sourceBillIdSet);
			}
			if(!sourceTypeAndDataTypeMap.containsKey(sourceTypeAndPropsKey)) {
				sourceTypeAndDataTypeMap.put(sourceTypeAndPropsKey, sourceBillType);
			}
			if(!sourceTypeAndPropsMap.containsKey(sourceTypeAndPropsKey)){
				Set<String> props = EntityPropertyHelper.getEntryFieldProp(dataEntityTypeName,
						sourceBillType);//根据日记账和收付款单的字段映射关系，查询映射关系的值
				if (props == null || props.size() == 0) {
					// Groups without mapped fields are not stored, so they get no load and are
					// skipped in the copy loop.
					continue;
				}
				sourceTypeAndPropsMap.put(sourceTypeAndPropsKey, props);
			}
		}
		//获取单据实体数据
		Map<String, Map<Long, DynamicObject>> mapOfDataBase = new HashMap<String, Map<Long, DynamicObject>>(10);
		for(Entry<String, Set<String>> sourceTypeAndPropsKey : sourceTypeAndPropsMap.entrySet() ) {
			String sourceBillType = sourceTypeAndDataTypeMap.get(sourceTypeAndPropsKey.getKey());
			Set<String> props = sourceTypeAndPropsKey.getValue();
			Set<Long> ids = sourceBillIdMap.get(sourceTypeAndPropsKey.getKey());
			DynamicObject[] bills = BusinessDataServiceHelper.load(sourceBillType,
					StringUtils.join(props.toArray(), ","),new QFilter[] {new QFilter("id",QCP.in,ids)});
			// Indexes the loaded bills by id so that each journal can find its source bill by
			// sourcebillid.
			Map<Long, DynamicObject> mapOfDataBasePart = Arrays.stream(bills).collect(Collectors.toMap(b -> b.getLong("id"), b -> b));
			mapOfDataBase.put(sourceTypeAndPropsKey.getKey(), mapOfDataBasePart);
		}
		//单据赋值
		for (Entry<Long, List<DynamicObject>> voucherId : journalsMap.entrySet()) {
			try {
				for (DynamicObject journal : voucherId.getValue()) {
					Long sourcebillid = journal.getLong("sourcebillid");
					String sourceBillType = journal.getString("sourcebilltype");
					if ("cas_paybill_synonym".equals(sourceBillType) || "cas_paybill_cash".equals(sourceBillType)) {
						sourceBillType = "cas_paybill";
					}
					String dataTypeName = journal.getDataEntityType().getName();
					String keyStr = sourceBillType + "_" + dataTypeName;
					Set<String> props = sourceTypeAndPropsMap.get(keyStr);
					if (props == null || props.size() == 0) {
						continue;
					}
					boolean isContain = mapOfDataBase.containsKey(keyStr);
					if (isContain) {
						DynamicObject bill = mapOfDataBase.get(keyStr).get(sourcebillid);
						// A source bill that was not loaded leaves the journal unchanged instead
						// of failing the voucher.
						if(null != bill) {
							props.forEach(prop -> journal.set(prop, bill.get(prop)));
						}
					}
				}
			} catch (Exception e) {
				errorVoucherIdSet.add(voucherId.getKey());
				errorResult.put(voucherId.getKey(), e);
				logger.error("error:",e);
			}
		}
	}
	

	
	/**
	 * Saves all remaining journals in one save operation per entity type. Error info in any
	 * operation result, or any exception, is turned into KDBatchDealDBException, which
	 * processOfBatch answers by rolling back the whole batch.
	 */
	private void saveJournal(Map<Long, List<DynamicObject>> journalsMap) {
		List<DynamicObject> journals = new ArrayList<>(64);
		for (Entry<Long, List<DynamicObject>> voucherId : journalsMap.entrySet()) {
			journals.addAll(voucherId.getValue());
		}
		Map<String, List<DynamicObject>> dataTypeMap = journals.stream()
				.collect(Collectors.groupingBy(j -> j.getDataEntityType().getName()));
		try {
			OperateOption option = OperateOption.create();
			option.setVariableValue("ishasright", "true");
			for (Entry<String, List<DynamicObject>> dataType : dataTypeMap.entrySet()) {
				OperationResult op = OperateServiceHelper.execOperate("save", dataType.getKey(),
						dataType.getValue().toArray(new DynamicObject[0]), option);
				// Stops at the first type whose save reports errors, so later types are not saved,
				// and the rollback in processOfBatch undoes the earlier ones.
				if (null != op.getAllErrorInfo() && op.getAllErrorInfo().size() > 0) {
					throw new KDBatchDealDBException(ResManager.loadKDString("日记账保存失败", "CasErrorCode_12", "fi-cas-business"));
				}
			}

		} catch (Exception e) {
			logger.error("Exception:",e);
			throw new KDBatchDealDBException(ResManager.loadKDString("日记账保存失败", "CasErrorCode_12", "fi-cas-business"));
		}
	}

}
