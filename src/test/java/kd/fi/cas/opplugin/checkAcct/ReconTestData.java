package kd.fi.cas.opplugin.checkAcct;

/**
 * Data of the reconciliation tests (balance adjustment, final check-out), as pieces of a JSON object in single
 * quotes, each ending in a comma: org 100 whose cash init and bank reconciliation start in period 101 (2024-06),
 * its bank account 11 opening at 1000 in the journal and in the statement, with one journal (+500 on 06-05) and
 * one statement (+300 on 06-06) not matched yet.
 */
public final class ReconTestData {

    /**
     * Holds only static pieces and is never instantiated.
     */
    private ReconTestData() {
    }

    /** Org 100's finished cash init (id 30), followed by moreInits, and its bank reconciliation start (id 40). */
    public static String inits(String moreInits) {
        // moreInits is placed inside the cas_cashmgtinit array, after init 30. It must be empty or
        // start with a comma.
        return "'cas_cashmgtinit': [{'id': 30, 'org': {'_entity': 'bos_org', 'id': 100}, 'periodtype': 1,"
                + " 'startperiod': {'_entity': 'bd_period', 'id': 101}, 'currentperiod': {'_entity': 'bd_period', 'id': 101},"
                + " 'isfinishinit': true}" + moreInits + "],"
                + "'cas_rec_edc': [{'id': 40, 'org': {'_entity': 'bos_org', 'id': 100}, 'recperiod': {'_entity': 'bd_period', 'id': 101}}],";
    }

    /**
     * Account 11's use by org 100, its balances of period 101 (501 the journal's, 502 the statement's, each with
     * further fields) and its unmatched journal 601 and statement 701.
     */
    public static String account11(String moreJournalBalance, String moreStatementBalance) {
        // Every piece ends in a comma so callers can concatenate further members after it.
        return "'bd_accountbanks_u': [{'id': 61, 'dataid': 11, 'useorgid': 100}],"
                + "'cas_journalbalance': [" + balance(501, "2", moreJournalBalance) + ", "
                + balance(502, "3", moreStatementBalance) + "],"
                + "'cas_bankjournal': [{'id': 601, 'org': {'_entity': 'bos_org', 'id': 100}, 'accountbank': {'_entity': 'bd_accountbanks', 'id': 11},"
                + " 'currency': {'_entity': 'bd_currency', 'id': 1}, 'period': {'_entity': 'bd_period', 'id': 101},"
                + " 'bookdate': '2024-06-05', 'debitamount': 500.00, 'creditamount': 0.00, 'ischeck': false, 'isvalid': true}],"
                + "'cas_bankstatement': [{'id': 701, 'org': {'_entity': 'bos_org', 'id': 100}, 'accountbank': {'_entity': 'bd_accountbanks', 'id': 11},"
                + " 'currency': {'_entity': 'bd_currency', 'id': 1}, 'period': {'_entity': 'bd_period', 'id': 101},"
                + " 'bizdate': '2024-06-06', 'debitamount': 0.00, 'creditamount': 300.00, 'isbank': '1', 'ischeck': false, 'isvalid': true}],";
    }

    /**
     * Both balance rows open with monthstart 1000. more is appended inside the object, so it must
     * start with a comma.
     */
    private static String balance(long id, String type, String more) {
        return "{'id': " + id + ", 'type': '" + type + "', 'org': {'_entity': 'bos_org', 'id': 100},"
                + " 'accountbank': {'_entity': 'bd_accountbanks', 'id': 11}, 'currency': {'_entity': 'bd_currency', 'id': 1},"
                + " 'period': {'_entity': 'bd_period', 'id': 101}, 'monthstart': 1000.00" + more + "}";
    }
}
