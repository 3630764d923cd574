/*
 * Static helpers for the receipt and payment claim flow. They load claim notice bills by status,
 * resolve notice receivers from rule groups and send message-center messages, and push a status
 * onto claim bills. They also trace merged notice bills back to their source bills, pick a unique
 * customer or supplier as payer, build a visibility filter, open core bills, and check
 * over-claiming. The notice path runs sendClaimNoticeMessage into sendNoticeMessage, where
 * noticeType chooses how users are grouped and which links a message carries. The amount path
 * builds ClaimCoreInfo deltas with getClaimCoreInfo or getDelClaimCoreInfo and hands them to
 * writeBackAmt, which calls the AR service and raises its messages as a KDBizException.
 */
package kd.fi.cas.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.fi.cas.enums.ClaimPaymentTypeEnum;
import kd.fi.cas.enums.ClaimStatusEnum;
import kd.fi.cas.info.ClaimCoreInfo;
import kd.fi.cas.param.ClaimNoticeMesParam;
import kd.fi.cas.param.RecPayRuleParam;
import kd.fi.cas.util.EmptyUtil;

/**
 * Holds only static methods; the logger is the sole field and no state is kept between calls.
 */
public class RecClaimHelper {

    /**
     * Used only by writeBackAmt to log the parameters sent to the AR write-back service.
     */
    private static final Log logger = LogFactory.getLog(RecClaimHelper.class);
	/**
	 * 根据认领公告单id获取审核已认领但未收付款的公告单
	 * @param ids 认领公告单id
	 * @return
	 */
	public static DynamicObject[] getAuditNotConfirm(Object[] ids){
		// Keeps only the given ids whose claim status is CLAIMED; just id and billno are loaded.
		QFilter filter = new QFilter("id", "in", ids).and("claimstatus","=",ClaimStatusEnum.CLAIMED.getValue());
		DynamicObject[] claimNoticeBills = BusinessDataServiceHelper.load("cas_claimcenterbill", "id,billno",new QFilter[] {filter});
		if(!CasHelper.isEmpty(claimNoticeBills)){
			return claimNoticeBills;
		}
		// Returns null rather than an empty array when nothing matches, so callers must
		// null-check.
		return null;
	}

    /**
     * 根据认领公告单id获取是否全部认领成功，且挨个确认成功
     * @param ids 认领公告单id
     * @return
     */
    public static DynamicObject[] getClaimNoticeConfirm(Object[] ids){
        // Selects the given bills whose status is anything other than SURE, so a null result means
        // no bill found for these ids is still unconfirmed.
        QFilter filter = new QFilter("id", "in", ids).and(new QFilter("claimstatus","!=",ClaimStatusEnum.SURE.getValue()));
        DynamicObject[] claimNoticeBills = BusinessDataServiceHelper.load("cas_claimcenterbill", "id,claimstatus",new QFilter[] {filter});
        if(!CasHelper.isEmpty(claimNoticeBills)){
            return claimNoticeBills;
        }
        return null;
    }

