/*
 * Turns business bills into cash or bank journal records. Subclasses supply JournalInfo lists from
 * one bill or from a collection, and the two process methods build one journal per entry. For each
 * entry they filter by the org's booking parameters, pick the bank or cash journal type, normalise
 * amounts and direction, choose the book date and clamp it against the cashier periods, then copy
 * header fields and build entry and bank-check rows. The single-bill and collection paths fetch
 * parameters, org status and periods per entry through helper calls, while the keyed batch path
 * loads them once for all orgs and reads them from maps. In the keyed path, skip reasons go into
 * the caller's error map when isConsistency is set, and an exception moves that key's whole group
 * into the error map.
 */
package kd.fi.cas.business.journal;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.EnumBillStatus;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.errorcode.JournalErrorCode;
import kd.fi.cas.enums.PaymentChannelEnum;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.helper.ExtendConfigHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.DateUtils;

/**
 * 资金日记账构建基类
 * 
 * 
 */
public abstract class AbstractBookJournalBuilder implements IBookJournalBuilder {
	private static final Log logger = LogFactory.getLog(AbstractBookJournalBuilder.class);
	/**
	 * Settlement type code checked on each entry; entries whose settlement type carries this code
	 * are not booked, and the log message at the check calls them virtual payments.
	 */
	private static final String four = "14";
	private Boolean isValidata = false;
	/**
	 * Read only in the keyed batch path: when true, every skipped entry also puts a KDBizException
	 * with the skip reason into errorResult under the entry's key; when false, skips are only
	 * logged.
	 */
	protected boolean isConsistency = false;
	
	/**
	 * 获取日记账列表
	 * @param billObject 业务单据
	 * @return 日记账列表
	 */
	@Override
	public List<DynamicObject> getJournalList(DynamicObject billObject) {
		// Entries that fail any check are left out, so the result can be shorter than the info
		// list, or empty.
		List<DynamicObject> journalList = new ArrayList<>();
		List<JournalInfo> journalInfoList = getJournalInfoList(billObject);
		this.process(journalList, journalInfoList);
		return journalList;
	}

	@Override
	public Map<Long, List<DynamicObject>> getJournalList(DynamicObjectCollection billColl, Map<Long, Exception> errorResult) {
		// The subclass groups infos under Long keys (the error text names them voucher IDs) and
		// may already record its own failures in errorResult.
		Map<Long, List<JournalInfo>> journalInfoList = getJournalInfoLists(billColl,errorResult);
		// A key whose build throws is recorded in errorResult and is missing from the returned
		// map; keys whose entries were all skipped map to an empty list.
		Map<Long, List<DynamicObject>> journalInfoLast = this.process(journalInfoList, errorResult);
		return journalInfoLast;
	}

	/**
	 * Collection variant of the single-bill path: infos from every bill are flattened into one
	 * list, so the result does not say which bill a journal came from.
	 */
	@Override
	public List<DynamicObject> getJournalList(DynamicObjectCollection billColl) {
		List<DynamicObject> journalList = new ArrayList<>();
		List<JournalInfo> journalInfoList = getJournalInfoList(billColl);
		this.process(journalList, journalInfoList);
		return journalList;
	}

