/*
 * Table names and column lists shared by the balance loggers. The lists fix the insert order:
 * eight shared columns, then seven more for the occurrence table (fifteen in all) or three more
 * for the init table (eleven in all). Field names are compile-time strings, so they can serve as
 * switch labels.
 */
package kd.fi.cas.business.balancemodel.log.type;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 余额变更日志常量
 */
public class BalanceModelLogConstant {

    public static final String LOG_PREFIX = "casBalanceModelLog:";

    /**
     * 发生额日志表（日记账、对账单）
     */
    public static final String LOGTABLE_OCCUR = "t_cas_balancelog";

    /**
     * 初始化、重置、启用日志表
     */
    public static final String LOGTABLE_INIT = "t_cas_balancelog_init";

    /**
     * buildOldValues matches these names as strings to decide which columns are summed, reset or
     * copied. Renaming one here changes both the insert and the reversal.
     */
    public static final String FIELD_ID = "fid";
    public static final String FIELD_AMOUNT = "famount";
    public static final String FIELD_ISDO = "fisdo";
    public static final String FIELD_CREATDATE = "fcreatdate";
    public static final String FIELD_SOURCEBILLID = "fsourcebillid";
    public static final String FIELD_COUNT = "fcount";
    public static final String FIELD_OPERATETYPE = "foperatetype";
    public static final String FIELD_BALANCETYPE = "fbalancetype";

    /**
     * 各日志表共有字段，顺序与 AbstractBalanceModelLog 取值顺序一致
     */
    public static final List<String> LOGINSERTFIELDS_COMMON = Collections.unmodifiableList(Arrays.asList(
            FIELD_ID, "forgid", "fbankacctid", "fcashacctid", "fcurrencyid", FIELD_AMOUNT, FIELD_ISDO, FIELD_CREATDATE));

    /**
     * 发生额日志字段：共有字段 + 业务日期、借贷方向、来源单据、笔数、操作类型、余额类型
     */
    public static final List<String> LOGINSERTFIELDS_OCCUR = join(LOGINSERTFIELDS_COMMON,
            "fbizdate", "fisdebit", FIELD_SOURCEBILLID, "fsourcebillno", FIELD_COUNT, FIELD_OPERATETYPE, FIELD_BALANCETYPE);

    /**
     * 初始化/重置/启用日志字段：共有字段 + 余额类型、期间、来源类型
     */
    public static final List<String> LOGINSERTFIELDS_RESET = join(LOGINSERTFIELDS_COMMON,
            FIELD_BALANCETYPE, "fperiodid", "fformtype");

    /**
     * 冲销旧日志时需按负数汇总的字段
     */
    public static final List<String> LOGSUMFIELDS = Collections.unmodifiableList(Arrays.asList(FIELD_AMOUNT, FIELD_COUNT));

    private BalanceModelLogConstant() {
    }

    /**
     * Copies head then tail into a new read-only list. It runs during class initialization, so the
     * shared list must be declared above the lists built from it; declared below, it would still
     * be null here.
     */
    private static List<String> join(List<String> head, String... tail) {
        List<String> fields = new ArrayList<>(head.size() + tail.length);
        fields.addAll(head);
        fields.addAll(Arrays.asList(tail));
        return Collections.unmodifiableList(fields);
    }
}