	/**
	 * 创建消息提醒
	 * @param claimTypeMap
	 */
	public static List<Long>  sendClaimNoticeMessage(Map<Object, Map<String, List<Object>>> claimTypeMap,String noticeType){
		// One message id is added per message sent; the list stays empty when the map is empty or
		// noticeType is neither "cancel" nor "notice".
		List<Long> messIds=new ArrayList<>();

		if(!EmptyUtil.isEmpty(claimTypeMap)){
			Map<String,List<Object>> typeValue = null;
			List<Object>  userGroupids=null,orgids=null,roleids=null,userids=null;
			// ruleList maps each rule key to the users it resolves to, while allUserId holds the
			// union over all rules; the notice branch needs both to count how many rules hit each
			// user.
			Map<Object, Set<Long>> ruleList = new HashMap<>(claimTypeMap.size());
			Set<Long> userIds =null;
			QFilter filter = null;
			DynamicObjectCollection query = null;
			List<Long> roleuserids = null;
			Set<Long> allUserId = new HashSet<>();
			// 收集满足规则组的用户，通知、驳回等
			for (Map.Entry<Object, Map<String, List<Object>>> rule : claimTypeMap.entrySet()) {
				//获取用户组id
				typeValue = rule.getValue();
				// Each rule map is read by the keys usergroupids, orgids, roleids and userids
				// here, and by title and content later in the cancel branch.
				userGroupids = typeValue.get("usergroupids");
				//获取组织
				orgids = typeValue.get("orgids");
				//获取角色
				roleids = typeValue.get("roleids");
				//获取用户
				userids = typeValue.get("userids");
				//获取接收用户
				userIds = new HashSet<>();
				// Each user group is queried on its own and only counts if enabled; its members
				// come from the userfield column of its entry rows.
				if(!EmptyUtil.isEmpty(userGroupids)){
					for (int i = 0; i < userGroupids.size(); i++) {
						filter = new QFilter("id", "=",userGroupids.get(i)).and(new QFilter("enable","=","1"));
						query = QueryServiceHelper.query("fbd_usergroup", "entryentity.userfield", new QFilter[] { filter }, null);
						userIds.addAll(query.stream().map(o->o.getLong("entryentity.userfield")).collect(Collectors.toList()));
					}
				}
				// With both orgs and roles given, receivers are the intersection: users holding
				// any listed role who also belong to one of the orgs. For example, role users
				// {1,2,3} and org users {2,3,4} yield {2,3}. Org ids go through toString and
				// Long.valueOf, so they must be numeric.
				if(!EmptyUtil.isEmpty(orgids) && !EmptyUtil.isEmpty(roleids)){
					Set<Long> orguserids = UserServiceHelper.getAllUsersOfOrg(0,orgids.stream().map(org->Long.valueOf(org.toString())).collect(Collectors.toList()),true,false);
					roleuserids = new ArrayList<>();
					for (int i = 0; i < roleids.size(); i++) {
						roleuserids.addAll(PermissionServiceHelper.getUsersByRoleID(String.valueOf(roleids.get(i))));
					}
					roleuserids = roleuserids.stream().filter(l->orguserids.contains(l)).collect(Collectors.toCollection(ArrayList::new));
					userIds.addAll(roleuserids);
				}else if(!EmptyUtil.isEmpty(orgids) && EmptyUtil.isEmpty(roleids)) {
					userIds.addAll(UserServiceHelper.getAllUsersOfOrg(0, orgids.stream().map(org -> Long.valueOf(org.toString())).collect(Collectors.toList()), Boolean.TRUE, false));
				}else if(!EmptyUtil.isEmpty(roleids) && EmptyUtil.isEmpty(orgids)){
					for (int i = 0; i < roleids.size(); i++) {
						userIds.addAll(PermissionServiceHelper.getUsersByRoleID(String.valueOf(roleids.get(i))));
					}
				}
				// Explicit user ids are added after empty entries are dropped, each parsed from
				// its string form into a Long.
				if(!EmptyUtil.isEmpty(userids)){
					userIds.addAll(userids.stream().filter(EmptyUtil::isNoEmpty).map(u -> Long.valueOf(u.toString())).collect(Collectors.toList()));
				}
				//记录审批后通知用户
				ruleList.put(rule.getKey(), userIds);
				// The union is what the notice branch iterates over when it counts rule hits per
				// user.
				allUserId.addAll(userIds);
			}

			// For "cancel", one message goes out per rule to that rule's users, using the rule's
			// own title and content instead of a shared text.
			if(StringUtils.equals("cancel", noticeType)){
			    //被取消时，按规则分别通知
                ClaimNoticeMesParam param = null;
                Map<String, List<Object>> claimType= null;
                List<Object> noticeMes = null;
                for (Map.Entry<Object, Set<Long>> cancelnotice : ruleList.entrySet()) {
                    param = new ClaimNoticeMesParam();
                    //消息分类
                    param.setTag(ResManager.loadKDString("收付认领", "ClaimRecWorkbenchPlugin_11", "fi-cas-formplugin"));
                    //消息标题
                    claimType = claimTypeMap.get(cancelnotice.getKey());
                    // Only the first title and content entries are used and cast to String; when
                    // either list is empty, that part of the message is left unset.
                    noticeMes = claimType.get("title");
                    if(!EmptyUtil.isEmpty(noticeMes)){
                        param.setTitle((String) noticeMes.get(0));
                    }
                    noticeMes = claimType.get("content");
                    if(!EmptyUtil.isEmpty(noticeMes)) {
                        param.setContent((String) noticeMes.get(0));
                    }
                    param.setUserIds(cancelnotice.getValue());
                    param.setNoticeType(noticeType);
                    messIds.add(sendNoticeMessage(param));
                }
			}else if(StringUtils.equals("notice", noticeType)){
				//通知用户逻辑
				//①获取通知人员->②统计人员计数->③按计数组装key，value为user集合->④通知用户
				//①②统计每个用户命中的规则数
				Map<Long,Integer> userCount = new HashMap<>(ruleList.size());
				int count = 0;
				// For "notice", each user is counted by the number of rule sets that contain them.
				// For example, rules A={1,2} and B={2} give user 1 a count of 1 and user 2 a count
				// of 2.
				for (Long userId : allUserId) {
					count = 0;
					for (Set<Long> set : ruleList.values()) {
						if(set.contains(userId)){
							count++;
						}
					}
					userCount.put(userId, count);
				}

				//③组装user集合
				Map<Integer,Set<Long>> noticeUsers = new HashMap<>(userCount.size());
				Set<Long> users = null;
				// The counts are inverted into count to users, so the example above becomes
				// {1:{1}, 2:{2}} and each user lands in exactly one group.
				for (Map.Entry<Long,Integer> user : userCount.entrySet()) {
					users = noticeUsers.get(user.getValue());
					if(EmptyUtil.isEmpty(users)){
						users = new HashSet<>();
					}
					users.add(user.getKey());
					noticeUsers.put(user.getValue(), users);
				}

				//④通知用户，参数：gettag=收付认领，标题根据款项数变化、内容为提醒去公告单处理
				ClaimNoticeMesParam param = null;
				for (Map.Entry<Integer, Set<Long>> notice : noticeUsers.entrySet()) {
					param = new ClaimNoticeMesParam();
					//消息分类
					param.setTag(ResManager.loadKDString("收付认领", "ClaimRecWorkbenchPlugin_11", "fi-cas-formplugin"));
					//消息标题
					param.setTitle(String.format(ResManager.loadKDString("%s笔款项需要认领，请尽快处理","RecClaimHelper_2","fi-cas-common"),notice.getKey()));
					param.setContent(ResManager.loadKDString("请进入PC端\"收付认领->认领公告\"菜单,或点击以下链接进行处理。","RecClaimHelper_3","fi-cas-common"));
					param.setUserIds(notice.getValue());
					param.setNoticeType(noticeType);
					// One message is sent per distinct count rather than per user.
					messIds.add(sendNoticeMessage(param));
				}
			}
		}
		return messIds;
	}

