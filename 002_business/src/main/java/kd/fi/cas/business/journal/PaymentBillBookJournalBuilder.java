/*
 * Turns a payment bill into cash journal records (JournalInfo). Every bill gets a payer-side
 * journal that credits the payer's bank or cash account. Some bills also get a counterparty
 * journal that debits the payee account, when the money goes to an account of the paying
 * organization itself. Both journals start from createBaseJournal, which copies bill-level values
 * through setBillValue and then builds one entry per bill entry row. The single-bill and batch
 * paths apply the same booking conditions; the batch path fetches the cs1047 parameter and the
 * account isvirtual flags in bulk first. The OperateOption stored by setOption is only used when a
 * bill has no pay date.
 */
package kd.fi.cas.business.journal;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.helper.LinkagePaymentHelper;
import kd.fi.cas.business.helper.VisibleVirtualAcctHelper;
import kd.fi.cas.consts.BillTypeConstants;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.PaymentChannelEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.AccountCashHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.helper.QuotationHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.payment.PaymentPayHelper;
import kd.fi.cas.util.EmptyUtil;

public class PaymentBillBookJournalBuilder extends AbstractBookJournalBuilder {
	private static Log logger = LogFactory.getLog(PaymentBillBookJournalBuilder.class);

	/**
	 * Set through setOption; while null, getPayDate returns null, so bills without a pay date get
	 * no cashier pay date.
	 */
	private OperateOption option;

	/**
	 * The payer journal is always first in the list. Customer and supplier payees stop there. For
	 * cash-type bills, a counterparty journal is added when either payee account is filled. Other
	 * bills need cs1047 on for the org, the org to match the payee by id or localized name, and a
	 * payee bank account. The source must not be a fca_transdownbill or fca_transupbill. The
	 * account must exist, must not be flagged isvirtual, and its bank's bank category must be
	 * empty or must fail checkVirtualAcct.
	 */
	@Override
	public List<JournalInfo> getJournalInfoList(DynamicObject info) {
		List<JournalInfo> journalInfoList = new ArrayList<JournalInfo>();
		JournalInfo payerJournal = bookPayerJournal(info);
		journalInfoList.add(payerJournal);
		String payeeType = info.getString("payeetype");
		if (!(AsstActTypeEnum.CUSTOMER.getValue().equals(payeeType) ||
				AsstActTypeEnum.SUPPLIER.getValue().equals(payeeType))) {
			DynamicObject billType = info.getDynamicObject("billtype");
			if (billType != null && BillTypeConstants.PAYBILL_CASH.equals(billType.getLong("id"))) {
				if(CasHelper.isNotEmpty(info.get("payeeacctbank")) || CasHelper.isNotEmpty(info.get("payeeacctcash"))) {
					JournalInfo oppJournal = bookOppJournal(info);
					journalInfoList.add(oppJournal);
				}
			} else {
				// Read for the bill's own org, so on this branch org must be set or the chained
				// getLong call fails.
				boolean cs1047 = SystemParameterHelper.
						getParameterBoolean(info.getDynamicObject("org").getLong("id"), "cs1047");
				logger.info("cs1047 is:"+cs1047);
				if (cs1047) {
					logger.info(String.format("org:[%1$s];payee:[%2$s];org_name:[%3$s];payeename:[%4$s]"
							, info.getDynamicObject("org")
							, info.getLong("payee")
							, info.getDynamicObject("org").getLocaleString("name").getLocaleValue()
							, info.getString("payeename")
					));
					// 判断内部户任职单位或收款单位是否与本单位相同
					if(info.getDynamicObject("org").getPkValue().equals(info.getLong("payee"))
							|| info.getDynamicObject("org").getLocaleString("name").getLocaleValue().equals(info.getString("payeename"))){
						logger.info(CasHelper.isNotEmpty(
								info.get("payeeacctbank"))?"payeeacctbank not null":"payeeacctbank is null");
						logger.info(String.format("sourcebilltype:[%1$s]"
								, info.getString("sourcebilltype")));
						// Only a payee bank account qualifies on this branch; a payee cash account
						// alone, which is enough for cash-type bills, books nothing here.
						if (CasHelper.isNotEmpty(info.get("payeeacctbank"))
								&& !"fca_transdownbill".equalsIgnoreCase(info.getString("sourcebilltype"))
								&& !"fca_transupbill".equalsIgnoreCase(info.getString("sourcebilltype"))) {
							DynamicObject accountBank = AccountBankHelper.getAccountBankById(
									info.getLong("payeeacctbank"));
							logger.info(accountBank!=null?"accountBank != null":"accountBank == null");
							if (accountBank != null){
								logger.info("account id:"+accountBank.getPkValue());
								DynamicObject bank = accountBank.getDynamicObject("bank");
								boolean isVirtual = accountBank.getBoolean("isvirtual");
								logger.info(!isVirtual?"isVirtual != null":"isVirtual == null");
								if (!isVirtual) {
									// 非虚拟户记做对方会计分录
									DynamicObject bankLoad = BusinessDataServiceHelper
											.loadSingle(bank.getPkValue(),
													"bd_finorginfo",
													"bank_cate");
									DynamicObject bankCate = bankLoad.getDynamicObject("bank_cate");
									// An account with no bank category is booked straight away;
									// one with a category is booked only when checkVirtualAcct
									// returns false for that category id.
									if (CasHelper.isEmpty(bankCate)
											|| !VisibleVirtualAcctHelper.checkVirtualAcct(bankCate.getLong("id"))) {
										JournalInfo oppJournal = bookOppJournal(info);
										journalInfoList.add(oppJournal);
									}
								}
							}
						}
					}
				}
			}
		}else {
			logger.info("CUSTOMER || SUPPLIER:"+payeeType);
		}
		return journalInfoList;
	}

