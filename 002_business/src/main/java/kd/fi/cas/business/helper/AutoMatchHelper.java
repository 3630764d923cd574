/*
 * Matches selected bank transaction details or bills against business bills, saves each candidate
 * pair as a pending cas_autocalresult record, and keeps match amounts, match status and relation
 * rows on bills and transaction details up to date. autoMatch groups the selection by main
 * organization, hands it to AutoMatchCalHelper.autoMatchCal, and passes the result to
 * dealMatchResult for a batch save. getMatchAmount holds the status rules, and initMatchAmount
 * writes its result map into bill fields. initMatchAmountInCancelMatch uses those two with the
 * field-name maps from getBillFieldMap to reset a bill after a manual cancel. The four key
 * constants are shared by the result maps and the field-name maps. The static doOpDate gates a
 * daily purge of old results.
 */
package kd.fi.cas.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.fi.cas.compare.result.CompareResult;
import kd.fi.cas.enums.AutoMatchBillEnum;
import kd.fi.cas.enums.AutoMatchFlagEnum;
import kd.fi.cas.enums.MatchBizTypeEnum;
import kd.fi.cas.enums.ReceredtypeEnum;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.MutexServiceHelper;
import kd.fi.cas.util.DateUtils;

import org.apache.commons.lang3.tuple.Pair;

public class AutoMatchHelper {

	/**
	 * Static, so every caller in the JVM shares it. It starts at the class-load date, so the first
	 * autoMatch call schedules a purge. The purge task moves it to the next day, and no purge is
	 * scheduled again until the current date reaches that value.
	 */
	private static Date doOpDate = DateUtils.getCurrentDate();
	
	private final static Log logger = LogFactory.getLog(AutoMatchHelper.class);
	
	/**
	 * These keys are used both in the map returned by getMatchAmount and in the field-name maps
	 * built by getFieldMap, so initMatchAmount can look up a value and its target field with the
	 * same key.
	 */
	private static final String MATCH_AMT = "matchAmount";
	
	private static final String UN_MATCH_AMT = "unMatchAmount";
	
	private static final String MATCH_FLAG = "matchFlag";
	
	private static final String MATCH_FLAG_MSG = "matchFlagMsg";
	
  
    /**
     * 自动匹配调用方法
     *
     * @param selectRows 选择的行
     * @param biztype    业务单据类型
     */
	public static boolean autoMatch(ListSelectedRowCollection selectRows, MatchBizTypeEnum biztype, String thisOpnumber) {
		
		//删除前一天的数据
		if(DateUtils.getCurrentDate().compareTo(doOpDate)>=0) {
			// The purge runs on a pool thread with the request context attached, so autoMatch does
			// not wait for it. doOpDate is advanced only inside the task, after the delete has
			// finished.
			ThreadPools.executeOnceIncludeRequestContext("deleteHistoryData",
					() -> {
						// Selects pending results whose createtime is earlier than the current
						// date returned by DateUtils, which removes records saved on earlier days.
						QFilter datefilter = new QFilter("createtime","<",DateUtils.getCurrentDate());
						DeleteServiceHelper.delete("cas_autocalresult", new QFilter[]{ datefilter});
						doOpDate = DateUtils.getNextDay(DateUtils.getCurrentDate(), 1);
					});
		}
		
        //仅当传入的要匹配的单据选择的行不为空时才执行
        if (selectRows != null && selectRows.size() > 0) {
        	// The limit is checked before any grouping or calculation, so a selection of more than
        	// 10000 rows fails without touching data.
        	if(selectRows.size()>10000) {
        		throw new KDBizException(ResManager.loadKDString("选择匹配的数据量不能超过一万条","AutoMatchHelper_01","fi-cas-business"));
        	}
            
            // companyPKs collects the distinct organizations, and tdIdMap keeps each
            // organization's keys in selection order. For example, rows (A,1), (B,2), (A,3) give
            // companyPKs {A,B} and tdIdMap {A:[1,3], B:[2]}.
            Set<Object> companyPKs = new HashSet<>();//选择的流水或单据所属组织
            Map<Object, List<Object>> tdIdMap = new HashMap<>();//按组织分组的选择的流水或单据的主键
            for (ListSelectedRow row : selectRows) {
            	Object companyId = row.getMainOrgId();
                companyPKs.add(companyId);
                // Get-or-create on the org's list. Putting an existing list back into the map
                // changes nothing.
                List<Object> tdIdList = tdIdMap.get(companyId);
                if(tdIdList == null) {
                	tdIdList = new ArrayList<>();
                }
                tdIdList.add(row.getPrimaryKeyValue());
                tdIdMap.put(companyId, tdIdList);
            }
            // Each pair carries a left value, which dealMatchResult stores in smartmatch, and the
            // list of CompareResult found for it.
            List<Pair<Object, List<CompareResult>>> results =  AutoMatchCalHelper.autoMatchCal(companyPKs, tdIdMap, biztype);
            // Returns true only when at least one result record was saved.
            return dealMatchResult(results, biztype, thisOpnumber);
        }
        // A null or empty selection computes nothing and returns false, although the purge above
        // may already have been scheduled.
        return false;
    }
	