	@SuppressWarnings("unchecked")
	private void process(List<DynamicObject> journalList, List<JournalInfo> journalInfoList) {
		// Each info is handled on its own and continue drops only that entry, but a KDBizException
		// from the period-date check leaves the whole call and discards journals already built.
		for (int i = 0; i < journalInfoList.size(); i++) {
			DynamicObject journal = null;
			JournalInfo journalInfo = journalInfoList.get(i);
			
			DynamicObject settlementType = journalInfo.getSettlementType();
			// settlementType may be null, and then the check is passed; only a non-null type whose
			// settlementtype field equals the constant is skipped.
			if ((settlementType != null) && (four.equals(settlementType.getString("settlementtype")))) {
				BookJournalLogger.log(String.format(
						ResManager.loadKDString("虚拟支付不登日记账%s", "AbstractBookJournalBuilder_2", "fi-cas-business", new Object[0]),
						settlementType.getString("number")));
				continue;
			} 
			
			DynamicObject org = journalInfo.getOrg();
			// The org primary key is cast to Long, so it must be a numeric key; orgId then drives
			// every parameter lookup below.
			long orgId = (Long)org.getPkValue();
			// Both booking-mode flags are read per entry from the org's system parameters; only
			// voucherBookJournal appears in the log line as CS105.
			boolean voucherBookJournal = SystemParameterHelper.isVoucherBookJournal(orgId);
			boolean isVoucherMixBookJournal = SystemParameterHelper.isVoucherMixBookJournal(orgId);
			String sourceBillType = journalInfo.getSourceBillType();
			BookJournalLogger.log(String.format(
					ResManager.loadKDString("登账参数，sourceBillType=%1$s,CS105=%2$s", "AbstractBookJournalBuilder_0", "fi-cas-business", new Object[0]),
					sourceBillType, voucherBookJournal));
			
			// Voucher-sourced entries are booked only when the org books from vouchers, uses mixed
			// booking, or the voucher itself came from cash count verification; every other source
			// type needs bill booking or mixed booking.
			if ("gl_voucher".equals(sourceBillType)) {
				boolean fromCashCount = "cas_cash_verification".equals(journalInfo.getSourceBillTypeOfSourceBill());
				if (!voucherBookJournal && !fromCashCount && !isVoucherMixBookJournal) {
					BookJournalLogger.log("!voucherBookJournal && !fromCashCount && !isVoucherMixBookJournal.");
					continue;
				} 
			}
			else if (!(SystemParameterHelper.isBillBookJournal(orgId) || isVoucherMixBookJournal)) {
				BookJournalLogger.log(String.format("!isBillBookJournal(org:%s) && !isVoucherMixBookJournal.", new Object[] { orgId }));
				continue;
			}

			// The bank account takes precedence: if an entry has both accounts, a bank journal is
			// created and the cash account is not stored on the header.
			DynamicObject accountBank = journalInfo.getAccountBank();
			if (accountBank != null) {
				journal = newBankJournalObject();
				DynamicObjectHelper.setValue(journal, "accountbank", accountBank);
				DynamicObjectHelper.setValue(journal, "openorg", accountBank.getDynamicObject("openorg"));
				DynamicObjectHelper.setValue(journal, "ischeck", Boolean.valueOf(false));
				// bankCheckFlag stores the subFlag form while bankcheckflag_tag keeps the full
				// value, which is later split on commas into bank-check rows.
				DynamicObjectHelper.setValue(journal, "bankCheckFlag", CasHelper.subFlag(journalInfo.getBankCheckFlag()));
				DynamicObjectHelper.setValue(journal, "bankcheckflag_tag", journalInfo.getBankCheckFlag());
				DynamicObjectHelper.setValue(journal, "synccheck", journalInfo.getSynccheck());
			} else {
				if (journalInfo.getAccountCash() == null) {
					BookJournalLogger.log(ResManager.loadKDString("银行账户、现金账户为空", "AbstractBookJournalBuilder_8", "fi-cas-business", new Object[0]));
					continue;
				} 
				journal = newCashJournalObject();
				DynamicObjectHelper.setValue(journal, "accountcash", journalInfo.getAccountCash());
			} 

			BigDecimal creditAmount = journalInfo.getCreditAmount();
			BigDecimal debitAmount = journalInfo.getDebitAmount();
			int direction = journalInfo.getDirection();
			// When cs1043 is false, negative amounts are turned positive by moving them to the
			// other side and resetting direction.
			boolean isAllowNega = SystemParameterHelper.getParameterBoolean(org.getLong("id"), "cs1043");
			if (!isAllowNega) {
				// Example: credit -50, debit 0 becomes debit 50, credit 0, direction 2; credit 0,
				// debit -30 instead becomes credit 30, debit 0, direction 1.
				if (creditAmount.compareTo(BigDecimal.ZERO) < 0) {
					debitAmount = creditAmount.abs();
					creditAmount = BigDecimal.ZERO;
					direction = 2;
				} 
				if (debitAmount.compareTo(BigDecimal.ZERO) < 0) {
					creditAmount = debitAmount.abs();
					debitAmount = BigDecimal.ZERO;
					direction = 1;
				} 
				// With negatives disallowed, a null local amount leaves the field unset rather
				// than writing null.
				if (journalInfo.getLocalAmount() != null)
					DynamicObjectHelper.setValue(journal, "localamount", journalInfo.getLocalAmount().abs());
			}
			else {
				DynamicObjectHelper.setValue(journal, "localamount", journalInfo.getLocalAmount());
			} 
			DynamicObjectHelper.setValue(journal, "org", org);
			DynamicObjectHelper.setValue(journal, "currency", journalInfo.getCurrency());
			DynamicObjectHelper.setValue(journal, "cashier", journalInfo.getCashier());
			DynamicObjectHelper.setValue(journal, "settlementType", journalInfo.getSettlementType());

			// The book date starts as the business date; in mixed mode voucher entries follow
			// cs1042 and others follow cs1041, otherwise cs104 applies, with 2 meaning the current
			// time and 3 the info's own book date; any other value keeps the business date.
			Date bookDate = journalInfo.getBizDate();
			if (isVoucherMixBookJournal) {
				if ("gl_voucher".equals(sourceBillType)) {
					int CS1042 = SystemParameterHelper.getParameterInteger(orgId, "cs1042");
					if (CS1042 == 2)
						bookDate = new Date();
					else if (CS1042 == 3)
						bookDate = journalInfo.getBookDate();
				} else {
					int CS1041 = SystemParameterHelper.getParameterInteger(orgId, "cs1041");
					if (CS1041 == 2)
						bookDate = new Date();
				} 
			} else {
				int CS104 = SystemParameterHelper.getParameterInteger(orgId, "cs104");
				if (CS104 == 2)
					bookDate = new Date();
				else if (CS104 == 3)
					bookDate = journalInfo.getBookDate();
			} 

			// 获取该组织的系数参数
			Set<String> cs109 = SystemParameterHelper.getParameterComboxs(orgId, "cs109");
			// Logs the cs109 pay-channel set and the org id so the pay-date override below can be
			// traced.
			logger.info("cs109:" + SerializationUtils.toJsonString(cs109));
			logger.info("id:" + orgId);
			// For payment and transfer bill types, a pay date replaces the book date when the
			// entry's pay channel is listed in cs109 and the pay date is set; this runs after the
			// parameter rules and so wins over them.
			if (("cas_paybill_synonym".equals(sourceBillType) || "cas_paybill_cash".equals(sourceBillType) || "cas_paybill".equals(sourceBillType)
					|| "cas_agentpaybill".equals(sourceBillType) || "fca_transupbill".equals(sourceBillType) || "fca_transdownbill".equals(sourceBillType))
					&& cs109.contains(journalInfo.getPaychannel()) && journalInfo.getPayDate() != null) {
				bookDate = journalInfo.getPayDate();
			}
			// An org without a system status record has not been initialised for cashier use, so
			// the entry is skipped.
			DynamicObject orgInit = SystemStatusCtrolHelper.getSystemStatusCtrol(orgId);
			if (orgInit == null) {
				BookJournalLogger.log(String.format(ResManager.loadKDString("当前组织未初始化%s", "AbstractBookJournalBuilder_3", "fi-cas-business", new Object[0]), orgId));
				continue;
			} 
			DynamicObject startPeriod = orgInit.getDynamicObject("startperiod");
			if (null == startPeriod) {
				BookJournalLogger.log(ResManager.loadKDString("出纳组织启用期间为空！", "VoucherBookJournalBuilder_7", "fi-cas-business", new Object[0]));
				continue;
			} 
			// A missing current period falls back to the start period only when
			// ExtendConfigHelper.isInitOnlySet() is true; otherwise the entry is skipped below.
			DynamicObject currectPeriod = orgInit.getDynamicObject("currentperiod");
			if (null == currectPeriod) {
				if (ExtendConfigHelper.isInitOnlySet()) {
					currectPeriod = startPeriod;
				}
			}
			if (null == currectPeriod) {
				BookJournalLogger.log(ResManager.loadKDString("出纳当前期间为空！", "VoucherBookJournalBuilder_7_4", "fi-cas-business", new Object[0]));
				continue;
			} 
			// Here, unlike the batch path, every source type is checked against the start period,
			// and a book date before its begin date skips the entry.
			Date periodStartDate = startPeriod.getDate("begindate");
			if (startPeriod != null && bookDate.before(periodStartDate)) {
				BookJournalLogger.log(String.format(ResManager.loadKDString("资金组织对应期间未启用，登记日记账失败，如需继续复核，请先调整资金组织登账参数为非凭证登账。%s", "CasErrorCode_15", "fi-cas-business", new Object[0]),
								journalInfo.getSourceBillId()));
				continue;
			} 
			// A book date before the current period is moved to that period's begin date only if
			// allowed; otherwise the whole call fails.
			if ((currectPeriod != null) && (bookDate != null) && bookDate.before(currectPeriod.getDate("begindate"))) {
				boolean isAllowChgDate = SystemParameterHelper.getParameterBoolean(orgId, "cs1044");
				try {
					// Loads the source bill to read its paymentchannel: the BEI channel allows the
					// date change regardless of cs1044, and if the load or the field read throws,
					// only cs1044 decides.
					DynamicObject sourceBill = BusinessDataServiceHelper.loadSingle(journalInfo.getSourceBillId(), sourceBillType);
					if (PaymentChannelEnum.BEI.getValue().equals(sourceBill.getString("paymentchannel")))
						isAllowChgDate = true;
				} catch (Exception e) {
					logger.info(sourceBillType + "，" + journal.get("sourceBillId")+ "：无支付渠道字段，不进行匹配判断");
				}
				// The KDBizException is not caught here, so it ends getJournalList for the whole
				// bill or collection.
				if (!isAllowChgDate) {
                    throw new KDBizException(new JournalErrorCode().JOURNAL_CHG_DATE());
				}
				bookDate = currectPeriod.getDate("begindate");
			} 
			// The date is truncated before storing, and the period is looked up from the stored
			// value so both agree.
			DynamicObjectHelper.setValue(journal, "bookDate", DateUtils.truncateDate(bookDate));
			
			DynamicObjectHelper.setValue(journal, "period", PeriodHelper.getPeriodByDate(orgId, journal.getDate("bookDate")));
			DynamicObjectHelper.setValue(journal, "bizDate", journalInfo.getBizDate());
			DynamicObjectHelper.setValue(journal, "description", journalInfo.getDescription());
			// Cuts the description to the property's maximum length so long source text does not
			// exceed the field.
			DynamicObjectHelper.subStringPropMaxLenth(journal, "description");
			DynamicObjectHelper.setValue(journal, "sourceBillType", sourceBillType);
			DynamicObjectHelper.setValue(journal, "sourceBillNumber", journalInfo.getSourceBillNumber());
			DynamicObjectHelper.setValue(journal, "billno", journalInfo.getBillno());
			DynamicObjectHelper.setValue(journal, "settlementNumber", journalInfo.getSettlementNumber());
			DynamicObjectHelper.setValue(journal, "sourceBillId", journalInfo.getSourceBillId());
			DynamicObjectHelper.setValue(journal, "sourcebillentryid", journalInfo.getSourceBillEntryId());
			DynamicObjectHelper.setValue(journal, "direction", Integer.valueOf(direction));
			DynamicObjectHelper.setValue(journal, "source", journalInfo.getSource());
			DynamicObjectHelper.setValue(journal, "relatedBizDate", journalInfo.getRelatedBizDate());
			DynamicObjectHelper.setValue(journal, "ticketNumber", journalInfo.getTicketNumber());
			DynamicObjectHelper.setValue(journal, "lineno", journalInfo.getLineno());
			DynamicObjectHelper.setValue(journal, "oppUnit", journalInfo.getOppUnit());
			DynamicObjectHelper.setValue(journal, "oppAcctNumber", journalInfo.getOppAcctNumber());
			DynamicObjectHelper.setValue(journal, "oppBank", journalInfo.getOppBank());
			DynamicObjectHelper.setValue(journal, "creditAmount", creditAmount);
			DynamicObjectHelper.setValue(journal, "debitAmount", debitAmount);
			DynamicObjectHelper.setValue(journal, "exchangeRate", journalInfo.getExchangeRate());
			// The batch number goes through the same subFlag transformation as the bank check
			// flag.
			DynamicObjectHelper.setValue(journal, "batchNo", CasHelper.subFlag(journalInfo.getBatchNo()));
			DynamicObjectHelper.setValue(journal, "basecurrency", OrgHelper.getBaseCurrency(org.getLong("id")));
			// Generated journals are always created with status C.
			DynamicObjectHelper.setValue(journal, "billstatus", EnumBillStatus.C);
			DynamicObjectHelper.setValue(journal, "createtime", new Date());
			DynamicObjectHelper.setValue(journal, "tracedate", journalInfo.getTraceDate());
			DynamicObjectHelper.setValue(journal, "avddate", journalInfo.getAvd());
			DynamicObjectHelper.setValue(journal, "pddate", journalInfo.getPd());
			DynamicObjectHelper.setValue(journal, "preparationdate", journalInfo.getPreparationdate());
			DynamicObjectHelper.setValue(journal, "feepayer", journalInfo.getFeepayer());
			DynamicObjectHelper.setValue(journal, "isencryption", journalInfo.getIsencryption());
			DynamicObjectHelper.setValue(journal, "fee", journalInfo.getFee());

			// The entry row type is read from metadata of the concrete journal entity, so bank and
			// cash journals each get their own row type.
			EntryProp prop = (EntryProp) EntityMetadataCache.getDataEntityType(journal.getDataEntityType().getName()).findProperty("entry");
			DynamicObjectType dt = prop.getDynamicCollectionItemPropertyType();
			List<JournalEntryInfo> entryList = journalInfo.getEntry();
			// Each JournalEntryInfo becomes one entry row, with seq numbered from 1 in list order.
			for (int j = 0; j < entryList.size(); ++j) {
				JournalEntryInfo entryInfo = entryList.get(j);
				DynamicObject entryObject = new DynamicObject(dt);
				DynamicObjectHelper.setValue(entryObject, "seq", Integer.valueOf(j + 1));
				DynamicObjectHelper.setValue(entryObject, "e_fundflowitem", entryInfo.getFundFlowItem());
				// The absolute-value rule of cs1043 also applies to each row's amounts, and null
				// row amounts are then left unset.
				if (!isAllowNega) {
					if (entryInfo.getAmount() != null)
						DynamicObjectHelper.setValue(entryObject, "e_amount", entryInfo.getAmount().abs());
					if (entryInfo.getLocalAmount() != null)
						DynamicObjectHelper.setValue(entryObject, "e_localamount", entryInfo.getLocalAmount().abs());
				}
				else {
					DynamicObjectHelper.setValue(entryObject, "e_amount", entryInfo.getAmount());
					DynamicObjectHelper.setValue(entryObject, "e_localamount", entryInfo.getLocalAmount());
				} 
				DynamicObjectHelper.setValue(entryObject, "e_org", org);
				DynamicObjectHelper.setValue(entryObject, "e_currency", journalInfo.getCurrency());

				// Rows carry the same account kind as the header: the bank account if present,
				// else the cash account.
				if (journalInfo.getAccountBank() != null)
					DynamicObjectHelper.setValue(entryObject, "e_accountbank", journalInfo.getAccountBank());
				else {
					DynamicObjectHelper.setValue(entryObject, "e_accountcash", journalInfo.getAccountCash());
				}
				// The row's opposite unit falls back to the header's when the entry has none.
				DynamicObjectHelper.setValue(entryObject, "e_oppunit", entryInfo.getOppUnit() != null ? entryInfo.getOppUnit() : journalInfo.getOppUnit());
				journal.getDynamicObjectCollection("entry").add(entryObject);
			} 
			/*  增加银行日记账分录数据      start */
			EntryProp bankCheckEntityProp = (EntryProp) EntityMetadataCache.getDataEntityType(journal.getDataEntityType().getName()).findProperty("bankcheckentity");
			DynamicObjectType bankCheckEntityDt = bankCheckEntityProp.getDynamicCollectionItemPropertyType();
			// Bank-check rows are built only when the journal type has the bankcheckflag_tag
			// property.
			if (journal.containsProperty("bankcheckflag_tag")) {
				String eBankCheckStr = journal.getString("bankcheckflag_tag");
				// Example: a tag of "A,B" gives two rows, seq 1 with A and seq 2 with B; a tag
				// with no comma gives one row.
				String[] bankCheckEntity = eBankCheckStr.split(",");		
				for (int j = 0; j < bankCheckEntity.length; ++j) {
					String entryInfo = bankCheckEntity[j];
					DynamicObject entryObject = new DynamicObject(bankCheckEntityDt);
					DynamicObjectHelper.setValue(entryObject, "seq", Integer.valueOf(j + 1));
					DynamicObjectHelper.setValue(entryObject, "ebankcheckflag", entryInfo);					
					journal.getDynamicObjectCollection("bankcheckentity").add(entryObject);
				} 
			}			
			/*  增加银行日记账分录数据      end */ 
			
			journalList.add(journal);
		} 
	}