    /**
     * Copies tag, title and content, then lets noticeType pick the PC link, the mobile link and
     * the message type. The types reject, pay, agentpay and chargeback link to the bill given by
     * pkId, while an unlisted type gets neither links nor a type. Receivers are copied into a new
     * ArrayList, so getUserIds must not be null; the id returned by the message center is passed
     * back.
     */
    public static Long sendNoticeMessage(ClaimNoticeMesParam param) {
        MessageInfo message = new MessageInfo();
        message.setTag(param.getTag());
        //消息标题
        message.setTitle(param.getTitle());
        //消息内容
        message.setContent(param.getContent());

        if(StringUtils.equals("reject", param.getNoticeType())){
            // The mobile link carries the current account id from the request context beside the
            // claim bill id.
            String accountId = RequestContext.get().getAccountId();
            message.setContentUrl(UrlService.getDomainContextUrl() + "/index.html?formId=cas_claimbill&pkId=" + param.getPkId());
            String url = String.format("%s/mobile.html?form=cas_claimbill_m&app=tr&pkId=%s&accountId=%s", UrlService.getDomainContextUrl(), param.getPkId(), accountId);
            message.setMobContentUrl(url);
            message.setType("casmessage");
        }else if(StringUtils.equals("notice", param.getNoticeType())){
            //点击消息跳转链接（PC端）
            message.setContentUrl(UrlService.getDomainContextUrl() + "/index.html?formId=cas_claimannounce&type=list&list_formId=cas_claim");
            //点击消息跳转链接（移动端）
            String accountId = RequestContext.get().getAccountId();
            // The notice mobile link opens the notice list and so carries no bill id.
            String url = String.format("%s/mobile.html?form=cas_claimnotice_m&app=tr&accountId=%s", UrlService.getDomainContextUrl(), accountId);
            message.setMobContentUrl(url);
            message.setType("casmessage");
        }else if(StringUtils.equals("pay", param.getNoticeType())){
            message.setContentUrl(UrlService.getDomainContextUrl() + "/index.html?formId=bei_bankpaybill&pkId=" + param.getPkId());
            // Only pay messages set a notify channel, taken from MessageChannels.MC.
            message.setNotifyType(MessageChannels.MC.getNumber());
            message.setType("message");
        }else if(StringUtils.equals("agentpay", param.getNoticeType())){
            message.setContentUrl(UrlService.getDomainContextUrl() + "/index.html?formId=bei_bankagentpay&pkId=" + param.getPkId());
            message.setType("message");
        }else if(StringUtils.equals("chargeback", param.getNoticeType())){
            message.setContentUrl(UrlService.getDomainContextUrl() + "/index.html?formId=cas_claimcenterbill&pkId=" + param.getPkId());
            message.setType("casmessage");
        }else if(StringUtils.equals("payInfoChg", param.getNoticeType())){
            message.setContentUrl(UrlService.getDomainContextUrl() + "/index.html?formId=cas_paychgbill&type=list&list_formId=bos_list");
            message.setType("message");
        }else if(StringUtils.equals("cancel", param.getNoticeType())){
            // Cancel messages get a type but no links.
            message.setType("casmessage");
        }

        //接收人
        message.setUserIds(new ArrayList<>(param.getUserIds()));
        //发送消息
        return MessageCenterServiceHelper.sendMessage(message);
    }

    /**
     * Sets updateStatus on every claim bill whose claimno equals claimNo, except those whose
     * billno is in noUpdateBillNos. Nothing happens when claimNo or updateStatus is empty.
     */
    public static void updateClaimStatus(String claimNo, Set<String> noUpdateBillNos, String updateStatus) {
        if(EmptyUtil.isNoEmpty(claimNo) && EmptyUtil.isNoEmpty(updateStatus)){
            QFilter qFilter = new QFilter("claimno", "=", claimNo);
            if(EmptyUtil.isNoEmpty(noUpdateBillNos)){
                qFilter.and(new QFilter("billno", "not in", noUpdateBillNos));
            }
            DynamicObject[] colls = BusinessDataServiceHelper.load("cas_claimbill", "id,claimstatus",
                    new QFilter[]{qFilter});
            if (EmptyUtil.isNoEmpty(colls)) {
                // dys mirrors the positions in colls; slots for skipped bills stay null and are
                // filtered out before saving, so only changed bills are saved.
                DynamicObject[] dys = new DynamicObject[colls.length];
                DynamicObject dynamicObject = null;
                for (int i = 0; i < colls.length; i++) {
                    dynamicObject = colls[i];
                    if(StringUtils.equals(updateStatus, dynamicObject.getString("claimstatus"))){
                        //老数据中可能存在已经是该状态的单据，此时不需要进行修改
                        continue;
                    }
                    dynamicObject.set("claimstatus",  updateStatus);
                    dys[i] = dynamicObject;
                }
                SaveServiceHelper.save(Arrays.stream(dys).filter(d -> d != null).toArray(DynamicObject[]::new));
            }

        }

    }