	/**
	 * Builds a debit journal (direction 1, credit zero, amount actpayamt) against the bill's inner
	 * account and appends it to the given list. It does nothing when inneraccount is empty. Like
	 * bookOppJournal, the payer's account number and bank fill the counterparty fields.
	 */
	private void getBankJournalInner(List<JournalInfo> list, DynamicObject info){
		DynamicObject innerAccount = info.getDynamicObject("inneraccount");
		if(innerAccount == null){
			return;
		}
		JournalInfo info1 = createBaseJournal(info, true);
		info1.setOrg(info.getDynamicObject("org"));
		info1.setAccountBank(innerAccount);
		info1.setCreditAmount(BigDecimal.ZERO);
		info1.setDebitAmount(info.getBigDecimal("actpayamt"));
		info1.setDirection(1);
		info1.setOppUnit(CasHelper.getLocalValue(info.getDynamicObject("org"), "name"));

		DynamicObject payerAcctBank = info.getDynamicObject("payeracctbank");
		if (payerAcctBank != null) {
			info1.setOppAcctNumber(payerAcctBank.getString("bankaccountnumber"));
		} else {
			DynamicObject payerAcctCash = info.getDynamicObject("payeracctcash");
			if (payerAcctCash != null) {
				info1.setOppAcctNumber(payerAcctCash.getString("number"));
			}
		}
		DynamicObject payerBank = info.getDynamicObject("payerbank");
		if (payerBank != null) {
			info1.setOppBank(CasHelper.getLocalValue(payerBank, "name"));
		}
		// 设置批次号
		info1.setBatchNo(info.getString("bankcheckflag_tag"));
		list.add(info1);
	}

