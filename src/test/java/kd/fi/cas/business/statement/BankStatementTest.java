/*
 * Covers four bank-statement paths in the store: turning transaction details into statements,
 * syncing check accounts from account logs, removing duplicate check accounts by upgrade, and
 * checking balances on an imported file. setUp clears the store and loads the journal base data,
 * and each test seeds its own rows. importSet builds a BankStatementSet from JSON with the file's
 * opening and closing balances and three detail lines.
 */
package kd.fi.cas.business.statement;

import static kd.fi.cas.business.journal.JournalTestData.q;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.host.DataFiles;
import kd.bos.host.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.journal.JournalTestData;
import kd.fi.cas.business.service.BankStatementDownloadService;
import kd.fi.cas.helper.BankStatementImportCheckHelper;
import kd.fi.cas.model.BankStatementSet;

/**
 * 银行对账单：交易明细下载为对账单，银行对账关联账户同步（定时任务、升级去重），引入对账单的余额校验
 */
public class BankStatementTest {

    @Before
    public void setUp() {
        MemoryStore.clear();
        JournalTestData.loadBase();
    }

    @Test
    public void downloadMakesAuditedStatementsOfTheDetailsSinceTheCashierStart() {
        JournalTestData.loadTransDetails("isDownToBankState");

        // Downloads for org 110 and account 711 and returns the new statement ids.
        List<Object> ids = new BankStatementDownloadService().download(110L, 711L);

        assertEquals(2, ids.size());
        // The first statement is audited (C), points back at detail 8101, and has direction 2 and
        // period 3106.
        DynamicObject statement = BusinessDataServiceHelper.loadSingle(ids.get(0), "cas_bankstatement");
        assertEquals("C", statement.getString("billstatus"));
        assertEquals(8101L, statement.getLong("sourcebillid"));
        assertEquals(2, statement.getInt("direction"));
        assertEquals(3106L, statement.getLong("period"));
        // Detail 8101 is flagged as downloaded but 8103 is not, so only details that became
        // statements are marked.
        assertTrue(BusinessDataServiceHelper.loadSingle(8101L, "bei_transdetail_cas").getBoolean("isdowntobankstate"));
        assertFalse(BusinessDataServiceHelper.loadSingle(8103L, "bei_transdetail_cas").getBoolean("isdowntobankstate"));
    }

    @Test
    public void accountLogsAddUpdateAndRemoveTheCheckAccounts() throws Exception {
        // One unhandled log for account 711, plus existing check accounts for 712 and 799.
        DataFiles.load(q("{'bd_bankcgsetting': [{'id': 61, 'name': '工商银行'}],"
                + "'am_acctbank_log': [{'id': 8301, 'org': {'_entity': 'bos_org', 'id': 110}, 'acctbank': 711,"
                + " 'currency': {'_entity': 'bd_currency', 'id': 1}, 'isdeal': false}],"
                + "'cas_bankvccheck': [{'id': 8311, 'org': {'_entity': 'bos_org', 'id': 110},"
                + " 'accountbank': {'_entity': 'bd_accountbanks', 'id': 712}, 'currency': {'_entity': 'bd_currency', 'id': 1}},"
                + " {'id': 8312, 'org': {'_entity': 'bos_org', 'id': 110},"
                + " 'accountbank': {'_entity': 'bd_accountbanks', 'id': 799}, 'currency': {'_entity': 'bd_currency', 'id': 1}}]}"));
        // Bank 811 is given category 61, which the check accounts then carry.
        DynamicObject bank = BusinessDataServiceHelper.loadSingle(811L, "bd_finorginfo");
        bank.set("bank_cate", BusinessDataServiceHelper.loadSingle(61L, "bd_bankcgsetting"));
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {bank});

        BankStatementCheck.getInstance().syncBankAccount2StatementByLog();