    /**
     * 获取所有的子来源单据
     */
    public static List<DynamicObject> getAllChildNoticeBill(Object noticePk){
		// Recursively replaces a notice by the leaves of its merge tree: a bill with no children
		// (no bill whose margeid points at it) is returned itself. For example, if A merges B and
		// C, and B merges D and E, the result for A is [D, E, C]. An empty pk gives an empty list.
		List<DynamicObject> childNoticeSet = new ArrayList<>();
		if(EmptyUtil.isNoEmpty(noticePk)){
			DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(noticePk, "cas_claimcenterbill");
			// Children are looked up by the loaded bill's own pk, and each child is expanded in
			// turn.
			DynamicObject[] childNotices = getChildNoticeBill(loadSingle.getPkValue());
			if(EmptyUtil.isNoEmpty(childNotices)){
				for (DynamicObject dynamicObject : childNotices) {
					childNoticeSet.addAll( getAllChildNoticeBill(dynamicObject.getPkValue()));
				}
			}else{
				childNoticeSet.add(loadSingle);
			}
		}
		return childNoticeSet;
	}

    public static DynamicObject[] getChildNoticeBill(Object noticePk) {
        // A notice's children are the bills whose margeid equals its pk; only their id is loaded,
        // which is enough for the recursion.
        QFilter margeid = new QFilter("margeid", "=", noticePk);
        return BusinessDataServiceHelper.load("cas_claimcenterbill", "id",new QFilter[] {margeid});
    }


    /**
     * Maps each given notice id to its source ids, one level deep. A notice with a sourceid maps
     * to that single id. A notice without one is treated as merged and maps to the sourceids of
     * the bills whose margeid is its id. The inputs must have id and sourceid loaded.
     */
    public static HashMap<Object, List<Object>> getAllChildNoticeBatchBill(DynamicObject[] claimNoticeDts) {
        HashMap<Object, List<Object>> claimNoticeTranMap = new HashMap<>();
        //存储没有合并的认领公告单<通知单id,根通知单id>
        HashMap<Object, Long> claimNoticeTransMap = new HashMap<>(10);
        //存储合并后的认领公告单，后续根据此id进行查询来源认领公告单
        List<Long> margeIdList = new ArrayList<>(10);
        for (DynamicObject claimNoticeDt : claimNoticeDts) {
            Long sourceId = claimNoticeDt.getLong("sourceid");
            // Notices passing this check are kept with their own source id; the rest are queued
            // for one batched child lookup.
            if (CasHelper.isNotEmpty(sourceId)) {
                claimNoticeTransMap.put(claimNoticeDt.getPkValue(), claimNoticeDt.getLong("sourceid"));
            } else {
                margeIdList.add(claimNoticeDt.getLong("id"));
            }
        }

        // All merged notices are resolved with a single query instead of one query per notice.
        QFilter margeid = new QFilter("margeid", "in", margeIdList);
        DynamicObject[] claimMargeBills = BusinessDataServiceHelper.load("cas_claimcenterbill", "id,margeid,sourceid", new QFilter[]{margeid});
        // Every loaded row matched margeid in the id list, so the grouping key is one of those
        // merged notice ids.
        Map<Long, List<DynamicObject>> claimNoticeMargeTranceMap = Arrays.stream(claimMargeBills).collect(Collectors.groupingBy(o -> o.getLong("margeid")));
        for (DynamicObject info : claimNoticeDts) {
            ArrayList<Object> sourceIdList = new ArrayList<>();
            Long claimNoticeId = info.getLong("id");

            // The lookup uses the Long id field on a map keyed by getPkValue, so it relies on the
            // pk being that same Long value.
            Long tranceId = claimNoticeTransMap.get(claimNoticeId);
            if (CasHelper.isNotEmpty(tranceId)) {
                sourceIdList.add(tranceId);
            } else {
                List<DynamicObject> claimNoticeList = claimNoticeMargeTranceMap.get(claimNoticeId);
                // A merged notice with no child bills is left out of the result entirely, rather
                // than mapped to an empty list.
                if (null == claimNoticeList) {
                    continue;
                }

                // Only the direct children's sourceid is taken; deeper merges are not followed
                // here, unlike getAllChildNoticeBill.
                List<Long> sourceid = claimNoticeList.stream().map(o -> o.getLong("sourceid")).collect(Collectors.toList());
                sourceIdList.addAll(sourceid);
            }
            claimNoticeTranMap.put(claimNoticeId, sourceIdList);
        }
        return claimNoticeTranMap;
    }