	/**
	 * Counterparty journal: createBaseJournal is called with isPay false, so entry amounts stay as
	 * stored even for cross-currency bills. The payee bank account takes precedence over the payee
	 * cash account, and if neither is set no account is attached. The counterparty unit is the
	 * org's own name and the counterparty account is the payer's, because both sides belong to the
	 * same organization.
	 */
	private JournalInfo bookOppJournal(DynamicObject info) {
		JournalInfo journalInfo = createBaseJournal(info, false);
		// 设置组织
		journalInfo.setOrg(info.getDynamicObject("org"));
		// 设置会计账簿
		long payeeAcctBank = info.getLong("payeeacctbank");
		long payeeAcctCash = info.getLong("payeeacctcash");
		if (CasHelper.isNotEmpty(payeeAcctBank)) {
			DynamicObject accountBankById = AccountBankHelper.getAccountBankById(payeeAcctBank);
			if (accountBankById != null){
				logger.info("account id:"+accountBankById.getPkValue());
			}
			journalInfo.setAccountBank(accountBankById);
		} else if (CasHelper.isNotEmpty(payeeAcctCash)) {
			DynamicObject accountCashById = AccountCashHelper.getAccountCashById(payeeAcctCash);
			if (accountCashById != null){
				logger.info("account id:"+accountCashById.getPkValue());
			}
			journalInfo.setAccountCash(accountCashById);
		}

		// Overrides the credit amount that setBillValue set from the bill total; this journal
		// records only the debit of actpayamt.
		journalInfo.setCreditAmount(BigDecimal.ZERO);
		journalInfo.setDebitAmount(info.getBigDecimal("actpayamt"));
		journalInfo.setDirection(1);
		journalInfo.setOppUnit(CasHelper.getLocalValue(info.getDynamicObject("org"), "name"));

		DynamicObject payerAcctBank = info.getDynamicObject("payeracctbank");
		if (payerAcctBank != null) {
			journalInfo.setOppAcctNumber(payerAcctBank.getString("bankaccountnumber"));
		} else {
			DynamicObject payerAcctCash = info.getDynamicObject("payeracctcash");
			if (payerAcctCash != null) {
				journalInfo.setOppAcctNumber(payerAcctCash.getString("number"));
			}
		}
		if (info.getDynamicObject("payerbank") != null) {
			journalInfo.setOppBank(info.getDynamicObject("payerbank").getLocaleString("name").getLocaleValue());
		}
		// 设置批次号
		journalInfo.setBatchNo(info.getString("bankcheckflag_tag"));
		return journalInfo;
	}

	/**
	 * Payer journal with direction 2; the credit amount and local amount come from setBillValue.
	 * Both payer bank and payer cash accounts are copied as they stand from the bill.
	 */
	private JournalInfo bookPayerJournal(DynamicObject info) {
		JournalInfo journalInfo = createBaseJournal(info, true);
		// 设置组织
		journalInfo.setOrg(info.getDynamicObject("org"));
		// 设置会计账簿
		journalInfo.setAccountBank(info.getDynamicObject("payeracctbank"));
		journalInfo.setAccountCash(info.getDynamicObject("payeracctcash"));
		// 设置对方信息
		journalInfo.setOppUnit(info.getString("payeename"));
		journalInfo.setOppAcctNumber(info.getString("payeebanknum"));
		// A linked payee bank record gives the localized bank name; otherwise the free-text
		// payeebankname is used.
		DynamicObject payeeBank = info.getDynamicObject("payeebank");
		if (payeeBank != null) {
			journalInfo.setOppBank(payeeBank.getLocaleString("name").getLocaleValue());
		} else {
			journalInfo.setOppBank(info.getString("payeebankname"));
		}
		journalInfo.setDirection(2);

		// 设置批次号
		journalInfo.setBatchNo(info.getString("bankcheckflag_tag"));

		// All three org parameters are read for every bill, though the inner-account override
		// below needs is_book_inner plus at least one of the two booking modes.
		boolean isBillBookJournal = SystemParameterHelper.isBillBookJournal(info.getDynamicObject("org").getLong("id"));
		boolean isVoucherMixBookJournal = SystemParameterHelper.isVoucherMixBookJournal(info.getDynamicObject("org").getLong("id"));
		boolean isBookInner = SystemParameterHelper.getParameterBoolean(info.getDynamicObject("org").getLong("id"), "is_book_inner");
		DynamicObject paymentIdentify = info.getDynamicObject("paymentidentify");
		if (isBookInner && (isBillBookJournal || isVoucherMixBookJournal)) {
			boolean isLinkagePayment = LinkagePaymentHelper.isLinkagePayment(info);
			// For a linkage payment whose payment identify has type "0" and an inner account, the
			// payer bank account set earlier is replaced by that inner account reloaded through
			// AccountBankHelper. This works because the replacement runs after the first
			// setAccountBank call.
			if (isLinkagePayment && paymentIdentify != null) {
				String type = paymentIdentify.getString("type");
				DynamicObject innerAccount = info.getDynamicObject("inneraccount");
				if ("0".equals(type) && innerAccount != null) {
					journalInfo.setAccountBank(AccountBankHelper.getAccountBankById(innerAccount.getLong("id")));
				}
			}
		}
		return journalInfo;
	}