    /**
     * 自动匹配结果落库
     * @param results 自动匹配的结果
     * @param biztype 自动匹配的单据类型
     * @return 是否保存了匹配结果
     */
    private static boolean dealMatchResult(List<Pair<Object, List<CompareResult>>> results,MatchBizTypeEnum biztype, String thisOpnumber){
    	// A null or empty results list saves nothing and falls through to return false.
    	if(results != null && results.size()>0) {
	    	String resultEntityName = "cas_autocalresult";
	    	List<DynamicObject> autoSaveList = new ArrayList<>();
	        for(Pair<Object, List<CompareResult>> result:results) {//遍历结果
	        	List<CompareResult> rs = result.getRight();
	        	if(rs != null && rs.size() > 0) {
	        		for(CompareResult cs:rs) {//遍历每匹配结果
	        			DynamicObject autoSaveObj = BusinessDataServiceHelper.newDynamicObject(resultEntityName);//自动匹配结果
	        			// The id comes from DB.genLongId using the result entity's alias. The same
	        			// value, as text, becomes the name, so each record's name is unique.
	        			Object pk = DB.genLongId(EntityMetadataCache.getDataEntityType(resultEntityName).getAlias());//新增的ID
	        			autoSaveObj.set("id", pk);
	        			// Every record saved by one call carries the caller's operation number, so
	        			// records can be grouped per operation.
	        			autoSaveObj.set("number", thisOpnumber);
	        			autoSaveObj.set("name", String.valueOf(pk));
	        			autoSaveObj.set("matchstatus", "0");//待匹配
	        			// smartmatch receives the pair's left value, the same one for every
	        			// CompareResult in that pair.
	        			autoSaveObj.set("smartmatch", result.getLeft());
	        			autoSaveObj.set("createtime", new Date());
	        			DynamicObjectCollection entry = autoSaveObj.getDynamicObjectCollection("entryentity");
	        			
	        			// Each record gets exactly two entry rows. Row seq 1 holds the source id,
	        			// and row seq 2 holds the target id, typed 2 for a PAY biztype and 1
	        			// otherwise. Only the first id of each set is stored, and an empty set
	        			// would make next() throw NoSuchElementException.
	        			DynamicObject r1 = entry.addNew();
	        			r1.set("seq", 1);
	        			r1.set("record", "0");//银行流水
	        			r1.set("billid", cs.getSrcIdSet().iterator().next());
	        			
	        			DynamicObject r2 = entry.addNew();
	        			r2.set("seq", 2);
	        			r2.set("record", (MatchBizTypeEnum.PAY == biztype)?"2":"1");//付款单或收款单
	        			r2.set("billid", cs.getTarIdSet().iterator().next());
	        			
	        			autoSaveList.add(autoSaveObj);
	        			
	        		}
	        	}
	        }
	        if(autoSaveList.size()>0) {//保存匹配后的中间结果
	        	// All records from all pairs are saved in one batch call.
	        	SaveServiceHelper.save(autoSaveList.toArray(new DynamicObject[autoSaveList.size()]));
	        	return true;
	        }
    	}
    	return false;
    }
    
    /**
	 * 获取各类单据的已匹配金额、未匹配金额，以及匹配关系状态
	 * @param amount 要匹配的交易明细金额
	 * @param matchAmount 已匹配金额
	 * @param unMatchAmount 未匹配金额
	 * @return Map<String, Object> 
	 * e.g. Key: matchAmount,Value: 已匹配金额<br/>
	 * 		Key: unMatchAmount,Value: 未匹配金额<br/>
	 * 		Key: matchFlag, Value: 关联匹配状态
	 */
	public static Map<String, Object> getMatchAmount(BigDecimal amount, BigDecimal matchAmount, BigDecimal unMatchAmount) {
		// A null amount counts as zero. allAmount is the total that can be matched, and tAmount is
		// the matched amount after adding amount. For example, amount 30, matched 0, unmatched 100
		// gives allAmount 100 and tAmount 30. The result map always holds all four keys, and the
		// message defaults to an empty string.
		Map<String, Object> tMatchResult = new HashMap<>(4);
		amount = amount == null ? BigDecimal.ZERO : amount;
		matchAmount = matchAmount == null ? BigDecimal.ZERO : matchAmount;
		unMatchAmount = unMatchAmount == null ? BigDecimal.ZERO : unMatchAmount;
		BigDecimal allAmount = matchAmount.add(unMatchAmount);
		BigDecimal tAmount = matchAmount.add(amount);
		tMatchResult.put(MATCH_AMT, tAmount);
		tMatchResult.put(MATCH_FLAG_MSG, "");
		String matchFlag = null;
		// ALL is set when amount equals the unmatched amount and the total is non-zero. For
		// example, amount 100 against total 100 gives tAmount 100, which is ALL. A zero total with
		// nothing matched skips this branch and falls to NONE.
		if(allAmount.compareTo(tAmount) == 0 && BigDecimal.ZERO.compareTo(allAmount) != 0) {
			//完全匹配：已匹配金额 + 未匹配金额 == 已匹配金额
			//已匹配金额 == 实际需匹配金额, 未匹配金额 == 0
			matchFlag = AutoMatchFlagEnum.ALL.getValue();
		} else if(BigDecimal.ZERO.compareTo(tAmount) == 0) {
			//未匹配：已匹配金额为0
			matchFlag = AutoMatchFlagEnum.NONE.getValue();
		} else if((allAmount).abs().compareTo(tAmount.abs()) > 0 && 
				(BigDecimal.ZERO.compareTo(allAmount) > 0 && BigDecimal.ZERO.compareTo(tAmount) > 0 ||
			    BigDecimal.ZERO.compareTo(allAmount) < 0 && BigDecimal.ZERO.compareTo(tAmount) < 0)) {
			//部分匹配：未匹配金额不为0，且可匹配金额大于已匹配金额(金额为负数匹配负数)
			matchFlag = AutoMatchFlagEnum.SOME.getValue();
		} else {
			//匹配失败：可匹配金额小于已匹配金额	
			matchFlag = AutoMatchFlagEnum.ERROR.getValue();
			// Inside ERROR, the over-match message is added only for a same-sign overshoot. Total
			// 100 with amount 120 gets the message. Total 100 with amount -30 has mixed signs, so
			// it stays ERROR with an empty message.
			if((allAmount).abs().compareTo(tAmount.abs()) < 0 && 
					(BigDecimal.ZERO.compareTo(allAmount) > 0 && BigDecimal.ZERO.compareTo(tAmount) > 0 ||
				    BigDecimal.ZERO.compareTo(allAmount) < 0 && BigDecimal.ZERO.compareTo(tAmount) < 0)) {
				//可匹配金额不为0，且可匹配金额小于已匹配金额
				tMatchResult.put(MATCH_FLAG_MSG, ResManager.loadKDString("超额匹配","AutoMatchHelper_02","fi-cas-business"));
			}
		}
		// Computed the same way whatever the flag. An over-match therefore leaves a negative
		// unmatched value, for example 100 - 120 = -20.
		tMatchResult.put(UN_MATCH_AMT, unMatchAmount.subtract(amount));
		tMatchResult.put(MATCH_FLAG, matchFlag);
		return tMatchResult;
	}

