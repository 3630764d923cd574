/*
 * Builds journal information for agent pay bills (source type cas_agentpaybill) as credit entries
 * with direction 2. Entries that are neither successful nor refunded are skipped. Without the
 * isagencypersonpay flag each remaining entry becomes its own journal; with the flag, all
 * remaining entries go into one journal whose amount comes from the bill. Journals whose credit
 * amount is not above zero are dropped, and a fee journal may then be appended. When isdiffcur is
 * set, the dp-prefixed amounts, rate and currency replace the ordinary ones.
 */
package kd.fi.cas.business.journal;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.cas.enums.FeePayerEnum;
import kd.fi.cas.helper.QuotationHelper;

public class AgentPayBookJournalBuilder extends AbstractBookJournalBuilder {
	private static final Log logger = LogFactory.getLog(AgentPayBookJournalBuilder.class);

	@Override
	public List<JournalInfo> getJournalInfoList(DynamicObject billObject) {
		List<JournalInfo> journalInfos = new ArrayList<>();
		DynamicObject basecurrency = billObject.getDynamicObject("basecurrency");
		// This precision is used only to round the local amount of the aggregated journal.
		int round = basecurrency.getInt("amtprecision");
		DynamicObjectCollection entrys = billObject.getDynamicObjectCollection("entry");
		List<JournalEntryInfo> journalEntryInfos = new ArrayList<>();
		for (DynamicObject entry : entrys) {
			logger.info(String.format("=====代发单登日记账:entry %s", SerializationUtils.toJsonString(entry)));
			logger.info(String.format("=====代发单登日记账状态:ISSUCCESS %s", entry.getBoolean("e_issuccess") || entry.getBoolean("e_isrefund")));
			// A refunded entry is kept even if it did not succeed, so e_issuccess false with
			// e_isrefund true still produces journal data.
			if (!entry.getBoolean("e_issuccess") && !entry.getBoolean("e_isrefund")) {
				continue;
			}
			JournalEntryInfo journalEntry = new JournalEntryInfo();
			journalEntry.setOppUnit(entry.getString("payeename"));
			journalEntry.setAmount(entry.getBigDecimal("e_amount"));
			journalEntry.setLocalAmount(entry.getBigDecimal("e_localamt"));
			if (billObject.getBoolean("isdiffcur")) {
				journalEntry.setAmount(entry.getBigDecimal("e_dpamt"));
				journalEntry.setLocalAmount(entry.getBigDecimal("e_dplocalamt"));
			}
			journalEntry.setFundFlowItem(entry.getDynamicObject("e_fundflowitem"));
			journalEntryInfos.add(journalEntry);
			logger.info("entry_actPayAmount:" + entry.getBigDecimal("e_amount"));
			// For agency person pay, the entry info is only collected into journalEntryInfos for
			// the single journal built after the loop.
			if (billObject.getBoolean("isagencypersonpay")) {
				continue;
			}
			List<JournalEntryInfo> entryList = new ArrayList<>();
			entryList.add(journalEntry);
			JournalInfo journal = new JournalInfo();
			setBaseValue(journal, billObject);
			journal.setEntry(entryList);
			// These are set after setBaseValue, so the entry-level amounts replace the bill-level
			// defaults; e_bankcheckflag fills both the check flag and the batch number.
			journal.setLocalAmount(entry.getBigDecimal("e_localamt"));
			journal.setCreditAmount(entry.getBigDecimal("e_amount"));
			journal.setBankCheckFlag(entry.getString("e_bankcheckflag"));
			journal.setBatchNo(entry.getString("e_bankcheckflag"));
			journal.setOppUnit(entry.getString("payeename"));
			journal.setOppBank(entry.getString("payeebankname"));
			journal.setOppAcctNumber(entry.getString("payeeacctbank"));
			journal.setSourceBillEntryId(entry.getLong("id"));
			journal.setIsencryption(billObject.getBoolean("isencryption"));
			if (billObject.getBoolean("isdiffcur")) {
				journal.setExchangeRate(billObject.getBigDecimal("dpexchangerate"));
				journal.setCurrency(billObject.getDynamicObject("dpcurrency"));
				journal.setCreditAmount(entry.getBigDecimal("e_dpamt"));
				journal.setLocalAmount(entry.getBigDecimal("e_dplocalamt"));
			}
			// A credit amount of zero or below drops the journal and only logs it, so an entry
			// with e_amount 0 produces no journal.
			if (journal.getCreditAmount().compareTo(BigDecimal.ZERO) > 0) {
				journalInfos.add(journal);
			} else {
				logger.info("journal.getCreditAmount():" + journal.getCreditAmount());
			}
		}
		logger.info("ISAGENCYPERSONPAY:" + billObject.getBoolean("isagencypersonpay"));
		if (billObject.getBoolean("isagencypersonpay")) {
			JournalInfo journal = new JournalInfo();
			setBaseValue(journal, billObject);
			// The local amount is actpayamount converted with the bill's exchange rate and
			// quotation type and rounded to the base currency precision.
			BigDecimal actPayAmount = billObject.getBigDecimal("actpayamount");
			journal.setEntry(journalEntryInfos);
			BigDecimal exchangerate = billObject.getBigDecimal("exchangerate");
			String quotation = billObject.getString("payquotation");
			journal.setLocalAmount(QuotationHelper.callToCurrency(actPayAmount, exchangerate, quotation, round));
			journal.setCreditAmount(actPayAmount);
			journal.setIsencryption(billObject.getBoolean("isencryption"));
			// In the different-currency case the dp fields override the converted amount, so the
			// QuotationHelper result above is replaced.
			if (billObject.getBoolean("isdiffcur")) {
				actPayAmount = billObject.getBigDecimal("dpamt");
				BigDecimal dpexchangerate = billObject.getBigDecimal("dpexchangerate");
				journal.setExchangeRate(dpexchangerate);
				journal.setCurrency(billObject.getDynamicObject("dpcurrency"));
				journal.setCreditAmount(actPayAmount);
				journal.setLocalAmount(billObject.getBigDecimal("dplocalamt"));
			}
			if (journal.getCreditAmount().compareTo(BigDecimal.ZERO) > 0) {
				journalInfos.add(journal);
			} else {
				logger.info("journal.getCreditAmount():" + journal.getCreditAmount());
			}
		}
		// The fee journal is checked for after the business journals, even when none of them was
		// kept.
		getBankJournalFee(journalInfos, billObject);
		logger.info(String.format("=====代发单登日记账状态:ISSUCCESS %s", SerializationUtils.toJsonString(journalInfos)));
		return journalInfos;
	}

