/*
 * Runs the notice-claim operation on the selected records. Inside the transaction, each record is
 * matched against the receipt/payment claim rules. Records whose matched rule entry has a
 * non-blank notification setting are pushed and saved through "pushandsave" on
 * bei_transdetail_cas, and their users are notified. All other records are reported together in
 * one error entry. The success pk list returned by pushandsave is stored in a field, and
 * afterExecuteOperationTransaction writes it into the operation result, so only pushed records
 * count as successful.
 */
package kd.fi.cas.opplugin.recclaim;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.cas.business.recpayrule.api.IRecPayRuleApiService;
import kd.fi.cas.business.recpayrule.api.impl.RecPayRuleApiServiceImpl;
import kd.fi.cas.business.recpayrule.bean.MatchResultBean;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.RecClaimHelper;
import kd.fi.cas.helper.TmcAppCache;
import kd.fi.cas.param.ClaimNoticeMesParam;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.recclaim.RecNoticeClaimValidator;

import org.apache.commons.lang3.StringUtils;

/**
 * 认领工作台—认领公告按钮后续处理
 * 供公告认领调用
 */
public class RecNoticeClaimOp extends AbstractOperationServicePlugIn {
    /**
     * Static cache shared by every instance. Keys are a record id string (holding the notification
     * JSON) and id + "rulesname" (holding the matched rule name), written before pushandsave runs.
     */
    private static final IAppCache cache = TmcAppCache.get("cas","intelrec","claim");
    private static final Log LOGGER = LogFactory.getLog(RecNoticeClaimOp.class);
    /**
     * Replaced only when at least one record matched. If none did, the operation result ends up
     * with this empty list as its success pks.
     */
    private List<Object> successPkIdList = new ArrayList<>(10);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        super.onPreparePropertys(args);
        // Loads these fields onto the data entities before the validator and the transaction step
        // run.
        List<String> lst= args.getFieldKeys();
        lst.add("receredtype");
        lst.add("claimnoticebillno");
        lst.add("debitamount");
        lst.add("creditamount");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new RecNoticeClaimValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        DynamicObject[] dataEntities = args.getDataEntities();
        // 匹配成功
        List<DynamicObject> successIds = new ArrayList<>(10);
        // 匹配失败
        List<DynamicObject> failIds = new ArrayList<>(10);

        // Maps a record id string to its notification JSON. Only matched records with a non-blank
        // setting enter it, and it is the sole input to noticeMessage.
        Map<String, String> ruleNotice = new HashMap<>(16);
        //未认领公告
        Object[] unNoticeIds = Arrays.stream(dataEntities).map(DataEntityBase::getPkValue).toArray();
        //按收付认领规则匹配通知方案
        IRecPayRuleApiService recPayRuleApiService = new RecPayRuleApiServiceImpl();
        // A record with no match result has no bean here, so the loop below sends it to failIds.
        List<MatchResultBean> matchResultBeanList = recPayRuleApiService.matchNoticeClaim(unNoticeIds);
        Set<Object> entryRuleIdSet = matchResultBeanList.stream().map(MatchResultBean::getEntryRuleId).collect(Collectors.toSet());

        // Keyed by record id. If two results share an id, the later one is kept.
        Map<Object, MatchResultBean> matchResultBeanMap = matchResultBeanList.stream().collect(Collectors.toMap(MatchResultBean::getId, e -> e, (v1, v2) -> v2));

        DynamicObjectCollection ruleList = QueryServiceHelper.query("cas_recpayrule",
                "entryentity.id,entryentity.e_savenotifi_TAG",
                new QFilter[]{new QFilter("entryentity.id","in",entryRuleIdSet)});

        // Keyed by rule entry id, so a match result can find its notification column. Duplicate
        // ids keep the last row.
        Map<Object, DynamicObject> ruleMap = ruleList.stream().collect(Collectors.toMap(e -> e.get("entryentity.id"), e -> e, (v1, v2) -> v2));

