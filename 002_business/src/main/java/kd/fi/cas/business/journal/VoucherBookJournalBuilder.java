package kd.fi.cas.business.journal;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.helper.JournalSyncHepler;
import kd.fi.cas.business.helper.VisibleVirtualAcctHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.SimpleBeanFactory;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.helper.VoucherBookHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 
 * 凭证转流水：
 * <p>
 * 有来源单据时，取来源单据的结算方式、收付款单位、收付款账号等属性
 */
public class VoucherBookJournalBuilder extends AbstractBookJournalBuilder {

	private VoucherBookHelper voucherBookHelper = (VoucherBookHelper) SimpleBeanFactory.getBean(VoucherBookHelper.class);
	private static final Log log = LogFactory.getLog(VoucherBookJournalBuilder.class);

	/**
	 * When true, every skipped voucher or row also gets a KDBizException in the result map. When
	 * false, a skip is only logged, and the caller sees no error for it.
	 */
	public void setConsistency(boolean isConsistency) {
		this.isConsistency = isConsistency;
	}

	@Override
	public List<JournalInfo> getJournalInfoList(DynamicObject voucher) {
		List<JournalInfo> journals = new ArrayList<>();
		
		DynamicObject bookType = voucher.getDynamicObject("booktype");
		
		DynamicObject org = voucher.getDynamicObject("org");
		// 系统参数：凭证簿转流水
		boolean voucherBookJournal = SystemParameterHelper.isVoucherBookJournal(org.getLong("id"));
		// 系统参数：是否勾选混合簿记转流水
		boolean isVoucherMixBookJournal = SystemParameterHelper.isVoucherMixBookJournal(org.getLong("id"));
		// 外部导入/手工录入/模式凭证  
		String sourcetype = voucher.getString("sourcetype");
		// 单据来源
		DynamicObject voucherSourceBill = voucher.getDynamicObject("sourcebilltype");
		String voucherSourceEntityName = "";
		if (voucherSourceBill != null) {
			voucherSourceEntityName = voucherSourceBill.getString("number");
		}
		// Vouchers generated from cash counting are posted even when neither the voucher-book nor
		// the mixed-book parameter is set.
		boolean fromCashCount = "cas_cash_verification".equals(voucherSourceEntityName);// 是否是来源于现金盘点，该现金盘点点生成的凭证可以登账
		// 非凭证登账、非混合登账且不是现金盘点生成的凭证不登账
		if (!voucherBookJournal && !isVoucherMixBookJournal && !fromCashCount) {
			BookJournalLogger.log("not voucherbook " + voucher.getLong("id"));
			return journals;
		}
		if (isVoucherMixBookJournal) {// 勾选了混合登账
			// In mixed mode, only vouchers whose sourcetype passes isCheckVoucherMixBook are
			// posted.
			if (!JournalSyncHepler.isCheckVoucherMixBook(sourcetype)) {
				BookJournalLogger.log("sourcetype not voucherbook " + voucher.getLong("id"));
				return journals;
			}
			
		}
		
		// 验证凭证簿类型是否为主账簿
		if (!voucherBookHelper.isMainBookType(bookType)) {
			BookJournalLogger.log(
					String.format(ResManager.loadKDString("凭证不是主账簿:%s", "VoucherBookJournalBuilder_0",
							"fi-cas-business", new Object[0]), voucher.getLong("id")));
			return journals;
		}
		DynamicObject bill = null;
		// In validation mode, no source bill is looked up. The bill stays null, so no bank check
		// flag, pay dates or opposite-party data are filled.
		if (!super.getIsValidata()) {
			// 查找来源单据
			bill = getSourceBill(voucher.getPkValue(), voucher.getDynamicObject("sourcebilltype"));
		}
		// The config map relates a source entity name to the field that holds its bank check flag.
		Map<String, String> map = JournalSyncHepler.getConfigMap();
		String bankCheckFlag = "";
		Date avdDate = null;
		Date pdDate = null;
		String feepayer = "";
		// Only source entities listed in the config map contribute. The map value names the field
		// on that entity that holds the bank check flag.
		if (bill != null && map.containsKey(bill.getDataEntityType().getName())) {
			String entityName = bill.getDataEntityType().getName();
			String value = map.get(entityName);
			bankCheckFlag = bill.getString(value);
			if ("cas_paybill".equals(entityName)) {
				pdDate = bill.getDate("paydate");
				avdDate = bill.getDate("expectdate");
				feepayer = bill.getString("feepayer");
			}
			if ("cas_agentpaybill".equals(entityName)) {
				pdDate = bill.getDate("paytime");
			}
		}

		DynamicObjectCollection entry = voucher.getDynamicObjectCollection("entries");
		
		int i = 0;
		for (DynamicObject row : entry) {
			i++;
			
			DynamicObject account = getAccount(row);
			if (account == null) {
				BookJournalLogger.log(String
						.format(ResManager.loadKDString("凭证第%1$s%2$s", "VoucherBookJournalBuilder_1",
								"fi-cas-business", new Object[0]), i, ResManager.loadKDString(
										"分录，核算维度不是银行账户或者现金账户", "VoucherBookJournalBuilder_2", "fi-cas-business",
										new Object[0])));
				continue;
			}

			JournalInfo journal = new JournalInfo();
			String accountType = account.getDataEntityType().getName();
			if ("bd_accountbanks".equals(accountType)) {
				journal.setAccountBank(account);
			} else if ("cas_accountcash".equals(accountType)) {
				journal.setAccountCash(account);
			} else {
				BookJournalLogger.log(String
						.format(ResManager.loadKDString("凭证第%1$s%2$s", "VoucherBookJournalBuilder_1",
								"fi-cas-business", new Object[0]), i, ResManager.loadKDString(
										"分录，类别不是银行账户和现金账户", "VoucherBookJournalBuilder_8", "fi-cas-business",
										new Object[0])));
				continue;
			}

			
			
			BookJournalLogger.log(String
					.format(ResManager.loadKDString("账户ID=%1$s,组织ID=%2$s",
							"VoucherBookJournalBuilder_3", "fi-cas-business", new Object[0]), account.getPkValue(),
							org.getPkValue()));
			
			BigDecimal debitori = row.getBigDecimal("debitori");
			BigDecimal creditori = row.getBigDecimal("creditori");
			
			if (debitori.compareTo(BigDecimal.ZERO) == 0 && creditori.compareTo(BigDecimal.ZERO) == 0) {
				BookJournalLogger.log(
						String.format(ResManager.loadKDString("凭证第%1$s%2$s", "VoucherBookJournalBuilder_1",
								"fi-cas-business", new Object[0]), i, ResManager.loadKDString("分录，借贷方金额为0",
										"VoucherBookJournalBuilder_10", "fi-cas-business", new Object[0])));
				continue;
			}
			
			

			journal.setSourceBillTypeOfSourceBill(voucherSourceEntityName);
			journal.setBizDate(voucher.getDate("bizdate"));
			journal.setBookDate(voucher.getDate("bookeddate"));
			journal.setPreparationdate(voucher.getDate("createtime"));
			journal.setPd(pdDate);
			journal.setAvd(avdDate);
			journal.setFeepayer(feepayer);
			journal.setOrg(org);
			journal.setCurrency(row.getDynamicObject("currency"));
			journal.setDebitAmount(debitori);
			journal.setCreditAmount(creditori);
			journal.setExchangeRate(row.getBigDecimal("localrate"));
			journal.setDescription(row.getString("edescription"));
			
			journal.setSource(4);
			
			if (!CasHelper.isEmpty(bankCheckFlag)) {
				journal.setBankCheckFlag(bankCheckFlag);
				// The same flag is used as the batch number. Syncing is then marked with "1".
				journal.setBatchNo(bankCheckFlag);
				journal.setSynccheck("1");
			}
			// 若借方金额为0，则登账到贷方；其他登到借方。
			BigDecimal amt = BigDecimal.ZERO;
			// Rows with both sides zero were skipped above, so a zero debit here means the credit
			// side carries the amount. Direction 1 is debit and 2 is credit.
			if (CasHelper.isEmpty(debitori)) {
				journal.setDirection(2);
				amt = creditori;
			} else {
				journal.setDirection(1);
				amt = debitori;
			}
			// 根据来源单据设置对方单位、账号、开户行等信息
			setValueBySouceBill(journal, bill);
			// The local amount is the original amount times localrate, with BigDecimal scales
			// added. For example, 100.00 × 6.5000 gives 650.000000.
			journal.setLocalAmount(amt.multiply(row.getBigDecimal("localrate")));

			// 流水来源信息
			journal.setSourceBillType("gl_voucher");
			journal.setSourceBillId((Long) voucher.getPkValue());
			journal.setSourceBillEntryId((Long) row.getPkValue());
			journal.setSourceBillNumber(voucher.getString("billno"));
			journal.setBillno(voucher.getString("billno"));
			// The cashier is the current request user, built as an object that carries only the
			// primary key.
			Object userId = RequestContext.get().getUserId();
			DynamicObjectType bostype = MetadataServiceHelper.getDataEntityType("bos_user");
			DynamicObject user = new DynamicObject(bostype, userId);
			journal.setCashier(user);
			// Each journal gets exactly one entry, with an empty opposite unit and no fund flow
			// item. Its amounts equal the journal's amounts.
			List<JournalEntryInfo> journalEntrys = new ArrayList();
			JournalEntryInfo journalEntry = new JournalEntryInfo();
			journalEntry.setOppUnit("");
			journalEntry.setAmount(amt);
			journalEntry.setLocalAmount(amt.multiply(row.getBigDecimal("localrate")));
			journalEntry.setFundFlowItem(null);
			journalEntrys.add(journalEntry);
			journal.setEntry(journalEntrys);
			
			journals.add(journal);
		}
		return journals;
	}

