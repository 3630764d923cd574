/*
 * Runs cashier upgrade services against the in-memory store and checks what they write. Each test
 * starts from an empty store, seeds bills through DataFiles.load or raw SQL inserts, and runs one
 * upgrade through beforeExecuteSqlWithResult or upgrade. It then reads the results back as loaded
 * business objects or as raw columns. The entry-type upgrade keeps one row per step in
 * t_cas_updatehistorydate, holding the last id it handled and a status. The progress helper reads
 * those rows, and the resume test pre-seeds them.
 */
package kd.fi.cas.business.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.host.DataFiles;
import kd.bos.host.MemoryStore;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.consts.DBRouteConst;

public class CasUpgradeServicesTest {

    /**
     * Clearing the store before each test keeps bills and progress rows from earlier tests out, so
     * exact counts such as the eight progress rows can hold.
     */
    @Before
    public void setUp() {
        MemoryStore.clear();
    }

    /**
     * Maps each progress row's update type to a pair of last id (as long) and status.
     * LinkedHashMap keeps the query's row order, and a repeated update type would overwrite the
     * earlier pair.
     */
    private static Map<String, Object[]> progress() {
        return DB.query(DBRouteConst.cas, "select fupdatetype, fnowid, fnowstatus from t_cas_updatehistorydate",
                rs -> {
                    Map<String, Object[]> rows = new LinkedHashMap<>();
                    while (rs.next()) {
                        rows.put(rs.getString(1), new Object[] {rs.getLong(2), rs.getString(3)});
                    }
                    return rows;
                });
    }

    /**
     * Reads the first column of the first row as a long and returns -1 when the query yields no
     * row, so a missing row fails the equality check instead of throwing.
     */
    private static long rawLong(String sql) {
        return DB.query(DBRouteConst.cas, sql, rs -> rs.next() ? rs.getLong(1) : -1L);
    }

    /**
     * Claim bills keep their rows in payentity and the other entities keep them in entry. An unset
     * type reference maps to 0, so "not filled" is asserted as 0L, while a row index past the end
     * throws.
     */
    private static long entryType(String entity, long billId, int row, String prop) {
        DynamicObject type = BusinessDataServiceHelper.loadSingle(billId, entity)
                .getDynamicObjectCollection(entity.equals("cas_claimbill") ? "payentity" : "entry").get(row)
                .getDynamicObject(prop);
        return type == null ? 0L : type.getLong("id");
    }

    @Test
    public void entryTypeUpgradeFillsEntriesFromTheHeaderAndRecordsItsProgress() {
        // Pay bill 1 has two blank entries and pay bill 2 has one. Receipt bill 3 has one blank
        // entry and one that already carries type 502. Claim bill 4 has one blank payentity row.
        DataFiles.load("{\"cas_paybill\": ["
                + "{\"id\": 1, \"paymenttype\": {\"_entity\": \"cas_paymentbilltype\", \"id\": 601},"
                + " \"entry\": [{\"id\": 11}, {\"id\": 12}]},"
                + "{\"id\": 2, \"paymenttype\": {\"_entity\": \"cas_paymentbilltype\", \"id\": 1503663013709008896},"
                + " \"entry\": [{\"id\": 21}]}],"
                + "\"cas_recbill\": [{\"id\": 3, \"receivingtype\": {\"_entity\": \"cas_receivingbilltype\", \"id\": 501},"
                + " \"entry\": [{\"id\": 31}, {\"id\": 32, \"e_receivingtype\": {\"_entity\": \"cas_receivingbilltype\", \"id\": 502}}]}],"
                + "\"cas_claimbill\": [{\"id\": 4, \"paytype\": {\"_entity\": \"cas_paymentbilltype\", \"id\": 601},"
                + " \"payentity\": [{\"id\": 41}]}]}");
        // The claim notice and receipt-change tables are seeded by raw inserts, with a header row
        // holding the type and an entry row linked to it by fid; raw selects check them below.
        DB.execute(DBRouteConst.cas, "insert into t_cas_claimnoticebill (fid, fpaytype) values (5, 602)");
        DB.execute(DBRouteConst.cas, "insert into t_cas_claimnoticebillp_e (fentryid, fid) values (51, 5)");
        DB.execute(DBRouteConst.cas, "insert into t_cas_recbillchang_e (fid, fbreceivingtype) values (6, 503)");
        DB.execute(DBRouteConst.cas, "insert into t_cas_recbillchangbentry (fentryid, fid) values (61, 6)");

        UpgradeResult result = new CasEntryTypeUpgrade().beforeExecuteSqlWithResult("ver", "iteration", "cas", "");

        assertTrue(result.isSuccess());
        // The log starts with the upgrade's class name, followed by its start and end lines,
        // joined by newlines.
        assertEquals("kd.fi.cas.business.service.CasEntryTypeUpgrade\n开始执行出纳历史数据升级。\n执行出纳历史数据升级完毕。",
                result.getLog());
        assertEquals(601L, entryType("cas_paybill", 1L, 0, "e_paymenttype"));
        assertEquals(601L, entryType("cas_paybill", 1L, 1, "e_paymenttype"));
        // Bill 2's entry stays empty even though its header has a type.
        assertEquals(0L, entryType("cas_paybill", 2L, 0, "e_paymenttype"));
        assertEquals(501L, entryType("cas_recbill", 3L, 0, "e_receivingtype"));
        // An entry that already has its own type keeps it (502) rather than taking the header's
        // 501.
        assertEquals(502L, entryType("cas_recbill", 3L, 1, "e_receivingtype"));
        assertEquals(601L, entryType("cas_claimbill", 4L, 0, "e_paymenttype"));
        // The notice header's 602 lands in entry column fpaymenttypeid, and the change header's
        // 503 lands in fbreceivingtype.
        assertEquals(602L, rawLong("select fpaymenttypeid from t_cas_claimnoticebillp_e where fentryid = 51"));
        assertEquals(503L, rawLong("select fbreceivingtype from t_cas_recbillchangbentry where fentryid = 61"));
        Map<String, Object[]> progress = progress();
        // Eight steps each leave one row. The pay-bill step records 12, the last pay-bill entry it
        // filled (entry 21 was not filled), and the receipt-change step records entry 61.
        assertEquals(8, progress.size());
        assertEquals(12L, progress.get("paymenttype_update")[0]);
        assertEquals(61L, progress.get("changeRecBefore_update")[0]);
        // Every step must end with status success, whether or not it changed any rows.
        for (Object[] row : progress.values()) {
            assertEquals("success", row[1]);
        }
    }

