/*
 * Tests the autocheck operation of the bank check head 8801, which pairs bank statement lines with
 * bank journal lines of account 601 and stores each pair as a cas_checkedresult. Lines are loaded
 * per test with ischeck false. Operation variables choose the check type, the batch size and the
 * check scheme. results() turns the stored results into sorted text, so the assertions do not
 * depend on the order of the results or of the rows within them. The tests also read each line's
 * ischeck flag.
 */
package kd.fi.cas.business.opservice.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.DataFiles;
import kd.bos.host.MemoryStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Bank statement / bank journal auto check (the bank-voucher check op on cas_bankvccheck): one-to-one by amount and
 * opposite direction (One2OneServiceImpl), many-to-many by a check field (Many2ManyServiceImpl), in one go or in
 * batches, and the check scheme's matching fields.
 */
public class BankVCCheckServiceTest {

    @Before
    public void setUp() {
        MemoryStore.clear();
        // Check scheme 71 sets isdescription true, and the checkscheme test expects that to
        // require equal descriptions. Check head 8801 fixes the org, account and currency that
        // autocheck works on.
        DataFiles.load("{'bos_org': [{'id': 100, 'number': 'ORG-100', 'name': '总部'}],"
                + "'bd_currency': [{'id': 1, 'number': 'CNY', 'name': '人民币'}],"
                + "'cas_bankcheckscheme': [{'id': 71, 'isdescription': true}],"
                + "'cas_bankvccheck': [{'id': 8801, 'org': {'_entity': 'bos_org', 'id': 100},"
                + "  'accountbank': {'_entity': 'bd_accountbanks', 'id': 601}, 'currency': {'_entity': 'bd_currency', 'id': 1}}]}");
    }

    /** A bank statement line (cas_bankstatement) or journal line (cas_bankjournal) of account 601. */
    private static void line(String entity, long id, String date, String credit, String debit, String description, String flag) {
        // Each line is stored unchecked. The credit and debit texts are inserted as JSON numbers.
        DataFiles.load("{'" + entity + "': [{'id': " + id + ", 'org': {'_entity': 'bos_org', 'id': 100},"
                + " 'accountbank': {'_entity': 'bd_accountbanks', 'id': 601}, 'currency': {'_entity': 'bd_currency', 'id': 1},"
                + " 'bizdate': '" + date + "', 'creditamount': " + credit + ", 'debitamount': " + debit + ","
                + " 'description': '" + description + "', 'bankcheckflag': '" + flag + "', 'ischeck': false}]}");
    }

    /**
     * The variables are name, value pairs, so their count must be even. With no variables the
     * operation runs on its defaults.
     */
    private static OperationResult autoCheck(String... variables) {
        OperateOption option = OperateOption.create();
        for (int i = 0; i < variables.length; i += 2) {
            option.setVariableValue(variables[i], variables[i + 1]);
        }
        // The operation is run on the check head 8801 by key, not on the lines themselves.
        return OperationServiceHelper.executeOperation("autocheck", "cas_bankvccheck", new Object[] {8801L}, option);
    }

    /** Checked results: the ids of each result's lines, "statement ids|journal ids", sorted. */
    private static List<String> results() {
        List<String> pairs = new ArrayList<>();
        for (DynamicObject result : MemoryStore.rows("cas_checkedresult")) {
            // A TreeMap groups each result's row ids by entity. The ids are then sorted and joined
            // as "statement ids|journal ids". A side with no rows prints null.
            Map<String, List<Long>> ids = new TreeMap<>();
            for (DynamicObject row : result.getDynamicObjectCollection("entry")) {
                ids.computeIfAbsent(row.getString("bizobject"), k -> new ArrayList<>()).add(row.getLong("bizobjectid"));
            }
            ids.values().forEach(java.util.Collections::sort);
            pairs.add(ids.get("cas_bankstatement") + "|" + ids.get("cas_bankjournal"));
        }
        // The pair texts are sorted, so the comparison does not depend on the order in which
        // results were stored.
        java.util.Collections.sort(pairs);
        return pairs;
    }