	/**
	 * 根据业务单据获取数据信息
	 * 
	 * @param billObject
	 * @return
	 */
	public abstract List<JournalInfo> getJournalInfoList(DynamicObject billObject);
	/**
	 * 根据业务单据获取数据信息
	 * 
	 * @param billColl
	 * @return
	 */
	public abstract List<JournalInfo> getJournalInfoList(DynamicObjectCollection billColl);
	/**
	 * 根据业务单据List获取数据信息
	 *
	 * @param billColl
	 * @return
	 */
	public abstract Map<Long, List<JournalInfo>> getJournalInfoLists(DynamicObjectCollection billColl, Map<Long, Exception> errorResult);

	// 做日期处理
	protected void setBookDate(Date bookDate, DynamicObject journal) {
		// Subclass helper that clamps a given date to the org's current cashier period and stores
		// it as bookDate; org must already be set on the journal.
		Long orgId = DynamicObjectHelper.getPk(journal, "org");
		DynamicObject period = SystemStatusCtrolHelper.getCurrentPeriod(orgId);
		// Without a current period the method logs and returns, leaving bookDate unchanged on the
		// journal.
		if (null == period) {
			BookJournalLogger.log(ResManager.loadKDString("出纳当前期间为空！", "VoucherBookJournalBuilder_7_4", "fi-cas-business", new Object[0]));
			return;
		}
		// Reloads the period by id so its begindate is read from the full period record before
		// comparing.
		period = PeriodHelper.getPeriodById(period.getLong("id"));
		if ((period != null) && (bookDate != null) && bookDate.before(period.getDate("begindate")))
			bookDate = period.getDate("begindate");
		// A null bookDate is passed to truncateDate as is, because the clamp step skips null
		// dates.
		DynamicObjectHelper.setValue(journal, "bookDate", DateUtils.truncateDate(bookDate));
	}