    @Test
    public void entryTypeUpgradeResumesAfterTheRecordedIdAndSkipsFinishedSteps() {
        // Pay bill 1 has blank entries 11 and 12, and receipt bill 3 has blank entry 31.
        DataFiles.load("{\"cas_paybill\": [{\"id\": 1, \"paymenttype\": {\"_entity\": \"cas_paymentbilltype\", \"id\": 601},"
                + " \"entry\": [{\"id\": 11}, {\"id\": 12}]}],"
                + "\"cas_recbill\": [{\"id\": 3, \"receivingtype\": {\"_entity\": \"cas_receivingbilltype\", \"id\": 501},"
                + " \"entry\": [{\"id\": 31}]}]}");
        // A pay-bill step left half-done at entry 11, marked upgrading.
        DB.execute(DBRouteConst.cas, "insert into t_cas_updatehistorydate (fid, fupdatetype, fnowstep, fnowid, fnowstatus)"
                + " values (901, 'paymenttype_update', 1, 11, 'upgrading')");
        // A receipt step already marked success with id 0.
        DB.execute(DBRouteConst.cas, "insert into t_cas_updatehistorydate (fid, fupdatetype, fnowstep, fnowid, fnowstatus)"
                + " values (902, 'receivingtype_update', 2, 0, 'success')");

        assertTrue(new CasEntryTypeUpgrade().beforeExecuteSqlWithResult("ver", "iteration", "cas", "").isSuccess());

        // Entry 11 is not after the recorded id and stays blank, while entry 12 is after it and
        // gets 601.
        assertEquals(0L, entryType("cas_paybill", 1L, 0, "e_paymenttype"));
        assertEquals(601L, entryType("cas_paybill", 1L, 1, "e_paymenttype"));
        // Entry 31 stays blank because its step is finished, and that step's id is not advanced.
        assertEquals(0L, entryType("cas_recbill", 3L, 0, "e_receivingtype"));
        // The resumed step moves its id to 12 and its status to success.
        assertEquals(12L, progress().get("paymenttype_update")[0]);
        assertEquals("success", progress().get("paymenttype_update")[1]);
        assertEquals(0L, progress().get("receivingtype_update")[0]);
    }