    private static boolean checked(String entity, long id) {
        return kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(id, entity).getBoolean("ischeck");
    }

    /**
     * Statement 8901 (credit 1000) faces journal 8951 (debit 1000) on the same day. Statement 8902
     * (debit 300, 12-04) has two credit-300 journals: 8953 is one day away and 8952 is six days
     * away. Statement 8903 for 555 has no counterpart.
     */
    private void oneToOneLines() {
        line("cas_bankstatement", 8901, "2026-12-03", "1000", "0", "货款", "");
        line("cas_bankstatement", 8902, "2026-12-04", "0", "300", "付材料款", "");
        line("cas_bankstatement", 8903, "2026-12-05", "555", "0", "未达账", "");
        line("cas_bankjournal", 8951, "2026-12-03", "0", "1000", "货款", "");
        line("cas_bankjournal", 8952, "2026-12-10", "300", "0", "付材料款", "");
        line("cas_bankjournal", 8953, "2026-12-05", "300", "0", "材料", "");
    }

    @Test
    public void oneToOneCheckPairsOppositeEqualAmountsTakingTheNearestDateAndMarksThemChecked() {
        oneToOneLines();

        OperationResult result = autoCheck();

        assertTrue(result.isSuccess());
        // 8902 pairs with 8953, the nearer date, which leaves 8952 and 8903 unchecked.
        assertEquals("[[8901]|[8951], [8902]|[8953]]", results().toString());
        assertTrue(checked("cas_bankstatement", 8902) && checked("cas_bankjournal", 8953));
        assertTrue(!checked("cas_bankstatement", 8903) && !checked("cas_bankjournal", 8952));
        DynamicObject stored = MemoryStore.rows("cas_checkedresult").get(0);
        assertEquals("one2one", stored.getString("checktype"));
        assertEquals(601L, stored.getLong("accountbank"));
    }

    @Test
    public void oneToOneCheckInBatchesAndWithASchemesFieldsGivesTheSamePairsOrFewer() {
        oneToOneLines();
        // Runs in batches of two lines and still gives the same pairs.
        autoCheck("oncecount", "2");
        assertEquals("[[8901]|[8951], [8902]|[8953]]", results().toString());

        MemoryStore.clear();
        // setUp clears the store and reloads the base, so results() sees only the second run.
        setUp();
        oneToOneLines();
        autoCheck("checkscheme", "71");
        // With scheme 71 the descriptions must match. 8902 and 8952 both read 付材料款, while 8953
        // reads 材料, so 8952 is taken despite its later date.
        assertEquals("[[8901]|[8951], [8902]|[8952]]", results().toString());
    }

    @Test
    public void manyToManyCheckPairsGroupsOfOneCheckFlagWhoseSumsAreEqualAndOpposite() {
        // F-1 groups the statement credits 600 + 400 = 1000 against journal debit 1000, so they
        // pair. F-2 sets a statement credit of 100 against a journal debit of 90, which is
        // unequal, so it stays unchecked.
        line("cas_bankstatement", 8911, "2026-12-03", "600", "0", "", "F-1");
        line("cas_bankstatement", 8912, "2026-12-04", "400", "0", "", "F-1");
        line("cas_bankstatement", 8913, "2026-12-05", "100", "0", "", "F-2");
        line("cas_bankjournal", 8961, "2026-12-04", "0", "1000", "", "F-1");
        line("cas_bankjournal", 8962, "2026-12-05", "0", "90", "", "F-2");

        autoCheck("checktype", "many2many");

        assertEquals("[[8911, 8912]|[8961]]", results().toString());
        assertTrue(checked("cas_bankstatement", 8912) && !checked("cas_bankstatement", 8913));
    }
}
