/*
 * Tests PaymentBillPluginHelper's toolbar setup, its proxy-bank fill, its draft and pay-confirm
 * checks, its fee caption and its payee freeze check on payment bills. setUp seeds one org, two
 * currencies and two settlement types (types "5" and "8"), and each test adds its own bills.
 * Draft-related tests turn on the cdm.100.isdraft parameter in the shared host settings, and
 * tearDown removes it afterwards.
 */
package kd.fi.cas.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.DataFiles;
import kd.bos.host.FormView;
import kd.bos.host.HostSettings;
import kd.bos.host.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PaymentBillPluginHelperTest {

    /**
     * Parameter key that the draft tests switch on and tearDown removes.
     */
    private static final String CDM_ISDRAFT = "cdm.100.isdraft";

    @Before
    public void setUp() {
        MemoryStore.clear();
        DataFiles.load("{\"bos_org\": [{\"id\": 100}], \"bd_currency\": [{\"id\": 1}, {\"id\": 2}],"
                + "\"bd_settlementtype\": [{\"id\": 11, \"settlementtype\": \"5\"}, {\"id\": 12, \"settlementtype\": \"8\"}]}");
    }

    @After
    public void tearDown() {
        // Removing the key after each test keeps the draft parameter from applying to tests that
        // never set it.
        HostSettings.section("parameters").remove(CDM_ISDRAFT);
    }

    /** The payment bill's edit form on a stored bill, and the plug-in that serves it. */
    private static FormView billForm(long id) {
        FormView view = new FormView("cas_paybill", BusinessDataServiceHelper.loadSingle(id, "cas_paybill"));
        return view;
    }

    private static AbstractFormPlugin pluginOf(FormView view) {
        AbstractFormPlugin plugin = new AbstractFormPlugin() {
        };
        plugin.setView(view);
        return plugin;
    }

    @Test
    public void toolBarOfAnAuditedScheduledBillOffersPayAndLocksItsRows() {
        // Bill 5001 is audited and pushed from a payment apply. Its row is referenced by schedule
        // 77, whose entry points back to the bill. With this setup the toolbar is expected to
        // offer pay and unaudit and to lock the rows.
        DataFiles.load("{\"cas_paybill\": [{\"id\": 5001, \"billstatus\": \"C\", \"org\": {\"_entity\": \"bos_org\", \"id\": 100},"
                + " \"issupplecontract\": false, \"isheadpush\": false, \"sourcebilltype\": \"ap_payapply\", \"iswaitsche\": false,"
                + " \"entry\": [{\"id\": 50011, \"e_scheid\": 77}]}],"
                + "\"psd_schedulebill\": [{\"id\": 77, \"entrys\": [{\"id\": 771, \"e_payid\": 5001, \"e_billtype\": \"paybill\"}]}]}");
        FormView view = billForm(5001L);

        PaymentBillPluginHelper.fillToolBar(pluginOf(view), view.getModel(), view);

        assertTrue(view.visible.get("bar_pay"));
        assertTrue(view.visible.get("bar_unaudit"));
        assertFalse(view.visible.get("bar_save"));
        // The recbook and changepayee controls are also expected to be hidden, and draftbill to be
        // disabled.
        assertFalse(view.visible.get("recbook"));
        assertFalse(view.visible.get("changepayee"));
        assertFalse(view.enabled.get("m_addrow"));
        assertFalse(view.enabled.get("e_payableamt"));
        assertFalse(view.enabled.get("draftbill"));
    }

    @Test
    public void toolBarOfASavedBillOffersSaveAndDraftBooksWhereTheDraftParameterIsOn() {
        // The draft parameter is switched on before the toolbar is filled, which is expected to
        // show recbook on a saved bill in status A.
        HostSettings.section("parameters").put(CDM_ISDRAFT, true);
        DataFiles.load("{\"cas_paybill\": [{\"id\": 5002, \"billstatus\": \"A\", \"org\": {\"_entity\": \"bos_org\", \"id\": 100},"
                + " \"issupplecontract\": false, \"isheadpush\": false, \"iswaitsche\": true}]}");
        FormView view = billForm(5002L);

        PaymentBillPluginHelper.fillToolBar(pluginOf(view), view.getModel(), view);

        assertTrue(view.visible.get("bar_save"));
        assertTrue(view.visible.get("bar_submit"));
        assertFalse(view.visible.get("bar_pay"));
        assertTrue(view.visible.get("recbook"));
        assertTrue(view.enabled.get("m_addrow"));
    }

    @Test
    public void proxyBankOfACrossBorderPayToASupplierComesFromItsBankRow() {
        // The supplier's bank row 4011 points at agent bank 802, which supplies the name, SWIFT
        // code, address and country.
        DataFiles.load("{\"bd_bebank\": [{\"id\": 802, \"name\": \"HSBC HK\", \"swift_code\": \"HSBCHKHH\","
                + " \"address\": \"1 Queen's Road\", \"country\": {\"_entity\": \"bd_country\", \"id\": 5}}],"
                + "\"bd_supplier\": [{\"id\": 401, \"entry_bank\": [{\"id\": 4011, \"agentbankaccount\": \"AG-001\","
                + " \"agentbank\": {\"_entity\": \"bd_bebank\", \"id\": 802}}]}]}");
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cas_paybill");
        bill.set("iscrosspay", true);
        bill.set("payeeformid", "bd_supplier");
        bill.set("payee", 401L);
        // supplierBankId picks which bank row is read, and proxybebankad already holds a value
        // before the fill.
        bill.set("supplierBankId", 4011L);
        bill.set("proxybebankad", "old address");
        FormView view = new FormView("cas_paybill", bill);
        // The cached field map marks proxybebankactno false, and the account is expected to stay
        // null even though the bank row has an agent account.
        view.getPageCache().put(PaymentBillPluginHelper.KEY_CACHE_PBBFV, "{\"proxybebankactno\": false}");

        // With the last argument false, the existing address is expected to stay. The name, code
        // and country are overwritten from bank 802, and the bank field itself gets id 802.
        PaymentBillPluginHelper.fillProxyBeBankInfo(view.getModel(), view, false);

        IDataModel model = view.getModel();
        assertEquals(802L, model.getValue("proxybebank"));
        assertEquals("HSBC HK", model.getValue("proxybebankname"));
        assertEquals("HSBCHKHH", model.getValue("proxybebanksc"));
        assertEquals("old address", model.getValue("proxybebankad"));
        assertEquals(5L, model.getValue("proxybebankcountry"));
        assertNull(model.getValue("proxybebankactno"));
    }

    @Test
    public void draftSelectionPayConfirmAndFeeCaptionFollowTheBillAndItsParameters() {
        HostSettings.section("parameters").put(CDM_ISDRAFT, true);
        // Bill 1 uses settlement type "5", a foreign dpcurrency and the "bei" channel. Bill 2 uses
        // type "8", the base currency and "counter". Both pay from account 701, which has the bank
        // interface set.
        DataFiles.load("{\"bd_accountbanks\": [{\"id\": 701, \"issetbankinterface\": true}],"
                + "\"cas_paybill\": ["
                + "{\"id\": 1, \"org\": {\"_entity\": \"bos_org\", \"id\": 100}, \"settletype\": {\"_entity\": \"bd_settlementtype\", \"id\": 11},"
                + " \"dpcurrency\": {\"_entity\": \"bd_currency\", \"id\": 2}, \"basecurrency\": {\"_entity\": \"bd_currency\", \"id\": 1},"
                + " \"isdiffcur\": false, \"paymentchannel\": \"bei\", \"payeracctbank\": {\"_entity\": \"bd_accountbanks\", \"id\": 701}},"
                + "{\"id\": 2, \"org\": {\"_entity\": \"bos_org\", \"id\": 100}, \"settletype\": {\"_entity\": \"bd_settlementtype\", \"id\": 12},"
                + " \"dpcurrency\": {\"_entity\": \"bd_currency\", \"id\": 1}, \"basecurrency\": {\"_entity\": \"bd_currency\", \"id\": 1},"
                + " \"isdiffcur\": false, \"paymentchannel\": \"counter\", \"payeracctbank\": {\"_entity\": \"bd_accountbanks\", \"id\": 701}}]}");
        DynamicObject draftPay = BusinessDataServiceHelper.loadSingle(1L, "cas_paybill");
        DynamicObject wirePay = BusinessDataServiceHelper.loadSingle(2L, "cas_paybill");

        // With the draft parameter on, bill 1 needs a draft selected and bill 2 does not.
        assertTrue(PaymentBillPluginHelper.needSelectedDraft(draftPay));
        assertFalse(PaymentBillPluginHelper.needSelectedDraft(wirePay));
        // Pay confirm is expected for bill 1 with code "3" and for bill 2 with "2", but not for
        // bill 2 with "1" and "3".
        assertTrue(PaymentBillPluginHelper.isShowPayConfirm(draftPay, Collections.singleton("3")));
        assertFalse(PaymentBillPluginHelper.isShowPayConfirm(wirePay, new HashSet<>(Arrays.asList("1", "3"))));
        assertTrue(PaymentBillPluginHelper.isShowPayConfirm(wirePay, Collections.singleton("2")));
        FormView beiView = new FormView("cas_paybill", draftPay);
        FormView counterView = new FormView("cas_paybill", wirePay);
        // The caption follows the channel: "bei" is expected to get the plain fee caption, and
        // "counter" the caption for a fee deducted from the payment.
        PaymentBillPluginHelper.setFeeCaption(beiView.getModel(), beiView);
        PaymentBillPluginHelper.setFeeCaption(counterView.getModel(), counterView);
        assertEquals("手续费", ((FieldEdit) beiView.getControl("fee")).getCaption().getLocaleValue());
        assertEquals("坐扣手续费", ((FieldEdit) counterView.getControl("fee")).getCaption().getLocaleValue());
    }

    @Test
    public void payeeFreezeIsFoundOnlyForSuppliersOnPaymentHold() {
        // payhold is a boolean in this test.
        DataFiles.load("{\"bd_supplier\": [{\"id\": 401, \"payhold\": true}, {\"id\": 402, \"payhold\": false}]}");
        DynamicObject toHeld = BusinessDataServiceHelper.newDynamicObject("cas_paybill");
        toHeld.set("payeetype", "bd_supplier");
        toHeld.set("payee", 401L);
        DynamicObject toFree = BusinessDataServiceHelper.newDynamicObject("cas_paybill");
        toFree.set("payeetype", "bd_supplier");
        toFree.set("payee", 402L);

        // One held payee anywhere in the list makes the check true, and a list of only free payees
        // makes it false.
        assertTrue(PaymentBillPluginHelper.checkPayeeTypeFreeze(Arrays.asList(toFree, toHeld)));
        assertFalse(PaymentBillPluginHelper.checkPayeeTypeFreeze(Arrays.asList(toFree)));
    }
}
