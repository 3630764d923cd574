/*
 * Fixed bill type ids for pay bills, one for each kind of payment. They are boxed Long values this
 * large, which fall outside Long's cache, so compare them with equals rather than ==.
 */
package kd.fi.cas.consts;

/**
 * 付款单单据类型 id
 */
public class BillTypeConstants {

    /** 采购付款 */
    public static final Long PAYBILL_PUR = 326579915841364992L;

    /** 其他付款 */
    public static final Long PAYBILL_OTR = 326564972232466432L;

    /** 同名账户转账 */
    public static final Long PAYBILL_SYN = 326580151565926400L;

    /** 提现（付款至现金账户） */
    public static final Long PAYBILL_CASH = 326580297070528512L;

    /** 跨组织同名转账 */
    public static final Long PAYBILL_SPAN = 770405362018045952L;

    private BillTypeConstants() {
    }
}