    /**
     * 付款人为空时，按照对方名称、对方银行账号匹配客户/供应商，只有查询到唯一的客户或供应商才设置付款人
     */
    public static void matchInfo(RecPayRuleParam recPayRuleParam) {
        // Fills payer and payer type on the parameter in place; it returns at once when the
        // parameter is empty or already has a payer.
        if (EmptyUtil.isEmpty(recPayRuleParam) || EmptyUtil.isNoEmpty(recPayRuleParam.getPayer())) {
            return;
        }

        //客商类型
        boolean isCustomer = false;
        boolean isSupplier = false;
        // When isMatch is set, the customer and supplier searches run only if saveNotifiTAG names
        // IsCustomer() or IsSupplier(); with neither tag nothing is matched. Otherwise both are
        // searched.
        if (recPayRuleParam.getIsMatch()) {
            //判断业务规则的保存通知标签是否为客户/供应商
            String saveNotifiTAG = recPayRuleParam.getSaveNotifiTAG();
            if (EmptyUtil.isNoEmpty(saveNotifiTAG)) {
                if (saveNotifiTAG.contains("IsCustomer()")) {
                    isCustomer = true;
                }
                if (saveNotifiTAG.contains("IsSupplier()")) {
                    isSupplier = true;
                }
            }
        } else {
            isCustomer = true;
            isSupplier = true;
        }

        // Candidates must be enabled and in status C; the first search is by name equal to the
        // counterparty name.
        QFilter enableFilter = new QFilter("enable", "=", "1");//只查询启用的
        QFilter statusFilter = new QFilter("status", "=", "C");//只查询审核通过的
        QFilter oppunitNameFilter = new QFilter("name", "=", recPayRuleParam.getName());

        if (isCustomer) {
            // Each query starts from enableFilter.copy(), so the shared enableFilter itself is not
            // the one the and chain is built on.
            DynamicObjectCollection customers = BaseDataServiceHelper.queryBaseData("bd_customer",
                    recPayRuleParam.getOrg(),
                    enableFilter.copy().and(statusFilter).and(oppunitNameFilter),
                    "id");
            if (!EmptyUtil.isEmpty(customers)) {
                // A payer is set only for exactly one match, yet any non-empty result returns. For
                // example, two customers with the same name stop the search with no payer, and
                // suppliers are not tried.
                if (customers.size() == 1) {
                    recPayRuleParam.setPayerType(ClaimPaymentTypeEnum.CUSTOMER.getValue());
                    recPayRuleParam.setPayer(customers.get(0).get("id"));
                }
                return;
            } else {
                //收款才匹配银行账号
                if (StringUtils.equals("rec", recPayRuleParam.getBusinessType())) {
                    oppunitNameFilter = new QFilter("entry_bank.bankaccount", "=", recPayRuleParam.getOppBankNumber());
                    customers = BaseDataServiceHelper.queryBaseData("bd_customer",
                            recPayRuleParam.getOrg(),
                            enableFilter.copy().and(statusFilter).and(oppunitNameFilter),
                            "id");
                    if (!EmptyUtil.isEmpty(customers)) {
                        if (customers.size() == 1) {
                            recPayRuleParam.setPayerType(ClaimPaymentTypeEnum.CUSTOMER.getValue());
                            recPayRuleParam.setPayer(customers.get(0).get("id"));
                        }
                        return;
                    }
                }
            }
        }

        // Suppliers are searched only when customers were not searched or neither customer search
        // found anything; the name filter is rebuilt because the customer branch may have replaced
        // it.
        if (isSupplier) {
            //供应商
            oppunitNameFilter = new QFilter("name", "=", recPayRuleParam.getName());
            DynamicObjectCollection suppliers = BaseDataServiceHelper.queryBaseData("bd_supplier",
                    recPayRuleParam.getOrg(),
                    enableFilter.copy().and(statusFilter).and(oppunitNameFilter),
                    "id");
            if (!EmptyUtil.isEmpty(suppliers)) {
                if (suppliers.size() == 1) {
                    recPayRuleParam.setPayerType(ClaimPaymentTypeEnum.SUPPLIER.getValue());
                    recPayRuleParam.setPayer(suppliers.get(0).get("id"));
                }
                return;
            } else {
                //收款才匹配银行账号
                if (StringUtils.equals("rec", recPayRuleParam.getBusinessType())) {
                    oppunitNameFilter = new QFilter("entry_bank.bankaccount", "=", recPayRuleParam.getOppBankNumber());
                    suppliers = BaseDataServiceHelper.queryBaseData("bd_supplier",
                            recPayRuleParam.getOrg(),
                            enableFilter.copy().and(statusFilter).and(oppunitNameFilter),
                            "id");
                    if (!EmptyUtil.isEmpty(suppliers)) {
                        if (suppliers.size() == 1) {
                            recPayRuleParam.setPayerType(ClaimPaymentTypeEnum.SUPPLIER.getValue());
                            recPayRuleParam.setPayer(suppliers.get(0).get("id"));
                        }
                    }
                    // For "rec" the method ends here whether or not the bank-account search found
                    // a single supplier.
                    return;
                }
            }
        }

    }

