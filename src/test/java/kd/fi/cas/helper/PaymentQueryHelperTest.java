/*
 * Tests the payment query helper against an in-memory store holding three payment bills. One test
 * checks that a bill-number filter list is rewritten so that its second filter is on "id" and the
 * same bills still match. The other checks that a bill's source bills are found through its
 * entry's e_sourcebillid field.
 */
package kd.fi.cas.helper;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataFiles;
import kd.bos.host.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PaymentQueryHelperTest {

    @Before
    public void setUp() {
        MemoryStore.clear();
        // Bill 5001 has status A, and 5002 and 5003 have status D. The one entry of 5003 points
        // back to 5002, which is the link that querySourceBills follows. Single quotes are swapped
        // for double quotes to make valid JSON.
        DataFiles.load(("{'cas_paybill': [{'id': 5001, 'billno': 'FKD-5001', 'billstatus': 'A'},"
                + " {'id': 5002, 'billno': 'FKD-5002', 'billstatus': 'D'},"
                + " {'id': 5003, 'billno': 'FKD-5003', 'billstatus': 'D', 'entry': [{'id': 50031, 'e_sourcebillid': 5002}]}]}")
                .replace('\'', '"'));
    }

    @Test
    public void turnsABillNumberFilterIntoAnIdFilter() {
        // The "like" pattern matches all three bill numbers, and status D narrows them to 5002 and
        // 5003, so the rewritten filters must still yield two rows.
        List<QFilter> filters = new ArrayList<>(Arrays.asList(new QFilter("billno", "like", "FKD-500%"),
                new QFilter("billstatus", "=", "D")));

        PaymentQueryHelper.enhanceNumFilterToIdFilter(filters);

        assertEquals(2, filters.size());
        assertEquals("id", filters.get(1).getProperty());
        assertEquals(2, QueryServiceHelper.query("cas_paybill", "id", filters.toArray(new QFilter[0])).size());
    }

    @Test
    public void loadsThePaymentBillsThatTheSelectedBillsCameFrom() {
        DynamicObject[] sources = PaymentQueryHelper.querySourceBills(new Long[] {5003L});

        assertEquals(1, sources.length);
        assertEquals("FKD-5002", sources[0].getString("billno"));
        // Bill 5001 has no entry rows, so it has no source and the result is an empty array rather
        // than null.
        assertEquals(0, PaymentQueryHelper.querySourceBills(new Long[] {5001L}).length);
    }
}