	/**
	 * 获取各类单据的已匹配金额、未匹配金额，以及匹配关系状态
	 * @param amount 要匹配的交易明细金额  eg:负数
	 * @param matchAmount 已匹配金额
	 * @param unMatchAmount 未匹配金额
	 * @param isRelateOtherFlow: 是否关联对方流水
	 * @param oMatchAmount 对方已匹配金额
	 * @param oUnMatchAmount 对方未匹配金额
	 * @return Map<String, Object> 
	 * e.g. Key: matchAmount,Value: 已匹配金额<br/>
	 * 		Key: unMatchAmount,Value: 未匹配金额<br/>
	 * 		Key: matchFlag, Value: 关联匹配状态
	 */
	public static Map<String, Object> getMatchAmount(BigDecimal amount, BigDecimal matchAmount, BigDecimal unMatchAmount, Boolean isRelateOtherFlow, BigDecimal oMatchAmount, BigDecimal oUnMatchAmount) {
		// The refinements below read matchAmount, unMatchAmount and the other side's amounts as
		// passed, without the null-to-zero defaulting of the base call, so they must be non-null.
		// isRelateOtherFlow is unboxed, so it must be non-null too.
		Map<String, Object> tMatchResult = getMatchAmount(amount, matchAmount, unMatchAmount); 
		if(tMatchResult != null) {
			if(isRelateOtherFlow) {
				//需要关联对方流水
				if (AutoMatchFlagEnum.ALL.getValue().equals(tMatchResult.get(MATCH_FLAG))) {
					//当前单据完全匹配
					if(!((matchAmount.add(unMatchAmount)).compareTo(oMatchAmount) == 0 && 
							BigDecimal.ZERO.compareTo(oUnMatchAmount)== 0)) {
					//完全匹配:已匹配金额 + 未匹配金额 == 实际匹配金额 && 对方未匹配金额 == 0
						//当前单完全匹配，对方流水不完全匹配
						tMatchResult.put(MATCH_FLAG, AutoMatchFlagEnum.SOME.getValue());
					}
				} else if (AutoMatchFlagEnum.NONE.getValue().equals(tMatchResult.get(MATCH_FLAG))) {
					//当前单据未匹配
					if((BigDecimal.ZERO.compareTo(oMatchAmount) != 0 && oUnMatchAmount.compareTo(oMatchAmount) != 0) ||
							(BigDecimal.ZERO.compareTo(matchAmount) != 0 && unMatchAmount.compareTo(matchAmount) != 0)) {
						//未匹配：实际 != 0 && 未匹配 != 实际；对方  != 0 && 未匹配 != 实际；---> 部分匹配
						//当前单未匹配，对方流水匹配或部分匹配
						tMatchResult.put(MATCH_FLAG, AutoMatchFlagEnum.SOME.getValue());
					}
				}
			} else {
				//不需要关联对方流水: 对方实际匹配金额 == 0
				if(BigDecimal.ZERO.compareTo(oMatchAmount) != 0) {
					//当前单据匹配失败
					tMatchResult.put(MATCH_FLAG, AutoMatchFlagEnum.ERROR.getValue());
					// The over-match message is chosen only when |this total| < |other matched|
					// and their product is positive (same sign, both non-zero). Total 100 with
					// other matched 150 is over-matched. Total 100 with other matched 50 gets the
					// message saying no related flow was needed.
					if(!((matchAmount.add(unMatchAmount)).abs().compareTo(oMatchAmount.abs()) < 0) ||
							!(BigDecimal.ZERO.compareTo((matchAmount.add(unMatchAmount)).multiply(oMatchAmount)) < 0)) {
						//当前单afLag=error，且未超额匹配，提示选择关联对方流水
						tMatchResult.put(MATCH_FLAG_MSG, ResManager.loadKDString("本单实际无需关联对方流水，但已存在对方流水关联记录","AutoMatchHelper_04","fi-cas-business"));
					} else {
						tMatchResult.put(MATCH_FLAG_MSG, ResManager.loadKDString("超额匹配","AutoMatchHelper_02","fi-cas-business"));
					}
				}
			}
		}
		return tMatchResult;
	}
	
	/**
	 * 给银行交易明细填充关联信息（合单时或拆单时使用）
	 * @param transdetail 银行交易明细
	 * @param recedbilltype 关联单据类型
	 * @param recedbillnumber 关联单据编码
	 * @param recedbillid 关联单据ID
	 * @param recedbillentryid 关联单据分录ID（有取，没有不填）
	 * @param amttype 金额类型（不需要拆分可为空）
	 * @param amount 金额
	 */
	public static void setRecedBillEntry(DynamicObject transdetail, String recedbilltype, String recedbillnumber
			, Long recedbillid, Long recedbillentryid, String amttype, BigDecimal amount) {
		// If the entity type declares no recedbillentry property, a collection under that name is
		// created over the detail's own type and set on it, so the next line always finds a
		// collection.
		if(!transdetail.getDataEntityType().getProperties().stream().anyMatch(o -> "recedbillentry".equals(o.getName()))) {
			DynamicObjectCollection entry = new DynamicObjectCollection(transdetail.getDynamicObjectType(), "recedbillentry");
			transdetail.set("recedbillentry", entry);
		}
		DynamicObjectCollection tRecedBillEntry = transdetail.getDynamicObjectCollection("recedbillentry");
		// Each call appends a new row and never replaces an existing one, so calling twice with
		// the same bill gives two rows.
		DynamicObject entry = tRecedBillEntry.addNew();
		entry.set("e_recedbilltype", recedbilltype);
		entry.set("e_recedbillnumber", recedbillnumber);
		entry.set("e_recedbillid", recedbillid);
		entry.set("e_amount", amount);
		// The entry id is written only when it is non-null and non-zero, and the amount type only
		// when it is non-blank after trimming. Otherwise those fields keep their defaults.
		if(recedbillentryid != null && Long.compare(recedbillentryid, 0L) != 0) {
			entry.set("e_recedbillentryid", recedbillentryid);
		}
		if(amttype != null && amttype.trim().length() > 0) {
			entry.set("e_amttype", amttype);
		}
	}
	
