/*
 * Wraps the platform's business-object push and draw (BOTP) conversion. Before a push it checks
 * that enabled conversion rules, link tables and code rules exist; it then pushes source bills
 * into target bills and opens draw and tracking forms. It also reads and writes link records
 * directly in two places: the target entity's tracker (tc) and link (lk) tables on a business
 * route, and the shared T_BOTP_BillTracker table on the basedata route. Writers build CasBFRow
 * records, and overloads without a DBRoute use DBRouteConst.cas. Table ids come from
 * T_META_EntityInfo lookups, and the relation deletes first collect tracker rows up or down from a
 * bill. Every method is static and the only state is the logger.
 */
package kd.fi.cas.helper;

import java.security.SecureRandom;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.LinkSetElement;
import kd.bos.entity.LinkSetItemElement;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.runtime.BeforeDrawArgs;
import kd.bos.entity.botp.runtime.BeforeDrawOpResult;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.ConvertReport;
import kd.bos.entity.botp.runtime.DrawArgs;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.operate.botp.Push;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cas.consts.CasBFRow;
import kd.fi.cas.consts.DBRouteConst;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.errorcode.EBErrorCode;
import kd.fi.cas.pojo.BotpBackValue;
import kd.fi.cas.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

public class CasBotpHelper {
    /**
     * Written to only for push failures, at error level, and for the draw list filter, at info
     * level.
     */
    private static final Log logger = LogFactory.getLog(CasBotpHelper.class);

    /**
     * Pushes the given bills to targetEntity with an empty rule id, hasRight set to true, default
     * org 0 and a conversion report requested. The array must not be empty, because the source
     * entity number is read from srcBills[0], and all bills are sent under that one entity. Unlike
     * dopushs, this path assigns no bill numbers: the targets come back exactly as the conversion
     * built them, with references loaded.
     */
    public static DynamicObject[] push(DynamicObject[] srcBills, String targetEntity) {
        PushArgs pushArgs = new PushArgs();
        String srcEntityName = srcBills[0].getDataEntityType().getName();
        pushArgs.setSourceEntityNumber(srcEntityName);
        pushArgs.setTargetEntityNumber(targetEntity);
        pushArgs.setHasRight(true);
        pushArgs.setAppId("");
        pushArgs.setDefOrgId(Long.valueOf(0L));
        pushArgs.setRuleId("");
        pushArgs.setBuildConvReport(true);
        // Each selected row carries only the bill id read from the "id" field; no entry ids are
        // set.
        List<ListSelectedRow> selectedRows = new ArrayList(10);
        for (DynamicObject srcBill : srcBills) {
            ListSelectedRow row = new ListSelectedRow(Long.valueOf(srcBill.getLong("id")));
            selectedRows.add(row);
        }
        pushArgs.setSelectedRows(selectedRows);
        ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
        // A failed push is logged and rethrown as a KDBizException. Its message, built by
        // getErrInfo, is the result message plus any bill reports, and its error code is the empty
        // string.
        if (!pushResult.isSuccess()) {
            String errMessage = getErrInfo(pushResult);
            logger.error("CasBotpHelper.push pushresult error:" + errMessage);
            ErrorCode ec = new ErrorCode("", errMessage);
            throw new KDBizException(ec, new Object[0]);
        }
        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(targetEntity);
        // References on the loaded target objects are filled through BusinessDataReader, so
        // referenced data is present on the returned objects.
        List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(new IRefrencedataProvider() {
            @Override
            public void fillReferenceData(Object[] objs, IDataEntityType dType) {
                BusinessDataReader.loadRefence(objs, dType);
            }
        }, targetMainType);
        return targetBillObjs.toArray(new DynamicObject[0]);
    }

    /**
     * Checks that every entry in TargetEntitys can be reached from sourceEntity. It stops at the
     * first target that fails, and later targets are not checked. A null source or an empty array
     * throws KDException before any rule lookup.
     */
    public static void checkpush(String sourceEntity, String[] TargetEntitys) {
        if (sourceEntity == null) {
            ErrorCode ec = new ErrorCode("getBotp", ResManager.loadKDString("源单没有指定！", "CasBotpHelper_0", "fi-cas-common", new Object[0]));
            throw new KDException(ec, new Object[0]);
        }
        if (TargetEntitys.length < 1) {
            ErrorCode ec = new ErrorCode("getBotp", ResManager.loadKDString("目标单没有指定！", "CasBotpHelper_1", "fi-cas-common", new Object[0]));
            throw new KDException(ec, new Object[0]);
        }
        for (int i = 0; i < TargetEntitys.length; i++) {
            checkPushValidity(sourceEntity, TargetEntitys[i]);
        }
    }

    /**
     * Runs three checks in this order: at least one enabled botp_crlist rule from source to
     * target, a link set on the target with at least one item, and a code rule on the target. Each
     * failure throws KDException with its own localized message, so the first unmet condition
     * decides the message.
     */
    private static void checkPushValidity(String sourceEntity, String targetEntity) {
        QFilter[] filter = {new QFilter("sourceentitynumber", "=", sourceEntity), new QFilter("targetentitynumber", "=", targetEntity), new QFilter("enabled", "=", "1")};
        DynamicObject[] rules = BusinessDataServiceHelper.load("botp_crlist", "id", filter);
        if (rules.length < 1) {
            ErrorCode ec = new ErrorCode("getBotp", ResManager.loadKDString("没有符合条件的转换规则！", "CasBotpHelper_2", "fi-cas-common", new Object[0]));
            throw new KDException(ec, new Object[0]);
        }
        LinkSetElement linkSet = EntityMetadataCache.getLinkSet(targetEntity);
        List<LinkSetItemElement> items = linkSet.getItems();
        if (items == null || items.isEmpty()) {
            throw new KDException(new ErrorCode("CASBOTPERROR", ResManager.loadKDString("没有定义lk表，请在目标单据设计页面配置！", "CasBotpHelper_3", "fi-cas-common", new Object[0])), new Object[0]);
        }
        CodeRuleServiceHelper helper = new CodeRuleServiceHelper();
        List<CodeRuleInfo> codeRuleList = helper.getAllCodeRuleByEntity(targetEntity);
        // The code-rule condition passes when the target has at least one code rule or when
        // DevHelper.isDevEnv() is true; only when both fail does the number error below fire.
        if ((codeRuleList != null && codeRuleList.size() != 0) || DevHelper.isDevEnv()) {
            return;
        }
        ErrorCode ec = new ErrorCode("number", ResManager.loadKDString("下游单据没有编码规则不能生成！", "CasBotpHelper_4", "fi-cas-common", new Object[0]));
        throw new KDException(ec, new Object[0]);
    }

    /**
     * The sourceEntity argument is ignored; push(info, TargetEntity) takes the source entity from
     * info's own type.
     */
    @Deprecated
    public static DynamicObject[] push(String sourceEntity, String TargetEntity, DynamicObject info) {
        return push(info, TargetEntity);
    }

    /**
     * Pushes one bill by primary key through dopushs, so the default enabled rule is used and the
     * generated target gets a bill number.
     */
    public static DynamicObject[] push(DynamicObject info, String TargetEntity) {
        String sourceEntity = info.getDataEntityType().getName();
        List<ListSelectedRow> selectedRows = new ArrayList();
        ListSelectedRow row = new ListSelectedRow();
        row.setPrimaryKeyValue(info.getPkValue());
        selectedRows.add(row);
        return dopushs(sourceEntity, TargetEntity, selectedRows);
    }

    /**
     * The text is the result message and a CRLF, then, when any bill reports exist, their list
     * toString and another CRLF. The log line and the exception therefore carry both the summary
     * and the per-bill detail.
     */
    private static String getErrInfo(ConvertOperationResult operationResult) {
        List<SourceBillReport> billReports = operationResult.getBillReports();
        StringBuilder sb = new StringBuilder();
        sb.append(operationResult.getMessage()).append("\r\n");
        if (billReports != null && billReports.size() > 0) {
            sb.append(billReports.toString()).append("\r\n");
        }
        return sb.toString();
    }