    @Test
    public void recChgDataUpgradeCopiesTheNewBankOfUnconfirmedReceiptChanges() {
        // Bank 801 carries province, city and union number. Change bill 1 is an unconfirmed
        // receipt change (status B) with a second entry that has no bank. Bill 2 is confirmed, and
        // bill 3 is a pay change.
        DataFiles.load("{\"bd_bebank\": [{\"id\": 801, \"provincetxt\": \"北京市\", \"citytxt\": \"海淀区\","
                + " \"union_number\": \"102100099996\"}],"
                + "\"cas_paychgbill\": ["
                + "{\"id\": 1, \"chgtype\": \"recchg\", \"iscashconfirm\": false, \"billstatus\": \"B\","
                + " \"entrys\": [{\"id\": 11, \"afterrecerbank\": {\"_entity\": \"bd_bebank\", \"id\": 801}}, {\"id\": 12}]},"
                + "{\"id\": 2, \"chgtype\": \"recchg\", \"iscashconfirm\": true, \"billstatus\": \"C\","
                + " \"entrys\": [{\"id\": 21, \"afterrecerbank\": {\"_entity\": \"bd_bebank\", \"id\": 801}}]},"
                + "{\"id\": 3, \"chgtype\": \"paychg\", \"iscashconfirm\": false, \"billstatus\": \"A\","
                + " \"entrys\": [{\"id\": 31, \"afterrecerbank\": {\"_entity\": \"bd_bebank\", \"id\": 801}}]}]}");

        // This upgrade reports through a JSON status string rather than an UpgradeResult.
        assertEquals("{\"statusCode\":\"SUCCESS\"}", new RecChgDataUpgrade().upgrade());

        DynamicObject row = BusinessDataServiceHelper.loadSingle(1L, "cas_paychgbill").getDynamicObjectCollection("entrys").get(0);
        // Only bill 1's entry that has a bank gets the bank's province, city and union number
        // copied.
        assertEquals("北京市", row.getString("afterrecprovince"));
        assertEquals("海淀区", row.getString("afterreccity"));
        assertEquals("102100099996", row.getString("afterrecbanknumber"));
        // The entry without a bank, the confirmed bill and the pay-change bill all keep a null
        // bank number.
        assertNull(BusinessDataServiceHelper.loadSingle(1L, "cas_paychgbill").getDynamicObjectCollection("entrys").get(1)
                .get("afterrecbanknumber"));
        assertNull(BusinessDataServiceHelper.loadSingle(2L, "cas_paychgbill").getDynamicObjectCollection("entrys").get(0)
                .get("afterrecbanknumber"));
        assertNull(BusinessDataServiceHelper.loadSingle(3L, "cas_paychgbill").getDynamicObjectCollection("entrys").get(0)
                .get("afterrecbanknumber"));
    }

    @Test
    public void recPayerIdServiceCopiesThePayerToTheItemPayer() {
        // Bill 1's payer is customer 301. Bill 2's payer type is other, with payer 0 and only a
        // name.
        DataFiles.load("{\"cas_recbill\": ["
                + "{\"id\": 1, \"payertype\": \"bd_customer\", \"payer\": 301},"
                + "{\"id\": 2, \"payertype\": \"other\", \"payer\": 0, \"payername\": \"散户\"}]}");

        UpgradeResult result = new RecPayerIdService().beforeExecuteSqlWithResult("ver", "iteration", "cas", "");

        assertTrue(result.isSuccess());
        assertEquals("开始执行收款单付款人ID数据升级\n收款单付款人ID数据升级完毕", result.getLog());
        DynamicObject upgraded = BusinessDataServiceHelper.loadSingle(1L, "cas_recbill");
        // The payer type and id are copied onto itempayertype and itempayer.
        assertEquals("bd_customer", upgraded.getString("itempayertype"));
        assertEquals(301L, upgraded.getLong("itempayer"));
        // Bill 2 is left untouched, so its item payer type stays null.
        assertNull(BusinessDataServiceHelper.loadSingle(2L, "cas_recbill").get("itempayertype"));
    }

    @Test
    public void deleteCacheDropsTheCachedRecAndPayBillTypes() {
        // Seeds the bill-type cache region with three id-to-number entries.
        IAppCache cache = AppCache.get("orm.t_bas_billtype");
        cache.put("326579915841364992", "cas_recbill_other_BT_S");
        cache.put("326564972232466432", "cas_paybill_other_BT_S");
        cache.put("326580151565926400", "cas_paybill_syn_BT_S");

        UpgradeResult result = new CasDleteCache().beforeExecuteSqlWithResult("ver", "iteration", "cas", "");

        assertTrue(result.isSuccess());
        // Only the two "other" bill types are dropped. The syn pay bill type stays cached, so the
        // upgrade removes specific keys rather than clearing the region.
        assertNull(cache.get("326579915841364992", String.class));
        assertNull(cache.get("326564972232466432", String.class));
        assertEquals("cas_paybill_syn_BT_S", cache.get("326580151565926400", String.class));
    }
}
