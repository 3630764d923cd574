/*
 * Checks the cashier module against the general ledger account book of the same organization.
 * isCheckWithGl only tests that a book exists. getCheckWithGL loads the book and returns
 * user-facing messages, which stay empty when the checks pass, and uses PeriodHelper to order the
 * ledger and cashier start periods.
 */
package kd.fi.cas.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 与总账（gl）的联动：组织的主账簿（gl_accountbook）
 */
public class GLBusinessHelper {

    private static final String ACCOUNT_BOOK = "gl_accountbook";

    /**
     * 组织是否启用了总账（建有账簿）
     */
    public static boolean isCheckWithGl(Long orgId) {
        return orgId != null && QueryServiceHelper.exists(ACCOUNT_BOOK,
                new QFilter[] {new QFilter("org", "=", orgId)});
    }

    /**
     * 出纳与总账的一致性检查，返回不通过的提示
     *
     * @param orgId      组织
     * @param periodId   出纳启用期间
     * @param finishInit 是否在出纳结束初始化时检查：此时要求总账已结束初始化，且总账启用期间不晚于出纳启用期间
     */
    public static List<String> getCheckWithGL(Long orgId, Long periodId, Boolean finishInit) {
        List<String> messages = new ArrayList<>();
        DynamicObject book = BusinessDataServiceHelper.loadSingle(ACCOUNT_BOOK, "id,org,startperiod,isendinit",
                new QFilter[] {new QFilter("org", "=", orgId)});
        // With no book, or with finishInit null or false, no check runs and the list stays empty.
        if (book == null || !Boolean.TRUE.equals(finishInit)) {
            return messages;
        }
        if (!book.getBoolean("isendinit")) {
            messages.add(ResManager.loadKDString("总账未结束初始化，出纳不能结束初始化。", "GLBusinessHelper_0",
                    "fi-cas-common"));
            // Returns at once, so only one message is reported. The start period comparison is
            // skipped until the ledger finishes its initialization.
            return messages;
        }
        DynamicObject glStart = book.getDynamicObject("startperiod");
        DynamicObject casStart = periodId == null ? null : PeriodHelper.getPeriodById(periodId);
        // Runs only when both periods are found. Equal periods pass, and only a ledger start
        // period later than the cashier one adds a message.
        if (glStart != null && casStart != null && PeriodHelper.after(glStart, casStart)) {
            messages.add(ResManager.loadKDString("总账启用期间晚于出纳启用期间，出纳不能结束初始化。", "GLBusinessHelper_1",
                    "fi-cas-common"));
        }
        return messages;
    }
}