	/**
	 * setBillValue runs first because it sets the source bill type to the entity name; the checks
	 * below then override that for the synonym and cash bill types. The entry collection must
	 * exist; an empty one gives an empty entry list.
	 */
	private JournalInfo createBaseJournal(DynamicObject info, boolean isPay) {
		JournalInfo journalInfo = new JournalInfo();
		setBillValue(journalInfo, info);
		DynamicObject billType = info.getDynamicObject("billtype");
		if (billType != null) {
			long type = billType.getLong("id");
			if (BillTypeConstants.PAYBILL_SYN.equals(type)) {
				journalInfo.setSourceBillType("cas_paybill_synonym");
			}
			if (BillTypeConstants.PAYBILL_CASH.equals(type)) {
				journalInfo.setSourceBillType("cas_paybill_cash");
			}
		}
		DynamicObjectCollection entryColl = info.getDynamicObjectCollection("entry");
		List<JournalEntryInfo> entryList = new ArrayList<JournalEntryInfo>(entryColl.size());
		for (int i = 0; i < entryColl.size(); i++) {
			DynamicObject entry = entryColl.get(i);
			JournalEntryInfo entryInfo = new JournalEntryInfo();
			BigDecimal e_actamt = entry.getBigDecimal("e_actamt");
			entryInfo.setAmount(e_actamt);
			entryInfo.setLocalAmount(entry.getBigDecimal("e_localamt"));
			// 不同币别且为付款则以结算币为准
			if (info.getBoolean("isdiffcur") && isPay) {
				//以收款组织本位币为准换算付款币
				DynamicObject dpCurrency = info.getDynamicObject("dpcurrency");
				String agreedquotation = info.getString("agreedquotation");
				if (dpCurrency != null) {
					entryInfo.setAmount(QuotationHelper.callToCurrency(e_actamt, info.getBigDecimal("agreedrate"), agreedquotation, dpCurrency.getInt("amtprecision")));
				} else {
					entryInfo.setAmount(QuotationHelper.callToCurrency(e_actamt, info.getBigDecimal("agreedrate"), agreedquotation, 10));

				}

				//以付款币为准换算本位币
				DynamicObject baseCurrency = info.getDynamicObject("basecurrency");
				String dppayquotation = info.getString("dppayquotation");
				if (baseCurrency != null) {
					entryInfo.setLocalAmount(QuotationHelper.callToCurrency(entryInfo.getAmount(), info.getBigDecimal("dpexchangerate"), dppayquotation, baseCurrency.getInt("amtprecision")));
				} else {
					entryInfo.setLocalAmount(QuotationHelper.callToCurrency(entryInfo.getAmount(), info.getBigDecimal("dpexchangerate"), dppayquotation, 10));
				}
			}
			entryInfo.setFundFlowItem(entry.getDynamicObject("e_fundflowitem"));
			entryList.add(entryInfo);
		}
		journalInfo.setEntry(entryList);
		return journalInfo;
	}

