/*
 * Builds one unsaved bank journal from a single transaction detail Row through chained setters.
 * Each setter copies some columns into the same DynamicObject and returns the builder, and build()
 * hands back that object. The detail's debit and credit are swapped, so money received in the
 * detail becomes the journal's debit. setBillInfo reads direction, amounts, local amount, org,
 * currency and account bank back from the journal, so setAmount, setOrganizationInfo and
 * setAccount must run before it or its entry row gets empty values. The period and batch number
 * are supplied by the caller.
 */
package kd.fi.cas.business.journal;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.DateUtils;

/**
 * 由银行交易明细构建银行日记账。
 * 交易明细的借方（支出）记为日记账的贷方，贷方（收入）记为日记账的借方
 */
public class BankJournalDownloadBuilder {

    /**
     * 银行日记账的来源单据类型：银行交易明细
     */
    public static final String SOURCE_BILL_TYPE = "bei_transdetail_cas";

    /**
     * 日记账来源：银行下载
     */
    private static final int SOURCE_DOWNLOAD = 3;

    /**
     * Source row: the builder only reads from it and never writes to it.
     */
    private final Row data;

    /**
     * The journal being filled. It is created empty in the constructor and returned as-is by
     * build, so repeated build calls return the same instance.
     */
    private final DynamicObject journal;

    public BankJournalDownloadBuilder(MainEntityType entityType, Row data) {
        this.data = data;
        this.journal = new DynamicObject(entityType);
    }

    /**
     * 组织、开户组织
     */
    public BankJournalDownloadBuilder setOrganizationInfo() {
        Long orgId = data.getLong("company");
        DynamicObjectHelper.setValue(journal, "org", DynamicObjectHelper.wapDynamic("bos_org", orgId));
        // The opening org is set only when the account bank resolves; otherwise openorg stays
        // unset.
        DynamicObject accountBank = DynamicObjectHelper.wapDynamic("bd_accountbanks", data.getLong("accountbank"));
        if (accountBank != null) {
            DynamicObjectHelper.setValue(journal, "openorg", accountBank.getDynamicObject("openorg"));
        }
        return this;
    }