	/**
	 * Creates an empty cas_cashjournal record that the process methods then fill in.
	 */
	private DynamicObject newCashJournalObject() {
		return BusinessDataServiceHelper.newDynamicObject("cas_cashjournal");
	}
	/**
	 * Creates an empty cas_bankjournal record; only bank journals receive the account bank, check
	 * flags and synccheck fields.
	 */
	private DynamicObject newBankJournalObject() {
		return BusinessDataServiceHelper.newDynamicObject("cas_bankjournal");
	}

	public AbstractBookJournalBuilder() {
		this.isValidata = false;
	}

	public Boolean getIsValidata() {
		return this.isValidata;
	}

	public void setIsValidata(Boolean isValidata) {
		this.isValidata = isValidata;
	}

	/**
	 * Batch counterpart of the list path: org status, system parameters and periods are loaded
	 * once for all orgs, and journals are then built per key with the same rules, read from maps.
	 */
	private Map<Long, List<DynamicObject>> process(Map<Long, List<JournalInfo>> journalInfoListMap, Map<Long, Exception> errorResult) {
		long startTime = System.currentTimeMillis();
		logger.info("getJournalInfoLists process perform data is start" + String.valueOf(startTime));
		Map<Long, List<DynamicObject>> journalInfoLiast = new HashMap(16);
		//查询资金组织启用期间。
		Set<Long> orgids = new HashSet(16);
		// Collects the distinct org ids of all entries so the following lookups run once for the
		// whole batch.
		for (Map.Entry<Long, List<JournalInfo>> voucherEntry : journalInfoListMap.entrySet()) {
			orgids.addAll(voucherEntry.getValue().stream().map(e -> e.getOrg().getLong("id")).collect(Collectors.toSet()));
		}
		if(null != orgids){
			logger.info("orgids size："+orgids.size());
		}
		Long startTime1 = System.currentTimeMillis();
		logger.info("getSystemStatusCtrol start:" + startTime1);
		// Keyed by the org id as a string; entries look it up with org.getPkValue().toString().
		Map<String, DynamicObject> orgInitMap = SystemStatusCtrolHelper.getSystemStatusCtrol(orgids);
		logger.info("getSystemStatusCtrol end:" + (System.currentTimeMillis() - startTime1));
		// Outer key is the org id string and inner key the parameter code; values can be strings
		// or Booleans, which is why they are compared as "1", "true" and so on.
		Map<String, Map<String, Object>> systemParamsMap = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList<>(orgids));
		
