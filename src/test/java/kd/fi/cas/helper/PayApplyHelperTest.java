/*
 * Tests PayApplyHelper lookups over transaction details, payment bills and pay-apply bills.
 * Payment bills carry comma-separated bank check flags, which link them to the transaction details
 * that hold one flag each. The freeze test adds suppliers and pay-apply bills on top of the seed.
 */
package kd.fi.cas.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;

import kd.bos.host.DataFiles;
import kd.bos.host.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PayApplyHelperTest {

    @Before
    public void setUp() {
        MemoryStore.clear();
        load("{'bei_transdetail_cas': [{'id': 71, 'bankcheckflag': 'F1'}, {'id': 72, 'bankcheckflag': 'F2'},"
                + " {'id': 73, 'bankcheckflag': 'F9'}],"
                + "'cas_paybill': [{'id': 5001, 'bankcheckflag_tag': 'F1,F2'}, {'id': 5002, 'bankcheckflag_tag': 'F3'}]}");
    }

    private static void load(String json) {
        // Lets the JSON be written with single quotes by turning each one into a double quote
        // before loading, which would also change any apostrophe inside a value.
        DataFiles.load(json.replace('\'', '"'));
    }

    @Test
    public void findsTheTransactionDetailsOfPaymentBillsByTheirBankCheckFlags() {
        // Bill 5001's flags F1 and F2 match details 71 and 72, while 5002's F3 matches no detail
        // and F9 sits on no bill, so only 71 and 72 come back. getBankCheckFlagNoDetail joins the
        // flags of both bills into "F1,F2,F3".
        assertEquals(new HashSet<>(Arrays.asList(71L, 72L)),
                PayApplyHelper.showBotpRtansDetails(new Object[] {5001L, 5002L}, "cas_paybill"));
        assertEquals("F1,F2,F3", PayApplyHelper.getBankCheckFlagNoDetail(new Object[] {5001L, 5002L}, "cas_paybill"));
    }

    @Test
    public void tellsWhetherAnApplyPaysAFrozenSupplier() {
        load("{'bd_supplier': [{'id': 401, 'payhold': '1'}, {'id': 402, 'payhold': '0'}],"
                + "'cas_payapplybill': [{'id': 8001, 'cas_payapplyentry': [{'id': 80011, 'e_payeetype': 'bd_supplier',"
                + "  'e_payee': {'_entity': 'bd_supplier', 'id': 401}}]},"
                + " {'id': 8002, 'cas_payapplyentry': [{'id': 80021, 'e_payeetype': 'bd_supplier',"
                + "  'e_payee': {'_entity': 'bd_supplier', 'id': 402}}]}]}");

        // Apply 8001 pays supplier 401, whose payhold is '1', so a freeze is found; apply 8002's
        // supplier has payhold '0'.
        assertTrue(PayApplyHelper.checkPayeeTypeFreeze(
                Collections.singletonList(BusinessDataServiceHelper.loadSingle(8001L, "cas_payapplybill"))));
        assertFalse(PayApplyHelper.checkPayeeTypeFreeze(
                Collections.singletonList(BusinessDataServiceHelper.loadSingle(8002L, "cas_payapplybill"))));
    }
}