	/**
	 * 清空交易明细的关联单据分录（回退、删除时使用）
	 * @param transdetail 交易明细
	 */
	public static void deleteRecedBillEntry(DynamicObject transdetail) {
		// Removes every relation row, whatever bill it points to.
		transdetail.getDynamicObjectCollection("recedbillentry").clear();
	}
	
	/**
	 * 删除交易明细的关联单据分录（回退、删除时使用）
	 * @param transdetail 交易明细
	 * @param recedbillid 要删除的关联单据ID
	 */
	public static void deleteRecedBillEntry(DynamicObject transdetail, Long recedbillid) {
		// Removes every row for the bill id, including rows for several entries or amount types.
		// recedbillid is unboxed by Long.compare, so it must be non-null.
		transdetail.getDynamicObjectCollection("recedbillentry").removeIf(o -> 
			Long.compare(o.getLong("e_recedbillid"), recedbillid) == 0);
	}
	
	/**
	 * 删除交易明细的关联单据分录（回退、删除时使用）
	 * @param transdetail 交易明细
	 * @param recedbillnumber 要删除的关联单据编号
	 */
	public static void deleteRecedBillEntry(DynamicObject transdetail, String recedbillnumber) {
		// A null number matches no row, so nothing is removed.
		transdetail.getDynamicObjectCollection("recedbillentry").removeIf(o -> 
			recedbillnumber != null && recedbillnumber.equals(o.getString("e_recedbillnumber")));
	}
	
	/**
	 * 删除交易明细的关联单据分录（回退、删除时使用）
	 * @param transdetail 交易明细
	 * @param recedbillid 要删除的关联单据ID
	 * @param recedbillentryid 要删除的关联单据分录ID
	 */
	public static void deleteRecedBillEntry(DynamicObject transdetail, Long recedbillid, Long recedbillentryid) {
		// A row is removed only when both the bill id and the entry id match. Rows saved without
		// an entry id are read back as whatever getLong returns for the unset field.
		transdetail.getDynamicObjectCollection("recedbillentry").removeIf(o -> 
			Long.compare(o.getLong("e_recedbillid"), recedbillid) == 0 && 
			Long.compare(o.getLong("e_recedbillentryid"), recedbillentryid) == 0);
	}
	
	/**
	 * 删除交易明细的关联单据分录（回退、删除时使用）
	 * @param transdetail 交易明细
	 * @param recedbillid 要删除的关联单据ID
	 * @param amttype 要删除的关联金额类型
	 */
	public static void deleteRecedBillEntry(DynamicObject transdetail, Long recedbillid, String amttype) {
		// A null amttype removes nothing, even when the bill id matches.
		transdetail.getDynamicObjectCollection("recedbillentry").removeIf(o -> 
			Long.compare(o.getLong("e_recedbillid"), recedbillid) == 0 &&
			amttype != null && amttype.equals(o.getString("e_amttype")));
	}

	/**
	 * 获取交易明细的关联单据分录（回退、删除时使用）
	 * @param transdetail 交易明细
	 * @param recedbillid 关联单据ID
	 */
	public static List<DynamicObject> getRecedBillEntry(DynamicObject transdetail, Long recedbillid) {
		// Returns every matching row, or an empty list when none match.
		return transdetail.getDynamicObjectCollection("recedbillentry").stream().filter(o -> 
				Long.compare(o.getLong("e_recedbillid"), recedbillid) == 0).collect(Collectors.toList());
	}
	
	/**
	 * 获取交易明细的关联单据分录（回退、删除时使用）
	 * @param transdetail 交易明细
	 * @param recedbillnumber 关联单据编号
	 */
	public static List<DynamicObject> getRecedBillEntry(DynamicObject transdetail, String recedbillnumber) {
		// A null number yields an empty list.
		return transdetail.getDynamicObjectCollection("recedbillentry").stream().filter(o -> 
				recedbillnumber != null && recedbillnumber.equals(o.getString("e_recedbillnumber"))).collect(Collectors.toList());
	}
	
	/**
	 * 获取交易明细的关联单据分录（回退、删除时使用）
	 * @param transdetail 交易明细
	 * @param recedbillid 关联单据ID
	 * @param recedbillentryid 关联单据分录ID
	 */
	public static DynamicObject getRecedBillEntry(DynamicObject transdetail, Long recedbillid, Long recedbillentryid) {
		// Returns only the first match. findFirst().get() throws NoSuchElementException when no
		// row matches, so callers must be sure the row exists.
		return transdetail.getDynamicObjectCollection("recedbillentry").stream().filter(o -> 
			Long.compare(o.getLong("e_recedbillid"), recedbillid) == 0 && 
			Long.compare(o.getLong("e_recedbillentryid"), recedbillentryid) == 0).findFirst().get();
	}
	
	/**
	 * 获取交易明细的关联单据分录（回退、删除时使用）
	 * @param transdetail 交易明细
	 * @param recedbillid 关联单据ID
	 * @param amttype 关联金额类型
	 */
	public static DynamicObject getRecedBillEntry(DynamicObject transdetail, Long recedbillid, String amttype) {
		// Same contract as the entry-id lookup, with the extra rule that a null amttype never
		// matches and so always throws.
		return transdetail.getDynamicObjectCollection("recedbillentry").stream().filter(o -> 
			Long.compare(o.getLong("e_recedbillid"), recedbillid) == 0 &&
			amttype != null && amttype.equals(o.getString("e_amttype"))).findFirst().get();
	}
	
