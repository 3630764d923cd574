/*
 * Seeds the store for the balance-model tests and makes their records. base saves the config
 * switch, the org, currency, a bank and a cash account, a period type with three 2024 periods and
 * a finished cash init; journal and balance then save bills and month balances that point at those
 * fixed ids through ref. balance reads its period back from the store, so base must run first, and
 * balanceOf reads a month balance back by its start date.
 */
package kd.fi.cas.business.balancemodel;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Base data of the balance-model tests: one org with its cash init (period type of Jan-Mar 2024), one currency, a
 * bank and a cash account; and makers of journals, statements and balances.
 */
public final class BalanceModelData {

    /**
     * Fixed primary keys shared by every maker and by the tests; JAN, FEB and MAR are the
     * bd_period ids.
     */
    public static final long ORG = 1L;
    public static final long CNY = 10L;
    public static final long BANK = 20L;
    public static final long CASH = 21L;
    public static final long JAN = 101L;
    public static final long FEB = 102L;
    public static final long MAR = 103L;

    private BalanceModelData() {
    }

    /** The base data; the balance model switched on or off. */
    public static void base(boolean useBalanceModel) {
        // The extend-config row keyed fi.cas.balancemodel.use carries the switch as the string
        // "true" or "false".
        DynamicObject config = obj("cas_extendconfig", 40L);
        config.set("configkey", "fi.cas.balancemodel.use");
        config.set("configvalue", useBalanceModel ? "true" : "false");
        DynamicObject org = obj("bos_org", ORG);
        org.set("name", "总部");
        DynamicObject currency = obj("bd_currency", CNY);
        currency.set("name", "人民币");
        DynamicObject periodType = obj("bd_periodtype", 5L);
        // February ends on the 29th because 2024 is a leap year; all three periods reference
        // period type 5.
        save(config, org, currency, obj("bd_accountbanks", BANK), obj("cas_accountcash", CASH), periodType,
                period(JAN, 1, "2024-01-01", "2024-01-31"), period(FEB, 2, "2024-02-01", "2024-02-29"),
                period(MAR, 3, "2024-03-01", "2024-03-31"));
        save(cashInit(30L, ORG));
    }

    public static DynamicObject cashInit(long id, long orgId) {
        DynamicObject init = obj("cas_cashmgtinit", id);
        init.set("org", ref("bos_org", orgId));
        init.set("periodtype", ref("bd_periodtype", 5L));
        // Both startperiod and currentperiod point at JAN, and isfinishinit is set, so the init is
        // finished from January.
        init.set("startperiod", ref("bd_period", JAN));
        init.set("currentperiod", ref("bd_period", JAN));
        init.set("isfinishinit", true);
        return init;
    }

    private static DynamicObject period(long id, int month, String begin, String end) {
        DynamicObject period = obj("bd_period", id);
        period.set("periodtype", ref("bd_periodtype", 5L));
        period.set("periodyear", 2024);
        period.set("periodnumber", month);
        period.set("begindate", date(begin));
        period.set("enddate", date(end));
        period.set("isadjustperiod", false);
        return period;
    }

    /** A bank journal (cas_bankjournal), cash journal (cas_cashjournal) or statement (cas_bankstatement), stored. */
    public static DynamicObject journal(String entity, long id, String day, String debit, String credit) {
        // Only cas_cashjournal books against the cash account; the bank journal and the statement
        // use the bank account, and the statement is dated by bizdate instead of bookdate.
        boolean cash = "cas_cashjournal".equals(entity);
        DynamicObject bill = obj(entity, id);
        bill.set("billno", "J-" + id);
        bill.set("org", ref("bos_org", ORG));
        bill.set(cash ? "accountcash" : "accountbank", cash ? ref("cas_accountcash", CASH) : ref("bd_accountbanks", BANK));
        bill.set("currency", ref("bd_currency", CNY));
        bill.set("cas_bankstatement".equals(entity) ? "bizdate" : "bookdate", date(day));
        // Amounts come in as strings so BigDecimal keeps them exact, e.g. a "100" debit and a "0"
        // credit.
        bill.set("debitamount", new BigDecimal(debit));
        bill.set("creditamount", new BigDecimal(credit));
        save(bill);
        return bill;
    }

    /** A month balance of cas_balancemodel_journal / _cash / _state, stored. */
    public static void balance(String entity, long id, long periodId, String start, String end, String pay,
            String revenue, int stroke, boolean reset) {
        // The period supplies the start date, end date and month number, so it must already be
        // stored by base.
        DynamicObject period = BusinessDataServiceHelper.loadSingle(periodId, "bd_period");
        DynamicObject balance = obj(entity, id);
        balance.set("org", ref("bos_org", ORG));
        // Only the _cash balance points at the cash account; _journal and _state use the bank
        // account.
        balance.set("account", "cas_balancemodel_cash".equals(entity) ? ref("cas_accountcash", CASH)
                : ref("bd_accountbanks", BANK));
        balance.set("currency", ref("bd_currency", CNY));
        balance.set("startdate", period.getDate("begindate"));
        balance.set("enddate", period.getDate("enddate"));
        balance.set("year", 2024);
        balance.set("month", period.getInt("periodnumber"));
        balance.set("monthstart", new BigDecimal(start));
        balance.set("monthbalance", new BigDecimal(end));
        balance.set("payamount", new BigDecimal(pay));
        balance.set("revenueamount", new BigDecimal(revenue));
        balance.set("stroke", stroke);
        balance.set("isreset", reset);
        save(balance);
    }

    /** The stored balance of a month (by its first day), or null. */
    public static DynamicObject balanceOf(String entity, String monthStart) {
        // Filters on startdate only, not on org, account or currency, and takes the first match;
        // e.g. "2024-02-01" finds the FEB balance.
        DynamicObject[] found = BusinessDataServiceHelper.load(entity,
                "id,monthstart,monthbalance,payamount,revenueamount,stroke,isreset",
                new QFilter[] {new QFilter("startdate", "=", date(monthStart))});
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject ref(String entity, long id) {
        // A reference is just a new object carrying the id, the same as obj.
        return obj(entity, id);
    }

    public static DynamicObject obj(String entity, long id) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        obj.set("id", id);
        return obj;
    }

    public static void save(DynamicObject... objs) {
        SaveServiceHelper.save(objs);
    }

    public static Date date(String day) {
        try {
            // Parsed at midnight in the default time zone; bad text becomes an
            // IllegalArgumentException carrying that text.
            return new SimpleDateFormat("yyyy-MM-dd").parse(day);
        } catch (ParseException e) {
            throw new IllegalArgumentException(day, e);
        }
    }
}