	/**
	 * Fills the header fields shared by both journal sides. The rate starts as dpexchangerate and
	 * switches to exchangerate only when the bill has both feepay and exchangerate properties and
	 * feepay is true.
	 */
	private void setBillValue(JournalInfo journalInfo, DynamicObject info) {
		BigDecimal rate = info.getBigDecimal("dpexchangerate");// 付款汇率
		//分次付款付费账号与付款账号币种不一致
		if ((info.containsProperty("feepay")) && (info.containsProperty("exchangerate"))) {
			if (info.getBoolean("feepay")) {
				rate = info.getBigDecimal("exchangerate");
			}
		}
		// A zero rate becomes 1. For example, dpexchangerate 0 is stored as exchange rate 1 and
		// used as 1 in the conversions below.
		if (rate.compareTo(BigDecimal.ZERO) == 0) {
			rate = BigDecimal.ONE;
		}
		// Bills that are not single stream credit totalpayamt, carry the fee and compute the local
		// amount from totalpayamt. Single-stream bills take dpamt and dplocalamt as stored and set
		// no fee.
		if (!info.getBoolean("singlestream")) {
			//本位币金额
			DynamicObject baseCurrency = info.getDynamicObject("basecurrency");
			String quotation = info.getString("dppayquotation");
			BigDecimal totalpayamt = info.getBigDecimal("totalpayamt");
			journalInfo.setCreditAmount(totalpayamt);
			journalInfo.setFee(info.getBigDecimal("fee"));
			BigDecimal localAmount = BigDecimal.ZERO;
			if (baseCurrency != null) {
				localAmount = QuotationHelper.callToCurrency(totalpayamt, rate, quotation, baseCurrency.getInt("amtprecision"));
			} else {
				localAmount = QuotationHelper.callToCurrency(totalpayamt, rate, quotation, 10);
			}
			journalInfo.setLocalAmount(localAmount);
		} else {
			journalInfo.setCreditAmount(info.getBigDecimal("dpamt"));
			journalInfo.setLocalAmount(info.getBigDecimal("dplocalamt"));
		}
		// When feepay is true and the needed properties exist, the local amount is recomputed from
		// totalpayamt with payquotation. This replaces either value set above, including the
		// stored dplocalamt of a single-stream bill.
		if (info.containsProperty("feepay")) {
			if (info.containsProperty("basecurrency") && info.containsProperty("payquotation") && info.containsProperty("totalpayamt")) {
				if (info.getBoolean("feepay")) {
					DynamicObject baseCurrency = info.getDynamicObject("basecurrency");
					String quotation = info.getString("payquotation");
					BigDecimal totalpayamt = info.getBigDecimal("totalpayamt");
					BigDecimal localAmount = BigDecimal.ZERO;
					if (baseCurrency != null) {
						localAmount = QuotationHelper.callToCurrency(totalpayamt, rate, quotation, baseCurrency.getInt("amtprecision"));
					} else {
						localAmount = QuotationHelper.callToCurrency(totalpayamt, rate, quotation, 10);
					}
					journalInfo.setLocalAmount(localAmount);
				}
			}
		}
		journalInfo.setDebitAmount(BigDecimal.ZERO);
		// 付款币别
		journalInfo.setCurrency(info.getDynamicObject("dpcurrency"));
		// 付款汇率
		journalInfo.setExchangeRate(rate);
		// 业务日期
		journalInfo.setBizDate(info.getDate("bizdate"));
		// 摘要
		journalInfo.setDescription(info.getString("description"));
		// 日记账来源
		journalInfo.setSource(2);
		// 结算方式
		journalInfo.setSettlementType(info.getDynamicObject("settletype"));
		// 结算号
		journalInfo.setSettlementNumber(info.getString("settletnumber"));
		// 出纳
		logger.info("出纳："+info.get("cashier"));
		// The cashier value is wrapped as a bos_user object before being stored.
		journalInfo.setCashier(DynamicObjectHelper.wapDynamic("bos_user", info.get("cashier")));
		// 来源单据类型
		journalInfo.setSourceBillType(info.getDataEntityType().getName());
		// 来源单据编号
		journalInfo.setSourceBillNumber(info.getString("billno"));
		journalInfo.setBillno(info.getString("billno"));
		// 来源单据id
		journalInfo.setSourceBillId(info.getLong("id"));
		// 日记账多银行回单标记
		journalInfo.setBankCheckFlag(info.getString("bankcheckflag"));
		//设置多银行回单分录
		if (info.containsProperty("bankcheckentity")) {
			DynamicObjectCollection bankEntry = info.getDynamicObjectCollection("bankcheckentity");
			if (bankEntry.size() > 0) {
				journalInfo.setBankCheckEntity(info.getDynamicObjectCollection("bankcheckentity"));
			} else {
				journalInfo.setBankCheckEntity(info.getString("bankcheckflag"));
			}
		} else {
			journalInfo.setBankCheckEntity(info.getString("bankcheckflag"));
		}

		// 付款日期
		journalInfo.setPayDate(info.getDate("paydate"));
		// 付款方式
		journalInfo.setPaychannel(info.getString("paymentchannel"));
		// 流水交易日期
		journalInfo.setTraceDate(info.getDate("acttradedate"));

		// 出纳付款日期
		journalInfo.setPd(info.getDate("paydate"));
		// 预计收付款日期
		journalInfo.setAvd(info.getDate("expectdate"));
		// 付费方
		journalInfo.setFeepayer(info.getString("feepayer"));

		journalInfo.setPreparationdate(info.getDate("createtime"));

		String payChannel = info.getString("paymentchannel");
		// Read for every bill, though it only matters when paydate is empty.
		Set<String> cs109 = SystemParameterHelper.getParameterComboxs(info.getDynamicObject("org").getLong("id"), "cs109");
		// 若无付款日期则确认出纳付款日期
		if (EmptyUtil.isEmpty(info.getDate("paydate"))) {
			DynamicObject org = info.getDynamicObject("org");
			Set<Long> setOrfIds = new HashSet<>(2);
			setOrfIds.add((Long) org.getLong("id"));
			Date payDate = this.getPayDate(info, setOrfIds);
			journalInfo.setPd(payDate);
			if (cs109.contains(payChannel)) {
				journalInfo.setPayDate(payDate);
			}
		}
	}