        // Two rows remain: a new one for 711 with category 61 and 8311 for 712 with its category
        // filled in. 8312 for 799 is removed, and the log is marked handled.
        List<DynamicObject> checks = MemoryStore.rows("cas_bankvccheck");
        assertEquals(2, checks.size());
        DynamicObject added = checks.stream().filter(c -> c.getLong("accountbank") == 711L).findFirst().get();
        assertEquals(61L, added.getLong("bankcgsetting"));
        assertEquals("工商银行", BusinessDataServiceHelper.loadSingle(8311L, "cas_bankvccheck")
                .getDynamicObject("bankcgsetting").getString("name"));
        assertNull(BusinessDataServiceHelper.loadSingle(8312L, "cas_bankvccheck"));
        assertTrue(BusinessDataServiceHelper.loadSingle(8301L, "am_acctbank_log").getBoolean("isdeal"));
    }

    @Test
    public void upgradeKeepsOneCheckAccountOfEachOrgAccountAndCurrency() {
        // 8321 and 8322 share org 110, account 711 and currency 1, while 8323 differs in account.
        DataFiles.load(q("{'cas_bankvccheck': [{'id': 8321, 'org': {'_entity': 'bos_org', 'id': 110},"
                + " 'accountbank': {'_entity': 'bd_accountbanks', 'id': 711}, 'currency': {'_entity': 'bd_currency', 'id': 1}},"
                + " {'id': 8322, 'org': {'_entity': 'bos_org', 'id': 110},"
                + " 'accountbank': {'_entity': 'bd_accountbanks', 'id': 711}, 'currency': {'_entity': 'bd_currency', 'id': 1}},"
                + " {'id': 8323, 'org': {'_entity': 'bos_org', 'id': 110},"
                + " 'accountbank': {'_entity': 'bd_accountbanks', 'id': 712}, 'currency': {'_entity': 'bd_currency', 'id': 1}}]}"));

        UpgradeResult result = new BankStatementCheckUpgrade().beforeExecuteSqlWithResult("5.0", "1", "cas", "x.sql");

        assertTrue(result.isSuccess());
        // One of the duplicate pair is removed, leaving two rows.
        assertEquals(2, MemoryStore.rows("cas_bankvccheck").size());
    }

    private static BankStatementSet importSet(String account, int fileFirst, int fileLast) {
        return JSON.parseObject(q("{'statistics': {'bankAccountNumber': '" + account + "', 'currencyNumber': 'CNY',"
                + " 'beginDate': '2024-06-10', 'fileFristBalance': " + fileFirst + ", 'fileLastBalance': " + fileLast + "},"
                + " 'details': [{'creditamount': 1000}, {'debitamount': 300}, {'creditamount': 200}]}"), BankStatementSet.class);
    }

    @Test
    public void importCheckComparesTheFileBalancesWithTheLastStatementBalance() {
        // Three statements on account 711: two on the same earlier date with sequence numbers 1
        // and 2, and one dated after the import's begin date.
        DataFiles.load(q("{'cas_bankstatement': [{'id': 8401, 'accountbank': {'_entity': 'bd_accountbanks', 'id': 711},"
                + " 'currency': {'_entity': 'bd_currency', 'id': 1}, 'bizdate': '2024-06-05', 'sequencenumber': '1',"
                + " 'balanceamt': 5500}, {'id': 8402, 'accountbank': {'_entity': 'bd_accountbanks', 'id': 711},"
                + " 'currency': {'_entity': 'bd_currency', 'id': 1}, 'bizdate': '2024-06-05', 'sequencenumber': '2',"
                + " 'balanceamt': 5000}, {'id': 8403, 'accountbank': {'_entity': 'bd_accountbanks', 'id': 711},"
                + " 'currency': {'_entity': 'bd_currency', 'id': 1}, 'bizdate': '2024-06-12', 'balanceamt': 9000}]}"));
        BankStatementImportCheckHelper helper = BankStatementImportCheckHelper.newInstance();

        BankStatementSet matching = importSet("6222-0711", 6000, 5900);
        assertEquals("校验通过", helper.calcSystemBalance(matching, null));
        // The computed closing balance, 5900, equals 8402's 5000 plus 1000 - 300 + 200.
        assertEquals(0, new BigDecimal(5900).compareTo(matching.getStatistics().getCalcLastBalance()));
        // A file closing balance of 6000 therefore fails the closing check.
        assertEquals("期末余额校验不通过", helper.calcSystemBalance(importSet("6222-0711", 6000, 6000), null));
        assertEquals("期初余额校验不通过", helper.calcSystemBalance(importSet("6222-0711", 5000, 4900), null));
        // Account 712 has no earlier statement, so there is no system balance to check against.
        assertEquals("系统无期初余额，无法校验", helper.calcSystemBalance(importSet("6222-0712", 100, 100), null));
    }
}