	/**
	 * 修改要合单业务单据的实际金额、未匹配金额、关联匹配状态
	 * @param businessBill 被关联的业务单据（付款单、收款单、汇兑损益单等）
	 * @param amount  关联对方业务单据的关联金额
	 * @param matchAmountProp 业务单据的实际金额字段名
	 * @param unMatchAmountProp 业务单据的未匹配金额字段名
	 * @param matchFlagProp 业务单据的关联匹配状态字段名
	 * @param matchFlagMsgProp 业务单据的关联匹配错误信息字段述
	 */
	public static void initMatchAmount(DynamicObject businessBill, BigDecimal amount, String matchAmountProp, String unMatchAmountProp, String matchFlagProp, String matchFlagMsgProp) {
		if(businessBill != null && amount != null) {
			// The bill's current matched-amount field is passed as the newly matched amount, with
			// zero already matched and the given amount as the unmatched total. For example, field
			// 40 and amount 100 give matched 40, unmatched 60 and SOME. A null bill or amount
			// leaves the bill untouched.
			Map<String, Object> tMatchResult = getMatchAmount(businessBill.getBigDecimal(matchAmountProp), BigDecimal.ZERO, amount);
			initMatchAmount(businessBill, tMatchResult, matchAmountProp, unMatchAmountProp, matchFlagProp, matchFlagMsgProp);
		}
	}
	/**
	 * 修改要合单业务单据的实际金额、未匹配金额、关联匹配状态
	 * @param businessBill 被关联的业务单据（付款单、收款单、汇兑损益单等）
	 * @param tMatchResult  Map<String, Object> 
	 * 			e.g. Key: matchAmount,Value: 已匹配金额
	 * 				Key: unMatchAmount,Value: 未匹配金额
	 * 				Key: matchFlag, Value: 关联匹配状态
	 * @param matchAmountProp 业务单据的实际金额字段名
	 * @param unMatchAmountProp 业务单据的未匹配金额字段名
	 * @param matchFlagProp 业务单据的关联匹配状态字段名
	 * @param matchFlagMsgProp 业务单据的关联匹配错误信息字段述
	 */
	public static void initMatchAmount(DynamicObject businessBill, Map<String, Object> tMatchResult, String matchAmountProp, String unMatchAmountProp, String matchFlagProp, String matchFlagMsgProp) {
		// A null map changes nothing. Otherwise the three values are written as they are, and
		// getMatchAmount's maps always contain all three keys.
		if(tMatchResult != null) {
			businessBill.set(matchAmountProp, tMatchResult.get(MATCH_AMT));
			businessBill.set(unMatchAmountProp, tMatchResult.get(UN_MATCH_AMT));
			businessBill.set(matchFlagProp, tMatchResult.get(MATCH_FLAG));
			// The message is written only when a non-blank message field name is given. A null or
			// blank name leaves any old message in place.
			if(tMatchResult.containsKey(MATCH_FLAG_MSG) && matchFlagMsgProp != null && matchFlagMsgProp.trim().length() > 0) {
				businessBill.set(matchFlagMsgProp, tMatchResult.get(MATCH_FLAG_MSG));
			}
		}
	}
	
	/**
	 * 从关联单据分录属性集合中获取去重的单据编号
	 * @param infos 关联单据分录属性集合
	 * @return 去重的单据编号
	 */
	public static List<String> getRecedBillNumber(DynamicObjectCollection infos) {
		// Delegates to the stream version, so both public overloads share one dedup rule.
		return getRecedBillNumber(infos.stream());
	}
	
	/**
	 * 从关联单据分录属性集合中获取去重的单据编号
	 * @param infos 关联单据分录属性集合
	 * @return 去重的单据编号
	 */
	public static List<String> getRecedBillNumber(DynamicObject[] infos) {
		return getRecedBillNumber(Arrays.stream(infos));
	}
	/**
	 * 从关联单据分录属性流中获取去重的单据编号
	 * @param infos 关联单据分录属性流
	 * @return 去重的单据编号
	 */
	private static List<String> getRecedBillNumber(Stream<DynamicObject> infos) {
		// Flattens the relation rows of every given object, drops empty numbers using
		// CasHelper.isNotEmpty, and keeps the first occurrence of each number in encounter order.
		// For example, rows A, B, A give [A, B].
		return infos.map(o -> o.getDynamicObjectCollection("recedbillentry")).
			   flatMap(o -> o.stream().map(p -> p.getString("e_recedbillnumber"))).
			   filter(o -> CasHelper.isNotEmpty(o)).distinct().collect(Collectors.toList());
	}
	
	/**
	 * 获取需要查询的匹配关系字段
	 * @return 匹配关系字段
	 */
	public static List<String> getMatchFieldKeys() {
		// Lists the relation entry and every column that setRecedBillEntry can write, so a query
		// using these keys loads the full relation rows.
		return Arrays.asList("recedbillentry", "recedbillentry.e_recedbilltype", "recedbillentry.e_recedbillnumber", "recedbillentry.e_recedbillid",
				"recedbillentry.e_recedbillentryid", "recedbillentry.e_amttype", "recedbillentry.e_amount");
	}


