/*
 * Fills the draft field of receipt bills (cas_recbill) automatically and locks the matched drafts.
 * fillDraft works in batches and keeps bills whose org has parameter cs123 on and that
 * needFillDraft accepts. It first submits and audits pending cdm_receivablebill records carrying
 * the same draft numbers, so they can match. For each bill it then asks getDraftFilter for usable
 * drafts with equal number and amount, and fills only a unique match. On the save path it saves
 * the filled bills, locks the drafts' available amounts and writes the returned log ids back
 * through updateEntryLogIds; the filled bills are returned either way.
 */
package kd.fi.cas.business.helper;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.cas.business.paysche.bean.DraftAmountLockSubInfo;
import kd.fi.cas.business.paysche.bean.DraftLockInfo;
import kd.fi.cas.business.paysche.bean.LockResult;
import kd.fi.cas.business.paysche.serive.DraftLockServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.LogBizStatusEnum;
import kd.fi.cas.enums.LogBizTypeEnum;
import kd.fi.cas.helper.DraftHelper;
import kd.fi.cas.helper.MultiBaseDataHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * @description: 收款详情自动填单处理类
 **/
public class RecDraftHelper {
	private static Log logger = LogFactory.getLog(RecDraftHelper.class);

	/**
	 * Receipt bills are loaded and handled 100 keys at a time; for example, 250 keys give batches
	 * of 100, 100 and 50.
	 */
	private static int BATCHNUM = 100;