	/**
	 * Returns without adding anything unless fee is non-zero, feeactbank and feecurrency are both
	 * set, and feepayer is PAY or BOTH.
	 */
	private void getBankJournalFee(List<JournalInfo> list, DynamicObject billObject) {
		String feePayer = billObject.getString("feepayer");
		if (billObject == null
				|| billObject.getBigDecimal("fee").compareTo(BigDecimal.ZERO) == 0
				|| billObject.getDynamicObject("feeactbank") == null
				|| billObject.getDynamicObject("feecurrency") == null
				|| !(FeePayerEnum.PAY.getValue().equals(feePayer)
				|| FeePayerEnum.BOTH.getValue().equals(feePayer))) {
			return;
		}
		JournalInfo journal = new JournalInfo();
		journal.setAccountBank(billObject.getDynamicObject("feeactbank"));
		setBaseValue(journal, billObject);
		//手续费汇率
		if (billObject.getBoolean("isdiffcur")) {
			journal.setExchangeRate(billObject.getBigDecimal("dpexchangerate"));
		}
		journal.setCurrency(billObject.getDynamicObject("feecurrency"));
		journal.setLocalAmount(billObject.getBigDecimal("fee").multiply(journal.getExchangeRate()));
		journal.setCreditAmount(billObject.getBigDecimal("fee"));
		journal.setDebitAmount(BigDecimal.ZERO);
		List<JournalEntryInfo> journalEntryInfos = new ArrayList<>();
		JournalEntryInfo journalEntry = new JournalEntryInfo();
		journalEntry.setAmount(billObject.getBigDecimal("fee"));
		journalEntry.setLocalAmount(billObject.getBigDecimal("fee").multiply(journal.getExchangeRate()));
		journalEntryInfos.add(journalEntry);
		journal.setEntry(journalEntryInfos);
		list.add(journal);
	}