    /**
     * Collects the current user's id, the user's org ids, role ids and enabled user group ids as
     * strings into one list. A bill then passes the filter when any entryentity1 row has a
     * claimtypeid in that list, so a rule can target a user directly or through an org, role or
     * group.
     */
    public static QFilter getAuthorityQfilter() {
        List<String> claimtypeids = new ArrayList<>(100);
        String userId = RequestContext.get().getUserId();
        //用户id
        claimtypeids.add(userId);
        //用户所属组织
        List<Long> orgs = PermissionServiceHelper.getUserOrgs(Long.parseLong(userId));
        // getUserOrgs is checked for null, and each org is skipped when CasHelper.isEmpty reports
        // it empty, before it is added as a string.
        if (orgs != null){
            //用户所属组织-可能有多个
            List<String> userOrgs = new ArrayList<>();
            orgs.forEach(org -> {
               if(!CasHelper.isEmpty(org)){
                   userOrgs.add(String.valueOf(org));
               }
            });
            if(userOrgs.size()>0) {
                claimtypeids.addAll(userOrgs);
            }
        }
        //用户角色
        Set<String> rolesByUsers = PermissionServiceHelper.getRolesByUser(Long.parseLong(userId));
        // Role ids are already strings and go in as they are.
        if (rolesByUsers.size()>0){
            claimtypeids.addAll(rolesByUsers);
        }

        //用户组
        DynamicObject[] userGroups = BusinessDataServiceHelper.load("fbd_usergroup", "id",
                new QFilter[] { new QFilter("entryentity.userfield", "=",Long.parseLong(userId)).and("enable","=","1")});
        if (userGroups!=null&&userGroups.length>0){
            // User group ids are converted from Long to String so they match the other string ids
            // in the same in list.
            List<Long> idList = CasHelper.getIdList(userGroups);
            //long类型转为String
            List<String> idStrList = idList.stream().map(s -> s.toString()).collect(Collectors.toList());
            claimtypeids.addAll(idStrList);
        }
        QFilter qFilter=new QFilter("entryentity1.claimtypeid", "in", claimtypeids);
        return qFilter;
    }