	/**
	 * 收款单自动填充票据逻辑：
	 * 参数CS123开启、结算方式为票据类、未填票据且票据号码不为空时，
	 * 按票据号码和收款金额匹配到唯一可用票据则填入并锁定
	 *
	 * @param totalRecPks
	 * @param isSave      true 保存路径逻辑；false 提交路径逻辑
	 * @return
	 */
	public static List<DynamicObject> fillDraft(Object[] totalRecPks, boolean isSave) {
		// totalRecPks must not be null, because its length is read for logging.
		List<Object> payIdList = Arrays.stream(totalRecPks).collect(Collectors.toList());
		logger.info("fillDraft is start and size is:" + totalRecPks.length);
		List<List<Object>> payIdLists = Lists.partition(payIdList, BATCHNUM);
		logger.info("payIdLists size is:" + payIdLists.size());

		List<DynamicObject> allFillRecBills = new ArrayList<>(8);
		for (List<Object> recPks : payIdLists) {
			DynamicObject[] recBills = BusinessDataServiceHelper.load(recPks.toArray(new Object[0]),
					EntityMetadataCache.getDataEntityType("cas_recbill"));
			// The cs123 parameter is cached per org id, so each org is read only once per batch.
			Map<Long, Boolean> orgAndCS123Map = new HashMap<>(16);
			Arrays.stream(recBills).forEach(rec -> {
				long orgId = rec.getDynamicObject("org").getLong("id");
				if (!orgAndCS123Map.containsKey(orgId)) {
					boolean result1 = SystemParameterHelper.getParameterBoolean(orgId, "cs123");
					orgAndCS123Map.put(orgId, result1);
				}
			});
			List<DynamicObject> needFillDraftBills = new ArrayList<>(recBills.length);
			List<String> settletnumbers = new ArrayList<>(recBills.length);
			for (DynamicObject recBill : recBills) {
				// A bill qualifies only when its org has cs123 on and needFillDraft accepts it.
				// Its settle number is then collected for the pending-draft query.
				if (orgAndCS123Map.get(recBill.getDynamicObject("org").getLong("id")) && needFillDraft(recBill)) {
					needFillDraftBills.add(recBill);
					settletnumbers.add(recBill.getString("settletnumber"));
				}
			}
			if (needFillDraftBills.size() <= 0) {
				logger.info("needFillDraftBills is null");
				continue;
			}
			// 提交审核资金收款单
			DynamicObject[] receivablebills = BusinessDataServiceHelper.load("cdm_receivablebill", "id,billstatus",
					new QFilter[]{new QFilter("draftbillno", "in", settletnumbers),
							new QFilter("billstatus", "in", new String[]{BillStatusEnum.SAVE.getValue(), BillStatusEnum.SUBMIT.getValue()}),
							new QFilter("rptype", "=", "receivebill")});

			// getDraftFilter matches only audited drafts. So saved drafts are submitted first,
			// then every matched saved or submitted draft is audited, with ishasright set in the
			// operate option.
			if (receivablebills.length > 0) {
				List<Object> saveBillIds = Arrays.stream(receivablebills).filter(rec -> BillStatusEnum.SAVE.getValue().equals(rec.getString("billstatus")))
						.map(rec -> rec.getPkValue()).collect(Collectors.toList());
				OperateOption create = OperateOption.create();
				create.setVariableValue("ishasright",  "true");
				if (saveBillIds.size() > 0) {
					OperateServiceHelper.execOperateWithoutThrow("submit", "cdm_receivablebill", saveBillIds.toArray(), create);
				}
				List<Object> submitBillIds = Arrays.stream(receivablebills).map(rec -> rec.getPkValue()).collect(Collectors.toList());
				OperateServiceHelper.execOperateWithoutThrow("audit", "cdm_receivablebill", submitBillIds.toArray(), create);
			}
			// settletnumberSet is rebuilt for each batch. Within one batch, a draft number goes
			// only to the first bill that matches it, and later bills with the same number stay
			// unfilled.
			Set<String> settletnumberSet = new HashSet<>(needFillDraftBills.size());
			List<DynamicObject> fillRecBills = new ArrayList<>(needFillDraftBills.size());
			List<DraftLockInfo> saveDraftAmountLockInfos = new ArrayList<>(10);
			for (DynamicObject recBill : needFillDraftBills) {
				String settletNumber = recBill.getString("settletnumber");
				// A candidate draft must have the bill's settle number as draftbillno and an
				// amount equal to actrecamt, on top of the usable-draft conditions.
				QFilter otherFilter = new QFilter("draftbillno", "=", settletNumber);
				otherFilter.and(new QFilter("amount", "=", recBill.getBigDecimal("actrecamt")));
				QFilter draftFilter = getDraftFilter(recBill.getPkValue(), null, otherFilter);
				// Exactly one match is required; zero or several matches leave the bill as it is.
				DynamicObject[] recDraftBills = BusinessDataServiceHelper.load("cdm_receivablebill", "id",
						new QFilter[]{draftFilter});
				// 匹配到一条可用票据就自动填充
				if (recDraftBills != null && recDraftBills.length == 1 && !settletnumberSet.contains(settletNumber)) {
					settletnumberSet.add(settletNumber);
					List<Long> draftIdList = Arrays.stream(recDraftBills).map(draft -> draft.getLong("id"))
							.collect(Collectors.toList());
					// The matched draft is reloaded as cdm_payandrecdraft_f7 and turned into the
					// multi-value collection stored in draftbill.
					DynamicObject[] draftData = BusinessDataServiceHelper.load(draftIdList.toArray(),
							MetadataServiceHelper.getDataEntityType("cdm_payandrecdraft_f7"));
					DynamicObjectCollection draftDataColl = MultiBaseDataHelper.generateMultiPropValue(recBill,
							"draftbill", draftData);
					recBill.set("draftbill", draftDataColl);
					fillRecBills.add(recBill);
					// 获取可用余额 相同的票据ID只传入一个
					Set<Long> draftBillIds = draftDataColl.stream()
							.map(v -> v.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
					DynamicObject[] draftBills = BusinessDataServiceHelper.load("cdm_payandrecdraft_f7",
							"id,availableamount", new QFilter[]{new QFilter("id", "in", draftBillIds)});
					// Available amounts are keyed by draft id, and a duplicate id keeps the first
					// value.
					HashMap<Long, BigDecimal> draftIdAvailableAmountMap = Arrays.stream(draftBills).collect(Collectors
							.toMap(v -> v.getLong("id"), o -> o.getBigDecimal("availableamount"), (o1, o2) -> o1, HashMap::new));
					long recBillId = recBill.getLong("id");
					String dataTypeStr = recBill.getDataEntityType().getName();
					DynamicObjectCollection draftInfoEntrys = recBill
							.getDynamicObjectCollection("cas_draftinfo");
					// Existing log ids come from the bill's cas_draftinfo entries, keyed by draft
					// id; a draft with no entry gets log id 0 below.
					HashMap<Long, Long> draftIdLogIdMap = draftInfoEntrys.stream()
							.collect(Collectors.toMap(v -> v.getDynamicObject("draftbillinfo").getLong("id"),
									o -> o.getLong("draftbilllogid"), (o1, o2) -> o1, HashMap::new));
					List<DraftAmountLockSubInfo> draftAmountLockInfoList = new ArrayList<>(8);
					DraftLockInfo draftLockInfo = new DraftLockInfo();
					draftLockInfo.setSourceBillType(dataTypeStr);
					draftLockInfo.setBizBillNo(recBill.getString("billno"));
					draftLockInfo.setSourceBillId(recBillId);
					// Each distinct draft becomes a lock sub-entry for its whole available amount,
					// with PROCESS status and ENDORSE trade. A missing amount counts as zero, and
					// any draft whose amount is zero or less is not locked.
					for (Long lockDraftId : draftBillIds) {
						DraftAmountLockSubInfo draftAmountLockInfo = new DraftAmountLockSubInfo();
						draftAmountLockInfo.setBillId(lockDraftId);
						BigDecimal availableAmount =
								draftIdAvailableAmountMap.get(lockDraftId) == null ? BigDecimal.ZERO :
										draftIdAvailableAmountMap.get(lockDraftId);
						draftAmountLockInfo.setDealAmount(availableAmount);
						Long billLogId = draftIdLogIdMap.get(lockDraftId) == null ? 0 :
								draftIdLogIdMap.get(lockDraftId);
						draftAmountLockInfo.setBillLogId(billLogId);
						draftAmountLockInfo.setBillTradeStatus(LogBizStatusEnum.PROCESS.getValue());
						draftAmountLockInfo.setBillTrade(LogBizTypeEnum.ENDORSE.getValue());
						// 只锁定可用金额大于0的票据
						if (availableAmount.compareTo(BigDecimal.ZERO) > 0) {
							draftAmountLockInfoList.add(draftAmountLockInfo);
						}
					}
					// A lock request is queued only when at least one draft has a positive
					// available amount.
					if (EmptyUtil.isNoEmpty(draftAmountLockInfoList) && draftAmountLockInfoList.size() > 0) {
						draftLockInfo.getLockSubInfoList().addAll(draftAmountLockInfoList);
						saveDraftAmountLockInfos.add(draftLockInfo);
					}
				}
			}
			// On the submit path the filled bills are not saved here; they are only returned to
			// the caller in memory.
			if (isSave && fillRecBills.size() > 0) {
				SaveServiceHelper.save(fillRecBills.toArray(new DynamicObject[0]));
			}
			try {
				// 执行锁定
				List<LockResult> lockResults = new ArrayList<>(10);
				// Locks are taken only on the save path; on the submit path lockResults stays
				// empty, so no log ids are written.
				if (isSave && !CollectionUtils.isEmpty(saveDraftAmountLockInfos)) {
					logger.info("RecDraftHelper lockBillsByLog is start," + JSON.toJSONString(saveDraftAmountLockInfos));
					DraftLockServiceHelper draftLockServiceHelper = new DraftLockServiceHelper();
					lockResults = draftLockServiceHelper.releaseOrLockDraft(saveDraftAmountLockInfos);
					logger.info("RecDraftHelper lockBillsByLog is end," + JSON.toJSONString(lockResults));
				}
				// 回写分录logId
				if (!EmptyUtil.isEmpty(lockResults)) {
					// Every candidate bill is passed, filled or not, but updateEntryLogIds changes
					// only entries that have a successful lock result with a log id for their
					// draft.
					DynamicObject[] dataEntities = needFillDraftBills.toArray(new DynamicObject[0]);
					for (DynamicObject data : dataEntities) {
						updateEntryLogIds(lockResults, data);
					}
					//数据回写
					SaveServiceHelper.update(dataEntities);
				}
			} catch (Exception e) {
				// The error is logged with its stack trace and rethrown, so later batches do not
				// run and the caller sees the failure.
				logger.error("RecDraftHelper tx-> has error:" + ExceptionUtils.getExceptionStackTraceMessage(e));
				throw e;
			}
			// Only bills that received a draft are returned.
			allFillRecBills.addAll(fillRecBills);
		}
		return allFillRecBills;
	}

	/**
	 * 回写分录logId
	 *
	 * @param lockResults
	 * @param data
	 */
	private static void updateEntryLogIds(List<LockResult> lockResults, DynamicObject data) {
		if (EmptyUtil.isEmpty(lockResults)) {
			return;
		}
		// Lock results without a source bill id are dropped; two results with the same source bill
		// id make toMap throw IllegalStateException.
		Map<Long, LockResult> recIdAndDyMap = lockResults.stream().filter(o -> EmptyUtil.isNoEmpty(o.getSourceBillId()))
				.collect(Collectors.toMap(LockResult::getSourceBillId, x -> x));
		if (EmptyUtil.isNoEmpty(recIdAndDyMap)) {
			long recBillId = data.getLong("id");
			DynamicObjectCollection entrys = data.getDynamicObjectCollection("cas_draftinfo");
			for (DynamicObject entry : entrys) {
				Long draftBillId = entry.getDynamicObject("draftbillinfo").getLong("id");
				// An entry's log id is looked up in this bill's lock result by the entry's draft
				// id. It is written, as a string, only when the lock succeeded.
				LockResult lockResult = recIdAndDyMap.get(recBillId);
				if (EmptyUtil.isNoEmpty(lockResult)) {
					Map<Long, Long> billIdLogIdMap = lockResult.getBillIdLogIdMap();
					boolean success = lockResult.isSuccess();
					Long billLogId = billIdLogIdMap.get(draftBillId);
					if (EmptyUtil.isNoEmpty(billLogId) && success) {
						entry.set("draftbilllogid", String.valueOf(billLogId));
					}
				}
			}
		}
	}

	/**
	 * 获取可用票据 条件
	 *
	 * @param recBillId
	 * @param selectedDraftIds
	 * @param otherFilter
	 * @return
	 */
	public static QFilter getDraftFilter(Object recBillId, List<Long> selectedDraftIds, QFilter otherFilter) {
		// Org, currency, settle type and payer name are reloaded from storage, so recBillId must
		// refer to a stored cas_recbill.
		DynamicObject recBillData = BusinessDataServiceHelper.loadSingle(recBillId, "cas_recbill",
				"org,currency,settletype,payername");
		DynamicObject org = (DynamicObject) recBillData.get("org");
		DynamicObject currency = (DynamicObject) recBillData.get("currency");
		Object settleType = recBillData.get("settletype");
		String payername = recBillData.getString("payername");
		// A draft must belong to the bill's org as company and name the bill's payer as deliverer.
		QFilter billHandleFilter = new QFilter(String.join(".", "company", "id"), "=", org.getLong("id"));
		billHandleFilter.and(new QFilter("delivername", "=", payername));
		String appId = AppMetadataCache.getAppInfo("cdm").getId();
		// Allowed draft statuses come from a comma-separated cdm app parameter for the org, with
		// empty pieces dropped; for example, a value a,,b yields a and b. A null parameter value
		// fails on split.
		String noticeClaimAllowStatus = (String) SystemParamServiceHelper.getAppParameter(appId, "08",
				org.getLong("id"), "noticeclaimallowstatus");
		List<String> allowStatusList = Arrays.asList(noticeClaimAllowStatus.split(","));
		List<String> draftBillStatusList = new ArrayList<>();
		for (String allowStatus : allowStatusList) {
			if (!EmptyUtil.isEmpty(allowStatus)) {
				draftBillStatusList.add(allowStatus);
			}
		}
		billHandleFilter.and(new QFilter("draftbillstatus", "in", draftBillStatusList));
		// 业务单据过滤
		billHandleFilter.and(new QFilter("source", "!=", "cas"));
		billHandleFilter.and(new QFilter("rptype", "=", "receivebill"));
		billHandleFilter.and(new QFilter("isendorsepay", "=", "0"));
		billHandleFilter.and(new QFilter("currency", "=", currency.getPkValue()));
		billHandleFilter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
		billHandleFilter.and(new QFilter("availableamount", ">", 0));
		// 结算方式取针对票据设置的票据类型
		if (settleType != null) {
			// When the bill has a settle type, the draft type must be among the ids DraftHelper
			// returns for that settle type and its settlementtype.
			DynamicObject settleTypeObj = (DynamicObject) settleType;
			List<Object> billTypeIdList = DraftHelper.getBillTypeIdList(settleTypeObj.getPkValue(),
					settleTypeObj.getString("settlementtype"));
			billHandleFilter.and(new QFilter("draftbilltype.id", "in", billTypeIdList));
		}
		if (otherFilter != null) {
			billHandleFilter.and(otherFilter);
		}
		// 查询票据管理单据
		DynamicObject[] billHandleDataArr = BusinessDataServiceHelper.load("cdm_receivablebill",
				"id,claimnoticebillno", new QFilter[]{billHandleFilter});
		// Candidates are narrowed in memory. A draft is dropped if RecBillHepler.existsRecBill
		// reports it as already used, which is one call per candidate, or if it has a
		// claimnoticebillno.
		List<Object> billIdList = Arrays.stream(billHandleDataArr)// 排除收款详情中已被关联的票据
				.filter(i -> !RecBillHepler.existsRecBill(i.getLong("id")))
				.filter(x -> EmptyUtil.isEmpty(x.getString("claimnoticebillno")))
				.map(i -> i.get("id")).collect(Collectors.toList());
		// The result is an id filter over the remaining drafts. selectedDraftIds are ORed in, so
		// drafts already chosen stay selectable even if they were excluded above.
		QFilter qFilter = new QFilter("id", "in", billIdList);
		if (selectedDraftIds != null && selectedDraftIds.size() > 0) {
			qFilter.or(new QFilter("id", "in", selectedDraftIds));
		}
		return qFilter;
	}

	/**
	 * 是否满足填单逻辑
	 *
	 * @param recBillData
	 * @return
	 */
	public static boolean needFillDraft(DynamicObject recBillData) {
		// The settle type's settlementtype code is read through a dotted property path.
		Object settlementType = recBillData.get(String.join(".", "settletype", "settlementtype"));
		DynamicObjectCollection draftBillColl = recBillData.getDynamicObjectCollection("draftbill");
		String settletnumber = recBillData.getString("settletnumber");
		// Only codes 1, 2, 5 and 6 qualify, and only when no draft is filled yet and the settle
		// number is not blank; otherwise it returns false without reading any parameter.
		if (("1".equals(settlementType) || "2".equals(settlementType) || "5".equals(settlementType)
				|| "6".equals(settlementType))
				&& draftBillColl.size() == 0 && StringUtils.isNotBlank(settletnumber)) {
			String type = "";
			// Each code picks a cdm parameter for the bill's org: 5 and 6 use isdraft, 1 uses
			// ischeck and 2 uses ispromissorynote. That parameter's value is the result.
			switch (settlementType.toString()) {
				case "5":
				case "6":
					type = "isdraft";
					break;
				case "1":
					type = "ischeck";
					break;
				case "2":
					type = "ispromissorynote";
					break;
				default:
					break;
			}
			boolean isParamOpen = SystemParameterHelper.getCdmParameterBoolean(recBillData.getDynamicObject("org")
					.getLong("id"), type);
			return isParamOpen;
		}
		return false;
	}
}