		//获取期间map,key是周期id
		Map<Long, List<DynamicObject>> periodtypeMap = getPeriodtypeMap(orgInitMap);
		long startTime2 = System.currentTimeMillis();
		logger.info("getJournalInfoLists process perform data end" + (startTime2 - startTime));
		for (Map.Entry<Long, List<JournalInfo>> voucherEntry : journalInfoListMap.entrySet()) {
			// The try is per key, so an exception costs only that key's group, not the rest of the
			// batch.
			try {
				List<JournalInfo> journalInfoList = voucherEntry.getValue();
				List<DynamicObject> journalList = new ArrayList<>(10);
				for (JournalInfo journalInfo : journalInfoList) {
					DynamicObject journal = null;

					DynamicObject settlementType = journalInfo.getSettlementType();
					if ((settlementType != null) && (four.equals(settlementType.getString("settlementtype")))) {
						String error = String.format(
								ResManager.loadKDString("凭证ID%1$s%2$s", "VoucherBookJournalBuilder_11", "fi-cas-business", new Object[0]),
								voucherEntry.getKey(),
								String.format(ResManager.loadKDString("虚拟支付不登日记账%s", "VoucherBookJournalBuilder_12", "fi-cas-business", new Object[0]),
										new Object[] { settlementType.getString("number") })
						);
						BookJournalLogger.log(error);
						// With isConsistency set, the skip reason is stored as the key's error; a
						// later skip under the same key overwrites it.
						if (isConsistency) {
							errorResult.put(voucherEntry.getKey(), new KDBizException(error));
						}
						continue;
					}

					DynamicObject org = journalInfo.getOrg();
					long orgId = (Long)org.getPkValue();
					String orgIdStr = org.getPkValue().toString();
					// cs105 "1" sets the voucher-booking flag and "3" the mixed flag; any other
					// value leaves both false.
					boolean voucherBookJournal = "1".equals(systemParamsMap.get(orgIdStr).get("cs105"));
					boolean isVoucherMixBookJournal = "3".equals(systemParamsMap.get(orgIdStr).get("cs105"));
					String sourceBillType = journalInfo.getSourceBillType();
					BookJournalLogger.log(String.format(
							ResManager.loadKDString("登账参数，sourceBillType=%1$s,CS105=%2$s", "AbstractBookJournalBuilder_0", "fi-cas-business", new Object[0]),
							sourceBillType, voucherBookJournal));

					if ("gl_voucher".equals(sourceBillType)) {
						boolean fromCashCount = "cas_cash_verification".equals(journalInfo.getSourceBillTypeOfSourceBill());
						if (!voucherBookJournal && !fromCashCount && !isVoucherMixBookJournal) {
							String error = String.format(
									ResManager.loadKDString("凭证ID%1$s%2$s", "VoucherBookJournalBuilder_11", "fi-cas-business", new Object[0]),
									voucherEntry.getKey(),
									ResManager.loadKDString("既不是凭证登账也不是混合登账（单据+凭证+手工）且不是来自现金盘点的日记账不登账", "VoucherBookJournalBuilder_13", "fi-cas-business", new Object[0])
							);
							BookJournalLogger.log(error);
							if (isConsistency) {
								errorResult.put(voucherEntry.getKey(), new KDBizException(error));
							}
							continue;
						}

					}
					else {
						// For non-voucher sources, an entry is booked only when cs105 is "0" or
						// "3"; a missing cs105 counts as not "0" and skips it.
						boolean isAnyBookJournal = !"0".equals(systemParamsMap.get(orgIdStr).get("cs105"));
						if (isAnyBookJournal && !isVoucherMixBookJournal) {
							String error = String.format(
									ResManager.loadKDString("凭证ID%1$s%2$s", "VoucherBookJournalBuilder_11", "fi-cas-business", new Object[0]),
									voucherEntry.getKey(),
									ResManager.loadKDString("既不是单据登账也不是混合登账（单据+凭证+手工）的日记账不登账", "VoucherBookJournalBuilder_14", "fi-cas-business", new Object[0])
							);
							BookJournalLogger.log(error);
							if (isConsistency) {
								errorResult.put(voucherEntry.getKey(), new KDBizException(error));
							}
							continue;
						}
					}

					DynamicObject accountBank = journalInfo.getAccountBank();
					if (accountBank != null) {
						journal = newBankJournalObject();
						DynamicObjectHelper.setValue(journal, "accountbank", accountBank);
						DynamicObjectHelper.setValue(journal, "openorg", accountBank.getDynamicObject("openorg"));
						DynamicObjectHelper.setValue(journal, "ischeck", Boolean.valueOf(false));
						DynamicObjectHelper.setValue(journal, "bankCheckFlag", CasHelper.subFlag(journalInfo.getBankCheckFlag()));
						DynamicObjectHelper.setValue(journal, "bankcheckflag_tag", journalInfo.getBankCheckFlag());
						DynamicObjectHelper.setValue(journal, "synccheck", journalInfo.getSynccheck());
					} else {
						if (journalInfo.getAccountCash() == null) {
							String error = String.format(
									ResManager.loadKDString("凭证ID%1$s%2$s", "VoucherBookJournalBuilder_11", "fi-cas-business", new Object[0]),
									voucherEntry.getKey(),
									ResManager.loadKDString("银行账户、现金账户为空", "AbstractBookJournalBuilder_8", "fi-cas-business", new Object[0])
							);
							BookJournalLogger.log(error);
							if (isConsistency) {
								errorResult.put(voucherEntry.getKey(), new KDBizException(error));
							}
							continue;
						}

						journal = newCashJournalObject();
						DynamicObjectHelper.setValue(journal, "accountcash", journalInfo.getAccountCash());
					}

					BigDecimal creditAmount = journalInfo.getCreditAmount();
					BigDecimal debitAmount = journalInfo.getDebitAmount();
					int direction = journalInfo.getDirection();
					// cs1043 may arrive as a Boolean or a string, and getAllowNega turns it into a
					// flag that defaults to false.
					boolean isAllowNega = getAllowNega(systemParamsMap.get(orgIdStr).get("cs1043"));
					if (!isAllowNega) {
						if (creditAmount.compareTo(BigDecimal.ZERO) < 0) {
							debitAmount = creditAmount.abs();
							creditAmount = BigDecimal.ZERO;
							direction = 2;
						}

						if (debitAmount.compareTo(BigDecimal.ZERO) < 0) {
							creditAmount = debitAmount.abs();
							debitAmount = BigDecimal.ZERO;
							direction = 1;
						}

						if (journalInfo.getLocalAmount() != null) {
							DynamicObjectHelper.setValue(journal, "localamount", journalInfo.getLocalAmount().abs());
						}
					} else {
						DynamicObjectHelper.setValue(journal, "localamount", journalInfo.getLocalAmount());
					}
					DynamicObjectHelper.setValue(journal, "org", org);
					DynamicObjectHelper.setValue(journal, "currency", journalInfo.getCurrency());
					DynamicObjectHelper.setValue(journal, "cashier", journalInfo.getCashier());
					DynamicObjectHelper.setValue(journal, "settlementType", journalInfo.getSettlementType());

					// Same date rules as the list path, but each parameter is parsed from the map
					// and a missing value becomes 0, which keeps the business date.
					Date bookDate = journalInfo.getBizDate();
					if (isVoucherMixBookJournal) {
						if ("gl_voucher".equals(sourceBillType)) {
							Object dataInt = systemParamsMap.get(orgIdStr).get("cs1042");
							int CS1042 = null == dataInt ? 0 : Integer.parseInt(dataInt.toString());
							if (CS1042 == 2) {
								bookDate = new Date();
							} else if (CS1042 == 3) {
								bookDate = journalInfo.getBookDate();
							}
						} else {
							Object dataInt = systemParamsMap.get(orgIdStr).get("cs1041");
							int CS1041 = null == dataInt ? 0 : Integer.parseInt(dataInt.toString());
							if (CS1041 == 2) {
								bookDate = new Date();
							}
						}
					} else {
						Object dataInt = systemParamsMap.get(orgIdStr).get("cs104");
						int CS104 = null == dataInt ? 0 : Integer.parseInt(dataInt.toString());
						if (CS104 == 2) {
							bookDate = new Date();
						} else if (CS104 == 3) {
							bookDate = journalInfo.getBookDate();
						}
					}

					// 获取该组织的系数参数
					Object dataInt = systemParamsMap.get(orgIdStr).get("cs109");
					// cs109 is a comma-separated string; empty parts are dropped, so "1,,2" gives
					// the set {1, 2} and a missing value gives an empty set.
					Set<String> cs109 = null == dataInt ? new HashSet<>() : Arrays.stream(String.valueOf(dataInt).split(",")).filter(CasHelper::isNotEmpty).collect(Collectors.toSet());
					// Only the four payment bill types take the pay-date override here; the
					// transfer bill types in the list path are not included.
					if (("cas_paybill_synonym".equals(sourceBillType) || "cas_paybill_cash".equals(sourceBillType) || "cas_paybill".equals(sourceBillType)
							|| "cas_agentpaybill".equals(sourceBillType)) && cs109.contains(journalInfo.getPaychannel())
							&& journalInfo.getPayDate() != null) {
						bookDate = journalInfo.getPayDate();
					}
					//仅出纳组织启用日记账校验
					DynamicObject orgInit  = orgInitMap.get(orgIdStr);
					// Without a status record the org is not initialised, and the entry is skipped
					// and reported.
					if (orgInit == null) {
						String error = String.format(
								ResManager.loadKDString("当前组织未初始化%s", "AbstractBookJournalBuilder_3", "fi-cas-business", new Object[0]),
								new Object[] { orgId }
						);
						BookJournalLogger.log(error);
						if (isConsistency) {
							errorResult.put(voucherEntry.getKey(), new KDBizException(error));
						}
						continue;
					}
					// In this path a missing current period always falls back to the start period,
					// with no config check.
					DynamicObject currectPeriod = orgInit.getDynamicObject("currentperiod");
					if (null == currectPeriod) {
						//出纳结束初始化点击后，当前期间为空时，取启用期间
						currectPeriod = orgInit.getDynamicObject("startperiod");
					}
					if (null == currectPeriod) {
						String error = String.format(
								ResManager.loadKDString("出纳当前期间为空！%s", "AbstractBookJournalBuilder_4", "fi-cas-business", new Object[0]),
								journalInfo.getSourceBillId()
						);
						BookJournalLogger.log(error);
						if (isConsistency) {
							errorResult.put(voucherEntry.getKey(), new KDBizException(error));
						}
						continue;
					}
					// The start-period check runs only for voucher sources here; a missing start
					// period is skipped without recording an error.
					if ("gl_voucher".equals(sourceBillType)){
						DynamicObject startPeriod = orgInit.getDynamicObject("startperiod");
						if (null == startPeriod) {
							BookJournalLogger.log(String.format(ResManager.loadKDString("出纳当前期间为空！%s", "AbstractBookJournalBuilder_4", "fi-cas-business", new Object[0]),
									journalInfo.getSourceBillId()));
							continue;
						}

						Date periodStartDate = startPeriod.getDate("begindate");
						logger.info("bookDate is:" + bookDate + ",periodStartDate is:" + periodStartDate);
						if (startPeriod != null && bookDate.before(periodStartDate)) {
							String error = String.format(ResManager.loadKDString("资金组织对应期间未启用，登记日记账失败，如需继续复核，请先调整资金组织登账参数为非凭证登账。%s", "CasErrorCode_15", "fi-cas-business", new Object[0]),
									journalInfo.getSourceBillId());
							BookJournalLogger.log(error);
							if (isConsistency) {
								errorResult.put(voucherEntry.getKey(), new KDBizException(error));
							}
							continue;
						}
					}

					// cs1044 decides alone here, since this path does not load the source bill to
					// check the payment channel.
					if ((currectPeriod != null) && (bookDate != null) && bookDate.before(currectPeriod.getDate("begindate"))) {
						Object allowChgDateValue = systemParamsMap.get(orgIdStr).get("cs1044");
						boolean isAllowChgDate = false;
						if (null != allowChgDateValue) {
							if (allowChgDateValue instanceof Boolean) {
								isAllowChgDate = (Boolean) allowChgDateValue;
							} else {
								// Non-Boolean values allow the change only when they equal the
								// string "true".
								isAllowChgDate = "true".equals(allowChgDateValue);
							}
						}
						if (!isAllowChgDate) {
							// Caught by the per-key handler below, so the key's journals built so
							// far are discarded and this exception becomes its error.
							throw new KDBizException(new JournalErrorCode().JOURNAL_CHG_DATE());
						}
						bookDate = currectPeriod.getDate("begindate");
					}

					DynamicObjectHelper.setValue(journal, "bookDate", DateUtils.truncateDate(bookDate));

					//获取期间
					DynamicObject systemDym = orgInitMap.get(orgIdStr);
					// The period is the first one of the org's period type whose begin and end
					// dates both include the truncated book date; if none matches, period stays
					// unset.
					if (null != systemDym && null != systemDym.getDynamicObject("periodtype")) {
						Long id = systemDym.getDynamicObject("periodtype").getLong("id");
						List<DynamicObject> list = periodtypeMap.get(id);
						Date bookDateTime = journal.getDate("bookDate");
						for (DynamicObject period : list) {
							Date beginDate = period.getDate("begindate");
							Date enddate = period.getDate("enddate");
							if (beginDate.compareTo(bookDateTime) <= 0 && enddate.compareTo(bookDateTime) >= 0) {
								DynamicObjectHelper.setValue(journal, "period", period);
								break;
							}
						}
					}
					DynamicObjectHelper.setValue(journal, "bizDate", journalInfo.getBizDate());
					DynamicObjectHelper.setValue(journal, "description", journalInfo.getDescription());
					DynamicObjectHelper.subStringPropMaxLenth(journal, "description");
					DynamicObjectHelper.setValue(journal, "sourceBillType", sourceBillType);
					DynamicObjectHelper.setValue(journal, "sourceBillNumber", journalInfo.getSourceBillNumber());
					DynamicObjectHelper.setValue(journal, "billno", journalInfo.getBillno());
					DynamicObjectHelper.setValue(journal, "settlementNumber", journalInfo.getSettlementNumber());
					DynamicObjectHelper.setValue(journal, "sourceBillId", journalInfo.getSourceBillId());
					DynamicObjectHelper.setValue(journal, "sourcebillentryid", journalInfo.getSourceBillEntryId());
					DynamicObjectHelper.setValue(journal, "direction", direction);
					DynamicObjectHelper.setValue(journal, "source", journalInfo.getSource());
					DynamicObjectHelper.setValue(journal, "relatedBizDate", journalInfo.getRelatedBizDate());
					DynamicObjectHelper.setValue(journal, "ticketNumber", journalInfo.getTicketNumber());
					DynamicObjectHelper.setValue(journal, "lineno", journalInfo.getLineno());
					DynamicObjectHelper.setValue(journal, "oppUnit", journalInfo.getOppUnit());
					DynamicObjectHelper.setValue(journal, "oppAcctNumber", journalInfo.getOppAcctNumber());
					DynamicObjectHelper.setValue(journal, "oppBank", journalInfo.getOppBank());
					DynamicObjectHelper.setValue(journal, "creditAmount", creditAmount);
					DynamicObjectHelper.setValue(journal, "debitAmount", debitAmount);
					DynamicObjectHelper.setValue(journal, "exchangeRate", journalInfo.getExchangeRate());
					DynamicObjectHelper.setValue(journal, "batchNo", CasHelper.subFlag(journalInfo.getBatchNo()));
					
					// The base currency comes from the org status record's standardcurrency, and
					// is null when that is missing.
					DynamicObject baseCurrency = orgInitMap.get(orgIdStr);
					DynamicObject baseCurrencyObj = null;
					if (null != baseCurrency && null != baseCurrency
						.getDynamicObject("standardcurrency")) {
						baseCurrencyObj = baseCurrency.getDynamicObject("standardcurrency");
					}
					DynamicObjectHelper.setValue(journal, "basecurrency", baseCurrencyObj);
					DynamicObjectHelper.setValue(journal, "billstatus", EnumBillStatus.C);
					DynamicObjectHelper.setValue(journal, "createtime", new Date());
					DynamicObjectHelper.setValue(journal, "tracedate", journalInfo.getTraceDate());
					DynamicObjectHelper.setValue(journal, "avddate", journalInfo.getAvd());
					DynamicObjectHelper.setValue(journal, "pddate", journalInfo.getPd());
					DynamicObjectHelper.setValue(journal, "preparationdate", journalInfo.getPreparationdate());
					DynamicObjectHelper.setValue(journal, "feepayer", journalInfo.getFeepayer());
					DynamicObjectHelper.setValue(journal, "isencryption", journalInfo.getIsencryption());
					DynamicObjectHelper.setValue(journal, "fee", journalInfo.getFee());

					// Entry rows are built exactly as in the list path, including the
					// absolute-value rule.
					EntryProp prop = (EntryProp) EntityMetadataCache.getDataEntityType(journal.getDataEntityType().getName())
							.findProperty("entry");
					DynamicObjectType dt = prop.getDynamicCollectionItemPropertyType();
					List<JournalEntryInfo> entryList = journalInfo.getEntry();
					for (int j = 0; j < entryList.size(); ++j) {
						JournalEntryInfo entryInfo = entryList.get(j);
						DynamicObject entryObject = new DynamicObject(dt);
						DynamicObjectHelper.setValue(entryObject, "seq", Integer.valueOf(j + 1));
						DynamicObjectHelper.setValue(entryObject, "e_fundflowitem", entryInfo.getFundFlowItem());
						if (!isAllowNega) {
							if (entryInfo.getAmount() != null) {
								DynamicObjectHelper.setValue(entryObject, "e_amount", entryInfo.getAmount().abs());
							}

							if (entryInfo.getLocalAmount() != null) {
								DynamicObjectHelper.setValue(entryObject, "e_localamount", entryInfo.getLocalAmount().abs());
							}
						} else {
							DynamicObjectHelper.setValue(entryObject, "e_amount", entryInfo.getAmount());
							DynamicObjectHelper.setValue(entryObject, "e_localamount", entryInfo.getLocalAmount());
						}
						DynamicObjectHelper.setValue(entryObject, "e_org", org);
						DynamicObjectHelper.setValue(entryObject, "e_currency", journalInfo.getCurrency());

						if (journalInfo.getAccountBank() != null) {
							DynamicObjectHelper.setValue(entryObject, "e_accountbank", journalInfo.getAccountBank());
						} else {
							DynamicObjectHelper.setValue(entryObject, "e_accountcash", journalInfo.getAccountCash());
						}
						DynamicObjectHelper.setValue(entryObject, "e_oppunit", entryInfo.getOppUnit() != null ? entryInfo.getOppUnit() : journalInfo.getOppUnit());
						journal.getDynamicObjectCollection("entry").add(entryObject);
					}
					/*  增加银行日记账分录数据      start */
					EntryProp bankCheckEntityProp = (EntryProp) EntityMetadataCache.getDataEntityType(journal.getDataEntityType().getName())
							.findProperty("bankcheckentity");
					DynamicObjectType bankCheckEntityDt = bankCheckEntityProp.getDynamicCollectionItemPropertyType();
					// Bank-check rows come from the info's structured list; when it is empty,
					// setBankCheckEntity fills it from the bank check flag, and the list is read
					// again.
					List<JournalBankCheckFlagEntryInfo> bankCheckEntity = journalInfo.getBankCheckEntity();
					if(bankCheckEntity.size()<=0){
						journalInfo.setBankCheckEntity(journalInfo.getBankCheckFlag());
						bankCheckEntity = journalInfo.getBankCheckEntity();
					}		
					for (int j = 0; j < bankCheckEntity.size(); ++j) {
						JournalBankCheckFlagEntryInfo entryInfo = bankCheckEntity.get(j);
						DynamicObject entryObject = new DynamicObject(bankCheckEntityDt);
						DynamicObjectHelper.setValue(entryObject, "seq", Integer.valueOf(j + 1));
						DynamicObjectHelper.setValue(entryObject, "ebankcheckflag", entryInfo.getEBankCheckFlag());					
						journal.getDynamicObjectCollection("bankcheckentity").add(entryObject);
					}			
					/*  增加银行日记账分录数据      end */ 
					journalList.add(journal);
				}
				// The key's list is stored only after all its entries are processed, so a failure
				// partway leaves no partial list.
				journalInfoLiast.put(voucherEntry.getKey(), journalList);
			} catch (Exception e) {
				// Any failure for a key, including the date-change KDBizException, replaces an
				// earlier skip reason stored for that key.
				logger.error("getJournalInfoLists process data Exception:", e);
				errorResult.put(voucherEntry.getKey(), e);
			}
		}
		logger.info("getJournalInfoLists process data end" + (System.currentTimeMillis() - startTime2));
		return journalInfoLiast;
	}

	/**
	 * Loads all periods for the period types of the given orgs in one cached query and groups them
	 * by period type id.
	 */
	private Map<Long, List<DynamicObject>> getPeriodtypeMap(Map<String, DynamicObject> orgInitMap) {
		Set<Long> periodTypeIdSet = new HashSet<>();
		for (Map.Entry<String, DynamicObject> keyStr : orgInitMap.entrySet()) {
			DynamicObject periodTypeDyn = keyStr.getValue().getDynamicObject("periodtype");
			if (null == periodTypeDyn) {
				periodTypeIdSet.add(0L);//没有周期类型时以0占位
				continue;
			}
			periodTypeIdSet.add(periodTypeDyn.getLong("id"));
		}

		// Only periods with both begin and end dates are loaded, so the range test in the batch
		// path always has two dates to compare.
		QFilter[] filters = new QFilter[] { new QFilter("periodtype", "in", periodTypeIdSet),
				new QFilter("enddate", "is not null", null), new QFilter("begindate", "is not null", null) };
		long startTime1 = System.currentTimeMillis();
		logger.info("getPeriodtypeMap start:" + startTime1);
		Map<Object, DynamicObject> periodMap = BusinessDataServiceHelper.loadFromCache("bd_period", filters);
		logger.info("getPeriodtypeMap end:" + (System.currentTimeMillis() - startTime1));
		// Each period is grouped under its own periodtype id, so an org's period type id looks up
		// exactly that type's periods.
		return periodMap.values().stream().collect(Collectors.groupingBy(e -> e.getDynamicObject("periodtype").getLong("id")));
	}

	/**
	 * A null value means false, a Boolean is used as is, and any other object counts as true only
	 * if it equals the string "true".
	 */
	private boolean getAllowNega(Object isAllowNega2) {
		if (isAllowNega2 == null) {
			return false;
		}
		if (isAllowNega2 instanceof Boolean) {
			return (Boolean) isAllowNega2;
		}
		return "true".equals(isAllowNega2);
	}

}