	@Override
	public List<JournalInfo> getJournalInfoList(DynamicObjectCollection billColl) {
		return null;
	}

	@Override
	public Map<Long, List<JournalInfo>> getJournalInfoLists(DynamicObjectCollection billColl,
			Map<Long, Exception> result) {
		long startTime=System.currentTimeMillis();
		log.info("getJournalInfoLists perform data start."+startTime);
		// In validation mode, this stays null for every voucher. Otherwise it is reassigned for
		// each voucher, so no bill carries over to the next.
		DynamicObject bill = null;
		HashMap<String, DynamicObject> resultMapOfResource = new HashMap();
		Map<String, List<String>> resultMapOfResourceCheckFlag = new HashMap<String, List<String>>(6);
		if (!super.getIsValidata()) {
			// 批量查找来源单据，resultMapOfResource的键为来源单据id_单据名称
			resultMapOfResource = getSourceBills(billColl,resultMapOfResourceCheckFlag);
			// The source mapping is logged only when fewer than five vouchers have source bills,
			// which keeps batch logs small.
			if (resultMapOfResourceCheckFlag.size() < 5) {
				log.info("resultMapOfResourceCheckFlag is :"+SerializationUtils.toJsonString(resultMapOfResourceCheckFlag));
			}
		}
		// 收集科目、核算维度和组织，先批量查询
		Set<Long> accountsList = new HashSet<>();
		Set<String> assgrpsList = new HashSet<>();
		Set<Long> orgIdSet = new HashSet<>();
		for (DynamicObject bills : billColl) {
			orgIdSet.add(bills.getDynamicObject("org").getLong("id"));
			DynamicObjectCollection dynamicObjectCollection = bills.getDynamicObjectCollection("entries");
			for (DynamicObject entry : dynamicObjectCollection) {
				DynamicObject account = entry.getDynamicObject("account");
				if (null != account) {
					accountsList.add(account.getLong("id"));
				}
				
				DynamicObject assgrp = entry.getDynamicObject("assgrp");
				log.info("assgrp is:"+SerializationUtils.toJsonString(assgrp));
				if (null != assgrp) {
					if (null != assgrp.getString("value")) {
						assgrpsList.add(assgrp.getString("value"));
					}
				}
			}
		}
		log.info("accountsList size:"+accountsList.size());
		
		// This runs once for all collected accounts before the voucher loop. Its return value is
		// not used here.
		if (accountsList.size() > 0) {
			// 批量查询账户视图
			voucherBookHelper.getCachedAccountViewsBatch(accountsList, "bd_accountview");
		}
		HashMap<Long, Exception> resultOfAssgrp = new HashMap<>();
		if (assgrpsList.size() > 0) {
			// 批量读取核算维度基础资料，记录出错的凭证
			Map<String,Exception> errorMap = voucherBookHelper.readBasedatasByEntry(assgrpsList);
			// This runs outside the per-voucher try. An exception raised here ends the whole call
			// instead of failing a single voucher.
			fillErrorData(billColl, orgIdSet, resultOfAssgrp, errorMap);
		}
		
		//批量查询组织系统参数
		long startTime1=System.currentTimeMillis();
		log.info("getSystemParamsByOrgIds start:"+startTime1);
		// Both maps are keyed by the org id as a string, which is why the lookups below call
		// toString() on the id.
		Map<String, Map<String, Object>> systemParamsMap = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList(orgIdSet));
		Map<String, DynamicObject> orgInitMap = SystemStatusCtrolHelper.getSystemStatusCtrol(orgIdSet);
		log.info("getSystemParamsByOrgIds end:"+(System.currentTimeMillis() - startTime1));
		Object userId = RequestContext.get().getUserId();
		DynamicObjectType bostype = MetadataServiceHelper.getDataEntityType("bos_user");
		DynamicObject user = new DynamicObject(bostype, userId);
		Map<String, String> map = JournalSyncHepler.getConfigMap();
		Map<Long, List<JournalInfo>> voucherJournalsMap = new HashMap<>();
		long startTime2=System.currentTimeMillis();
		log.info("getJournalInfoLists perform data end that"+(startTime2-startTime1));
		DynamicObject[] bankrollOrgs = null;
		// An org missing from the load result defaults to false below, so its vouchers are skipped
		// as non-bankroll.
		Map<Long, Boolean> bankRollOrgIdMap = new HashMap<Long, Boolean>(6);// 是否登账组织key-id，value-是否登账组织
		if (orgIdSet.size() > 0) {
			bankrollOrgs = BusinessDataServiceHelper.load("bos_org", "id,fisbankroll",
					new QFilter[] { new QFilter("id", "in", orgIdSet) });
			if (null != bankrollOrgs && bankrollOrgs.length > 0) {
				bankRollOrgIdMap = Arrays.stream(bankrollOrgs).collect(Collectors.toMap(e -> e.getLong("id"), e -> e.getBoolean("fisbankroll")));
			}
		}
		// Each voucher is handled in its own try, so one failure is recorded in result and the
		// rest of the batch continues. A skipped voucher gets no entry in voucherJournalsMap.
		for (DynamicObject voucher : billColl) {
			try {
				DynamicObject bookType = voucher.getDynamicObject("booktype");
				DynamicObject org = voucher.getDynamicObject("org");
				
				//判断是否登账组织
				boolean fisbankroll = bankRollOrgIdMap.getOrDefault(org.getLong("id"), false);
				if (!fisbankroll) {
					String error = String.format(ResManager.loadKDString("非资金组织不登账! %s", "VoucherBookJournalBuilder_7_1",
							"fi-cas-business",new Object[0]), voucher.getString("billno"));
					BookJournalLogger.log(error);
					if (isConsistency) {
						result.put((Long) voucher.getPkValue(), new KDBizException(error));
					}
					continue;
				}
				//获取组织系统参数
				Map<String, Object> paraMap = systemParamsMap.get(org.get("id").toString());
				if (null == paraMap) {
					String error = String.format(ResManager.loadKDString("组织未适配系统参数! %s", "VoucherBookJournalBuilder_7_2",
							"fi-cas-business",new Object[0]), voucher.getString("billno"));
					BookJournalLogger.log(error);
					if (isConsistency) {
						result.put((Long) voucher.getPkValue(), new KDBizException(error));
					}
					continue;
				}
				// 系统参数：凭证簿转流水
				Object voucherBookObject = paraMap.get("cs105");
				// cs105 drives both switches: "1" means voucher-book journals and "3" means mixed
				// journals. Any other value leaves both false, and then only cash-count vouchers
				// pass.
				boolean voucherBookJournal = "1".equals(voucherBookObject);

				// 系统参数：是否勾选混合簿记转流水
				boolean isVoucherMixBookJournal = "3".equals(voucherBookObject);

				// 外部导入/手工录入/模式凭证
				String sourcetype = voucher.getString("sourcetype");

				// 单据来源
				DynamicObject voucherSourceBill = voucher.getDynamicObject("sourcebilltype");
				String voucherSourceEntityName = "";
				if (voucherSourceBill != null) {
					voucherSourceEntityName = voucherSourceBill.getString("number");
				}
				//凭证所在期间结束日期
				Date voucherEnddate = voucher.getDynamicObject("period").getDate("enddate");
				// 出纳组织启用期间为空，不允许登账
				DynamicObject orgInit = orgInitMap.get(org.get("id").toString());
				if (null == orgInit) {
					String error = String.format(ResManager.loadKDString("出纳组织启用期间为空！%s", "VoucherBookJournalBuilder_7_3",
							"fi-cas-business",new Object[0]), voucher.getString("billno"));
					BookJournalLogger.log(error);
					if (isConsistency) {
						result.put((Long) voucher.getPkValue(), new KDBizException(error));
					}
					continue;
				}

				DynamicObject startPeriod = orgInit.getDynamicObject("startperiod");
				// 出纳组织启用期间为空，不允许登账
				if (null == startPeriod) {
					String error = String.format(ResManager.loadKDString("出纳组织启用期间为空！%s", "VoucherBookJournalBuilder_7_3",
							"fi-cas-business",new Object[0]), voucher.getString("billno"));
					BookJournalLogger.log(error);
					if (isConsistency) {
						result.put((Long) voucher.getPkValue(), new KDBizException(error));
					}
					continue;
				}
				if (null == startPeriod.getDate("begindate")) {
					String error = String.format(ResManager.loadKDString("出纳组织启用期间为空！%s", "VoucherBookJournalBuilder_7_3",
							"fi-cas-business",new Object[0]), voucher.getString("billno"));
					BookJournalLogger.log(error);
					if (isConsistency) {
						result.put((Long) voucher.getPkValue(), new KDBizException(error));
					}
					continue;
				}
				Date orgStartPeriodStartdate = startPeriod.getDate("begindate");
				// A voucher is skipped when its period ends before the org's start period begins.
				// A period ending on the very day the start period begins is accepted, because
				// before() is strict.
				if (voucherEnddate.before(orgStartPeriodStartdate)) {
					String error = String.format(ResManager.loadKDString("凭证所在期间最后一天不能早于资金组织启用期间第一天！%s", "VoucherBookJournalBuilder_15",
							"fi-cas-business",new Object[0]), voucher.getString("billno"));
					BookJournalLogger.log(error);
					if (isConsistency) {
						result.put((Long) voucher.getPkValue(), new KDBizException(error));
					}
					continue;
				}
				
				
				boolean fromCashCount = "cas_cash_verification".equals(voucherSourceEntityName);// 是否是来源于现金盘点，该现金盘点点生成的凭证可以登账
				// 非凭证登账、非混合登账且不是现金盘点生成的凭证不登账
				if (!voucherBookJournal && !isVoucherMixBookJournal && !fromCashCount) {
					BookJournalLogger.log("not voucherbook " + voucher.getLong("id"));
					String error = ResManager.loadKDString("非凭证登账且非混合登账且不是现金盘点则不登账", "VoucherBookJournalBuilder_17", "fi-cas-business", new Object[0]);
					if (isConsistency) {
						result.put((Long) voucher.getPkValue(), new KDBizException(error));
					}
					continue;
				}
				if (isVoucherMixBookJournal) {// 勾选了混合登账
					if (!JournalSyncHepler.isCheckVoucherMixBook(sourcetype)) {
						BookJournalLogger.log("sourcetype not voucherbook " + voucher.getLong("id"));
						String error = ResManager.loadKDString("不在【外部导入/手工凭证/模式凭证/扫描生成】 的混合登账不登账", "VoucherBookJournalBuilder_18", "fi-cas-business", new Object[0]);
						if (isConsistency) {
							result.put((Long) voucher.getPkValue(), new KDBizException(error));
						}
						continue;
					}

				}

				// 验证凭证簿类型是否为主账簿
				if (!voucherBookHelper.isMainBookType(bookType)) {
					String error = String
							.format(ResManager.loadKDString("凭证不是主账簿:%s", "VoucherBookJournalBuilder_0", "fi-cas-business", new Object[0])
									, voucher.getLong("id"));
					BookJournalLogger.log(error);
					if (isConsistency) {
						result.put((Long) voucher.getPkValue(), new KDBizException(error));
					}
					continue;
				}

				if (!super.getIsValidata()) {
					// This key has the same form as the keys built in getSourceBills: the source
					// bill id, "_", then the entity number, as in "123_cas_paybill". A voucher
					// whose sourcebill field matches no loaded bill gets null here. Its pay dates
					// and opposite-party fields then stay empty.
					String keyString = voucher.getString("sourcebill")+"_"+voucherSourceEntityName;
					log.info("keyString is:" + keyString + "and key is:" + SerializationUtils.toJsonString(resultMapOfResource.keySet()));
					// 查找来源单据
					bill =resultMapOfResource.get(keyString);
				}
				String bankCheckFlag = "";
				Date avdDate = null;
				Date pdDate = null;
				String feepayer = "";
				
				// 获取凭证id
				String voucherIdStr = voucher.getString("id");
				// The bank check flag is built from every source bill traced to this voucher, not
				// only from the bill found above. Non-empty flags are joined with commas, so "A1"
				// and "B2" give "A1,B2". Source keys with no loaded bill are skipped.
				if (null != resultMapOfResourceCheckFlag.get(voucherIdStr)) {// 有来源单据时拼接对账标识，同一个凭证可以对应多个来源单据
					List<String> sourceIdList = resultMapOfResourceCheckFlag.get(voucherIdStr);
					StringJoiner stringJoiner = new StringJoiner(",");
					for (String sourceIdStr : sourceIdList) {
						DynamicObject resourceDy = resultMapOfResource.get(sourceIdStr);
						if (null != resourceDy) {
							String entityName = resourceDy.getDataEntityType().getName();
							String value = map.get(entityName);
							String bankcheckStr = resourceDy.getString(value);
							if(EmptyUtil.isNoEmpty(bankcheckStr)) {
								stringJoiner.add(bankcheckStr);
							}
						}
					}
					String stringJoin = stringJoiner.toString();
					if(EmptyUtil.isNoEmpty(stringJoin) && stringJoin.endsWith(",")) {
						stringJoin = stringJoin.substring(0, stringJoin.getBytes().length - 1);
					}
					bankCheckFlag = stringJoin;
				}
				log.info("bankCheckFlag is:"+bankCheckFlag);

				if (bill != null && map.containsKey(bill.getDataEntityType().getName())) {
					String entityName = bill.getDataEntityType().getName();
					if ("cas_paybill".equals(entityName)) {
						pdDate = bill.getDate("paydate");
						avdDate = bill.getDate("expectdate");
						feepayer = bill.getString("feepayer");
					}
					if ("cas_agentpaybill".equals(entityName)) {
						pdDate = bill.getDate("paytime");
					}
				}

				DynamicObjectCollection entry = voucher.getDynamicObjectCollection("entries");
				// A voucher marked by fillErrorData fails here as a whole. The catch below then
				// records it in result whether or not isConsistency is set.
				if (resultOfAssgrp.size() > 0) {
					if (resultOfAssgrp.containsKey(voucher.getLong("id"))) {
						throw resultOfAssgrp.get(voucher.getLong("id"));
					}
				}
				int i = 0;
				// The row loop keeps going after a skipped row. A voucher with every row skipped
				// still gets an empty list at the end, and with isConsistency the last row error
				// stored for it wins.
				List<JournalInfo> journals = new ArrayList();;
				for (DynamicObject row : entry) {
					i++;

					DynamicObject account = getAccounts(row);
					if (account == null) {
						String error = String
								.format(ResManager.loadKDString("凭证ID%1$s%2$s%3$s", "VoucherBookJournalBuilder_16",
										"fi-cas-business", new Object[0]),
										voucher.getLong("id")
										, String.format(ResManager.loadKDString("凭证第%s", "VoucherBookJournalBuilder_1_2",
												"fi-cas-business", new Object[0]), i)
										, ResManager.loadKDString("分录，核算维度不是银行账户或者现金账户",
												"VoucherBookJournalBuilder_2", "fi-cas-business", new Object[0]));
						BookJournalLogger.log(error);
						if (isConsistency) {
							result.put((Long) voucher.getPkValue(), new KDBizException(error));
						}
						continue;
					}

					JournalInfo journal = new JournalInfo();
					String accountType = account.getDataEntityType().getName();
					if ("bd_accountbanks".equals(accountType)) {
						journal.setAccountBank(account);
					} else if ("cas_accountcash".equals(accountType)) {
						journal.setAccountCash(account);
					} else {
						String error = String
								.format(ResManager.loadKDString("凭证ID%1$s%2$s%3$s", "VoucherBookJournalBuilder_16",
										"fi-cas-business", new Object[0]),
										voucher.getLong("id")
										, String.format(ResManager.loadKDString("凭证第%s", "VoucherBookJournalBuilder_1_2",
												"fi-cas-business", new Object[0]), i)
										, ResManager.loadKDString("分录，类别不是银行账户和现金账户",
												"VoucherBookJournalBuilder_8", "fi-cas-business", new Object[0]));
						BookJournalLogger.log(error);
						if (isConsistency) {
							result.put((Long) voucher.getPkValue(), new KDBizException(error));
						}
						continue;
					}

					
					
					BookJournalLogger.log(String
							.format(ResManager.loadKDString("账户ID=%1$s,组织ID=%2$s",
									"VoucherBookJournalBuilder_3", "fi-cas-business", new Object[0]), account.getPkValue(),
									org.getPkValue()));
					
					BigDecimal debitori = row.getBigDecimal("debitori");
					BigDecimal creditori = row.getBigDecimal("creditori");
					
					if (debitori.compareTo(BigDecimal.ZERO) == 0 && creditori.compareTo(BigDecimal.ZERO) == 0) {
						
						String error = String.format(ResManager.loadKDString("凭证ID%1$s%2$s%3$s", "VoucherBookJournalBuilder_16",
								"fi-cas-business", new Object[0]),
								voucher.getLong("id"),
								String.format(ResManager.loadKDString("凭证第%s",
										"VoucherBookJournalBuilder_1_2", "fi-cas-business", new Object[0]), i),
								ResManager.loadKDString("分录，借贷方金额为0",
										"VoucherBookJournalBuilder_10", "fi-cas-business", new Object[0]));
						
						BookJournalLogger.log(error);
						if (isConsistency) {
							result.put((Long) voucher.getPkValue(), new KDBizException(error));
						}
						continue;
					}
					
					// Bank accounts whose bank category is virtual are not posted. This check
					// loads the bank's finorginfo once per bank row.
					DynamicObject bankAcct = journal.getAccountBank();
					if (CasHelper.isNotEmpty(bankAcct)) {
						DynamicObject bank = bankAcct.getDynamicObject("bank");
						DynamicObject bankLoad = BusinessDataServiceHelper.loadSingle(bank.getPkValue(),
								"bd_finorginfo");
						DynamicObject bankCate = bankLoad.getDynamicObject("bank_cate");
						if (CasHelper.isNotEmpty(bankCate)) {
							Long id = (Long) bankCate.getPkValue();
							if (CasHelper.isNotEmpty(id)) {
								Boolean isVirVoucher = VisibleVirtualAcctHelper.checkVirtualAcct(id);
								if (Boolean.TRUE.equals(isVirVoucher)) {
									String error = String.format(
											ResManager.loadKDString("凭证ID %s :虚拟银行不登记日记账！",
													"VoucherBookJournalBuilder_1_1", "fi-cas-business", new Object[0]),
											voucher.getLong("id"));
									BookJournalLogger.log(error);
									if (isConsistency) {
										result.put((Long) voucher.getPkValue(), new KDBizException(error));
									}
									continue;
								}
							}
						}
					}

					
					journal.setSourceBillTypeOfSourceBill(voucherSourceEntityName);
					journal.setBizDate(voucher.getDate("bizdate"));
					journal.setBookDate(voucher.getDate("bookeddate"));
					journal.setPreparationdate(voucher.getDate("createtime"));
					journal.setPd(pdDate);
					journal.setAvd(avdDate);
					journal.setFeepayer(feepayer);
					journal.setOrg(org);
					journal.setCurrency(row.getDynamicObject("currency"));
					journal.setDebitAmount(debitori);
					journal.setCreditAmount(creditori);
					journal.setExchangeRate(row.getBigDecimal("localrate"));
					journal.setDescription(row.getString("edescription"));
					
					journal.setSource(4);
					
					if (!CasHelper.isEmpty(bankCheckFlag)) {
						journal.setBankCheckFlag(bankCheckFlag);
						journal.setBatchNo(bankCheckFlag);
						journal.setSynccheck("1");
					}
					// 若借方金额为0，则登账到贷方；其他登到借方。
					BigDecimal amt = BigDecimal.ZERO;
					if (CasHelper.isEmpty(debitori)) {
						journal.setDirection(2);
						amt = creditori;
					} else {
						journal.setDirection(1);
						amt = debitori;
					}
					// 根据来源单据设置对方单位、账号、开户行等信息
					setValueBySouceBill(journal, bill);
					journal.setLocalAmount(amt.multiply(row.getBigDecimal("localrate")));
					
					journal.setSourceBillType("gl_voucher");
					journal.setSourceBillId((Long) voucher.getPkValue());
					journal.setSourceBillEntryId((Long) row.getPkValue());
					// The batch path records the number as the voucher type name, a space, then
					// the bill number. For example, type "Pay" and bill number "0001" give "Pay
					// 0001". The single-voucher path stores the bill number only.
					journal.setSourceBillNumber(voucher.getDynamicObject("vouchertype").getString("name")+" "+voucher.getString("billno"));
					journal.setBillno(voucher.getString("billno"));
					// A single user object is shared by all journals in the batch.
					journal.setCashier(user);
					List<JournalEntryInfo> journalEntrys = new ArrayList();
					JournalEntryInfo journalEntry = new JournalEntryInfo();
					journalEntry.setOppUnit("");
					journalEntry.setAmount(amt);
					journalEntry.setLocalAmount(amt.multiply(row.getBigDecimal("localrate")));
					journalEntry.setFundFlowItem(null);
					journalEntrys.add(journalEntry);
					journal.setEntry(journalEntrys);
					journals.add(journal);
				}
				voucherJournalsMap.put(voucher.getLong("id"), journals);
			} catch (Exception e) {
				log.error("getJournalInfoLists process error", e);
				result.put((Long) voucher.getPkValue(), e);
			}
		}
		log.info("getJournalInfoLists process data end"+(System.currentTimeMillis()-startTime2));
		return voucherJournalsMap;
	}

	private DynamicObject getAccount(DynamicObject voucherEntryRow) {
		return voucherBookHelper.getCasAccount(voucherEntryRow);
	}

	
	/**
	 * 根据凭证id和来源单据类型，查找唯一对应的来源单据
	 * 
	 * @param voucherId
	 * @param sourceType
	 * @return 来源单据，找不到时为null
	 */
	private DynamicObject getSourceBill(Object voucherId, DynamicObject sourceType) {
		// This returns null unless both the voucher id and the source bill type are present.
		if (voucherId == null || sourceType == null) {
			return null;
		}
		String entityName = sourceType.getString("number");
		if (CasHelper.isEmpty(entityName)) {
			return null;
		}
		QFilter filter = new QFilter("voucherid", "=", voucherId).and(new QFilter("billtype", "=", entityName));
		DynamicObjectCollection vouchersDaps = QueryServiceHelper.query("ai_daptracker",
				"sourcebillid,voucherid,billtype", new QFilter[] { filter });
		// The source bill is used only when exactly one tracker row links this voucher to this
		// bill type. Zero rows or several rows give null.
		if (vouchersDaps == null || vouchersDaps.size() != 1) {
			return null;
		}
		String sourceBillId = vouchersDaps.get(0).getString("sourcebillid");
		// Only entity types known to JournalSyncHepler.getFields() are loaded. The field lists are
		// appended without separators, so each appended part must start with a comma, as the ones
		// here do.
		String fields = JournalSyncHepler.getFields().get(entityName);
		if (CasHelper.isEmpty(fields)) {
			return null;
		}
		if (CasHelper.isEmpty(sourceBillId)) {
			return null;
		}
		String fileName = ",acttradedate";
		// sourcebillid is parsed as a long, so a non-numeric value throws here.
		DynamicObject bill = BusinessDataServiceHelper.loadSingle(Long.valueOf(Long.parseLong(sourceBillId)), entityName,
				"id,bankcheckflag_tag,bankCheckFlag" + fields + fileName+getSourceFileName(entityName));
		return bill;
	}

	/**
	 * Extra date fields are added per source entity. Any other entity adds nothing.
	 */
	private String getSourceFileName(String entityName) {
		String fileName = "";
		switch (entityName) {
		case "cas_paybill":
			fileName = ",paydate,expectdate";
			break;
		case "cas_recbill":
			fileName = ",payeedate";
			break;
		case "cas_agentpaybill":
			fileName = ",paytime";
			break;
		case "cas_exchangebill":
			fileName = ",exchangedate";
			break;
		default: break;
		};
		return fileName;
	}

	/**
	 * A null bill leaves the opposite-party fields unset. A bill for which isCommitbe is false
	 * marks the journal for syncing.
	 */
	private void setValueBySouceBill(JournalInfo journal, DynamicObject bill) {
		if (bill == null) {
			log.info("bill is null");
			return;
		}
		log.info("bill id:"+bill.getPkValue());
		String billType = bill.getDataEntityType().getName();
		if (!JournalSyncHepler.isCommitbe(bill, billType)) {
			journal.setSynccheck("1");
		}
		setOppBySourceBill(bill, journal, billType);
	}

	/**
	 * Only bill types known to getFields() are handled. Pay and receipt bills fill the opposite
	 * unit, account and bank, while agent-pay and exchange bills set only the trade date.
	 */
	public static void setOppBySourceBill(DynamicObject info, JournalInfo journal, String billType) {
		if (JournalSyncHepler.getFields().containsKey(billType)) {
			int direction = journal.getDirection();
			log.info("setOppBySourceBill is start billType :" + billType+", direction is:" + direction);
			switch (billType) {
			case "cas_paybill":
				// For a debit journal, the opposite party is the pay bill's own org. A cash
				// account number is preferred over a bank account number.
				if (1==direction) {

					boolean isCash = BaseDataHelper.isSettleTypeCash(info.getDynamicObject("settletype"));
					DynamicObject payerAcctBank = info.getDynamicObject("payeracctbank");
					DynamicObject accountCash = info.getDynamicObject("payeracctcash");

					String v_payeebanknum = "";
					// 优先取来源单据中的现金账户，其次取银行账户
					if (accountCash != null) {
						v_payeebanknum = accountCash.getString("number");
					} else if (payerAcctBank != null) {
						v_payeebanknum = payerAcctBank.getString("bankaccountnumber");
					} 

					journal.setOppUnit(info.getDynamicObject("org").getString("name"));
					journal.setOppAcctNumber(v_payeebanknum);
					DynamicObject payerBank = info.getDynamicObject("payerbank");
					if (payerBank != null)
						journal.setOppBank(payerBank.getLocaleString("name").getLocaleValue());
				} else {
					journal.setOppUnit(info.getString("payeename"));
					journal.setOppAcctNumber(info.getString("payeebanknum"));
					DynamicObject payeeBank = info.getDynamicObject("payeebank");
					if (payeeBank != null)
						journal.setOppBank(payeeBank.getLocaleString("name").getLocaleValue());
					else
						journal.setOppBank(info.getString("payeebankname"));
				}
				journal.setTraceDate(info.getDate("acttradedate"));
				break;
			case "cas_recbill":
				// For a credit journal, the opposite party is the receipt bill's own org. The cash
				// account is used only when the settle type is cash, and the bank account only
				// when it is not.
				if (2==direction) {
					boolean isCash = BaseDataHelper.isSettleTypeCash(info.getDynamicObject("settletype"));
					DynamicObject payerAcctBank = info.getDynamicObject("accountbank");
					DynamicObject accountCash = info.getDynamicObject("accountcash");

					String v_payerbanknum = "";
					// 结算方式为现金时取来源单据中的现金账户，否则取银行账户
					if (isCash && accountCash != null) {
						v_payerbanknum = accountCash.getString("number");
					} else if (!isCash && payerAcctBank != null) {
						v_payerbanknum = payerAcctBank.getString("bankaccountnumber");
					}

					journal.setOppUnit(info.getDynamicObject("org").getString("name"));
					journal.setOppAcctNumber(v_payerbanknum);
					DynamicObject payeeBank = info.getDynamicObject("payeebank");
					if (payeeBank != null) {
						journal.setOppBank(payeeBank.getLocaleString("name").getLocaleValue());
					}
				} else {
					journal.setOppUnit(info.getString("payername"));
					journal.setOppAcctNumber(info.getString("payeracctbanknum"));
					DynamicObject payerBank = info.getDynamicObject("f7_payerbank");
					if (payerBank != null)
						journal.setOppBank(payerBank.getString("name"));
					else {
						journal.setOppBank(info.getString("payerbankname"));
					}
				}
				journal.setTraceDate(info.getDate("acttradedate"));
				break;
			
			case "cas_agentpaybill":
				journal.setTraceDate(info.getDate("acttradedate"));
				break;
			case "cas_exchangebill":
				journal.setTraceDate(info.getDate("acttradedate"));
			    break;
			default:
				break;
			}
		}
	}
	
	/**
	 * 根据凭证集合批量查询来源单据，并按凭证id记录其对应的来源单据键（来源单据id_单据名称）
	 */

	private HashMap<String, DynamicObject> getSourceBills(DynamicObjectCollection vouchers,
			Map<String, List<String>> resultMapOfResourceCheckFlag) {
		
		HashMap<String, DynamicObject> resultMapOfResource = new HashMap<>();
		
		List<Object> voucherId = vouchers.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
		// 单据来源
		List<DynamicObject> sourceType = vouchers.stream().map(e->e.getDynamicObject("sourcebilltype")).collect(Collectors.toList());
		if (voucherId == null || sourceType == null) {
			return resultMapOfResource;
		}
		// When no voucher in the batch has a source bill type, nothing is queried.
		List<String> entityName = sourceType.stream().filter(e -> e != null).map(e -> e.getString("number")).collect(Collectors.toList());
		if (CasHelper.isEmpty(entityName)) {
			return resultMapOfResource;
		}
		Long startTime = System.currentTimeMillis();
		log.info("getSourceBills start is:"+startTime);
		// Tracker rows are queried by voucher id only, not by bill type. A voucher can therefore
		// map to several source bills of different types.
		QFilter filter = new QFilter("voucherid", "in", voucherId);
		DynamicObjectCollection vouchersDaps = QueryServiceHelper.query("ai_daptracker",
				"sourcebillid,voucherid,billtype", new QFilter[] { filter });
		
		log.info("getSourceBills end:"+vouchersDaps.size());
		
		// The grouping key is the string form of voucherid. It must match getPkValue().toString()
		// as used below.
		Map<String, List<DynamicObject>> resultIdMap = vouchersDaps.stream().collect(Collectors.groupingBy(e -> e.getString("voucherid")));
		
		Map<String, Set<Long>> entryNameBillsMap = new HashMap<String, Set<Long>>();
		
		for (DynamicObject voucher : vouchers) {
			
			
			String voucherIdStr = voucher.getPkValue().toString();
			if (resultIdMap.containsKey(voucherIdStr) && resultIdMap.get(voucherIdStr).size() != 0) {
				List<DynamicObject> dynamicObjectList = resultIdMap.get(voucherIdStr);
				for (DynamicObject dapDy : dynamicObjectList) {
					Long sourceBillId = dapDy.getLong("sourcebillid");
					
					String entryNameStr = dapDy.getString("billtype");
					
					// Tracker rows whose bill type is unknown to getFields(), or whose source id
					// is empty, are skipped.
					String fields = JournalSyncHepler.getFields().get(entryNameStr);
					if (CasHelper.isEmpty(fields)) {
						continue;
					}
					if (CasHelper.isEmpty(sourceBillId)) {
						continue;
					}
					
					if (entryNameBillsMap.containsKey(entryNameStr)) {
						entryNameBillsMap.get(entryNameStr).add(sourceBillId);
					} else {
						Set<Long> list = new HashSet<Long>();
						list.add(sourceBillId);
						entryNameBillsMap.put(entryNameStr, list);
					}
					
					// This key format, the source id, "_", then the entity name, is shared with
					// the lookups in getJournalInfoLists.
					String keyStr = sourceBillId+"_"+entryNameStr;
					if (resultMapOfResourceCheckFlag.containsKey(voucherIdStr) && null != resultMapOfResourceCheckFlag.get(voucherIdStr)) {
						resultMapOfResourceCheckFlag.get(voucherIdStr).add(keyStr);
						
					}else {
						List<String> list = new ArrayList<String>();
						list.add(keyStr);
						resultMapOfResourceCheckFlag.put(voucherIdStr, list);
					}
					
				}
			}
		}
		
		// Each of these four entity types is loaded with one query for all its ids. Keys recorded
		// for any other type find no loaded bill and are skipped when flags are joined.
		if (entryNameBillsMap.size() > 0) {
			String fileName = ",acttradedate";
			if (entryNameBillsMap.containsKey("cas_paybill")) {
				String entryNameStr = "cas_paybill";
				String fields = JournalSyncHepler.getFields().get(entryNameStr);
				QFilter qFilter = new QFilter("id", "in", entryNameBillsMap.get(entryNameStr));
				// This field list includes the payer fields that setOppBySourceBill reads for pay
				// bills.
				DynamicObject[] bill = BusinessDataServiceHelper.load(entryNameStr,
						"id,bankcheckflag_tag,bankCheckFlag,org,payeracctbank,payeracctcash,payerbank,settletype" + fields + fileName+getSourceFileName(entryNameStr),
						new QFilter[] { qFilter });
				
				Map<String, DynamicObject> cas_paybillData = Arrays.stream(bill).collect(Collectors.toMap(e->e.getLong("id")+"_"+entryNameStr, e->e));
				resultMapOfResource.putAll(cas_paybillData);
			}
			
			if (entryNameBillsMap.containsKey("cas_recbill")) {
				String entryNameStr = "cas_recbill";
				String fields = JournalSyncHepler.getFields().get(entryNameStr);
				QFilter qFilter = new QFilter("id", "in", entryNameBillsMap.get(entryNameStr));
				// This field list includes the account and bank fields that setOppBySourceBill
				// reads for receipt bills.
				DynamicObject[] bill = BusinessDataServiceHelper.load(entryNameStr,
						"id,bankcheckflag_tag,bankCheckFlag,org,payeebank,accountbank,accountcash,settletype" + fields + fileName+getSourceFileName(entryNameStr),
						new QFilter[] { qFilter });
				
				Map<String, DynamicObject> cas_paybillData = Arrays.stream(bill).collect(Collectors.toMap(e->e.getLong("id")+"_"+entryNameStr, e->e));
				resultMapOfResource.putAll(cas_paybillData);
			}
			
			if (entryNameBillsMap.containsKey("cas_agentpaybill")) {
				String entryNameStr = "cas_agentpaybill";
				String fields = JournalSyncHepler.getFields().get(entryNameStr);;
				QFilter qFilter = new QFilter("id", "in", entryNameBillsMap.get(entryNameStr));
				DynamicObject[] bill = BusinessDataServiceHelper.load(entryNameStr,
						"id,bankcheckflag_tag,bankCheckFlag" + fields + fileName+getSourceFileName(entryNameStr),
						new QFilter[] { qFilter });
				
				Map<String, DynamicObject> cas_paybillData = Arrays.stream(bill).collect(Collectors.toMap(e->e.getLong("id")+"_"+entryNameStr, e->e));
				resultMapOfResource.putAll(cas_paybillData);
			}
			
			if (entryNameBillsMap.containsKey("cas_exchangebill")) {
				String entryNameStr = "cas_exchangebill";
				String fields = JournalSyncHepler.getFields().get(entryNameStr);;
				QFilter qFilter = new QFilter("id", "in", entryNameBillsMap.get(entryNameStr));
				DynamicObject[] bill = BusinessDataServiceHelper.load(entryNameStr,
						"id,bankcheckflag_tag,bankCheckFlag" + fields + fileName+getSourceFileName(entryNameStr),
						new QFilter[] { qFilter });
				
				Map<String, DynamicObject> cas_paybillData = Arrays.stream(bill).collect(Collectors.toMap(e->e.getLong("id")+"_"+entryNameStr, e->e));
				resultMapOfResource.putAll(cas_paybillData);
			}
			
		}
		return resultMapOfResource;
	}
	
	
	/**
	 * The voucher's assgrp value is parsed as a JSON object. Any top-level key found in errorMap
	 * marks the voucher with that error, and a later match for the same voucher overwrites an
	 * earlier one.
	 */
	private void fillErrorData(DynamicObjectCollection billColl, Set<Long> orgIdSet,
			HashMap<Long, Exception> resultOfAssgrp, Map<String, Exception> errorMap) {
		if (errorMap.size() > 0) {
			Set<String> errorStr = errorMap.keySet();

			for (DynamicObject bills : billColl) {
				// The org ids were already collected by the caller. Adding them to the set again
				// has no effect.
				orgIdSet.add(bills.getDynamicObject("org").getLong("id"));
				DynamicObjectCollection dynamicObjectCollection = bills.getDynamicObjectCollection("entries");
				for (DynamicObject entry : dynamicObjectCollection) {
					DynamicObject assgrp = entry.getDynamicObject("assgrp");
					if (null != assgrp) {
						if (null != assgrp.getString("value")) {
							JSONObject jsonObject = JSONObject.parseObject(assgrp.getString("value"));
							for (String keyStr : jsonObject.keySet()) {
								if (errorStr.contains(keyStr)) {
									resultOfAssgrp.put(bills.getLong("id"), errorMap.get(keyStr));
								}
							}
						}
					}
				}
			}
		}
	}
	
	
	private DynamicObject getAccounts(DynamicObject voucherEntryRow) {
		return voucherBookHelper.getCasAccounts(voucherEntryRow);
	}

}