    /**
     * Shared by the single and batch pushes. It resolves the rule with getDefaultBotpRule, pushes,
     * loads the targets with references, and then sets "billno" on each target from the code-rule
     * service. When the service returns no number, the method throws outside development. In
     * development the number becomes today's date in yyyy-MM-dd form followed by a random int from
     * 0 to 999999; a draw of 4071 appends "4071", so the suffix length varies.
     */
    private static DynamicObject[] dopushs(String sourceEntity, String targetEntity, List<ListSelectedRow> selectedRows) {
        String ruleId = getDefaultBotpRule(sourceEntity, targetEntity);
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber(sourceEntity);
        args.setTargetEntityNumber(targetEntity);
        args.setRuleId(ruleId);
        args.setSelectedRows(selectedRows);
        ConvertOperationResult operationResult = ConvertServiceHelper.push(args);
        if (!operationResult.isSuccess()) {
            String errMessage = getErrInfo(operationResult);
            logger.error("CasBotpHelper.push pushresult error:" + errMessage);
            ErrorCode ec = new ErrorCode("", errMessage);
            throw new KDBizException(ec, new Object[0]);
        }
        // Reference loading here goes through BusinessDataServiceHelper.loadRefence, while the
        // array push above uses BusinessDataReader.
        IRefrencedataProvider refDataProvider = new IRefrencedataProvider() {
            @Override
            public void fillReferenceData(Object[] dynamicObjects, IDataEntityType dType) {
                BusinessDataServiceHelper.loadRefence(dynamicObjects, dType);
            }
        };
        MainEntityType mainType = MetadataServiceHelper.getDataEntityType(targetEntity);
        List<DynamicObject> dynamicresults = operationResult.loadTargetDataObjects(refDataProvider, mainType);
        // The returned array matches dynamicresults index for index, so targets keep the order the
        // conversion produced.
        DynamicObject[] dataEntities = new DynamicObject[dynamicresults.size()];
        // When the service factory returns no code-rule service, the implementation class is
        // created by name instead.
        ICodeRuleService codeRuleService = (ICodeRuleService) ServiceFactory.getService(ICodeRuleService.class);
        if (codeRuleService == null) {
            codeRuleService = (ICodeRuleService) TypesContainer.createInstance("kd.bos.coderule.service.CodeRuleServiceImp");
        }
        // One SecureRandom serves the whole loop and is drawn from only when a number is missing
        // in development.
        SecureRandom random = new SecureRandom();
        for (int i = 0; i < dynamicresults.size(); i++) {
            dataEntities[i] = dynamicresults.get(i);
            // Numbers are requested one target at a time, keyed by the target entity, the target
            // object and the org id read as a string from "org.id".
            String number = codeRuleService.getNumber(targetEntity,
                    dynamicresults.get(i), dynamicresults.get(i).getString("org.id"));
            // An empty number outside development stops the whole batch with the same message as
            // checkPushValidity; targets earlier in the loop already had their numbers set by
            // then.
            if (StringUtils.isEmpty(number)) {
                if (!DevHelper.isDevEnv()) {
                    ErrorCode ec = new ErrorCode("billNo", ResManager.loadKDString("下游单据没有编码规则不能生成！", "CasBotpHelper_4", "fi-cas-common", new Object[0]));
                    throw new KDBizException(ec, new Object[0]);
                }
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                number = simpleDateFormat.format(new Date());
                number = number + String.valueOf(random.nextInt(1000000));
            }
            dataEntities[i].set("billno", number);
        }
        return dataEntities;
    }

    /**
     * Batch form of push(info, target). The array must not be empty, and the entity of infos[0] is
     * used as the source for every row.
     */
    public static DynamicObject[] pushs(DynamicObject[] infos, String TargetEntity) {
        String sourceEntity = infos[0].getDataEntityType().getName();
        List<ListSelectedRow> selectedRows = new ArrayList(infos.length);
        for (DynamicObject info : infos) {
            ListSelectedRow row = new ListSelectedRow();
            row.setPrimaryKeyValue(info.getPkValue());
            selectedRows.add(row);
        }
        return dopushs(sourceEntity, TargetEntity, selectedRows);
    }

    /**
     * Picks a rule id among the enabled botp_crlist rules for the pair, and throws KDException
     * when there are none.
     */
    private static String getDefaultBotpRule(String sourceEntity, String targetEntity) {
        QFilter[] filter = {new QFilter("sourceentitynumber", "=", sourceEntity), new QFilter("targetentitynumber", "=",
                targetEntity), new QFilter("enabled", "=", "1")};
        DynamicObject[] rules = BusinessDataServiceHelper.load("botp_crlist", "id,defrule", filter);
        if (rules.length < 1) {
            ErrorCode ec = new ErrorCode("getBotp", ResManager.loadKDString("没有符合条件的转换规则！", "CasBotpHelper_2", "fi-cas-common", new Object[0]));
            throw new KDException(ec, new Object[0]);
        }
        // With more than one rule, the first one flagged defrule wins; if none is flagged, the
        // first loaded rule is used. With exactly one rule it is returned without looking at the
        // flag. For example, rules A (unflagged) and B (flagged) give B, while A and C both
        // unflagged give A.
        if (rules.length > 1) {
            for (DynamicObject rule : rules) {
                if (rule.getBoolean("defrule"))
                    return rule.getString("id");
            }
        }
        return rules[0].getString("id");
    }