	/**
	 * 处理匹配到的业务辅助单据信息
	 * @param businessBill 传入的业务单据（收款单、付款单、结算中心组付款单等）
	 * @param autoSaveEntryMap 匹配到的辅助单据
	 * @param map 流水id与匹配金额map
	 * @param kind 业务类型
	 */
	public static void dealMatchBillInfo(DynamicObject[] businessBill, Map<Long, DynamicObject> autoSaveEntryMap, HashMap<Long,
			BigDecimal> map, String kind) {
		//将辅助单据按其类型建立map，标识分别对应多少条匹配辅助单中间结果集
		Map<String, List<Long>> dataMap = new HashMap<>(10);
		//统计业务单历史匹配到的辅助单据数据
		List<DynamicObject> autoSaveEntrys = new ArrayList<DynamicObject>(10);
		// Keyed by object identity, so two result rows with equal content still keep their own
		// amount. The amount is looked up by transaction detail id and is null when map has no
		// entry for that id.
		Map<DynamicObject, BigDecimal> mapA = new IdentityHashMap<>(4);
		// Each map key is a transaction detail id, and each value is the result entry row matched
		// to it.
		for (Map.Entry<Long, DynamicObject> autoSaveEntry : autoSaveEntryMap.entrySet()) {
			DynamicObject entry = autoSaveEntry.getValue();
			String billType = entry.getString("record");
			Long billId = entry.getLong("billid");
			Long trandetailId = autoSaveEntry.getKey();
			// 推单要加上真实的分录id
			Long billEntryId = entry.getLong("billentryid");
			// The enum name for the record code becomes the group key. Later it is compared with
			// entity names such as cas_agentpaybill and checked against A_BUSINESS_TYPE.
			String bizType = AutoMatchBillEnum.getByValue(billType).getName();
			List<Long> bizBillIds = dataMap.get(bizType);
			if (bizBillIds == null) {
				bizBillIds = new ArrayList<>();
			}
			bizBillIds.add(billId);
			dataMap.put(bizType, bizBillIds);
			autoSaveEntrys.add(entry);
			mapA.put(entry, map.get(trandetailId));
		}
		
		//遍历处理匹配后的业务辅助单
		for (Map.Entry<String, List<Long>> bizBill : dataMap.entrySet()) {
			// Agent pay bills keep their details in the entry collection, while the other types
			// use entrys.
			String entryName = "entrys";
			if ("cas_agentpaybill".equals(bizBill.getKey())) {
				entryName = "entry";
			}
			// Results are picked by billid only. When dataMap has several type groups, each
			// matching result is handled once per group, using that group's entry name and type
			// key.
			for (DynamicObject bill : businessBill) {
				//辅助单据ID
				Long id = Long.parseLong(bill.getPkValue().toString());
				//获取指定辅助单据ID匹配金额多条流水的记录
				List<DynamicObject> results = autoSaveEntrys.stream().filter(y -> y.getLong("billid") == (long) id)
						.collect(Collectors.toList());
				// A bill matched to several transaction details gets one call per result, each
				// with its own amount from mapA.
				for (DynamicObject result : results) {
					//分录ID
					Long entryId = result.getLong("billentryid");
					//匹配金额
					BigDecimal amount = mapA.get(result);
					//统计匹配结果
					if(entryId > 0){
						DynamicObjectCollection entry = bill.getDynamicObjectCollection(entryName);
						DynamicObject first = entry.stream().filter(y -> y.getPkValue().equals(entryId))
								.findFirst().get();
						MatchAmountDealHelper.dealWithMatchProperty(first, bill, amount,"entry");
					}else{
						// For a header-level match, the header's own match fields are updated only
						// for types in A_BUSINESS_TYPE. matchManyToOne runs for every type.
						if (MatchAmountDealHelper.A_BUSINESS_TYPE.contains(bizBill.getKey())) {
							MatchAmountDealHelper.dealWithMatchProperty(bill, bill, amount, "");
						}
						MatchAmountDealHelper.matchManyToOne(bill, kind, amount, bizBill.getKey());
					}
				}
			}
		}
	}

	/**
	 * 锁定或解锁相关业务单据
	 * @param isLock 是否锁定，true-锁定
	 * @param billType 单据类型
	 * @param idList 单据ID集合
	 * @return 锁定/解锁结果
	 */
	private static boolean releaseOrLockBills(boolean isLock, String billType, List<String> idList) {
		// Locking asks MutexServiceHelper for a batch request and unlocking asks for a batch
		// release, both under the operation name releaseOrLockBills. The returned map gives a
		// success flag per id.
		Map<String, Boolean> request;
		if(isLock) {
			request = MutexServiceHelper.batchRequest(idList, billType, "releaseOrLockBills");
		} else {
			request = MutexServiceHelper.batchRelease(idList, billType, "releaseOrLockBills");
		}
		// Every id that failed is logged with its bill type before the overall result is returned.
		if(request.containsValue(Boolean.FALSE)) {
			logger.info("=================数据"+ (isLock?"锁定" : "解锁") + "异常");
			request.entrySet().stream().filter(o -> !o.getValue()).forEach(o -> logger.info("=================数据类型" + billType + "，ID：" + o.getKey()));
		}
		// True only when no id failed. An empty response also counts as success.
		return !request.containsValue(Boolean.FALSE);
	}

	/**
	 * 批量锁定或解锁相关业务单据
	 * @param isLock 是否锁定，true-锁定
	 * @param billMap 单据类型与单据ID集合
	 * @return 锁定/解锁结果
	 */
	public static boolean releaseOrLockBills(boolean isLock, Map<String, List<String>> billMap) {
		// Each type is requested separately, and types with a null or empty id list are skipped.
		// The method returns false if any type had a failure, and it leaves whatever the earlier
		// requests obtained in place. An empty billMap returns true.
		Map<String, Boolean> result = new HashMap<>(billMap.size());
		for(Map.Entry<String, List<String>> billEntry : billMap.entrySet()) {
			if(billEntry.getValue() != null && billEntry.getValue().size() > 0) {
				result.put(billEntry.getKey(), releaseOrLockBills(isLock, billEntry.getKey(), billEntry.getValue()));
			}
		}
		return !result.values().contains(Boolean.FALSE);
	}

