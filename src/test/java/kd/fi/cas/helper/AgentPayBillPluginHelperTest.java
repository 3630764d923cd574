/*
 * Exercises AgentPayBillPluginHelper and two related helpers against an in-memory store. setUp
 * resets the store and seeds it with two orgs and one saved, unaudited agent-pay bill (8001) that
 * has encryption on and two entry rows. Each test builds a FormView on a stored or new bill and
 * calls a helper. It then checks the view's recorded visibility and enabled maps, its model values
 * or the helper's return value. Tests that need more data load it on top of the seed, so they rely
 * on setUp having cleared whatever earlier tests added.
 */
package kd.fi.cas.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.DataFiles;
import kd.bos.host.FormView;
import kd.bos.host.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AgentPayBillPluginHelperTest {

    @Before
    public void setUp() {
        // Clearing before loading keeps rows added by one test, such as bill 8002, out of the next
        // test.
        MemoryStore.clear();
        // Bill 8001 is in status A, has encryption on and has an empty source. Its row amounts of
        // 3000 and 20, and its bank accounts of twelve and four characters, feed the encoding and
        // masking checks below.
        DataFiles.load("{\"bos_org\": [{\"id\": 170}, {\"id\": 200}],"
                + "\"cas_agentpaybill\": [{\"id\": 8001, \"billstatus\": \"A\", \"org\": {\"_entity\": \"bos_org\", \"id\": 170},"
                + " \"isencryption\": true, \"source\": \"\", \"matchflag\": \"0\","
                + " \"entry\": [{\"id\": 80011, \"payeeacctbank\": \"622800001111\", \"e_amount\": 3000, \"e_localamt\": 3000,"
                + " \"entrymatchflag\": \"0\"}, {\"id\": 80012, \"payeeacctbank\": \"6228\", \"e_amount\": 20, \"e_localamt\": 20,"
                + " \"entrymatchflag\": \"0\"}]}]}");
    }

    /** The agent-pay bill's edit form on a stored bill. */
    private static FormView billForm(long id) {
        // loadSingle reads the bill from the memory store, so the form works on a saved bill
        // rather than a new one.
        return new FormView("cas_agentpaybill", BusinessDataServiceHelper.loadSingle(id, "cas_agentpaybill"));
    }

    @Test
    public void menuOfAnAuditedBillPushedByDelegationOffersPayAndLocksItsOrgsAndRows() {
        // Bill 8002 is audited (C), has a delegating org and comes from a repay source bill. This
        // is the combination expected to offer pay and lock editing.
        DataFiles.load("{\"cas_agentpaybill\": [{\"id\": 8002, \"billstatus\": \"C\", \"org\": {\"_entity\": \"bos_org\", \"id\": 170},"
                + " \"delegorg\": {\"_entity\": \"bos_org\", \"id\": 200}, \"sourcebilltype\": \"repay\", \"isheadpush\": false}]}");
        FormView view = billForm(8002L);
        // An empty anonymous subclass is enough here, because the helper is given the plugin only
        // after it is bound to the view.
        AbstractFormPlugin plugin = new AbstractFormPlugin() {
        };
        plugin.setView(view);

        AgentPayBillPluginHelper.setMenuVisibility(plugin, view.getModel(), view);

        assertTrue(view.visible.get("bar_pay"));
        assertTrue(view.visible.get("bar_commitbe"));
        assertTrue(view.visible.get("bar_unaudit"));
        assertFalse(view.visible.get("bar_save"));
        assertFalse(view.visible.get("bar_cancelpay"));
        // The delegating org is expected to be hidden and its value cleared, while the applying
        // org is shown instead.
        assertFalse(view.visible.get("delegorg"));
        assertTrue(view.visible.get("applyorg"));
        assertNull(view.getModel().getValue("delegorg"));
        assertFalse(view.enabled.get("org"));
        assertFalse(view.enabled.get("payeetypelist"));
        assertFalse(view.enabled.get("m_addrow"));
        assertFalse(view.enabled.get("e_amount"));

        // a new bill, not yet stored: saving it is offered, and its delegating org stays
        FormView newBill = new FormView("cas_agentpaybill", null);
        AgentPayBillPluginHelper.setMenuVisibility(plugin, newBill.getModel(), newBill);
        assertTrue(newBill.visible.get("bar_save"));
        assertFalse(newBill.visible.get("bar_pay"));
        assertFalse(newBill.visible.get("applyorg"));
        // An absent key means the helper never set delegorg's visibility at all, which is
        // different from hiding it.
        assertFalse(newBill.visible.containsKey("delegorg"));
    }

    @Test
    public void amountsAreEncodedWhereEncryptionIsOnUnlessAnEditorMayAddBills() {
        FormView edit = billForm(8001L);
        IDataModel model = edit.getModel();
        assertFalse(AgentPayBillPluginHelper.isEncodeAmount(model, edit)); // saved bill, add right granted
        // The first check is expected to record the add right as "true" in the page cache, which
        // later calls can reuse.
        assertEquals("true", edit.getPageCache().get(AgentPayBillPluginHelper.PAGE_CACHE_KEY_PERMISSION_ADD));

        // Seeding the cache key with "false" makes the helper treat the user as lacking the add
        // right, so the amounts are encoded.
        FormView noRight = billForm(8001L);
        noRight.getPageCache().put(AgentPayBillPluginHelper.PAGE_CACHE_KEY_PERMISSION_ADD, "false");
        assertTrue(AgentPayBillPluginHelper.isEncodeAmount(noRight.getModel(), noRight));

        FormView viewing = billForm(8001L);
        // VIEW status alone turns encoding on, even for the same bill and the same rights.
        viewing.getFormShowParameter().setStatus(OperationStatus.VIEW);
        assertTrue(AgentPayBillPluginHelper.isEncodeAmount(viewing.getModel(), viewing));

        FormView pushed = billForm(8001L);
        // A "BOTP" source is expected to force encoding, but switching isencryption off afterwards
        // turns it off again, so the encryption flag outweighs the source.
        pushed.getModel().setValue("source", "BOTP");
        assertTrue(AgentPayBillPluginHelper.isEncodeAmount(pushed.getModel(), pushed));
        pushed.getModel().setValue("isencryption", false);
        assertFalse(AgentPayBillPluginHelper.isEncodeAmount(pushed.getModel(), pushed));
    }

    @Test
    public void encodedAmountsLeaveTheRowsAndAreReadBackDecodedWhileTheGridShowsMasks() {
        FormView view = billForm(8001L);
        view.getFormShowParameter().setStatus(OperationStatus.VIEW);
        IDataModel model = view.getModel();

        // The flag is set explicitly before setEncodeField, which is expected to move the amounts
        // out of the plain row fields.
        AgentPayBillPluginHelper.setEncodeAmount(model, true);
        AgentPayBillPluginHelper.setEncodeField(model, view);

        DynamicObject row = model.getEntryRowEntity("entry", 0);
        // After encoding, the plain amount fields are null. getEntryAmount must decode the hidden
        // copies to return 3000 and 20, and it accepts either a row object or a row index.
        assertNull(row.get("e_amount"));
        assertNull(row.get("e_localamt"));
        assertEquals(0, new BigDecimal("3000").compareTo(AgentPayBillPluginHelper.getEntryAmount(model, view, row)));
        assertEquals(0, new BigDecimal("20").compareTo(AgentPayBillPluginHelper.getEntryAmount(model, view, 1)));
        // e_encryptlocalamt holds the encoded local amount, which decodeAmount turns back into 20.
        assertEquals(0, new BigDecimal("20").compareTo(
                AgentPayBillHelper.decodeAmount(model.getEntryRowEntity("entry", 1).getString("e_encryptlocalamt"))));
        // The expected masks keep the first four and last four characters of the twelve-character
        // account. The four-character account is masked entirely as "****", and the amount fields
        // show "**.**".
        assertEquals("6228****1111", model.getValue("encryptpayeeacctbank", 0));
        assertEquals("****", model.getValue("encryptpayeeacctbank", 1));
        assertEquals("**.**", model.getValue("e_amount2", 0));
        assertEquals("**.**", model.getValue("encryptmatchamount", 1));
        // updatedKeys records entries as "field#row", so this confirms that row 1's masked amount
        // was pushed to the view.
        assertTrue(view.updatedKeys.contains("e_amount2#1"));
    }

    @Test
    public void personPayIsToUsersIndividualsAndOthersWithoutACompanyName() {
        DataFiles.load("{\"bd_supplier\": [{\"id\": 401, \"type\": \"4\"}, {\"id\": 402, \"type\": \"1\"}, {\"id\": 403}]}");

        // User payees and "other" payees with a personal name are expected to count as person pay.
        // A supplier counts only with type "4", and the org payee does not count.
        assertTrue(AgentPayBillPluginHelper.isPersonPay(payBill("bos_user", 0L, "张三")));
        assertTrue(AgentPayBillPluginHelper.isPersonPay(payBill("bd_supplier", 401L, "张三")));
        assertFalse(AgentPayBillPluginHelper.isPersonPay(payBill("bd_supplier", 402L, "张三")));
        // Supplier 403 has no type, and with a company-style payee name it is not person pay.
        assertFalse(AgentPayBillPluginHelper.isPersonPay(payBill("bd_supplier", 403L, "华东机械有限公司")));
        assertFalse(AgentPayBillPluginHelper.isPersonPay(payBill("bos_org", 170L, "总部")));
        assertTrue(AgentPayBillPluginHelper.isPersonPay(payBill("other", 0L, "李四")));
        assertFalse(AgentPayBillPluginHelper.isPersonPay(payBill("other", 0L, "东方红小学学校")));
        // A stored agent-pay bill that is given a supplier payee type is expected not to count as
        // person pay.
        DynamicObject agentPay = BusinessDataServiceHelper.loadSingle(8001L, "cas_agentpaybill");
        agentPay.set("payeetype", "bd_supplier");
        assertFalse(AgentPayBillPluginHelper.isPersonPay(agentPay));
    }

    /**
     * Builds an unsaved payment bill that carries just the payee type, the payee id and the payee
     * name.
     */
    private static DynamicObject payBill(String payeeType, long payee, String payeeName) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cas_paybill");
        bill.set("payeetype", payeeType);
        bill.set("payee", payee);
        bill.set("payeename", payeeName);
        return bill;
    }

    @Test
    public void delegatedPushIsARepaySourceAndMatchedIsAnyMatchFlagOnTheBillOrARow() {
        FormView view = billForm(8001L);
        // With an empty source bill type the bill is not a delegated push; setting sourcebilltype
        // to "repay" makes it one.
        assertFalse(AgentPayBillPluginHelper.isDelegPush(view.getModel()));
        view.getModel().setValue("sourcebilltype", "repay");
        assertTrue(AgentPayBillPluginHelper.isDelegPush(view.getModel()));

        DynamicObject bill = BusinessDataServiceHelper.loadSingle(8001L, "cas_agentpaybill");
        // isMatched becomes true once either the bill's matchflag or any row's entrymatchflag
        // moves off "0". Row 1 is reset before the bill-level case so that each case is tested on
        // its own.
        assertFalse(AgentPayHelper.isMatched(bill));
        bill.getDynamicObjectCollection("entry").get(1).set("entrymatchflag", "2");
        assertTrue(AgentPayHelper.isMatched(bill));
        bill.getDynamicObjectCollection("entry").get(1).set("entrymatchflag", "0");
        bill.set("matchflag", "1");
        assertTrue(AgentPayHelper.isMatched(bill));
    }
}