    /**
     * Returns true only when the permission query reports that the user holds permItem on entityId
     * in all orgs; in every other case it returns false, and nothing is written to the cache.
     */
    public static Boolean getCacheUserPermission(Long userId,String appId,String entityId,String permItem) {
        IAppCache cache = AppCache.get("cas..TmcOrgDataHelper");
        String key=userId+"-"+entityId+"-"+permItem;
        cache.remove(key);
        String value = (String) cache.get(key,String.class);
        if(CasHelper.isEmpty(value)){
            if(CasHelper.isNotEmpty(appId)){
                // A non-empty appId is replaced by the id of the app info looked up for it before
                // the permission query.
                appId = (String)AppMetadataCache.getAppInfo(appId).getId();
            }
            HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId,appId,entityId,permItem);
            if(result.hasAllOrgPerm()){
                return true;
            }
        }
        return false;
    }

    /**
     * 当列表存在核心单据号时，点击单据号打开对应的单据
     */
    public static void openCoreBillNo(IFormView iFormView, int rowIndex) {
        // The entry to read depends on the form: cas_recbill uses "entry", every other form
        // "entryentity".
        String entityId = iFormView.getEntityId();
        String entryName = "entryentity";
        if ("cas_recbill".equals(entityId)) {
            entryName = "entry";
        }
        String propertyName = "billno";
        DynamicObject entryRowEntity = iFormView.getModel().getEntryRowEntity(entryName, rowIndex);
        //核心单据类型
        String corebilltype = entryRowEntity.getString("e_corebilltype");
        // If the core bill type has no billno property, clicking does nothing, because the bill
        // cannot be found by number.
        if (EntityMetadataCache.getDataEntityType(corebilltype).getProperty(propertyName) == null) {
            return;
        }
        //核心单据号
        String corebillno = entryRowEntity.getString("e_corebillno");
        QFilter billno = new QFilter(propertyName,"=",corebillno);
        //查询核心单据号的pkid
        DynamicObject[] ids = BusinessDataServiceHelper.load(corebilltype,"id",new QFilter[]{billno});
        // No bill with that number means it was deleted, so a tip is shown instead of opening a
        // form.
        if(ids.length<1){
            iFormView.showTipNotification(ResManager.loadKDString("此核心单据号对应单据已被删除，请检查","RecClaimHelper_0","fi-cas-common"));
            return;
        }
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(corebilltype);
        // If several bills share the number, the first loaded one is opened, in view mode in a new
        // main tab.
        showParameter.setPkId(ids[0].getPkValue());
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.VIEW);
        iFormView.showForm(showParameter);
    }

    /**
     * 校验超额认领，认领单明细金额合计应小于等于未认领金额，否则不允许认领
     * @param dynamicObject
     * @return
     */
    public static String validateAmount(DynamicObject dynamicObject){
        // An empty string means the check passed; a non-empty one is the message to show.
        String valuedateInfo = "";
        //是否允许超额认领
        boolean isExcess = SystemParameterHelper.getParameterBoolean(dynamicObject.getDynamicObject("org").getLong("id"), "cs120");
        // The check runs only when the org's cs120 parameter is false; when it is true,
        // over-claiming is allowed and nothing is queried.
        if(!isExcess){
            String claimNo = dynamicObject.getString("claimno");
            // The notice is found by its billno equal to the claim's claimno and must be partly
            // claimed or claimed; with no such notice the claim passes.
            QFilter claimNoQ = new QFilter("billno", "=", claimNo).and(new QFilter("claimstatus", "in", new String[]{ClaimStatusEnum.PART.getValue(), ClaimStatusEnum.CLAIMED.getValue()}));
            DynamicObject[] colls = BusinessDataServiceHelper.load("cas_claimcenterbill",
                    "id,unclaimamount",
                    new QFilter[]{claimNoQ});
            if (EmptyUtil.isNoEmpty(colls)) {
                DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
                //认领单明细金额合计
                BigDecimal sumact = entryentity.stream().map(dy -> dy.getBigDecimal("e_actamt")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                //认领公告-未认领金额
                BigDecimal unclaimamount = colls[0].getBigDecimal("unclaimamount");
                // The sum of e_actamt over the claim's entries must not exceed the first notice's
                // unclaimamount. For example, 300 + 250 = 550 against 500 fails, while exactly 500
                // passes.
                if(sumact.compareTo(unclaimamount) > 0){
                    valuedateInfo = ResManager.loadKDString("不允许超额认领，即认领单明细的“实收金额”合计，必须小于等于未认领金额",
                            "RecClaimHelper_1", "fi-cas-common");
                }
            }
        }
        return valuedateInfo;
    }

    /**
     * Builds the reversals for deleting a claim. Entries against ar_finarbill with claimcomtrol
     * set are grouped by core bill id and entry id, and each group adds one info whose amount and
     * difference are both the negated sum. For example, entries of 100 and 50 on one core row give
     * -150 for each. Results are appended to the passed list, which is also returned.
     */
    public static List<ClaimCoreInfo> getDelClaimCoreInfo(DynamicObject claim, List<ClaimCoreInfo> claimCoreInfoList){
        DynamicObjectCollection entryentity = claim.getDynamicObjectCollection("entryentity");
        if(EmptyUtil.isNoEmpty(entryentity)){
            List<DynamicObject> entryDtList = entryentity.stream()
                    .filter(o -> StringUtils.equals("ar_finarbill", o.getString("e_corebilltype")) && o.getBoolean("claimcomtrol"))
                    .collect(Collectors.toList());
            Map<String, List<DynamicObject>> claimMap = entryDtList.stream()
                    .filter(k -> StringUtils.isNotEmpty(k.getString("e_corebillid")))
                    .collect(Collectors.groupingBy(o -> o.getString("e_corebillid") + "-"
                            + o.getString("e_corebillentryid")));
            claimMap.forEach((coreId,dtList)->{
                ClaimCoreInfo claimCoreInfo = new ClaimCoreInfo();
                BigDecimal receivableamt = dtList.stream()
                        .map(dy -> dy.getBigDecimal("e_receivableamt"))
                        .reduce(BigDecimal::add)
                        .orElse(BigDecimal.ZERO);
                // The group key is split back into ids: "123-456" gives bill 123 and entry 456,
                // while "123-" splits to just ["123"], leaving the entry id unset.
                String[] split = coreId.split("-");
                if (CasHelper.isNotEmpty(split) && split.length > 0) {
                    claimCoreInfo.setCoreBillId(Long.valueOf(split[0]));
                    if (split.length > 1) {
                        claimCoreInfo.setCoreBillEntryId(Long.valueOf(split[1]));
                    }
                }
                // Dimension and control flag are taken from the group's first entry, so entries in
                // one group are expected to agree on them.
                String claimDimenSion = dtList.get(0).getString("claimdimension");
                boolean claimComtrol = dtList.get(0).getBoolean("claimcomtrol");
                //认领维度
                claimCoreInfo.setClaimDimension(claimDimenSion);
                claimCoreInfo.setClaimComrol(claimComtrol);
                //认领金额
                claimCoreInfo.setRecAmt(receivableamt.negate());
                //认领差异金额
                claimCoreInfo.setRecDiffAmt(receivableamt.negate());
                claimCoreInfoList.add(claimCoreInfo);

            });
        }
        return claimCoreInfoList;
    }


    /**
     * Builds deltas for saving a claim against its stored version dbClaim. Entries against
     * ar_finarbill with a claim dimension are grouped by core bill and entry. Each current group
     * is added with its sum as both amount and difference. With dbClaim, a group only in the
     * stored version is added with a negated difference; a group in both gets current sum minus
     * stored sum. For example, 80 now against 100 stored gives -20.
     */
    public static List<ClaimCoreInfo> getClaimCoreInfo(DynamicObject claim,DynamicObject dbClaim,
                                                       List<ClaimCoreInfo> claimCoreInfoList){
        DynamicObjectCollection entryentity = claim.getDynamicObjectCollection("entryentity");
        // Records which keys the current claim produced, so stored groups can be split into
        // removed ones and changed ones.
        List<String> coreIdStr = new ArrayList<>(10);
        if(EmptyUtil.isNoEmpty(entryentity)){
            List<DynamicObject> entryDtList = entryentity.stream()
                    .filter(o -> StringUtils.equals("ar_finarbill", o.getString("e_corebilltype"))
                            && CasHelper.isNotEmpty(o.getString("claimdimension")))
                    .collect(Collectors.toList());
            Map<String, List<DynamicObject>> claimMap = entryDtList.stream()
                    .filter(k -> StringUtils.isNotEmpty(k.getString("e_corebillid")))
                    .collect(Collectors.groupingBy(o -> o.getString("e_corebillid") + "-"
                            + o.getString("e_corebillentryid")));
            claimMap.forEach((coreId,dtList)->{
               coreIdStr.add(coreId);
               makeClaimCore(claimCoreInfoList,coreId,dtList,false);
            });

        }
        if(null!=dbClaim){
            // The map is built before stored-only groups are added, so it indexes the incoming
            // list plus the current claim's infos; toMap throws if two of them share a key.
            Map<String, ClaimCoreInfo> claimCoreInfoMap = claimCoreInfoList.stream()
                    .collect(Collectors.toMap(o -> o.getCoreBillId()
                                    +"-"+o.getCoreBillEntryId(),
                            Function.identity()));
            DynamicObjectCollection dbEntry = dbClaim.getDynamicObjectCollection("entryentity");
            List<DynamicObject> DbEntryDtList = dbEntry.stream()
                    .filter(o -> StringUtils.equals("ar_finarbill", o.getString("e_corebilltype"))
                            && CasHelper.isNotEmpty(o.getString("claimdimension")))
                    .collect(Collectors.toList());
            if(null!=DbEntryDtList && DbEntryDtList.size()>0){
                Map<String, List<DynamicObject>> claimDbMap = DbEntryDtList.stream()
                        .filter(k -> StringUtils.isNotEmpty(k.getString("e_corebillid")))
                        .collect(Collectors.groupingBy(o -> o.getString("e_corebillid") + "-"
                                + o.getString("e_corebillentryid")));
                claimDbMap.forEach((coreId,dtList)->{
                    // A group present only in the stored claim was removed by this edit, so its
                    // whole amount is released.
                    if(!coreIdStr.contains(coreId)){
                        makeClaimCore(claimCoreInfoList,coreId,dtList,true);
                    }else{
                        ClaimCoreInfo claimCoreInfo = claimCoreInfoMap.get(coreId);
                        BigDecimal dbAmt = dtList.stream()
                                .map(dy -> dy.getBigDecimal("e_receivableamt"))
                                .reduce(BigDecimal::add)
                                .orElse(BigDecimal.ZERO);
                        //认领差异金额
                        BigDecimal diffAmt = claimCoreInfo.getRecAmt().subtract(dbAmt);
                        claimCoreInfo.setRecDiffAmt(diffAmt);
                    }
                });
            }
        }
       return claimCoreInfoList;
    }

    /**
     * Sums e_receivableamt over the group, parses bill and entry ids from the key, and takes
     * dimension and control from the first entry. With diffBool false the difference equals the
     * amount; with true it is negated while the amount stays positive. For example, 100 gives
     * amount 100 and difference -100.
     */
    private static void makeClaimCore(List<ClaimCoreInfo> claimCoreInfoList, String coreId,
                                      List<DynamicObject> dtList,boolean diffBool) {
        ClaimCoreInfo claimCoreInfo = new ClaimCoreInfo();
        BigDecimal receivableamt = dtList.stream()
                .map(dy -> dy.getBigDecimal("e_receivableamt"))
                .reduce(BigDecimal::add)
                .orElse(BigDecimal.ZERO);
        String[] split = coreId.split("-");
        if (CasHelper.isNotEmpty(split) && split.length > 0) {
            claimCoreInfo.setCoreBillId(Long.valueOf(split[0]));
            if (split.length > 1) {
                claimCoreInfo.setCoreBillEntryId(Long.valueOf(split[1]));
            }
        }
        String claimDimenSion = dtList.get(0).getString("claimdimension");
        boolean claimComtrol = dtList.get(0).getBoolean("claimcomtrol");
        //认领维度
        claimCoreInfo.setClaimDimension(claimDimenSion);
        claimCoreInfo.setClaimComrol(claimComtrol);
        //认领金额
        claimCoreInfo.setRecAmt(receivableamt);
        claimCoreInfo.setRecDiffAmt(diffBool?receivableamt.negate():receivableamt);
        claimCoreInfoList.add(claimCoreInfo);
    }

    /**
     * Turns each info into a parameter map and sends them all in one call to the AR write-back
     * service; no call is made when every difference is zero.
     */
    public static void writeBackAmt(List<ClaimCoreInfo> coreInfoList) {
        List<Map<String, Object>> paramList = new ArrayList<>(coreInfoList.size());
        for (ClaimCoreInfo claimCoreInfo : coreInfoList) {
            BigDecimal recDiffAmt = claimCoreInfo.getRecDiffAmt();
            // compareTo treats 0.00 as zero, so unchanged rows are skipped regardless of scale;
            // recDiffAmt must not be null.
            if(BigDecimal.ZERO.compareTo(recDiffAmt)==0){
                continue;
            }
            Map<String, Object> map = new HashMap<>();
            //单据id
            map.put("corebillid", claimCoreInfo.getCoreBillId());
            //明细id
            map.put("corebillentryid", claimCoreInfo.getCoreBillEntryId());
            //认领金额，差异金额
            map.put("recamt",claimCoreInfo.getRecAmt());
            map.put("recdiffamt", claimCoreInfo.getRecDiffAmt());
            map.put("claimdimension", claimCoreInfo.getClaimDimension());
            map.put("claimcomrol", claimCoreInfo.isClaimComrol());
            paramList.add(map);
        }
        if(paramList.size()>0){
            // The full parameter list is logged before the call.
            logger.info("begin ReceiptClaimSetlleService : "+paramList);
            //调用锁定服务
            List<String> msgList =
                    (List<String>)
                            DispatchServiceHelper.invokeBizService("fi", "ar", "ReceiptClaimSetlleService", "writebackFinArBillLockAmt", new Object[]{paramList});
            // Any returned message counts as failure: all messages are joined one per line and
            // thrown as a KDBizException, which stops the caller's operation.
            if (EmptyUtil.isNoEmpty(msgList) && msgList.size()>0) {
                StringBuilder buf=new StringBuilder();
                for (String msg:msgList){
                    buf.append(msg).append('\n');
                }
                throw new KDBizException(buf.toString());
            }
        }

    }
}