	/**
	 * 批量锁定或解锁相关业务单据
	 * @param isLock 是否锁定，true-锁定
	 * @param details 银行交易明细（可选）
	 * @param busnessBillArrays 可变长的业务单据数组（可选）
	 * @return 锁定/解锁结果
	 */
	public static boolean releaseOrLockBills(boolean isLock, DynamicObject[] details, DynamicObject[]... busnessBillArrays) {
		// Each array is keyed by the entity name of its first element, so every element of an
		// array is treated as that type. Ids are read as strings from the id field.
		Map<String, List<String>> billMap = new HashMap<>(2);
		if(details != null && details.length > 0) {
			billMap.put(details[0].getDataEntityType().getName(), Arrays.stream(details).map(o1 -> o1.getString("id")).collect(Collectors.toList()));
		}
		if(busnessBillArrays != null && busnessBillArrays.length > 0) {
			for(DynamicObject[] busnessBills : busnessBillArrays) {
			    if (busnessBills != null && busnessBills.length >= 1) {
			        String tBillType = busnessBills[0].getDataEntityType().getName();
			        // Arrays whose first elements share an entity name are merged into one id
			        // list, so that type gets a single mutex request.
			        if(billMap.containsKey(tBillType)) {
    			        List<String> tBillIdList = billMap.get(tBillType);
    			        tBillIdList.addAll(Arrays.stream(busnessBills).map(o1 -> o1.getString("id")).collect(Collectors.toList()));
    			        billMap.put(tBillType, tBillIdList);
			        } else {
    			        billMap.put(tBillType, Arrays.stream(busnessBills).map(o1 -> o1.getString("id")).collect(Collectors.toList()));
			        }
			    }
			}
		}
		if(billMap.size() > 0){
			return AutoMatchHelper.releaseOrLockBills(isLock, billMap);
		}
		// With nothing to lock or release, the call counts as successful.
		return true;
	}

	/**
	 * 手工撤销匹配的时候，检查交易流水是否唯一关联该业务单据
	 * @param transDetailId 交易流水Id
	 * @param recedBillType 待关联业务单据的数据类型
	 * @param recedBillId 待关联业务单据的Id
	 * @return true-是
	 */
	private static boolean checkCancelMatchToInit(Long transDetailId, String recedBillType, Long recedBillId) {
		//手工撤销匹配成功，即该待关联业务单据只匹配到该条交易流水
		QFilter tQFilter = new QFilter("recedbillentry.e_recedbillid", "=", recedBillId);
		// Looks for relation rows that point to the same bill id and type.
		tQFilter.and("recedbillentry.e_recedbilltype", "=", recedBillType);
		// Excludes the detail being cancelled and counts only details whose receredtype is
		// ACCOUNTED.
		tQFilter.and("id", "!=", transDetailId);
		tQFilter.and("receredtype", "=", ReceredtypeEnum.ACCOUNTED.getValue());
		// Returns true when no other accounted detail still references the bill, so the bill's
		// match fields may be reset.
		return !QueryServiceHelper.exists("bei_transdetail_cas", tQFilter.toArray());
	}

	/**
	 * 手工撤销匹配的时候，检查单据金额，并且初始化
	 * @param transDetailId 交易流水Id
	 * @param businessBill 业务单据
	 */
	public static void initMatchAmountInCancelMatch(Long transDetailId, DynamicObject businessBill) {
		// The entity name selects both the field map and the branch below. Types not handled by
		// getBillFieldMap get an empty map and are left unchanged.
		String recedBillType = businessBill.getDataEntityType().getName();
		Long recedBillId = businessBill.getLong("id");
		Map<String, Map<String, String>> tBillFieldMap = getBillFieldMap(recedBillType);
		if(checkCancelMatchToInit(transDetailId, recedBillType, recedBillId) && tBillFieldMap != null && !tBillFieldMap.isEmpty()) {
			//手工撤销匹配成功，即该待关联业务单据只匹配到该条交易流水
			//rec-收款，pay-付款，head-表头，entry-表体，buy-买入币别，sell-卖出币别，fee-费用
			if(Arrays.asList("cas_paybill", "cas_recbill").contains(recedBillType)) {
				//付款单、收款单
				if (AutoMatchFlagEnum.ALL.getValue().equals(businessBill.getString("matchflag"))) {
					//当单据完全匹配才需要初始化匹配金额和匹配状态
					tBillFieldMap.entrySet().forEach(o ->{
						Map<String, String> tFieldMap = o.getValue();
						// getMatchAmount(0, 0, total) always yields matched 0, unmatched equal to
						// the total, flag NONE and an empty message. For example, matched 100 and
						// unmatched 0 become 0, 100 and NONE.
						Map<String, Object> tMatchResult = getMatchAmount(BigDecimal.ZERO, BigDecimal.ZERO, 
								businessBill.getBigDecimal(tFieldMap.get(MATCH_AMT)).add(businessBill.getBigDecimal(tFieldMap.get(UN_MATCH_AMT))));//全额未匹配
						// Both the pay and rec field groups are reset. They share the matchflag
						// and matchflagmsg fields, so the second write simply repeats the NONE
						// status.
						initMatchAmount(businessBill, tMatchResult, 
								tFieldMap.get(MATCH_AMT), tFieldMap.get(UN_MATCH_AMT),
								tFieldMap.get(MATCH_FLAG), tFieldMap.get(MATCH_FLAG_MSG));
					});
				}
			} else if("cas_agentpaybill".equals(recedBillType)){
				//组付款单
				Map<String, String> tFieldMap = tBillFieldMap.get("head");
				// For agent pay bills, only the header flag decides. When it is ALL, the header
				// and then every entry row are reset to fully unmatched.
				if(AutoMatchFlagEnum.ALL.getValue().equals(businessBill.getString(tFieldMap.get(MATCH_FLAG)))) {
					//当单据完全匹配才需要初始化匹配金额和匹配状态
					Map<String, Object> tMatchResult = getMatchAmount(BigDecimal.ZERO, BigDecimal.ZERO, 
							businessBill.getBigDecimal(tFieldMap.get(MATCH_AMT)).add(businessBill.getBigDecimal(tFieldMap.get(UN_MATCH_AMT))));//全额未匹配
					initMatchAmount(businessBill, tMatchResult, 
							tFieldMap.get(MATCH_AMT), tFieldMap.get(UN_MATCH_AMT),
							tFieldMap.get(MATCH_FLAG), tFieldMap.get(MATCH_FLAG_MSG));
					Map<String, String> tentryFieldMap = tBillFieldMap.get("entry");
					// Each entry row uses its own amount fields, so every row's unmatched value
					// becomes that row's own total.
					businessBill.getDynamicObjectCollection("entry").forEach(o -> {
						Map<String, Object> tMatchEntryResult = getMatchAmount(BigDecimal.ZERO, BigDecimal.ZERO, 
								o.getBigDecimal(tentryFieldMap.get(MATCH_AMT)).add(o.getBigDecimal(tentryFieldMap.get(UN_MATCH_AMT))));//全额未匹配
						initMatchAmount(o, tMatchEntryResult, 
								tentryFieldMap.get(MATCH_AMT), tentryFieldMap.get(UN_MATCH_AMT),
								tentryFieldMap.get(MATCH_FLAG), tentryFieldMap.get(MATCH_FLAG_MSG));
					});
				}
			} else if("cas_exchangebill".equals(recedBillType)) {
				//外汇买卖单
				tBillFieldMap.entrySet().forEach(o ->{
					Map<String, String> tFieldMap = o.getValue();
					// For exchange bills, each buy, sell and fee group is checked against its own
					// flag. A group that is not ALL keeps its values.
					if(AutoMatchFlagEnum.ALL.getValue().equals(businessBill.getString(tFieldMap.get(MATCH_FLAG)))) {
						//当单据完全匹配才需要初始化匹配金额和匹配状态
						Map<String, Object> tMatchResult = getMatchAmount(BigDecimal.ZERO, BigDecimal.ZERO, 
								businessBill.getBigDecimal(tFieldMap.get(MATCH_AMT)).add(businessBill.getBigDecimal(tFieldMap.get(UN_MATCH_AMT))));//全额未匹配
						initMatchAmount(businessBill, tMatchResult, 
								tFieldMap.get(MATCH_AMT), tFieldMap.get(UN_MATCH_AMT),
								tFieldMap.get(MATCH_FLAG), tFieldMap.get(MATCH_FLAG_MSG));
					}
				});
				// Runs after the group resets whether or not any group changed.
				MatchAmountDealHelper.updataExchangeBill(businessBill);
			}
		}
	}