        for (DynamicObject dataEntity : dataEntities) {
            Object id = dataEntity.getPkValue();
            DynamicObject ruleResult = null;

            MatchResultBean matchResultBean = matchResultBeanMap.get(id);
            // A single space is the rule name used when no match result exists. It is only cached
            // if a rule entry is also found, which needs a match result.
            String ruleName = " ";
            if (matchResultBean != null){
                ruleResult = ruleMap.get(matchResultBean.getEntryRuleId());
                ruleName = matchResultBean.getNewRuleName();
            }
            // 匹配成功
            if (ruleResult != null){
                // A record succeeds only if its entry rule row was found and this string is
                // non-blank. For example, a matched rule with an empty notification still goes to
                // failIds.
                String notify = ruleResult.getString("entryentity.e_savenotifi_TAG");
                // 接收配给人和相关参与人存在内容
                if (StringUtils.isNotBlank(notify)){
                    successIds.add(dataEntity);
                    // The cache is written before pushandsave, so these entries stay even if the
                    // push fails for this record.
                    cache.put(id.toString(),notify);
                    ruleNotice.put(id.toString(),notify);
                    cache.put(id+"rulesname", ruleName);
                }else {
                    // 都为空不算
                    failIds.add(dataEntity);
                }

            }else {
                failIds.add(dataEntity);
            }
        }

        // 匹配成功认领并获取认领单
        if (!successIds.isEmpty()){
            LOGGER.info("pushandsave:{}", successIds);
            // Errors do not throw here. The result's success pks cover only records that were
            // actually pushed.
            OperationResult operationResult=OperateServiceHelper.execOperateWithoutThrow("pushandsave", "bei_transdetail_cas", successIds.stream().map(e->e.get("id")).toArray(),OperateOption.create());
            successPkIdList = operationResult.getSuccessPkIds();
            // 发通知
            LOGGER.info("notice");
            // Notices go out for every record in ruleNotice, whatever the pushandsave result for
            // that record was.
            noticeMessage(ruleNotice);
        }

        StringBuilder recPayRuleFailMessage = new StringBuilder();

        if (!failIds.isEmpty()){
            StringBuilder failIdBuilder = new StringBuilder();
            // Adds one localized line per failed record, naming it by billno.
            failIds.stream().forEach(detail->{
                recPayRuleFailMessage.append(String.format(ResManager.loadKDString(
                                "%s：无法按方案通知认领，可能是未进行规则设置，或未适配到方案。可指定参与认领用户信息后发起通知。\r\n", "ClaimRecWorkbenchList_1",
                                "", new Object[0]),
                            detail.get("billno")));
                failIdBuilder.append(detail.getPkValue()).append(",");
            });

            // One Error-level entry carries the combined message for all failed records and is
            // added to this operation's result.
            OperateErrorInfo errorInfo = new OperateErrorInfo();
            errorInfo.setLevel(ErrorLevel.Error);
            errorInfo.setMessage(recPayRuleFailMessage.toString());
            this.operationResult.addErrorInfo(errorInfo);
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // Overrides the success pks with those from pushandsave. Records that failed rule
        // matching, or failed the push, are therefore not reported as successful.
        operationResult.setSuccessPkIds(successPkIdList);
    }