    /**
     * Opens botp_lookuptracker in a new main tab for one bill. When no linked nodes exist, a tip
     * is shown and no form opens. opeat must not be null, because equals is called on it.
     */
    public static void showParamter(String entitynumber, Long primaryKeyValue, String opeat, IFormView iFormView) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("botp_lookuptracker");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The set only holds primaryKeyValue; it exists to produce the Long[] the tracker service
        // takes.
        HashSet<Long> subEntryIds = new HashSet<>();
        subEntryIds.add(primaryKeyValue);
        String linkNodesJson = null;
        List nodes = null;
        // Only the exact value "lookdown" loads downstream nodes; any other opeat loads upstream
        // nodes.
        if (opeat.equals("lookdown")) {
            nodes = BFTrackerServiceHelper.loadLinkDownNodes(entitynumber, "", (Long[]) subEntryIds.toArray((Object[]) new Long[subEntryIds.size()]));
        } else {
            nodes = BFTrackerServiceHelper.loadLinkUpNodes(entitynumber, "", (Long[]) subEntryIds.toArray((Object[]) new Long[subEntryIds.size()]));
        }
        if (nodes.isEmpty()) {
            iFormView.showTipNotification(ResManager.loadKDString("没有关联数据", "CasBotpHelper_5", "fi-cas-common", new Object[0]));
            return;
        }
        // The node list travels to the tracker form as Base64 under "linknodes", with opeat passed
        // on as "lookuptype".
        linkNodesJson = SerializationUtils.serializeToBase64(nodes);
        showParameter.getCustomParams().put("linknodes", linkNodesJson);
        showParameter.getCustomParams().put("lookuptype", opeat);
        iFormView.showForm(showParameter);
    }

    /**
     * Returns true only when the tracker finds at least one bill of possibleSource upstream of
     * this bill. The primary key must be a Long, because it is cast.
     */
    public static boolean isPushedBy(DynamicObject bill, String possibleSource) {
        String entity = bill.getDataEntityType().getName();
        String sourceBillType = (String) bill.get("sourcebilltype");
        Long pk = (Long) bill.getPkValue();
        Map<String, HashSet<Long>> sourceBills = BFTrackerServiceHelper.findSourceBills(entity, new Long[]{pk});
        HashSet<Long> sourcePks = sourceBills.get(possibleSource);
        if (sourcePks == null || sourcePks.isEmpty())
            return false;
        // A bill whose own "sourcebilltype" field is cdm_drafttradebill answers false even when a
        // link to possibleSource exists.
        if ("cdm_drafttradebill".equals(sourceBillType)) {
            return false;
        }
        return true;
    }

    /**
     * Reads raw T_BOTP_BillTracker rows on the basedata route. With isLinkUp true it matches rows
     * whose target bill is id, so the rows name id's sources. With false it matches rows whose
     * source bill is id, naming id's targets.
     */
    private static List<CasBFRow> getLinkedBill(Long id, boolean isLinkUp) {
        String sql = null;
        List<SqlParameter> params = new ArrayList<>();
        if (isLinkUp) {
            sql = "select FID,FSTABLEID,FSBILLID,FTTABLEID,FTBILLID from T_BOTP_BillTracker  WHERE FTBILLID= ?";
            params.add(new SqlParameter(":FTBILLID", -5, id));
        } else {
            sql = "select FID,FSTABLEID,FSBILLID,FTTABLEID,FTBILLID from T_BOTP_BillTracker  WHERE FSBILLID= ?";
            params.add(new SqlParameter(":FSBILLID", -5, id));
        }
        // The CasBFRow constructor takes (id, source bill, source table, target table, target
        // bill), which differs from the SELECT column order. An id with no tracker rows yields an
        // empty list rather than null.
        ResultSetHandler<List<CasBFRow>> action = new ResultSetHandler<List<CasBFRow>>() {
            @Override
            public List<CasBFRow> handle(ResultSet rs) throws Exception {
                List<CasBFRow> rowIds = new ArrayList<>(10);
                while (rs.next()) {
                    Long id = Long.valueOf(rs.getLong("FID"));
                    Long sTableId = Long.valueOf(rs.getLong("FSTABLEID"));
                    Long sBillId = Long.valueOf(rs.getLong("FSBILLID"));
                    Long tTableId = Long.valueOf(rs.getLong("FTTABLEID"));
                    Long tBillId = Long.valueOf(rs.getLong("FTBILLID"));
                    CasBFRow rowId = new CasBFRow(id, sBillId, sTableId, tTableId, tBillId);
                    rowIds.add(rowId);
                }
                return rowIds;
            }
        };
        // Runs on the basedata route, the same route saveSysRelation inserts into and the tracker
        // deletes remove from.
        List<CasBFRow> rowIds = (List<CasBFRow>) DB.query(DBRoute.basedata, sql, params.toArray(new SqlParameter[params.size()]), action);
        return rowIds;
    }

    /**
     * Lists every bill id linked between the two entities in T_BOTP_BillTracker, as strings:
     * source ids when isSource is true, target ids otherwise. Both keys must have rows in
     * T_META_EntityInfo for the table-id lookups. Duplicates are kept, so a source pushed to two
     * targets of that entity appears twice.
     */
    public static List<String> getIdByLink(final String souTable, final String entTable, final Boolean isSource) {
        Long souTableId = getTableIdByEntityKey(souTable);
        Long entTableId = getTableIdByEntityKey(entTable);
        String sql = "SELECT FSBILLID,FTBILLID FROM T_BOTP_BILLTRACKER WHERE FSTABLEID= ? AND FTTABLEID= ?";
        List<SqlParameter> params = new ArrayList<>();
        params.add(new SqlParameter(":FSTABLEID", -5, souTableId));
        params.add(new SqlParameter(":FTTABLEID", -5, entTableId));
        ResultSetHandler<List<String>> action = new ResultSetHandler<List<String>>() {
            public List<String> handle(ResultSet rs) throws Exception {
                List<String> list = new ArrayList<>(10);
                while (rs.next()) {
                    // isSource is unboxed on every row and must not be null.
                    String column = isSource.booleanValue() ? "FSBILLID" : "FTBILLID";
                    list.add(rs.getString(column));
                }
                return list;
            }
        };
        List<String> listIds = (List<String>) DB.query(DBRoute.basedata, sql, params.toArray(new SqlParameter[params.size()]), action);
        return listIds;
    }

    /**
     * Lists the downstream links of bill id as maps. "id" holds the target bill, "entity" and
     * "sourceEntity" hold values resolved from the table ids, and "sourceBillId" holds the source
     * bill. Each row costs two metadata queries. This is the map shape deleteRation_NewMethod and
     * deleteDBRation read.
     */
    @Deprecated
    public static List<Map<String, Object>> gettargetBill(Long id) {
        List<CasBFRow> list = getLinkedBill(id, false);
        List<Map<String, Object>> result = new ArrayList<>(list.size());
        Map<String, Object> temp = null;
        for (int i = 0; i < list.size(); i++) {
            temp = new HashMap<>();
            temp.put("id", list.get(i).getTbillId());
            temp.put("entity", getEntiKeyByTableId(list.get(i).gettTableId()));
            temp.put("sourceEntity", getEntiKeyByTableId(list.get(i).getsTableId()));
            temp.put("sourceBillId", list.get(i).getsBillid());
            result.add(temp);
        }
        return result;
    }

    /**
     * Maps an entity key to its table id from the first matching T_META_EntityInfo row on the meta
     * route. The key must have a row there; the handler builds a TableDefine only when one
     * matches.
     */
    public static Long getTableIdByEntityKey(final String entityName) {
        SqlParameter[] parameters = new SqlParameter[1];
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append("SELECT FId, FEntityKey, FTableId ");
        sBuilder.append("FROM T_META_EntityInfo ");
        sBuilder.append("WHERE FEntityKey = ? ");
        // The key is bound as a parameter, not concatenated into the SQL text.
        parameters[0] = new SqlParameter(":FEntityKey", 12, entityName);
        ResultSetHandler<TableDefine> action = new ResultSetHandler<TableDefine>() {
            public TableDefine handle(ResultSet rs) throws Exception {
                TableDefine tableDefine = null;
                if (rs.next()) {
                    tableDefine = new TableDefine();
                    tableDefine.setEntityNumber(rs.getString("FId"));
                    tableDefine.setEntityKey(entityName);
                    tableDefine.setTableId(rs.getLong("FTableId"));
                }
                return tableDefine;
            }
        };
        TableDefine tableDefine = (TableDefine) DB.query(DBRoute.meta, sBuilder.toString(), parameters, action);
        return tableDefine.getTableId();
    }

    /**
     * Reverse lookup on T_META_EntityInfo. The value returned is the row's FId column, which the
     * handler stores as the entity number; FEntityKey is read into the define but not returned.
     * Callers store this value under "entity" and "sourceEntity", and later pass it to
     * EntityMetadataCache.getLinkSet. The table id must exist in the table.
     */
    public static String getEntiKeyByTableId(final Long tableId) {
        SqlParameter[] parameters = new SqlParameter[1];
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append("SELECT FId, FEntityKey, FTableId ");
        sBuilder.append("FROM T_META_EntityInfo ");
        sBuilder.append("WHERE FTableId = ? ");
        parameters[0] = new SqlParameter(":FTableId", -5, tableId);
        ResultSetHandler<TableDefine> action = new ResultSetHandler<TableDefine>() {
            public TableDefine handle(ResultSet rs) throws Exception {
                TableDefine tableDefine = null;
                if (rs.next()) {
                    tableDefine = new TableDefine();
                    tableDefine.setEntityNumber(rs.getString("FId"));
                    tableDefine.setEntityKey(rs.getString("FEntityKey"));
                    tableDefine.setTableId(tableId);
                }
                return tableDefine;
            }
        };
        TableDefine tableDefine = (TableDefine) DB.query(DBRoute.meta, sBuilder.toString(), parameters, action);
        return tableDefine.getEntityNumber();
    }

    /**
     * Deletes links of bill Pk in both directions: rows where Pk is the source, gathered through
     * gettargetBill, and rows where Pk is the target. Each removal clears the target's tc and lk
     * rows on the cas route and the matching T_BOTP_BillTracker row. Pk must be a Long.
     */
    public static void deleteRation(Object Pk, String... entityKeys) {
        List<Map<String, Object>> relations = new ArrayList<>();
        List<Map<String, Object>> target = gettargetBill((Long) Pk);
        relations.addAll(target);
        List<CasBFRow> list = getLinkedBill((Long) Pk, true);
        List<Map<String, Object>> source = new ArrayList<>(list.size());
        // Upstream rows are mapped exactly as in gettargetBill, so "id" is always the target bill
        // of the link; for these rows that target is Pk itself.
        for (int i = 0; i < list.size(); i++) {
            Map<String, Object> temp = new HashMap<>();
            temp.put("id", list.get(i).getTbillId());
            temp.put("entity", getEntiKeyByTableId(list.get(i).gettTableId()));
            temp.put("sourceEntity", getEntiKeyByTableId(list.get(i).getsTableId()));
            temp.put("sourceBillId", list.get(i).getsBillid());
            source.add(temp);
        }
        relations.addAll(source);
        // With no entityKeys, every collected relation is removed. Otherwise a relation is removed
        // when its "entity" or "sourceEntity" value equals one of the keys.
        if (entityKeys.length == 0) {
            for (int j = 0; j < relations.size(); j++)
                deleteRation_NewMethod(relations.get(j));
        } else {
            // Keys form the outer loop, so a relation matching two keys is passed to
            // deleteRation_NewMethod once for each key.
            for (int i = 0; i < entityKeys.length; i++) {
                for (int j = 0; j < relations.size(); j++) {
                    String entityKey = (String) ((Map) relations.get(j)).get("entity");
                    String sourceEntityKey = (String) ((Map) relations.get(j)).get("sourceEntity");
                    if (!entityKey.equals(entityKeys[i]) && !sourceEntityKey.equals(entityKeys[i]))
                        continue;
                    deleteRation_NewMethod(relations.get(j));
                }
            }
        }
    }


    /**
     * Runs the relation delete on the cas route.
     */
    private static void deleteRation_NewMethod(Map<String, Object> map) {
        deleteRation_NewMethod(DBRouteConst.cas, map);
    }

    /**
     * Deletes one relation using the link set of its "entity" value, which is the target side. tc
     * is that link set's tracker table, and lk is the table of its first item. The business rows
     * are removed first on dbRoute; the T_BOTP_BillTracker row is then removed on basedata inside
     * TX.requiresNew. A link set with no items throws KDException naming the entity.
     */
    private static void deleteRation_NewMethod(DBRoute dbRoute, Map<String, Object> map) {
        String entityKey = (String) map.get("entity");
        LinkSetElement linkSet = EntityMetadataCache.getLinkSet(entityKey);
        String tc = linkSet.getTrackerTable();
        String lk = null;
        List<LinkSetItemElement> items = linkSet.getItems();
        if (items == null || items.size() <= 0) {
            throw new KDException(new ErrorCode("CASBOTPERROR", String.format(ResManager.loadKDString("%s没有定义lk表，请在目标单据设计页面配置。", "CasBotpHelper_6", "fi-cas-common", new Object[0]), new Object[]{entityKey})), new Object[0]);
        }
        // The first link-set item is taken here, while saveRelation looks for the item whose
        // parent entity key matches the target.
        lk = items.get(0).getTableName();
        deleteDBRation(dbRoute, map, tc, lk);
        // The handle is closed in finally. When the delete failed, a close error is attached to
        // that failure as suppressed, so the original exception is the one rethrown.
        TXHandle h = TX.requiresNew();
        Throwable error = null;
        try {
            deleteRation(map);
        } catch (Throwable ex) {
            error = ex;
            throw ex;
        } finally {
            if (h != null)
                if (error != null) {
                    try {
                        h.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                } else {
                    h.close();
                }
        }
    }

    /**
     * Runs deleteDBRation on the cas route.
     */
    private static void deleteCasRation(Map<String, Object> map, String tc, String lk) {
        deleteDBRation(DBRouteConst.cas, map, tc, lk);
    }

    /**
     * Removes tc rows with FSBillId equal to the source bill and FTId equal to the target bill,
     * then lk rows with FSBillId equal to the source bill and FId equal to the target bill. Both
     * ids are cast to Long from the map keys "sourceBillId" and "id". Table names are concatenated
     * into the SQL text, while the ids are bound as parameters.
     */
    private static void deleteDBRation(DBRoute dbRoute, Map<String, Object> map, String tc, String lk) {
        Long FSBillId = (Long) map.get("sourceBillId");
        Long FTBILLID = (Long) map.get("id");
        String sBuilder_tc = "";
        List<SqlParameter> params_tc = new ArrayList<>();
        sBuilder_tc = "delete from  " + tc + " where FSBillId= ? and FTId= ?";
        params_tc.add(new SqlParameter(":FSBillId", -5, FSBillId));
        params_tc.add(new SqlParameter(":FTId", -5, FTBILLID));
        DB.execute(dbRoute, sBuilder_tc, params_tc.toArray(new SqlParameter[params_tc.size()]));
        String sBuilder_lk = "";
        List<SqlParameter> params_lk = new ArrayList<>();
        sBuilder_lk = "delete from  " + lk + " where FSBillId= ? and FId= ?";
        params_lk.add(new SqlParameter(":FSBillId", -5, FSBillId));
        params_lk.add(new SqlParameter(":FId", -5, FTBILLID));
        DB.execute(dbRoute, sBuilder_lk, params_lk.toArray(new SqlParameter[params_lk.size()]));
    }

    /**
     * Removes the T_BOTP_BillTracker rows for one source/target pair on basedata. Here it runs
     * inside the new transaction that deleteRation_NewMethod opens.
     */
    private static void deleteRation(Map<String, Object> map) {
        Long FSBillId = (Long) map.get("sourceBillId");
        Long FTBILLID = (Long) map.get("id");
        String sBuilder = "";
        List<SqlParameter> params = new ArrayList<>();
        sBuilder = "delete from T_BOTP_BillTracker where FSBillId= ? and FTBillId= ?";
        params.add(new SqlParameter(":FSBillId", -5, FSBillId));
        params.add(new SqlParameter(":FTBillId", -5, FTBILLID));
        DB.execute(DBRoute.basedata, sBuilder, params.toArray(new SqlParameter[params.size()]));
    }

    /**
     * Public form that clears business tables on the cas route.
     */
    public static void deleteRation(String FSEntityKey, Long[] FSBillIds, Long FTBILLID) {
        deleteRation(DBRouteConst.cas, FSEntityKey, FSBillIds, FTBILLID);
    }

    /**
     * Deletes the links of bill FTBILLID that have FSEntityKey on either side, collected both as
     * target (upstream) and as source (downstream). With FSBillIds null or empty, every such
     * relation goes; otherwise only relations whose "sourceBillId" is listed. For example,
     * FSBillIds {5} removes 5→FTBILLID and keeps 6→FTBILLID; downstream rows have FTBILLID as
     * their source, so they match only when FTBILLID itself is listed.
     */
    public static void deleteRation(DBRoute dbRoute, String FSEntityKey, Long[] FSBillIds, Long FTBILLID) {
        if (FSEntityKey == null || FSEntityKey.length() < 1)
            return;
        List<Map<String, Object>> relations = new ArrayList<>(0);
        List<CasBFRow> list = getLinkedBill(FTBILLID, true);
        // Downstream rows are appended to the upstream list, giving a single list in that order.
        list.addAll(getLinkedBill(FTBILLID, false));
        List<Map<String, Object>> source = new ArrayList<>(list.size());
        for (int i = 0; i < list.size(); i++) {
            Map<String, Object> temp = new HashMap<>();
            temp.put("id", list.get(i).getTbillId());
            temp.put("entity", getEntiKeyByTableId(list.get(i).gettTableId()));
            temp.put("sourceEntity", getEntiKeyByTableId(list.get(i).getsTableId()));
            temp.put("sourceBillId", list.get(i).getsBillid());
            source.add(temp);
        }
        relations.addAll(source);
        for (int j = 0; j < relations.size(); j++) {
            Map<String, Object> relation = relations.get(j);
            String entityKey = (String) relation.get("entity");
            String sourceEntityKey = (String) relation.get("sourceEntity");
            if (!entityKey.equals(FSEntityKey) && !sourceEntityKey.equals(FSEntityKey))
                continue;
            if (FSBillIds == null || FSBillIds.length < 1) {
                deleteRation_NewMethod(dbRoute, relation);
                continue;
            }
            // Arrays.asList(...).contains compares with Long.equals, so ids match by value, not by
            // reference.
            if (Arrays.asList(FSBillIds).contains(relation.get("sourceBillId")))
                deleteRation_NewMethod(dbRoute, relation);
        }
    }

    /**
     * Uses the same filter as the overload above, but collects links in one direction only. With
     * isLinkUp true it takes links where FTBILLID is the target; with false, links where it is the
     * source.
     */
    public static void deleteRation(DBRoute dbRoute, String FSEntityKey, Long[] FSBillIds, Long FTBILLID, boolean isLinkUp) {
        if (FSEntityKey == null || FSEntityKey.length() < 1)
            return;
        List<Map<String, Object>> relations = new ArrayList<>(0);
        List<CasBFRow> list = getLinkedBill(FTBILLID, isLinkUp);
        List<Map<String, Object>> source = new ArrayList<>(list.size());
        for (int i = 0; i < list.size(); i++) {
            Map<String, Object> temp = new HashMap<>();
            temp.put("id", list.get(i).getTbillId());
            temp.put("entity", getEntiKeyByTableId(list.get(i).gettTableId()));
            temp.put("sourceEntity", getEntiKeyByTableId(list.get(i).getsTableId()));
            temp.put("sourceBillId", list.get(i).getsBillid());
            source.add(temp);
        }
        relations.addAll(source);
        for (int j = 0; j < relations.size(); j++) {
            Map<String, Object> relation = relations.get(j);
            String entityKey = (String) relation.get("entity");
            String sourceEntityKey = (String) relation.get("sourceEntity");
            if (!entityKey.equals(FSEntityKey) && !sourceEntityKey.equals(FSEntityKey))
                continue;
            if (FSBillIds == null || FSBillIds.length < 1) {
                deleteRation_NewMethod(dbRoute, relation);
                continue;
            }
            if (Arrays.asList(FSBillIds).contains(relation.get("sourceBillId")))
                deleteRation_NewMethod(dbRoute, relation);
        }
    }

    /**
     * Writes one link per target, one target at a time, so a failure stops the loop with earlier
     * targets already linked.
     */
    public static void saveRelation(DynamicObject[] targetBills) {
        for (DynamicObject targetBill : targetBills)
            saveRelation(targetBill);
    }

    /**
     * The source is read from the target's own "sourcebilltype" and "sourcebillid" fields. The
     * write goes to the cas route through the four-argument overload. The target's primary key
     * must be a Long.
     */
    public static void saveRelation(DynamicObject targetBill) {
        String sourceKey = targetBill.getString("sourcebilltype");
        Long sourcePk = Long.valueOf(targetBill.getLong("sourcebillid"));
        String targetKey = targetBill.getDataEntityType().getName();
        Long targetPk = (Long) targetBill.getPkValue();
        saveRelation(sourceKey, sourcePk, targetKey, targetPk);
    }

    /**
     * Links two loaded bills; entity keys come from their types, and primary keys are cast to
     * Long.
     */
    public static void saveRelation(DBRoute targetDbRoute, DynamicObject sourceBill, DynamicObject targetBill) {
        String sourceKey = sourceBill.getDataEntityType().getName();
        Long sourcePk = (Long) sourceBill.getPkValue();
        String targetKey = targetBill.getDataEntityType().getName();
        Long targetPk = (Long) targetBill.getPkValue();
        saveRelation(targetDbRoute, sourceKey, sourcePk, targetKey, targetPk);
    }

    /**
     * Links two bills on the cas route.
     */
    public static void saveRelation(DynamicObject sourceBill, DynamicObject targetBill) {
        saveRelation(DBRouteConst.cas, sourceBill, targetBill);
    }

    /**
     * Links several sources to one target. The source key is taken from the last bill iterated, so
     * the collection must not be empty and all sources must share one entity.
     */
    public static void saveRelation(Collection<DynamicObject> sourceBills, DynamicObject targetBill) {
        List<Long> sourcePks = new ArrayList<>(sourceBills.size());
        String sourceKey = null;
        for (DynamicObject sourceBill : sourceBills) {
            sourcePks.add((Long) sourceBill.getPkValue());
            sourceKey = sourceBill.getDataEntityType().getName();
        }
        String targetKey = targetBill.getDataEntityType().getName();
        saveRelation(sourceKey, sourcePks, targetKey, (Long) targetBill.getPkValue());
    }

    /**
     * Builds one CasBFRow per source pk, each with a new global id, all pointing at targetPk, and
     * writes them on the cas route. Table ids are looked up once for the whole batch.
     */
    public static void saveRelation(String sourceEntityKey, Collection<Long> sourcePks, String targetEntityKey, Long targetPk) {
        Long sourceTableId = getTableIdByEntityKey(sourceEntityKey);
        Long targetTableId = getTableIdByEntityKey(targetEntityKey);
        List<CasBFRow> rows = new ArrayList<>(sourcePks.size());
        for (Long sourcePk : sourcePks) {
            long pk = DBServiceHelper.genGlobalLongId();
            CasBFRow row = new CasBFRow(Long.valueOf(pk), sourcePk, sourceTableId, targetTableId, targetPk);
            rows.add(row);
        }
        saveRelation(rows, targetEntityKey);
    }

    /**
     * Same as the overload above, but the business tables are written on targetDBRoute.
     */
    public static void saveRelation(DBRoute targetDBRoute, String sourceEntityKey, Collection<Long> sourcePks, String targetEntityKey, Long targetPk) {
        Long sourceTableId = getTableIdByEntityKey(sourceEntityKey);
        Long targetTableId = getTableIdByEntityKey(targetEntityKey);
        List<CasBFRow> rows = new ArrayList<>(sourcePks.size());
        for (Long sourcePk : sourcePks) {
            long pk = DBServiceHelper.genGlobalLongId();
            CasBFRow row = new CasBFRow(Long.valueOf(pk), sourcePk, sourceTableId, targetTableId, targetPk);
            rows.add(row);
        }
        saveRelation(targetDBRoute, rows, targetEntityKey);
    }

    /**
     * Links one source to several targets on the cas route.
     */
    public static void saveRelation(String sourceEntityKey, Long sourcePk, String targetEntityKey, Collection<Long> targetPks) {
        saveRelation(DBRouteConst.cas, sourceEntityKey, sourcePk, targetEntityKey, targetPks);
    }

    /**
     * Builds one CasBFRow per target pk, each with a new global id and all from sourcePk. An empty
     * collection still runs the two table-id lookups before writing nothing.
     */
    public static void saveRelation(DBRoute targetDBRoute, String sourceEntityKey, Long sourcePk, String targetEntityKey, Collection<Long> targetPks) {
        Long sourceTableId = getTableIdByEntityKey(sourceEntityKey);
        Long targetTableId = getTableIdByEntityKey(targetEntityKey);
        List<CasBFRow> rows = new ArrayList<>(targetPks.size());
        for (Long targetPk : targetPks) {
            long pk = DBServiceHelper.genGlobalLongId();
            CasBFRow row = new CasBFRow(Long.valueOf(pk), sourcePk, sourceTableId, targetTableId, targetPk);
            rows.add(row);
        }
        saveRelation(targetDBRoute, rows, targetEntityKey);
    }

    /**
     * Each pair is (source id, target id): getKey is the source and getValue the target. All pairs
     * share the two entities given, and the rows are written on the cas route.
     */
    public static void batchSaveRelation(String sourceEntityKey, String targetEntityKey, List<Pair<Long, Long>> srcTarIds) {
        Long sourceTableId = getTableIdByEntityKey(sourceEntityKey);
        Long targetTableId = getTableIdByEntityKey(targetEntityKey);
        List<CasBFRow> rows = new ArrayList<>(srcTarIds.size());
        for (Pair<Long, Long> srcTarId : srcTarIds) {
            long pk = DBServiceHelper.genGlobalLongId();
            CasBFRow row = new CasBFRow(Long.valueOf(pk), srcTarId.getKey(), sourceTableId, targetTableId, srcTarId.getValue());
            rows.add(row);
        }
        saveRelation(rows, targetEntityKey);
    }

    /**
     * Same as the overload above, but the business tables are written on targetDBRoute.
     */
    public static void batchSaveRelation(DBRoute targetDBRoute, String sourceEntityKey, String targetEntityKey, List<Pair<Long, Long>> srcTarIds) {
        Long sourceTableId = getTableIdByEntityKey(sourceEntityKey);
        Long targetTableId = getTableIdByEntityKey(targetEntityKey);
        List<CasBFRow> rows = new ArrayList<>(srcTarIds.size());
        for (Pair<Long, Long> srcTarId : srcTarIds) {
            long pk = DBServiceHelper.genGlobalLongId();
            CasBFRow row = new CasBFRow(Long.valueOf(pk), srcTarId.getKey(), sourceTableId, targetTableId, srcTarId.getValue());
            rows.add(row);
        }
        saveRelation(targetDBRoute, rows, targetEntityKey);
    }

    /**
     * Writes the rows on the cas route.
     */
    public static void saveRelation(List<CasBFRow> rows, String targetEntityKey) {
        saveRelation(DBRouteConst.cas, rows, targetEntityKey);
    }

    /**
     * Central writer for a list of links. tc is the target link set's tracker table. Business rows
     * go to tc and lk on targetDBRoute first; T_BOTP_BillTracker rows are then inserted on
     * basedata inside TX.requiresNew. Every row must target targetEntityKey, because a single pair
     * of tables is used for the whole list.
     */
    public static void saveRelation(DBRoute targetDBRoute, List<CasBFRow> rows, String targetEntityKey) {
        LinkSetElement linkSet = EntityMetadataCache.getLinkSet(targetEntityKey);
        String tc = linkSet.getTrackerTable();
        String lk = null;
        for (LinkSetItemElement linkEntry : linkSet.getItems()) {
            // lk is the first link-set item whose parent entity key equals targetEntityKey,
            // compared without regard to case. When no item matches, KDException names the entity.
            if (kd.bos.dataentity.utils.StringUtils.equalsIgnoreCase(linkEntry.getParentEntityKey(), targetEntityKey)) {
                lk = linkEntry.getTableName();
                break;
            }
        }
        if (lk == null) {
            throw new KDException(new ErrorCode("CAS_BOTP_ERROR", String.format(ResManager.loadKDString("%s没有定义lk表，请在目标单据设计页面配置。", "CasBotpHelper_6", "fi-cas-common", new Object[0]), new Object[]{targetEntityKey})), new Object[0]);
        }
        saveBizRelation(targetDBRoute, rows, tc, lk);
        // The handle is closed in finally. When the insert failed, a close error is attached to
        // that failure as suppressed.
        TXHandle h = TX.requiresNew();
        Throwable error = null;
        try {
            saveSysRelation(rows);
        } catch (Throwable ex) {
            error = ex;
            throw ex;
        } finally {
            if (h != null)
                if (error != null) {
                    try {
                        h.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                } else {
                    h.close();
                }
        }
    }

    /**
     * Writes a single link on the cas route.
     */
    public static void saveRelation(String sourceEntityKey, Long sourcePk, String targetEntityKey, Long targetPk) {
        saveRelation(DBRouteConst.cas, sourceEntityKey, sourcePk, targetEntityKey, targetPk);
    }

    /**
     * Wraps targetPk in a singleton list for the collection overload.
     */
    public static void saveRelation(DBRoute targetDBRoute, String sourceEntityKey, Long sourcePk, String targetEntityKey, Long targetPk) {
        saveRelation(targetDBRoute, sourceEntityKey, sourcePk, targetEntityKey, Collections.singletonList(targetPk));
    }

    /**
     * Removes only the T_BOTP_BillTracker rows for the pair on basedata; the tc and lk tables are
     * not touched.
     */
    public static void deleteRation(Long sourceBillId, Long id) {
        String sBuilder = "";
        List<SqlParameter> params = new ArrayList<>();
        sBuilder = "delete from T_BOTP_BillTracker where FSBillId= ? and FTBillId= ?";
        params.add(new SqlParameter(":FSBillId", -5, sourceBillId));
        params.add(new SqlParameter(":FTBillId", -5, id));
        DB.execute(DBRoute.basedata, sBuilder, params.toArray(new SqlParameter[params.size()]));
    }

    /**
     * Batch-inserts into T_BOTP_BillTracker on basedata, one row per CasBFRow, reusing each row's
     * id as FID. FCREATETIME is a new Date taken per row.
     */
    private static void saveSysRelation(List<CasBFRow> rows) {
        List<Object[]> batchParameters = new ArrayList<>(rows.size());
        List<SqlParameter> params = new ArrayList<>(10);
        for (CasBFRow row : rows) {
            // The params list is cleared and reused for each row; toArray copies its current
            // contents into a fresh array before the next clear.
            params.clear();
            params.add(new SqlParameter(":FID", -5, row.getId()));
            params.add(new SqlParameter(":FSTABLEID", -5, row.getsTableId()));
            params.add(new SqlParameter(":FSBILLID", -5, row.getsBillid()));
            params.add(new SqlParameter(":FTTABLEID", -5, row.gettTableId()));
            params.add(new SqlParameter(":FTBILLID", -5, row.getTbillId()));
            params.add(new SqlParameter(":FCREATETIME", 91, new Date()));
            batchParameters.add(params.toArray(new SqlParameter[params.size()]));
        }
        String sBuilder = "INSERT INTO T_BOTP_BillTracker (FID, FSTABLEID, FSBILLID, FTTABLEID, FTBILLID, FCREATETIME) VALUES (?, ?, ?, ?, ?, ?)";
        DB.executeBatch(DBRoute.basedata, sBuilder, batchParameters);
    }

    /**
     * Batches three statements over the same rows on dbRoute: an insert into tc, a delete of
     * matching lk rows, and an insert into lk.
     */
    private static void saveBizRelation(DBRoute dbRoute, List<CasBFRow> rows, String tc, String lk) {
        List<Object[]> tcBatchParameters = new ArrayList<>(rows.size());
        List<Object[]> lkBatchParameters = new ArrayList<>(rows.size());
        List<Object[]> deleteBatchParameters = new ArrayList<>(rows.size());
        List<SqlParameter> params_tc = new ArrayList<>(10);
        List<SqlParameter> params_lk = new ArrayList<>(10);
        List<SqlParameter> delParams_lk = new ArrayList<>(10);
        for (CasBFRow row : rows) {
            params_tc.clear();
            params_lk.clear();
            delParams_lk.clear();
            // Each row draws two new global ids: one for the tc FID and one for the lk FPKId. The
            // tc FID differs from the CasBFRow id used in T_BOTP_BillTracker.
            Long id_tc = Long.valueOf(DBServiceHelper.genGlobalLongId());
            Long FTBillId = row.getTbillId();
            Long FTTableId = row.gettTableId();
            Long FTId = row.getTbillId();
            Long FSBillId = row.getsBillid();
            Long FSTableId = row.getsTableId();
            Long FSId = row.getsBillid();
            params_tc.add(new SqlParameter(":FID", -5, id_tc));
            params_tc.add(new SqlParameter(":FTBillId", -5, FTBillId));
            params_tc.add(new SqlParameter(":FTTableId", -5, FTTableId));
            params_tc.add(new SqlParameter(":FTId", -5, FTId));
            params_tc.add(new SqlParameter(":FSBillId", -5, FSBillId));
            params_tc.add(new SqlParameter(":FSTableId", -5, FSTableId));
            params_tc.add(new SqlParameter(":FSId", -5, FSId));
            tcBatchParameters.add(params_tc.toArray(new SqlParameter[params_tc.size()]));
            Long id_lk = Long.valueOf(DBServiceHelper.genGlobalLongId());
            params_lk.add(new SqlParameter(":FId", -5, FTId));
            params_lk.add(new SqlParameter(":FPKId", -5, id_lk));
            params_lk.add(new SqlParameter(":FSeq", 4, Integer.valueOf(1)));
            params_lk.add(new SqlParameter(":FSTableId", -5, FSTableId));
            params_lk.add(new SqlParameter(":FSBillId", -5, FSBillId));
            params_lk.add(new SqlParameter(":FSId", -5, FSBillId));
            lkBatchParameters.add(params_lk.toArray(new SqlParameter[params_lk.size()]));
            delParams_lk.add(new SqlParameter(":FId", -5, FTId));
            delParams_lk.add(new SqlParameter(":FSTableId", -5, FSTableId));
            delParams_lk.add(new SqlParameter(":FSBillId", -5, FSBillId));
            delParams_lk.add(new SqlParameter(":FSId", -5, FSBillId));
            deleteBatchParameters.add(delParams_lk.toArray(new SqlParameter[delParams_lk.size()]));
        }
        // In tc, FTBillId and FTId both hold the target bill id, and FSBillId and FSId both hold
        // the source bill id.
        String sBuilder_tc = "INSERT INTO " + tc + " (FID, FTBillId, FTTableId,FTId,FSBillId,FSTableId,FSId) VALUES (?, ?,?,?, ?,?,?)";
        DB.executeBatch(dbRoute, sBuilder_tc, tcBatchParameters);
        // The delete matches on the same four values the lk insert writes, so saving the same link
        // again leaves one lk row; the tc insert above adds another row each time.
        String delete_lk = "delete from  " + lk + " where  FId= ? and FSTableId=? and FSBillId=? and FSId=?";
        DB.executeBatch(dbRoute, delete_lk, deleteBatchParameters);
        String sBuilder_lk = "INSERT INTO " + lk + " (FId, FPKId, FSeq,FSTableId,FSBillId,FSId) VALUES (?, ?,?,?, ?,?)";
        DB.executeBatch(dbRoute, sBuilder_lk, lkBatchParameters);
    }

    /**
     * Returns the ids of srcEntityKey bills upstream of one target bill, or null when the tracker
     * reports none of that entity. srcEntityKey must not be null, because equals is called on it.
     */
    public static Set<Long> getSrcBillByDestBill(Long destBillId, String destEntityKey, String srcEntityKey) {
        Map<String, HashSet<Long>> srcBills = BFTrackerServiceHelper.
                findSourceBills(destEntityKey, new Long[]{destBillId});
        Set<Map.Entry<String, HashSet<Long>>> entrySet = srcBills.entrySet();
        for (Map.Entry<String, HashSet<Long>> entry : entrySet) {
            String key = entry.getKey();
            HashSet<Long> value = entry.getValue();
            if (srcEntityKey.equals(key)) {
                return value;
            }
        }
        return null;
    }

    /**
     * 目标单据反查源单
     */
    public static Map<Long, Set<Long>> batchGetSrcBillByDestBill(Long[] destBillIds, String destEntityKey, String srcEntityKey) {
        // Makes one tracker call per id. An id with no source of that entity maps to null. Input
        // that EmptyUtil reports empty gives an empty map.
        if (EmptyUtil.isEmpty(destBillIds)) {
            return new HashMap<>(0);
        }
        Map<Long, Set<Long>> map = new HashMap<>(destBillIds.length);
        for (Long destBillId : destBillIds) {
            Set<Long> srcIds = getSrcBillByDestBill(destBillId, destEntityKey, srcEntityKey);
            map.put(destBillId, srcIds);
        }
        return map;
    }

    /**
     * Only checks that an enabled rule exists for each target; unlike checkPushValidity, it does
     * not check link tables or code rules. Null or empty targets pass without any lookup.
     */
    public static void checkPushRule(String sourcebill, String[] targetEntitys) {
        if ((null == targetEntitys) || (targetEntitys.length == 0)) {
            return;
        }
        EBErrorCode ebErrorCode = new EBErrorCode();
        for (String targetEntity : targetEntitys) {
            QFilter[] filter = {new QFilter("sourceentitynumber", "=", sourcebill), new QFilter("targetentitynumber", "=",
                    targetEntity), new QFilter("enabled", "=", "1")};
            DynamicObject[] rules = BusinessDataServiceHelper.load("botp_crlist", "id", filter);
            if (rules.length < 1) {
                // A missing rule to ar_finarbill throws KDException with the AR-specific code; any
                // other target throws KDBizException with the general code.
                if ("ar_finarbill".equals(targetEntity)) {
                    throw new KDException(ebErrorCode.PUSH_NO_AR(), new Object[0]);
                }
                throw new KDBizException(ebErrorCode.PUSH_NO(), new Object[0]);
            }
        }
    }


    /**
     * Runs the same three checks as checkPushValidity for one target. A non-empty msg replaces the
     * default "no matching rule" text.
     */
    public static void checkPushMsg(String sourceEntity, String targetEntity, String msg) {
        QFilter[] filter = {new QFilter("sourceentitynumber", "=", sourceEntity), new QFilter("targetentitynumber", "=",
                targetEntity), new QFilter("enabled", "=", "1")};
        DynamicObject[] rules = BusinessDataServiceHelper.load("botp_crlist", "id", filter);
        if (rules.length < 1) {
            ErrorCode ec = new ErrorCode("getBotp", CasHelper.isEmpty(msg) ?
                    ResManager.loadKDString("没有符合条件的转换规则！", "CasBotpHelper_2", "fi-cas-common",
                            new Object[0]) : msg);
            throw new KDException(ec, new Object[0]);
        }

        // An empty link set fails with the same message used in checkPushValidity.
        LinkSetElement linkSet = EntityMetadataCache.getLinkSet(targetEntity);
        List<LinkSetItemElement> items = linkSet.getItems();
        if (items == null || items.isEmpty()) {
            throw new KDException(new ErrorCode("CASBOTPERROR",
                    ResManager.loadKDString("没有定义lk表，请在目标单据设计页面配置！", "CasBotpHelper_3", "fi-cas-common", new Object[0])), new Object[0]);
        }
        CodeRuleServiceHelper helper = new CodeRuleServiceHelper();
        List<CodeRuleInfo> codeRuleList = helper.getAllCodeRuleByEntity(targetEntity);
        // Outside development, a target without code rules throws; in development the check is
        // skipped.
        if (codeRuleList == null || codeRuleList.size() == 0) {
            if (!DevHelper.isDevEnv()) {
                ErrorCode ec = new ErrorCode("number",
                        ResManager.loadKDString("下游单据没有编码规则不能生成！", "CasBotpHelper_4", "fi-cas-common", new Object[0]));
                throw new KDException(ec, new Object[0]);
            }
        }
    }

    /**
     * Returns true when the tracker finds at least one targetEntity bill downstream of any of the
     * ids in sourceBill.
     */
    public static boolean isFindTargetBill(String sourceEntity, String targetEntity, Long[] sourceBill) {
        Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills(sourceEntity, sourceBill);
        if (!CasHelper.isEmpty(targetBills) && targetBills.size() > 0) {
            if (!CasHelper.isEmpty(targetBills.get(targetEntity))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 重建目标单据分录的关联(lk)行，指向指定源单的分录
     *
     * @param targetObj    目标单据
     * @param entityNumber 源单标识
     * @param entityKey    源单实体标识
     */
    public static void linkSourceRow(DynamicObject targetObj, String entityNumber, String entityKey) {
        // Returns without changes when any argument is empty according to EmptyUtil.
        if (EmptyUtil.isEmpty(targetObj) || EmptyUtil.isEmpty(entityNumber) || EmptyUtil.isEmpty(entityKey)) {
            return;
        }
        // The source table id is resolved from entityKey within entityNumber, and every rebuilt
        // link row points at that table.
        TableDefine tableDefine = EntityMetadataCache.loadTableDefine(entityNumber, entityKey);
        Long srcTableId = tableDefine.getTableId();
        String lkEntryKey = "entry_lk";
        DynamicObjectCollection targetRows = targetObj.getDynamicObjectCollection("entry");
        // Only bills whose "sourcebilltype" is empty or one of the three listed types are rebuilt;
        // any other bill is left as it is.
        if (EmptyUtil.isEmpty(targetObj.get("sourcebilltype")) ||
                "bei_intelrec".equals(targetObj.get("sourcebilltype")) ||
                "bei_transdetail_cas".equals(targetObj.get("sourcebilltype")) ||
                "bei_transdetail".equals(targetObj.get("sourcebilltype"))) {
            for (DynamicObject targetRow : targetRows) {
                DynamicObjectCollection linkRows = targetRow.getDynamicObjectCollection(lkEntryKey);
                Long sourcebillid = targetRow.getLong("e_sourcebillid");
                Long sourcebillentryid = targetRow.getLong("e_sourcebillentryid");
                String corebillno = targetRow.getString("e_corebillno");
                // Every entry loses its existing link rows, including entries whose core bill type
                // is not entityNumber; those entries end with no link rows.
                linkRows.clear();
                // A link row is added only when the entry's "e_corebilltype" equals entityNumber
                // and its source bill id, source entry id and core bill number are all non-empty.
                // The new row stores the table id, the source bill id and the source entry id in
                // the "entry_lk" prefixed fields.
                if (entityNumber.equals(targetRow.getString("e_corebilltype"))) {
                    if (!EmptyUtil.isEmpty(sourcebillid) && !EmptyUtil.isEmpty(sourcebillentryid) && !EmptyUtil.isEmpty(corebillno)) {
                        DynamicObject linkRow = new DynamicObject(linkRows.getDynamicObjectType());
                        linkRows.add(linkRow);
                        linkRow.set(lkEntryKey + "_stableid", srcTableId);
                        linkRow.set(lkEntryKey + "_sbillid", sourcebillid);
                        linkRow.set(lkEntryKey + "_sid", sourcebillentryid);
                    }
                }
            }
        }
    }

    /**
     * 重建目标单据分录的关联(lk)行，指向指定源单的分录
     *
     * @param targetObj    目标单据
     * @param entityNumber 源单标识
     */
    public static void linkSource(DynamicObject targetObj, String entityNumber) {
        // Performs the same rebuild as linkSourceRow, returning early when either argument is
        // empty.
        if (EmptyUtil.isEmpty(targetObj) || EmptyUtil.isEmpty(entityNumber)) {
            return;
        }
        // entityNumber is passed as both arguments to loadTableDefine, so the table id is the one
        // registered for that key within itself.
        TableDefine tableDefine = EntityMetadataCache.loadTableDefine(entityNumber, entityNumber);
        Long srcTableId = tableDefine.getTableId();
        String lkEntryKey = "entry_lk";
        DynamicObjectCollection targetRows = targetObj.getDynamicObjectCollection("entry");
        if (EmptyUtil.isEmpty(targetObj.get("sourcebilltype")) ||
                "bei_intelrec".equals(targetObj.get("sourcebilltype")) ||
                "bei_transdetail_cas".equals(targetObj.get("sourcebilltype")) ||
                "bei_transdetail".equals(targetObj.get("sourcebilltype"))) {
            for (DynamicObject targetRow : targetRows) {
                DynamicObjectCollection linkRows = targetRow.getDynamicObjectCollection(lkEntryKey);
                Long sourcebillid = targetRow.getLong("e_sourcebillid");
                Long sourcebillentryid = targetRow.getLong("e_sourcebillentryid");
                String corebillno = targetRow.getString("e_corebillno");
                linkRows.clear();
                if (entityNumber.equals(targetRow.getString("e_corebilltype"))) {
                    if (!EmptyUtil.isEmpty(sourcebillid) && !EmptyUtil.isEmpty(sourcebillentryid) && !EmptyUtil.isEmpty(corebillno)) {
                        DynamicObject linkRow = new DynamicObject(linkRows.getDynamicObjectType());
                        linkRows.add(linkRow);
                        linkRow.set(lkEntryKey + "_stableid", srcTableId);
                        linkRow.set(lkEntryKey + "_sbillid", sourcebillid);
                        linkRow.set(lkEntryKey + "_sid", sourcebillentryid);
                    }
                }
            }
        }
    }

    /**
     * 选单操作
     * @param view 触发界面
     * @param soureEntity 源单标识
     * @param targetEntity 目标单标识
     * @param isMultiSelect 是否多选
     * @param filter 过滤条件
     * @param closeCallBack 选单回调事件
     */
    public static void doBeforeDraw(IFormView view, String soureEntity, String targetEntity,
                                    Boolean isMultiSelect, QFilter filter,CloseCallBack closeCallBack){
        // Uses the source entity as the list layout form id.
        doBeforeDraw(view, soureEntity, soureEntity, targetEntity, isMultiSelect, filter, closeCallBack);
    }

    /**
     * 选单操作
     */
    public static void doBeforeDraw(IFormView view, String soureEntity, String srcLayoutFormId, String targetEntity,
                                    Boolean isMultiSelect, QFilter filter,CloseCallBack closeCallBack) {
        // Opens the source list for drawing into the current target form. Without any conversion
        // rule, a tip is shown and nothing opens. getRule picks the default rule or the first one,
        // and beforeDraw supplies the draw filter, the entity to select and the source main org.
        List<ConvertRuleElement> rules = ConvertMetaServiceHelper.loadRules(soureEntity, targetEntity);
        if (EmptyUtil.isEmpty(rules)) {
            view.showTipNotification(ResManager.loadKDString("没有有效的转换规则,请联系管理员配置", "CasBotpHelper_7", "fi-cas-common", new Object[0]));
            return;
        }
        String ruleId = getRule(soureEntity, targetEntity);
        BeforeDrawArgs args = new BeforeDrawArgs();
        args.setSourceEntityNumber(soureEntity);
        args.setTargetEntityNumber(targetEntity);
        args.setTargetPageId(view.getPageId());
        args.setRuleId(ruleId);
        ConvertOperationResult opResult = ConvertServiceHelper.beforeDraw(args);
        // beforeDraw is declared to return ConvertOperationResult, so the result is cast through
        // Object to reach the draw-specific getters.
        BeforeDrawOpResult result = (BeforeDrawOpResult) (Object) opResult;
        if (!result.isSuccess()) {
            StringBuilder sBuilder = new StringBuilder();
            if (result.getReports().size() == 0) {
                sBuilder.append(result.getMessage());
            } else {
                for (ConvertReport report : result.getReports())
                    sBuilder.append(report).append("; ");
            }
            view.showErrorNotification(sBuilder.toString());
        } else {
            String drawFilter = result.getDrawFilter();
            ListShowParameter showParameter = ShowFormHelper.createShowListForm(srcLayoutFormId, isMultiSelect.booleanValue());
            // The list always shows only audited source bills. The rule's serialized draw filter,
            // when it parses, and the caller's filter are ANDed onto that. For example, a caller
            // filter org = 1 gives billstatus = audit AND drawFilter AND org = 1.
            QFilter qFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
            if (EmptyUtil.isNoEmpty(drawFilter)) {
                QFilter fi = QFilter.fromSerializedString(drawFilter);
                if(fi != null){
                    qFilter.and(fi);
                }
            }
            if(filter != null){
                qFilter.and(filter);
            }
            showParameter.getListFilterParameter().setFilter(qFilter);
            logger.info("选单的过滤条件:"+qFilter.toString());
            // The last entry of the selected-entity list decides which entity the list selects,
            // and row merging is turned off through "ismergerows".
            if (((List) result.getDrawSelectedEntity()).size() > 0) {
                String selectEntity = (String) result.getDrawSelectedEntity().get(result
                        .getDrawSelectedEntity().size() - 1);
                showParameter.getListFilterParameter().setSelectEntity(selectEntity);
                showParameter.getCustomParams().put("ismergerows", Boolean.valueOf(false));
            }
            // With a source main org from beforeDraw, the list is isolated to that org; otherwise
            // org isolation is turned off.
            if (result.getSrcMainOrgId() != null) {
                showParameter.setIsolationOrg(true);
                showParameter.setUseOrgId(result.getSrcMainOrgId());
            } else {
                showParameter.setIsolationOrg(false);
            }
            showParameter.setCloseCallBack(closeCallBack);
            view.showForm(showParameter);
        }
    }

    /**
     * 选单生成目标单据并填充到当前界面
     */
    public static void doDraw(final IFormView view, String soureEntity, String targetEntity,
                              ListSelectedRowCollection rows) {
        // Converts the selected rows with the default or first rule and loads the result into the
        // current bill view's model. The org field name defaults to "org" unless the target entity
        // declares a main org.
        String mianOrgFieldName = "org";
        MainEntityType tagEntityType = MetadataServiceHelper.getDataEntityType(targetEntity);
        String mainOrg = tagEntityType.getMainOrg();
        if (!EmptyUtil.isEmpty(mainOrg)) {
            mianOrgFieldName = mainOrg;
        }
        String ruleId = getRule(soureEntity, targetEntity);
        DrawArgs args = new DrawArgs();
        args.setSourceEntityNumber(soureEntity);
        args.setTargetEntityNumber(targetEntity);
        args.getSelectedRows().addAll((Collection) rows);
        args.setTargetPageId(view.getPageId());
        args.setRuleId(ruleId);
        args.setBuildConvReport(true);
        ConvertOperationResult result = ConvertServiceHelper.draw(args);
        // On failure, or when no cache page ids come back, Push.showReport shows the report and
        // the view is left unchanged.
        if (!result.isSuccess() || result.getCachePageIds().size() == 0) {
            Push.showReport(view, args, result);
            return;
        }
        // The view's page id serves both as the draw's target page and to fetch the bill view,
        // which is cast to IBillView.
        IBillView billView = (IBillView) view.getView(view.getPageId());
        IRefrencedataProvider refProvider = BusinessDataReader::loadRefence;
        List<DynamicObject> dataEntitys = result.loadTargetDataObjects(refProvider, billView.getModel().getDataEntityType());
        // Only the first converted object is applied; any others in the list are not pushed into
        // the model.
        DynamicObject dataEntity = dataEntitys.get(0);
        String tagBillno = dataEntity.getString("billno");
        // A number is generated only when billno is empty and the main org field is set. The org's
        // primary key is passed as text, with an empty fourth argument.
        if (EmptyUtil.isEmpty(tagBillno) && EmptyUtil.isNoEmpty(dataEntity.getDynamicObject(mianOrgFieldName))) {
            String codeNumber = CodeRuleHelper.generateNumber(dataEntity.getDataEntityType().getName(), dataEntity, dataEntity
                    .getDynamicObject(mianOrgFieldName).getPkValue().toString(), "");
            dataEntity.set("billno", codeNumber);
        }

        ((IBillModel) billView.getModel()).push(dataEntity);
        // After the push into the model, the view is refreshed and sent back as a form action. The
        // draw's cached data is released last, with the same provider and entity type used to load
        // it.
        billView.updateView();
        view.sendFormAction(billView);
        result.release(refProvider, billView.getModel().getDataEntityType());
    }

    /**
     *  获取转换规则
     */
    private static String getRule(String soureEntity, String targetEntity) {
        // Loads the rules on every call. The first rule flagged as default wins; otherwise the
        // first rule is used, so the list must not be empty.
        List<ConvertRuleElement> rules = ConvertMetaServiceHelper.loadRules(soureEntity, targetEntity);
        String ruleId = "";
        for (ConvertRuleElement rule : rules) {
            if (rule.isDefRule()) {
                ruleId = rule.getId();
                break;
            }
        }
        if (EmptyUtil.isEmpty(ruleId)) {
            ruleId = rules.get(0).getId();
        }
        return ruleId;
    }

    /**
     * 通过源单据获取目标单据
     *
     * @param srcEntity 源单主标识
     * @param srcIds    源单Id
     */
    public static List<BotpBackValue> getDestBillBySrcBill(final String srcEntity, final Long[] srcIds) {
        // Makes one tracker query per source id and builds one BotpBackValue per source and
        // target-entity pair. Sources with no targets are skipped. For example, source 10 linked
        // to entity A bills {20, 21} and entity B bill {30} yields two values for 10.
        if (srcIds == null || srcIds.length == 0) {
            return new ArrayList<>();
        }
        List<BotpBackValue> returns = new ArrayList<>(srcIds.length);
        for (final Long srcId : srcIds) {
            Map<String, HashSet<Long>> tarIds = BFTrackerServiceHelper.findTargetBills(srcEntity, new Long[]{srcId});
            if (tarIds == null || tarIds.size() <= 0) {
                continue;
            }
            for (Map.Entry<String, HashSet<Long>> tarId : tarIds.entrySet()) {
                BotpBackValue botpValue = new BotpBackValue();
                botpValue.setSrcEntity(srcEntity);
                botpValue.setSrcId(srcId);
                botpValue.setTargetEntity(tarId.getKey());
                botpValue.setTargetIds(tarId.getValue());
                returns.add(botpValue);
            }
        }
        return returns;
    }

    /**
     * 通过源单据获取目标单据
     *
     * @param srcEntity    源单元数据
     * @param srcBillId    源单id
     * @param targetEntity 目标单元数据
     */
    public static Set<Long> getDestBillBySrcBill(String srcEntity, Long srcBillId, String targetEntity) {
        // Returns the target ids of targetEntity for one source; targetEntity must not be null.
        return batchGetDestBillIds(srcEntity, new Long[]{srcBillId}, targetEntity);
    }

    /**
     * 通过源单据获取目标单据
     *
     * @param srcEntity    源单元数据
     * @param srcIds       源单id
     * @param targetEntity 目标单元数据
     */
    public static Map<Long, Set<Long>> batchGetDestBillBySrcBill(String srcEntity, Long[] srcIds, String targetEntity) {
        // Maps each source id to its target ids of targetEntity, and sources with no match are
        // absent. A null targetEntity accepts every target entity, so a source with several target
        // entities keeps only the last set put. srcIds must not be null, because its length sizes
        // the map.
        Map<Long, Set<Long>> map = new HashMap<>(srcIds.length);
        List<BotpBackValue> botpValues = getDestBillBySrcBill(srcEntity, srcIds);
        botpValues.forEach(e -> {
            if (targetEntity == null || targetEntity.equals(e.getTargetEntity())) {
                map.put(e.getSrcId(), e.getTargetIds());
            }
        });
        return map;
    }

    /**
     * 通过源单据获取目标单据
     *
     * @param srcEntity    源单元数据
     * @param srcIds       源单ids
     * @param targetEntity 目标单元数据
     */
    public static Set<Long> batchGetDestBillIds(String srcEntity, Long[] srcIds, String targetEntity) {
        // Returns the union of targetEntity ids over all sources, with duplicates across sources
        // merged by the set. targetEntity must not be null.
        List<BotpBackValue> botpValues = getDestBillBySrcBill(srcEntity, srcIds);
        return botpValues.stream().filter(o -> targetEntity.equals(o.getTargetEntity())).
                map(e -> e.getTargetIds()).flatMap(Collection::stream).collect(Collectors.toSet());
    }

    /**
     * 根据传入的单据查询上游或下游信息并导入追溯查看界面显示
     * @param billTuple 单据标识与单据id列表
     * @param iFormView 当前界面
     */
    public static void showTrackParameter(List<Tuple<String, List<Long>>> billTuple, IFormView iFormView) {
        // Opens one form per tuple; a null or empty list shows a tip instead.
        if(CollectionUtils.isEmpty(billTuple)){
            iFormView.showTipNotification(ResManager.loadKDString("没有关联数据", "TmcBotpHelper_0", "tmc-fbp-common", new Object[]{}));
            return;
        }
        for(Tuple<String,List<Long>> tuple : billTuple){
            String entityNumber = tuple.item1;
            List<Long> billIds = tuple.item2;
            // Exactly one id opens that bill itself; zero or several ids take the list path.
            if(billIds.size() == 1){
                BillShowParameter showParameter = createBillShowParameter(entityNumber,billIds.get(0));
                if(showParameter != null){
                    iFormView.showForm(showParameter);
                }
            }else{
                ListShowParameter showParameter = createShowParameter(entityNumber,new HashSet<>(billIds));
                if(showParameter != null){
                    iFormView.showForm(showParameter);
                }
            }
        }
    }

    /**
     * Opens one bill read-only, in VIEW status, inside the "tabbills" target of a new main tab.
     * Rights are set, "isIgnoreLicense" and "isFromTrack" are passed as custom params, and the
     * caption comes from the entity's display name.
     */
    private static BillShowParameter createBillShowParameter(String entityNumber, Long billId){
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(entityNumber);
        showParameter.setPkId(billId);
        showParameter.getCustomParams().put("isIgnoreLicense",true);
        showParameter.getCustomParams().put("isFromTrack","true");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.getOpenStyle().setTargetKey("tabbills");
        showParameter.setShowTitle(false);
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
        showParameter.setCaption(mainType.getDisplayName().toString());
        showParameter.setStatusValue(OperationStatus.VIEW.getValue());
        showParameter.setHasRight(true);
        return showParameter;
    }
    /**
     * One id uses an "=" filter and anything else uses "in". Each id is also added as a link-query
     * pk, and the LookUpTrackerList plugin is attached to the bos_list form.
     */
    private static ListShowParameter createShowParameter(String entityNumber, HashSet<Long> billIds) {
        QFilter qFilter = null;
        if(billIds.size() == 1){
            qFilter = new QFilter("id", "=",billIds.iterator().next());
        }else{
            qFilter = new QFilter("id", "in",billIds.toArray(new Long[billIds.size()]));
        }
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId("bos_list");
        showParameter.setBillFormId(entityNumber);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.getOpenStyle().setTargetKey("tabbills");
        showParameter.setShowTitle(false);
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
        showParameter.setCaption(mainType.getDisplayName().toString());
        for(Long billId : billIds){
            showParameter.addLinkQueryPkId(billId);
        }
        showParameter.getListFilterParameter().setFilter(qFilter);
        showParameter.addCustPlugin("kd.bos.form.plugin.botp.LookUpTrackerList");
        showParameter.setHasRight(true);
        return showParameter;
    }

    /**
     * 计算单据状态
     * @param sourceIds  源单id
     * @param selectIds  界面上选择的付款单id，不参与计算
     * @param isConfirm  是否确认
     */
    public static Map<Long,String> sourceBilStatus(Set<Long> sourceIds, Set<Long> selectIds,Boolean isConfirm){
        // Derives a status for each source bill from the cas_paybill bills whose entries point at
        // it. An empty selectIds returns null rather than an empty map. Source ids that no pay
        // bill references are absent from the result.
        if(selectIds.isEmpty()){
            return null;
        }
        QFilter qFilter = new QFilter("entry.e_sourcebillid","in",sourceIds);
        DynamicObject[] getPayBills = BusinessDataServiceHelper.load("cas_paybill", "id, billstatus, entry.e_sourcebillid", new QFilter[]{qFilter});
        Map<Long, Set<String>> payBillStatus = new HashMap<>(getPayBills.length);
        //获取所有的付款单据状态和源单id的映射
        String status = "";
        // Selected pay bills contribute no status, but they still register their source ids with
        // an empty set. Every other bill adds its status to the set of each source id its entries
        // reference.
        for(DynamicObject payBill : getPayBills){
            Long id = payBill.getLong("id");
            if(selectIds.contains(id)){
                for(DynamicObject payInfo : payBill.getDynamicObjectCollection("entry")){
                    // putIfAbsent keeps any statuses already gathered from other bills for the
                    // same source.
                    payBillStatus.putIfAbsent(payInfo.getLong("e_sourcebillid"), new HashSet<>());
                }
                continue;
            }
            String billStatus = payBill.getString("billstatus");
            DynamicObjectCollection payBillInfo = payBill.getDynamicObjectCollection("entry");
            for(DynamicObject payInfo : payBillInfo){
                Long eSourceId = payInfo.getLong("e_sourcebillid");
                Set<String> statusList = payBillStatus.get(eSourceId);
                if(statusList == null){
                     statusList = new HashSet<>(getPayBills.length);
                     payBillStatus.put(eSourceId,statusList);
                }
                statusList.add(billStatus);
            }

        }
        Map<Long, String> result = new HashMap<>(payBillStatus.size());
        //根据付款单状态计算源单的单据状态
        for(Map.Entry<Long,Set<String>> billState : payBillStatus.entrySet()){
            status = "";
            Long keyValue = billState.getKey();
            Set<String> statusList = billState.getValue();
            // An empty set means only selected bills touch the source: confirm gives PAY,
            // otherwise AUDIT. On confirm, a set holding only PAY gives PAY and anything else
            // BEING. Without confirm, a set holding only AUDIT gives AUDIT, any set containing PAY
            // gives BEING, and other sets give an empty string. For example, {AUDIT, PAY} gives
            // BEING in both modes, while {AUDIT} gives AUDIT unconfirmed and BEING confirmed.
            if(isConfirm && statusList.isEmpty()){
                result.put(keyValue,BillStatusEnum.PAY.getValue());
                continue;
            }
            if(!isConfirm && statusList.isEmpty()){
                result.put(keyValue,BillStatusEnum.AUDIT.getValue());
                continue;
            }
            if(isConfirm){
                if(statusList.size() == 1 && statusList.contains(BillStatusEnum.PAY.getValue())){
                    status = BillStatusEnum.PAY.getValue();
                }else{
                    status = BillStatusEnum.BEING.getValue();
                }
            }else{
                if(statusList.size() == 1 && statusList.contains(BillStatusEnum.AUDIT.getValue())){
                    status = BillStatusEnum.AUDIT.getValue();
                }else if(statusList.contains(BillStatusEnum.PAY.getValue())){
                    status = BillStatusEnum.BEING.getValue();
                }
            }
            result.put(keyValue,status);
        }
        return result;
    }
}