	/**
	 * 获取有效的字段
	 * @param billtype 业务单据的数据类型名称，查看单据实体标识
	 * @return 当前标识对应的属性值
	 */
	private static Map<String, Map<String, String>> getBillFieldMap(String billtype) {
		// Maps a group name such as pay, rec, head, entry, buy, sell or fee to that group's field
		// names. An unknown type returns an empty map, never null.
		Map<String, Map<String, String>> result = new HashMap<>(1);
		switch(billtype) {
		case "cas_paybill":
			//付款单
			result.putAll(getFieldMap("pay", "matchamountpay", "unmatchamountpay", "matchflag", "matchflagmsg"));
			// Pay and rec groups on payment and receipt bills have separate amount fields but
			// share the same flag and message fields.
			result.putAll(getFieldMap("rec", "matchamountrec", "unmatchamountrec", "matchflag", "matchflagmsg"));
			break;
		case "cas_recbill":
			//收款单
			result.putAll(getFieldMap("rec", "matchamountrec", "unmatchamountrec", "matchflag", "matchflagmsg"));
			result.putAll(getFieldMap("pay", "matchamountpay", "unmatchamountpay", "matchflag", "matchflagmsg"));
			break;
		case "cas_agentpaybill":
			//组付款单
			result.putAll(getFieldMap("entry", "entrymatchamount", "entryunmatchamount", "entrymatchflag", "entrymatcherrmsg"));
			result.putAll(getFieldMap("head", "matchamount", "unmatchamount", "matchflag", "matcherrmsg"));
			break;
		case "cas_exchangebill":
			//外汇买卖单
			result.putAll(getFieldMap("buy", "buymatchamount", "buyunmatchamount", "buymatchflag", "buymatchflagmsg"));
			result.putAll(getFieldMap("sell", "sellmatchamount", "sellunmatchamount", "sellmatchflag", "sellmatchflagmsg"));
			result.putAll(getFieldMap("fee", "feematchamount", "feeunmatchamount", "feematchflag", "feematchflagmsg"));
			break;
		default:
			break;
		}
		return result;
	}
	
	/**
	 * Builds a one-entry map from the trimmed group name, or an empty string for null, to the
	 * non-blank field names. A blank field name leaves its key out, so initMatchAmount would
	 * receive null for it.
	 */
	private static Map<String, Map<String, String>> getFieldMap(String headProp, String matchAmountProp, String unMatchAmountProp, String matchFlagProp, String matchFlagMsgProp){
		Map<String, String> fieldMap = new HashMap<>(4);
		if(matchAmountProp != null && matchAmountProp.trim().length() > 0) {
			fieldMap.put(MATCH_AMT, matchAmountProp);
		}
		if(unMatchAmountProp != null && unMatchAmountProp.trim().length() > 0) {
			fieldMap.put(UN_MATCH_AMT, unMatchAmountProp);
		}
		if(matchFlagProp != null && matchFlagProp.trim().length() > 0) {
			fieldMap.put(MATCH_FLAG, matchFlagProp);
		}
		if(matchFlagMsgProp != null && matchFlagMsgProp.trim().length() > 0) {
			fieldMap.put(MATCH_FLAG_MSG, matchFlagMsgProp);
		}
		Map<String, Map<String, String>> resultMap = new HashMap<>(1);
		resultMap.put(headProp != null ? headProp.trim() : "", fieldMap);
		return resultMap;
	}
}
