/*
 * Runs the cas_recbill manualbook operation against an in-memory store and then reads back the
 * bank journals that point to each bill as their source. manualBook adds the given bills to a copy
 * of BASE, loads that data and runs the operation once on every bill id, so each test's bills
 * succeed or fail as one batch. setUp empties the store first, so each test sees only its own
 * seed. The tests cover replacing an existing journal, undoing a whole batch when one bill fails,
 * and refusing bills that fail validation.
 */
package kd.fi.cas.business.opservice.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.DataFiles;
import kd.bos.host.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 收款单手动登账（cas_recbill manualbook，组织 170 按单据登账）
 */
public class CasRecManualBookImplTest {

    /**
     * Org 170 has a finished cash init whose current period is 101, and bank account 601 belongs
     * to org 170. Journal 91 is already booked from receipt bill 1 for 900, so a rebook of bill 1
     * has an old journal to replace. Single quotes are turned into double quotes at the end so the
     * JSON can be written inside a Java string without escaping.
     */
    private static final String BASE = ("{'bd_currency': [{'id': 1, 'number': 'CNY', 'amtprecision': 2}],"
            + "'bos_org': [{'id': 170, 'name': '总部'}],"
            + "'bd_period': [{'id': 101, 'periodtype': {'_entity': 'bd_periodtype', 'id': 5}, 'begindate': '2024-06-01',"
            + " 'enddate': '2024-06-30', 'isadjustperiod': false}],"
            + "'cas_cashmgtinit': [{'id': 30, 'org': {'_entity': 'bos_org', 'id': 170}, 'isfinishinit': true,"
            + " 'periodtype': {'_entity': 'bd_periodtype', 'id': 5}, 'startperiod': {'_entity': 'bd_period', 'id': 101},"
            + " 'currentperiod': {'_entity': 'bd_period', 'id': 101}}],"
            + "'bd_accountbanks': [{'id': 601, 'number': '6222001', 'acctstatus': 'normal',"
            + " 'createorg': {'_entity': 'bos_org', 'id': 170}}],"
            + "'cas_bankjournal': [{'id': 91, 'billno': 'BJ-91', 'org': {'_entity': 'bos_org', 'id': 170},"
            + " 'accountbank': {'_entity': 'bd_accountbanks', 'id': 601}, 'period': {'_entity': 'bd_period', 'id': 101},"
            + " 'bookdate': '2024-06-03', 'debitamount': 900, 'direction': 1, 'sourcebilltype': 'cas_recbill',"
            + " 'sourcebillid': 1}]}").replace('\'', '"');

    @Before
    public void setUp() {
        // Every test loads its own seed through manualBook, so rows left from an earlier test
        // would change what journals finds.
        MemoryStore.clear();
    }

    /**
     * actrecamt, localamt and the single entry's e_actamt all take the same amount. The entry id
     * is id*10+1, so bill 2 gets entry 21.
     */
    private static JSONObject recBill(long id, String status, int amount) {
        JSONObject bill = JSON.parseObject(("{'org': {'_entity': 'bos_org', 'id': 170}, 'payeedate': '2024-06-03',"
                + " 'currency': {'_entity': 'bd_currency', 'id': 1}, 'accountbank': {'_entity': 'bd_accountbanks', 'id': 601},"
                + " 'payername': '客户甲', 'exchangerate': 1}").replace('\'', '"'));
        bill.put("id", id);
        bill.put("billno", "REC-" + id);
        bill.put("billstatus", status);
        bill.put("actrecamt", amount);
        bill.put("localamt", amount);
        bill.put("entry", JSON.parseArray("[{\"id\": " + (id * 10 + 1) + ", \"e_actamt\": " + amount + "}]"));
        return bill;
    }

    /**
     * BASE is parsed again on each call, so adding cas_recbill changes only this call's copy.
     */
    private static OperationResult manualBook(JSONObject... bills) {
        JSONObject data = JSON.parseObject(BASE);
        data.put("cas_recbill", Arrays.asList(bills));
        DataFiles.load(data.toJSONString());
        // The ids are taken in argument order, so they reach the operation in the order the bills
        // were given.
        Object[] ids = Arrays.stream(bills).map(b -> b.get("id")).toArray();
        return OperationServiceHelper.executeOperation("manualbook", "cas_recbill", ids, OperateOption.create());
    }

    /**
     * The filter needs both the source type and the bill id, so journals that come from other bill
     * types are never counted.
     */
    private static DynamicObject[] journals(long billId) {
        return BusinessDataServiceHelper.load("cas_bankjournal", "id,debitamount,direction,oppunit",
                new QFilter[] {new QFilter("sourcebilltype", "=", "cas_recbill").and("sourcebillid", "=", billId)});
    }

    @Test
    public void manualBookReplacesTheJournalOfAReceivedBill() {
        // Bill 1 starts with journal 91 for 900 and bill 2 starts with no journal, so the two
        // bills test a replacement and a first booking.
        OperationResult result = manualBook(recBill(1L, "D", 1000), recBill(2L, "D", 250));

        assertTrue(result.isSuccess());
        // Bill 1 ends with exactly one journal, and its debit is the bill's 1000 rather than the
        // old 900, so the old journal was replaced and not kept alongside the new one.
        DynamicObject[] rebooked = journals(1L);
        assertEquals(1, rebooked.length);
        // compareTo ignores scale, so 1000 and 1000.00 count as equal, where BigDecimal.equals
        // would not.
        assertEquals(0, new BigDecimal("1000").compareTo(rebooked[0].getBigDecimal("debitamount")));
        assertEquals(1, rebooked[0].getInt("direction"));
        // The journal's oppunit comes from the bill's payername.
        assertEquals("客户甲", rebooked[0].getString("oppunit"));
        assertEquals(1, journals(2L).length);
    }

    @Test
    public void manualBookThatFailsUndoesAllItWrote() {
        JSONObject noRight = recBill(1L, "D", 1000);
        // Account 602 is not in the seed, which makes bill 1 fail.
        noRight.put("accountbank", JSON.parseObject("{\"_entity\": \"bd_accountbanks\", \"id\": 602}"));

        OperationResult result = manualBook(noRight, recBill(2L, "D", 250));

        assertFalse(result.isSuccess());
        assertEquals("单据 REC-1 手动登账失败", result.getMessage());
        // Journal 91 is still the one stored for bill 1, and bill 2 has no journal, so the failure
        // of bill 1 also undoes what was written for bill 2.
        assertEquals(91L, journals(1L)[0].getPkValue());
        assertEquals(0, journals(2L).length);
    }

    @Test
    public void manualBookRefusesBillNotReceivedOrWithoutAmount() {
        // Bill 3 is in status C instead of D, and bill 4 has an amount of 0, so each bill trips a
        // different check.
        OperationResult result = manualBook(recBill(3L, "C", 300), recBill(4L, "D", 0));

        assertFalse(result.isSuccess());
        // Both refusals come back in the first error info as one message, joined by CRLF and in
        // the order of the bills.
        assertEquals("REC-3:只有收款状态的单据允许手动登账;\r\nREC-4:收款单实收金额为0，不需要登账",
                result.getAllErrorOrValidateInfo().get(0).getMessage());
        assertEquals(0, journals(4L).length);
    }
}
