/*
 * Tests the claim bill audit operation against claim notices (cas_claimcenterbill) loaded through
 * DataFiles, with MemoryStore cleared before each test. Claim bills come from claim(); each one
 * names its notice by billno in claimno and carries one receiving row of the given amount. On
 * audit, the claim's rows are expected to be appended to its notice, the notice's claimed and
 * unclaimed amounts and status recomputed, and the claim set to "C". A change bill (claimtype "2"
 * with sourceclaimid) instead retires its source claim and that claim's rows on the notice, so the
 * same money is not counted twice. The last test checks the refusals and their message order.
 */
package kd.fi.cas.opplugin.recclaim;

import static kd.fi.cas.opplugin.recclaim.ClaimTestSupport.messages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.DataFiles;
import kd.bos.host.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class ClaimBillClaimAuditOpTest {

    /**
     * Shared reference rows: currency 1 with amtprecision 2, org 100, user 10 (the creator of
     * every claim), and receiving type 501, which every claim row uses. It ends in a comma so the
     * notice and claim keys can follow inside the same object.
     */
    private static final String BASE = "'bd_currency': [{'id': 1, 'amtprecision': 2}],"
            + "'bos_org': [{'id': 100, 'name': 'org'}], 'bos_user': [{'id': 10, 'name': 'u'}],"
            + "'cas_receivingbilltype': [{'id': 501, 'biztype': '101'}],";

    @Before
    public void setUp() {
        MemoryStore.clear();
    }

    /**
     * Builds a submitted claim (billstatus "B") with payer bd_customer 301. extra is inserted just
     * before entryentity and must end in a comma. The row id is the bill id with "1" appended, so
     * bill 31 gets row 311, the value later expected in e_sourceentryid.
     */
    private static String claim(long id, String claimno, String type, long amount, String extra) {
        return "{'id': " + id + ", 'billno': 'CLB-" + id + "', 'claimno': '" + claimno + "', 'billstatus': 'B',"
                + " 'claimtype': '" + type + "', 'businesstype': 'rec', 'creator': {'_entity': 'bos_user', 'id': 10},"
                + " 'org': {'_entity': 'bos_org', 'id': 100}, 'currency': {'_entity': 'bd_currency', 'id': 1},"
                + " 'paymenttype': 'bd_customer', 'recpayer': '301'," + extra
                + " 'entryentity': [{'id': " + id + "1, 'seq': 1, 'e_receivableamt': " + amount + ", 'e_actamt': "
                + amount + ", 'e_receivingtype': {'_entity': 'cas_receivingbilltype', 'id': 501}}]}";
    }

    /**
     * Runs audit on all the given claim bills in one call.
     */
    private static OperationResult audit(Object... ids) {
        return OperationServiceHelper.executeOperation("audit", "cas_claimbill", ids, OperateOption.create());
    }

    private static DynamicObject load(Object id, String entity) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    @Test
    public void auditWritesTheClaimRowsAmountsAndStatusToTheNotice() {
        // Notice 1 holds 1000 with nothing claimed. Notice 2 holds 500 with one 200 row already
        // claimed. Claim 33 is a draft ("A") on CCB-1 that is not audited here.
        DataFiles.load("{" + BASE + "'cas_claimcenterbill': ["
                + "{'id': 1, 'billno': 'CCB-1', 'claimstatus': '1', 'reamount': 1000, 'paymenttype': 'bd_customer', 'recpayer': '301'},"
                + "{'id': 2, 'billno': 'CCB-2', 'claimstatus': '2', 'reamount': 500, 'paymenttype': 'bd_customer', 'recpayer': '301',"
                + " 'entryentity': [{'id': 21, 'seq': 1, 'e_receivableamt': 200, 'e_actamt': 200, 'e_claimbill': 'CLB-0'}]}],"
                + "'cas_claimbill': [" + claim(31, "CCB-1", "1", 600, "") + "," + claim(32, "CCB-2", "1", 300, "") + ","
                + "{'id': 33, 'billno': 'CLB-33', 'claimno': 'CCB-1', 'billstatus': 'A', 'claimstatus': '1'}]}");

        OperationResult result = audit(31L, 32L);

        assertTrue(messages(result).toString(), result.isSuccess());
        DynamicObject part = load(1L, "cas_claimcenterbill");
        assertEquals("2", part.getString("claimstatus"));
        // Claim 31 takes 600 of notice 1's 1000, so 400 stays unclaimed and the status moves from
        // "1" to "2".
        assertEquals(0, new BigDecimal("600").compareTo(part.getBigDecimal("claimedamount")));
        assertEquals(0, new BigDecimal("400").compareTo(part.getBigDecimal("unclaimamount")));
        DynamicObject row = part.getDynamicObjectCollection("entryentity").get(0);
        assertEquals("CLB-31", row.getString("e_claimbill"));
        assertEquals(311L, row.getLong("e_sourceentryid"));
        // e_claimperson holds the claim creator's id, 10, as a string.
        assertEquals("10", row.getString("e_claimperson"));
        DynamicObject full = load(2L, "cas_claimcenterbill");
        // Notice 2 had 200 claimed and gains 300, which reaches its 500, so it goes to "3" with
        // two rows and nothing left unclaimed.
        assertEquals("3", full.getString("claimstatus"));
        assertEquals(2, full.getDynamicObjectCollection("entryentity").size());
        assertEquals(0, BigDecimal.ZERO.compareTo(full.getBigDecimal("unclaimamount")));
        assertEquals("C", load(31L, "cas_claimbill").getString("billstatus"));
        assertEquals("2", load(31L, "cas_claimbill").getString("claimstatus"));
        // the notice's other claim bills follow its status
        assertEquals("2", load(33L, "cas_claimbill").getString("claimstatus"));
    }

    @Test
    public void changeBillRetiresItsSourceClaimAndItsNoticeRows() {
        // Source claim 31 is made audited ("C") with claimstatus "4", and its 600 row is already
        // on the notice. Change bill 32 of claimtype "2" also carries 600 and points back through
        // sourceclaimid 31.
        DataFiles.load("{" + BASE + "'cas_claimcenterbill': [{'id': 1, 'billno': 'CCB-1', 'claimstatus': '4', 'reamount': 600,"
                + " 'entryentity': [{'id': 11, 'seq': 1, 'e_receivableamt': 600, 'e_actamt': 600, 'e_claimbill': 'CLB-31'}]}],"
                + "'cas_claimbill': [" + claim(31, "CCB-1", "1", 600, "'claimstatus': '4',").replace("'B'", "'C'") + ","
                + claim(32, "CCB-1", "2", 600, "'sourceclaimid': 31,") + "]}");

        OperationResult result = audit(32L);

        assertTrue(messages(result).toString(), result.isSuccess());
        // The source claim is moved to "H" once its change bill is audited.
        assertEquals("H", load(31L, "cas_claimbill").getString("billstatus"));
        DynamicObject notice = load(1L, "cas_claimcenterbill");
        // The notice moves to "5" after a change bill is audited.
        assertEquals("5", notice.getString("claimstatus"));
        DynamicObjectCollection rows = notice.getDynamicObjectCollection("entryentity");
        // The source claim's old row stays on the notice but is flagged through e_billstatus, and
        // the change bill's row is appended after it.
        assertTrue(rows.get(0).getBoolean("e_billstatus"));
        assertEquals("CLB-32", rows.get(1).getString("e_claimbill"));
        // Claimed stays at 600 rather than 600 + 600, so the flagged row no longer counts.
        assertEquals(0, new BigDecimal("600").compareTo(notice.getBigDecimal("claimedamount")));
    }

    @Test
    public void payChangeBillRetiresItsSourceClaimsPayRowsSoTheyAreNotCountedTwice() {
        // The same case on the pay side: notice 1 has a 600 pay row from CLB-31, and change bill
        // 32 brings its own 600 pay row.
        DataFiles.load("{" + BASE + "'cas_claimcenterbill': [{'id': 1, 'billno': 'CCB-1', 'claimstatus': '4', 'payamount': 600,"
                + " 'payentity': [{'id': 11, 'seq': 1, 'e_payableamt': 600, 'e_payactamt': 600, 'e_payclaimbill': 'CLB-31'}]}],"
                + "'cas_claimbill': [{'id': 31, 'billno': 'CLB-31', 'claimno': 'CCB-1', 'billstatus': 'C', 'claimtype': '1'},"
                + claim(32, "CCB-1", "2", 600, "'sourceclaimid': 31, 'payamount': 600,"
                + " 'payentity': [{'id': 321, 'seq': 1, 'e_payableamt': 600, 'e_payactamt': 600}],") + "]}");

        OperationResult result = audit(32L);

        assertTrue(messages(result).toString(), result.isSuccess());
        assertEquals("H", load(31L, "cas_claimbill").getString("billstatus"));
        DynamicObject notice = load(1L, "cas_claimcenterbill");
        DynamicObjectCollection rows = notice.getDynamicObjectCollection("payentity");
        assertTrue(rows.get(0).getBoolean("e_paybillstatus"));
        assertEquals("CLB-32", rows.get(1).getString("e_payclaimbill"));
        // The appended pay row holds Boolean.FALSE, not null, so the flag is written explicitly.
        assertEquals(Boolean.FALSE, rows.get(1).get("e_paybillstatus"));
        assertEquals(0, new BigDecimal("600").compareTo(notice.getBigDecimal("claimedamount")));
    }

    @Test
    public void refusesBillsWithoutRowsOrWithoutAClaimableNoticeOrAnotherPayer() {
        // Claim 31 names CCB-9, which does not exist. Claim 32 names CCB-1, whose status "4" is
        // not accepted. Claim 33 names CCB-2, whose payer 302 differs from the claim's 301. Claim
        // 34 has payer 302 but no entry rows.
        DataFiles.load("{" + BASE + "'cas_claimcenterbill': ["
                + "{'id': 1, 'billno': 'CCB-1', 'claimstatus': '4', 'reamount': 1000},"
                + "{'id': 2, 'billno': 'CCB-2', 'claimstatus': '2', 'reamount': 1000, 'paymenttype': 'bd_customer', 'recpayer': '302'}],"
                + "'cas_claimbill': [" + claim(31, "CCB-9", "1", 100, "") + "," + claim(32, "CCB-1", "1", 100, "") + ","
                + claim(33, "CCB-2", "1", 100, "") + ","
                + "{'id': 34, 'billno': 'CLB-34', 'claimno': 'CCB-2', 'billstatus': 'B', 'claimtype': '1',"
                + " 'paymenttype': 'bd_customer', 'recpayer': '302'}]}");

        OperationResult result = audit(31L, 32L, 33L, 34L);

        assertFalse(result.isSuccess());
        // One message per refused bill, in the order 31, 32, 33, 34.
        assertEquals(Arrays.asList("认领单已取消通知认领", "通知单不为待认领、部分认领、已认领，无法审核认领单，请进行申诉处理",
                "认领通知单与认领单付款人数据存在不一致。", "请填充认领单,收款认领明细数据"), messages(result));
        // Refused bills stay submitted, and notice 2 gains no rows from the refused claims.
        assertEquals("B", load(33L, "cas_claimbill").getString("billstatus"));
        assertTrue(load(2L, "cas_claimcenterbill").getDynamicObjectCollection("entryentity").isEmpty());
    }
}