    /**
     * Builds one user set per record, then counts how many record sets contain each user. Users
     * with the same count are grouped, and each group gets one message whose title shows that
     * count. Example: record A resolves to users {1,2} and record B to {2}. User 1 has count 1 and
     * user 2 has count 2, so two messages are sent: count 1 to {1} and count 2 to {2}.
     */
    private void noticeMessage(Map<String, String> ruleNotice) {
        // 每条记录对应一组通知用户
        List<Set<Long>> ruleList = new ArrayList<>(ruleNotice.size());
        // 所有用户
        Set<Long> allUserId = new HashSet<>();
        for (Map.Entry<String, String> rule : ruleNotice.entrySet()) {
            // 每条记录各自的通知用户
            Map<String,Object> map = SerializationUtils.fromJsonString(rule.getValue(), Map.class);
            List<Long> userGroupids = (List<Long>) map.get("usergroupids");
            List<Long> orgids = (List<Long>) map.get("orgids");
            List<String> roleids = (List<String>) map.get("roleids");
            List<Object> userids = (List<Object>) map.get("userids");
            Set<Long> userIds = new HashSet<>();

            // 获取用户组对应的用户
            if (!EmptyUtil.isEmpty(userGroupids)){
                for (int i = 0; i < userGroupids.size(); i++) {
                    // One query per user group. Only enabled groups contribute users.
                    DynamicObjectCollection query = QueryServiceHelper.query("fbd_usergroup", "entryentity.userfield",
                            new QFilter[]{new QFilter("id", "=", userGroupids.get(i)).and("enable", "=", "1")}, null);
                    List<Long> userIds1 = query.stream().map(o -> o.getLong("entryentity.userfield")).collect(Collectors.toList());
                    userIds.addAll(userIds1);
                }
            }

            // 获取组织对应的用户
            if (!EmptyUtil.isEmpty(orgids)) {
                //取组织及下级组织的所有用户
                List<Long> userIds2 = UserServiceHelper.getAllUsersOfOrg(0, orgids, true, false);
                userIds.addAll(userIds2);
            }

            // 获取角色对应的用户
            if (!EmptyUtil.isEmpty(roleids)) {
                for (int i = 0; i < roleids.size(); i++) {
                    // Role ids are passed as strings, whatever type the JSON gave them.
                    Collection<Long> userIds3 = PermissionServiceHelper.getUsersByRoleID(String.valueOf(roleids.get(i)));
                    userIds.addAll(userIds3);
                }
            }
            // 获取指定的用户
            if (!EmptyUtil.isEmpty(userids)) {
                // Blank entries are dropped. The rest are parsed from their text form, so a
                // non-numeric value throws NumberFormatException.
                Set<Long> collect = userids.stream().filter(EmptyUtil::isNoEmpty).map(u -> Long.valueOf(u.toString())).collect(Collectors.toSet());
                userIds.addAll(collect);
            }
            // Because each record's users are held in a set, a user reached through several
            // sources counts once per record.
            ruleList.add(userIds);
            allUserId.addAll(userIds);
        }

        // 用户id和出现的次数
        Map<Long, Integer> userCount = new HashMap<>(allUserId.size());
        // 次数
        int count = 0;
        for (Long userId : allUserId) {
            // Reset for each user, so the stored count equals the number of records whose set
            // contains that user.
            count = 0;
            for (Set<Long> set : ruleList) {
                if (set.contains(userId)){
                    count ++;
                }
            }
            userCount.put(userId,count);
        }

        Map<Integer,Set<Long>> noticeUsers = new HashMap<>(userCount.size());
        Set<Long> users = null;
        for (Map.Entry<Long, Integer> user : userCount.entrySet()) {
            users =  noticeUsers.get(user.getValue());
            // The first user seen with a given count starts a new set for that count.
            if (EmptyUtil.isEmpty(users)){
                users = new HashSet<>();
            }
            users.add(user.getKey());
            // 按出现次数对用户分组
            noticeUsers.put(user.getValue(),users);
        }

        // 调用发消息接口
        ClaimNoticeMesParam param = null;
        for (Map.Entry<Integer, Set<Long>> notice : noticeUsers.entrySet()) {
            param = new ClaimNoticeMesParam();
            param.setTag(ResManager.loadKDString("收付认领", "RecNoticeClaimOp_1", "fi-cas-opplugin", new Object[0]));
            // The number in the title is the count of records the recipients are named on, not the
            // total number of records.
            param.setTitle(String.format(ResManager.loadKDString("%s笔款项需要认领，请尽快处理", "RecNoticeClaimOp_0", "fi-cas-opplugin", new Object[0]), notice.getKey()));
            param.setContent(ResManager.loadKDString("请进入“资金结算”或“出纳”应用，“收付认领->认领公告”菜单进行处理", "RecNoticeClaimOp_2", "fi-cas-opplugin", new Object[0]));
            param.setUserIds(notice.getValue());
            param.setNoticeType("notice");
            RecClaimHelper.sendNoticeMessage(param);
        }
    }
}