    /**
     * 借贷方金额、方向、汇率和本位币金额
     */
    public BankJournalDownloadBuilder setAmount() {
        // The swap happens here: the detail's creditamount becomes the journal debit and its
        // debitamount becomes the journal credit, with nulls counted as zero.
        BigDecimal debitAmount = nvl(data.getBigDecimal("creditamount"));
        BigDecimal creditAmount = nvl(data.getBigDecimal("debitamount"));
        // Direction is 1 when the debit is non-zero and 2 otherwise. For example, detail credit
        // 500 and debit 0 give journal debit 500 and direction 1, while both zero give direction
        // 2.
        int direction = debitAmount.compareTo(BigDecimal.ZERO) != 0 ? 1 : 2;
        DynamicObjectHelper.setValue(journal, "debitamount", debitAmount);
        DynamicObjectHelper.setValue(journal, "creditamount", creditAmount);
        DynamicObjectHelper.setValue(journal, "direction", direction);

        Long orgId = data.getLong("company");
        Long currencyId = data.getLong("currency");
        DynamicObject baseCurrency = OrgHelper.getBaseCurrency(orgId);
        // The rate stays 1 when the currency equals the base currency or either id is missing, so
        // no rate lookup happens in those cases.
        BigDecimal rate = BigDecimal.ONE;
        if (baseCurrency != null && currencyId != null && !currencyId.equals(baseCurrency.getPkValue())) {
            DynamicObject exrateTable = SystemStatusCtrolHelper.getExrateTable(orgId);
            rate = BaseDataHelper.getExchangeRateByTable(currencyId, (Long) baseCurrency.getPkValue(), orgId,
                    data.getDate("bizdate"), exrateTable == null ? null : (Long) exrateTable.getPkValue());
            // A missing rate for a foreign currency aborts the build, and the message names the
            // detail's bill number.
            if (rate == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("交易明细[%s]未取到币别对本位币的汇率，请先维护汇率",
                        "BankJournalDownloadBuilder_0", "fi-cas-business"), data.getString("billno")));
            }
        }
        // The local amount uses the side chosen by direction; for example, debit 100 at rate 7
        // gives 700.
        BigDecimal amount = direction == 1 ? debitAmount : creditAmount;
        DynamicObjectHelper.setValue(journal, "exchangerate", rate);
        DynamicObjectHelper.setValue(journal, "localamount", amount.multiply(rate));
        DynamicObjectHelper.setValue(journal, "basecurrency", baseCurrency);
        return this;
    }

    /**
     * 业务日期、登账日期、交易时间
     */
    public BankJournalDownloadBuilder setDate() {
        Date bizDate = data.getDate("bizdate");
        DynamicObjectHelper.setValue(journal, "bizdate", bizDate);
        // The bookdate field takes the truncated bizdate, while the bizdate field keeps the full
        // value.
        DynamicObjectHelper.setValue(journal, "bookdate", DateUtils.truncateDate(bizDate));
        Date bizTime = data.getDate("biztime");
        // The trace date falls back to the business date when the detail has no transaction time.
        DynamicObjectHelper.setValue(journal, "tracedate", bizTime == null ? bizDate : bizTime);
        return this;
    }

    /**
     * 登账日期所在期间
     */
    public BankJournalDownloadBuilder setPeriod(DynamicObject period) {
        DynamicObjectHelper.setValue(journal, "period", period);
        return this;
    }

    /**
     * 银行账户、币别、对方信息
     */
    public BankJournalDownloadBuilder setAccount() {
        DynamicObject accountBank = DynamicObjectHelper.wapDynamic("bd_accountbanks", data.getLong("accountbank"));
        DynamicObjectHelper.setValue(journal, "accountbank", accountBank);
        DynamicObjectHelper.setValue(journal, "currency", DynamicObjectHelper.wapDynamic("bd_currency", data.getLong("currency")));
        DynamicObjectHelper.setValue(journal, "oppunit", data.getString("oppunit"));
        DynamicObjectHelper.setValue(journal, "oppacctnumber", data.getString("oppbanknumber"));
        DynamicObjectHelper.setValue(journal, "oppbank", data.getString("oppbank"));
        return this;
    }

    /**
     * 来源单据、对账标识码、摘要
     */
    public BankJournalDownloadBuilder setBillInfo() {
        // These fields link the journal back to the transaction detail by type, id and number.
        DynamicObjectHelper.setValue(journal, "sourcebilltype", SOURCE_BILL_TYPE);
        DynamicObjectHelper.setValue(journal, "sourcebillid", data.getLong("id"));
        DynamicObjectHelper.setValue(journal, "sourcebillnumber", data.getString("billno"));
        DynamicObjectHelper.setValue(journal, "settlementnumber", data.getString("businessbillnum"));
        String description = data.getString("description");
        // A description longer than 255 characters keeps only its first 255 characters.
        if (description != null && description.length() > 255) {
            description = description.substring(0, 255);
        }
        DynamicObjectHelper.setValue(journal, "description", description);
        String bankCheckFlag = data.getString("bankcheckflag");
        // The flag field gets the subFlag result, while bankcheckflag_tag keeps the full flag.
        DynamicObjectHelper.setValue(journal, "bankcheckflag", CasHelper.subFlag(bankCheckFlag));
        DynamicObjectHelper.setValue(journal, "bankcheckflag_tag", bankCheckFlag);
        // A check-flag row is added only when the flag is non-empty.
        if (CasHelper.isNotEmpty(bankCheckFlag)) {
            DynamicObject checkEntry = journal.getDynamicObjectCollection("bankcheckentity").addNew();
            checkEntry.set("seq", 1);
            checkEntry.set("ebankcheckflag", bankCheckFlag);
        }
        // Exactly one entry row is added. It mirrors the header amount on the direction side, plus
        // the local amount, org, currency and account.
        DynamicObject entry = journal.getDynamicObjectCollection("entry").addNew();
        entry.set("seq", 1);
        entry.set("e_amount", journal.getInt("direction") == 1 ? journal.getBigDecimal("debitamount")
                : journal.getBigDecimal("creditamount"));
        entry.set("e_localamount", journal.getBigDecimal("localamount"));
        entry.set("e_org", journal.get("org"));
        entry.set("e_currency", journal.get("currency"));
        entry.set("e_accountbank", journal.get("accountbank"));
        entry.set("e_oppunit", data.getString("oppunit"));
        return this;
    }

    /**
     * 单据状态、来源、批次号、出纳、创建时间
     */
    public BankJournalDownloadBuilder setBasicInfo(String batchNoTime) {
        // Downloaded journals start in audited status and are marked unreconciled.
        DynamicObjectHelper.setValue(journal, "billstatus", BillStatusEnum.AUDIT.getValue());
        // Source 3 marks the journal as downloaded from the bank.
        DynamicObjectHelper.setValue(journal, "source", SOURCE_DOWNLOAD);
        DynamicObjectHelper.setValue(journal, "batchno", batchNoTime);
        DynamicObjectHelper.setValue(journal, "ischeck", Boolean.FALSE);
        // The cashier is the user running the current request.
        DynamicObjectHelper.setValue(journal, "cashier",
                DynamicObjectHelper.wapDynamic("bos_user", RequestContext.get().getCurrUserId()));
        DynamicObjectHelper.setValue(journal, "createtime", new Date());
        return this;
    }

    public DynamicObject build() {
        return journal;
    }

    /**
     * Null amounts become zero so that compareTo and multiply in setAmount never receive null.
     */
    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