	/**
	 * True only for a multi-stream, same-currency, non-BEI bill with a positive fee. For example,
	 * fee 5 with singlestream false, isdiffcur false and channel not BEI gives true, while fee 0
	 * or a BEI channel gives false.
	 */
	private boolean isDeductFee(DynamicObject info) {
		boolean singlestream = info.getBoolean("singlestream");
		boolean isdiffcur = info.getBoolean("isdiffcur");
		BigDecimal fee = info.getBigDecimal("fee");
		if (!singlestream && !isdiffcur && !isBeiPay(info) && fee.compareTo(BigDecimal.ZERO) > 0) {
			return true;
		}
		return false;
	}

	private boolean isBeiPay(DynamicObject info) {
		String paymentchannel = info.getString("paymentchannel");
		if (PaymentChannelEnum.BEI.getValue().equals(paymentchannel)) return true;
		return false;
	}

	/**
	 * The collection overload always throws a localized RuntimeException; batches must go through
	 * getJournalInfoLists.
	 */
	@Override
	public List<JournalInfo> getJournalInfoList(DynamicObjectCollection billColl) {
		throw new RuntimeException(ResManager.loadKDString("付款单暂不支持批量登账", "PaymentBillBookJournalBuilder_0", "fi-cas-business", new Object[0]));
	}

	/**
	 * 付款单批量生成日记账。
	 */
	@Override
	public Map<Long, List<JournalInfo>> getJournalInfoLists(DynamicObjectCollection billColl, Map<Long, Exception> errorResult) {
		// Results are keyed by bill id, and every bill gets an entry whose first element is its
		// payer journal.
		Map<Long, List<JournalInfo>> listMap = new HashMap<>();
		// 获取付款组织
		Set<Long> orgIds = billColl.parallelStream()
				.filter(d -> CasHelper.isNotEmpty(d.getDynamicObject("org")))
				.map(d -> d.getDynamicObject("org").getLong("id"))
				.collect(Collectors.toSet());
		// Parameters are fetched once for all distinct orgs. The map is keyed by the org id as a
		// string, so the lookup below uses String.valueOf, and a bill without an org looks up "0".
		Map<String, Object> cs1047Map = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList<>(orgIds), "cs1047");
		// The isvirtual flag for every payee bank account comes from one bd_accountbanks query
		// instead of loading each account per bill.
		Set<Long> acctIds = billColl.parallelStream()
				.filter(d -> CasHelper.isNotEmpty(d.getLong("payeeacctbank")))
				.map(d -> d.getLong("payeeacctbank"))
				.collect(Collectors.toSet());
		Map<Long, Boolean> acctBankMap = new HashMap<>(acctIds.size());
		if (acctIds.size() > 0) {
			DynamicObjectCollection acctBanks = QueryServiceHelper.query("bd_accountbanks", "id,isvirtual", new QFilter[]{
					new QFilter("id", "in", acctIds)});
			acctBankMap = acctBanks.parallelStream().collect(Collectors.toMap(d -> d.getLong("id"),
					d -> d.getBoolean("isvirtual")));
		}