	/**
	 * Fills header fields shared by every journal this builder makes: bill identity, org,
	 * currency, accounts, settlement and pay dates, a debit of zero, source 2 and direction 2. The
	 * cashier is a bos_user object built from the current request's user id.
	 */
	public void setBaseValue(JournalInfo journal, DynamicObject billObject) {
		Date bizDate = billObject.getDate("bizdate");
		journal.setBizDate(bizDate);
		journal.setOrg(billObject.getDynamicObject("org"));
		journal.setDescription(billObject.getString("description"));
		journal.setCurrency(billObject.getDynamicObject("currency"));
		journal.setAccountBank(billObject.getDynamicObject("payeracctbank"));
		journal.setAccountCash(billObject.getDynamicObject("accountcash"));
		BigDecimal rate = billObject.getBigDecimal("exchangerate");
		// A zero rate would zero every local amount derived from it, so it is replaced with one;
		// an amount of 50 then gives a local amount of 50.
		if (rate.compareTo(BigDecimal.ZERO) == 0) {
			rate = BigDecimal.ONE;
		}
		journal.setExchangeRate(rate);
		journal.setSourceBillType("cas_agentpaybill");
		journal.setSource(2);
		journal.setDebitAmount(BigDecimal.ZERO);
		journal.setSourceBillNumber(billObject.getString("billno"));
		journal.setBillno(billObject.getString("billno"));
		journal.setSourceBillId(billObject.getLong("id"));
		journal.setSettlementType(billObject.getDynamicObject("settletype"));
		journal.setSettlementNumber(billObject.getString("settletnumber"));
		journal.setDirection(2);
		Object userId = RequestContext.get().getUserId();
		DynamicObject user = new DynamicObject(MetadataServiceHelper.getDataEntityType("bos_user"), userId);
		journal.setCashier(user);
		journal.setBankCheckFlag(billObject.getString("bankcheckflag_tag"));
		journal.setBatchNo(billObject.getString("bankcheckflag_tag"));
		journal.setPayDate(billObject.getDate("paytime"));
		journal.setPaychannel(billObject.getString("paymentchannel"));//交易通道
		journal.setTraceDate(billObject.getDate("acttradedate"));//交易时间
		journal.setPd(billObject.getDate("paytime"));
		journal.setPreparationdate(billObject.getDate("createtime")); //制单日期
	}

	@Override
	public List<JournalInfo> getJournalInfoList(DynamicObjectCollection billColl) {
		// Single-collection building is not supported here; getJournalInfoLists handles
		// collections by calling the per-bill overload.
		throw new RuntimeException("Not implemented yet");
	}

	/**
	 * Returns null for a null or empty collection. Otherwise it maps each bill id to its journals.
	 * A bill that throws is missing from the result and its exception is stored in errorResult
	 * instead, so callers must read both maps.
	 */
	@Override
	public Map<Long, List<JournalInfo>> getJournalInfoLists(DynamicObjectCollection billColl, Map<Long, Exception> errorResult) {
		if (billColl == null || billColl.size()==0) {
			return null;
		}
		final Map<Long, List<JournalInfo>> returns = new HashMap<Long, List<JournalInfo>>(billColl.size());
		billColl.forEach(e->{
			try {
				returns.put(e.getLong("id"), getJournalInfoList(e));
			} catch (Exception ex) {
				errorResult.put(e.getLong("id"), ex);
			}
		});
		return returns;
	}

}