		for (DynamicObject info : billColl) {
			List<JournalInfo> list = new ArrayList<>();
			Long id = (Long) info.getLong("id");
			JournalInfo payerJournal = bookPayerJournal(info);
			list.add(payerJournal);
			String payeeType = info.getString("payeetype");
			if (!(AsstActTypeEnum.CUSTOMER.getValue().equals(payeeType)
					|| AsstActTypeEnum.SUPPLIER.getValue().equals(payeeType))) {
				DynamicObject org = info.getDynamicObject("org");
				DynamicObject billType = info.getDynamicObject("billtype");
				Long payeeacctbank = info.getLong("payeeacctbank");
				String sourcebilltype = info.getString("sourcebilltype");
				Long payee = info.getLong("payee");
				String payeename = info.getString("payeename");
				boolean isCashPayBill = CasHelper.isEmpty(billType) ? false :
						BillTypeConstants.PAYBILL_CASH.longValue() == billType.getLong("id");
				if (isCashPayBill) {
					if (!(CasHelper.isNotEmpty(info.get("payeeacctbank")) || CasHelper.isNotEmpty(info.get("payeeacctcash")))) {
						logger.info("payeeacctbank is empty || payeeacctcash is empty");
					} else {
						JournalInfo oppJournal = bookOppJournal(info);
						list.add(oppJournal);
					}
				} else {
					// A missing org maps to id 0 here, but the name comparison below still
					// dereferences org, so a non-cash bill must carry an org.
					Long orgId = CasHelper.isEmpty(org) ? 0L : (Long) org.getLong("id");
					boolean cs1047 = (boolean) cs1047Map.get(String.valueOf(orgId));
					logger.info("---> PaymentBillBookJournalBuilder.getJournalInfoLists(): billno=[{}], cs1047=[{}]",
							info.getString("billno"), cs1047);
					if (cs1047) {
						boolean sameName = org.getLocaleString("name").getLocaleValue().equals(payeename);
						// Same conditions as the single-bill path: org id equal to the payee id or
						// org name equal to payeename, a payee bank account, and a source other
						// than the two fund transfer bill types.
						if ((orgId.compareTo(payee) == 0 || sameName) && CasHelper.isNotEmpty(payeeacctbank) &&
								!"fca_transdownbill".equalsIgnoreCase(sourcebilltype) &&
								!"fca_transupbill".equalsIgnoreCase(sourcebilltype)) {
							// An account missing from the map counts as not virtual. Example:
							// account 100 mapped to true is skipped. An id the query did not
							// return goes on to the bank category check.
							boolean isVirtAcct =  acctBankMap.size() > 0 ? Boolean.TRUE.equals(acctBankMap.get(payeeacctbank)) : false;
							if (!isVirtAcct) {
								// 非虚拟户记做对方会计分录
								DynamicObject accountBank = AccountBankHelper.getAccountBankById(payeeacctbank);
								// Each step tolerates a missing record: no account gives no bank,
								// and no bank gives no category. An empty category passes the
								// check below and books the counterparty journal.
								DynamicObject bank = accountBank != null ? accountBank.getDynamicObject("bank") : null;
								DynamicObject bankCate = bank != null ? BusinessDataServiceHelper.loadSingle(bank.getPkValue(),
										"bd_finorginfo", "bank_cate").getDynamicObject("bank_cate") : null;
								if (CasHelper.isEmpty(bankCate)
										|| !VisibleVirtualAcctHelper.checkVirtualAcct(bankCate.getLong("id"))) {
									JournalInfo oppJournal = bookOppJournal(info);
									list.add(oppJournal);
								}
							}
						}
					}
				}
				// Both branches store the list, so customer and supplier payees still get their
				// payer-only list.
				listMap.put(id, list);
			} else {
				listMap.put(id, list);
				logger.info("CUSTOMER || SUPPLIER:" + payeeType);
			}
		}
		return listMap;
	}

	/**
	 * Must be called before building journals for bills that lack a pay date if pd is to be
	 * filled.
	 */
	public void setOption(OperateOption option){
		this.option = option;
	}

	/**
	 * The option's cs1046 variable, or an empty string when absent, the full variable map, and the
	 * selectpaydate parameter for the given orgs are all passed to
	 * PaymentPayHelper.confirmPayDate, which produces the date.
	 */
	private Date getPayDate(DynamicObject paybill, Set<Long> setOrg){
		if(option == null) {
			return  null;
		}
		Map<String, String> params = option.getVariables();
		String cs1046 = params.get("cs1046") != null ? params.get("cs1046") : "";

		Map<String,Object> paydateMap =  SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList<>(setOrg), "selectpaydate");
		//确认出纳付款日期
		return PaymentPayHelper.confirmPayDate(paybill, cs1046, params, paydateMap);
	}
}
