/*
 * Tests PayBillListPlugnHelper on the payment bill list, covering closeCallBack for two of the
 * change dialog's button groups, getListFilter per list form and app, and setParamToString. Each
 * callback test starts from a list with one bill selected in the billlistap grid. The helper is
 * expected to either save a change bill and a message, or open a change form. The test reads the
 * result back from the store, the view's notifications and its shownForms.
 */
package kd.fi.cas.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.host.DataFiles;
import kd.bos.host.FormView;
import kd.bos.host.MemoryStore;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class PayBillListPlugnHelperTest {

    @Before
    public void setUp() {
        MemoryStore.clear();
    }

    /** The payment bill list with one bill selected. */
    private static FormView listWithSelected(long payBillId) {
        // The list needs no bill entity, because the selected row in the billlistap grid names the
        // bill.
        FormView list = new FormView("cas_paybill", null);
        ((BillList) list.getControl("billlistap")).getSelectedRows().add(new ListSelectedRow(payBillId));
        return list;
    }

    @Test
    public void changeCallBackSavesAReceiptChangeBillAndNotifiesTheCreator() {
        DataFiles.load("{\"bos_org\": [{\"id\": 100, \"name\": \"总部\"}], \"bd_currency\": [{\"id\": 1}],"
                + "\"bos_user\": [{\"id\": 10, \"name\": \"制单人\"}],"
                + "\"cas_paybill\": [{\"id\": 5001, \"billno\": \"FKD-5001\", \"org\": {\"_entity\": \"bos_org\", \"id\": 100},"
                + " \"currency\": {\"_entity\": \"bd_currency\", \"id\": 1}, \"actpayamt\": 1000, \"payeetype\": \"bd_supplier\","
                + " \"payee\": 401, \"payeename\": \"供应商甲\", \"payeebanknum\": \"6217-9999\", \"recbanknumber\": \"102100099996\"}]}");
        FormView list = listWithSelected(5001L);
        Map<String, Object> data = new HashMap<>();
        // Group "B" is expected to save a receipt-change bill directly and notify the creator,
        // while group "A" opens a form instead.
        data.put("btnGroup", "B");
        data.put("changeCause", "账号已销户");
        data.put("billNo", "FKD-5001");
        data.put("billName", "付款单");
        // The creator is passed as a loaded user object and becomes both the change bill's
        // alteration user and the message receiver.
        data.put("creator", BusinessDataServiceHelper.loadSingle(10L, "bos_user"));

        PayBillListPlugnHelper.closeCallBack("KEY_CHANGECHG_CALLBACK", list, data);

        // An empty filter array loads every change bill, so a count of 1 shows that exactly one
        // was saved.
        DynamicObject[] changes = BusinessDataServiceHelper.load("cas_paychgbill", "id", new QFilter[0]);
        assertEquals(1, changes.length);
        DynamicObject change = changes[0];
        // The saved change has type "recchg" and status A, and it is linked to the payment bill by
        // id, number and org.
        assertEquals("recchg", change.getString("chgtype"));
        assertEquals("A", change.getString("billstatus"));
        assertEquals(5001L, change.getLong("sourcebillid"));
        assertEquals("FKD-5001", change.getString("sourcebillno"));
        assertEquals(100L, change.getDynamicObject("org").getLong("id"));
        assertEquals(10L, change.getDynamicObject("alterationuser").getLong("id"));
        // Its first entry copies the payee id, the payee bank account and the receiving bank
        // number from the payment bill.
        DynamicObject row = change.getDynamicObjectCollection("entrys").get(0);
        assertEquals(401L, row.getLong("recerid"));
        assertEquals("6217-9999", row.getString("recacctbank"));
        assertEquals("102100099996", row.getString("recbanknumber"));
        DynamicObject message = BusinessDataServiceHelper.load("msg_message", "id", new QFilter[0])[0];
        // The expected text is built from billName, billNo and changeCause, in that order.
        assertEquals("【付款单】【FKD-5001】由于【账号已销户】，导致付款失败，请重新确认后填写到变更后信息中",
                message.getString("content"));
        DynamicObjectCollection receivers = message.getDynamicObjectCollection("receivers");
        assertEquals(10L, receivers.get(0).getLong("user"));
        assertEquals(Arrays.asList("通知成功，可在支付信息变更列表查看变更进度"), list.notifications);
    }

    @Test
    public void recActionChangeOpensTheReceiptChangeFormForTheSelectedBill() {
        // No bill 5001 is stored in this test, so opening the form is expected to need only the
        // selected id.
        FormView list = listWithSelected(5001L);
        Map<String, Object> data = new HashMap<>();
        data.put("btnGroup", "A");
        data.put("changeCause", "收款行错误");

        PayBillListPlugnHelper.closeCallBack("KEY_CHANGECHG_CALLBACK", list, data);

        // The opened form carries sourceId as a Long, the action "recAction" and the change cause,
        // and no change bill is saved.
        FormShowParameter shown = list.shownForms.get(0);
        assertEquals("cas_paychgbill_recchg", shown.getFormId());
        assertEquals(5001L, (long) (Long) shown.getCustomParam("sourceId"));
        assertEquals("recAction", shown.getCustomParam("sourceAction"));
        assertEquals("收款行错误", shown.getCustomParam("changeCause"));
        assertTrue(BusinessDataServiceHelper.load("cas_paychgbill", "id", new QFilter[0]).length == 0);
    }

    @Test
    public void listFilterShowsEachListItsBillTypesAndNoBillWaitingForTheSchedule() {
        // All four bill types belong to cas_paybill. Bill 2 is waiting for the schedule, and bill
        // 5 also has the source type FCA.
        DataFiles.load("{\"bos_billtype\": ["
                + "{\"id\": 326564972232466432, \"billformid\": \"cas_paybill\"},"
                + "{\"id\": 326580151565926400, \"billformid\": \"cas_paybill\"},"
                + "{\"id\": 326580297070528512, \"billformid\": \"cas_paybill\"},"
                + "{\"id\": 770405362018045952, \"billformid\": \"cas_paybill\"}],"
                + "\"cas_paybill\": ["
                + "{\"id\": 1, \"iswaitsche\": false, \"billtype\": {\"_entity\": \"bos_billtype\", \"id\": 326564972232466432}},"
                + "{\"id\": 2, \"iswaitsche\": true, \"billtype\": {\"_entity\": \"bos_billtype\", \"id\": 326564972232466432}},"
                + "{\"id\": 3, \"iswaitsche\": false, \"billtype\": {\"_entity\": \"bos_billtype\", \"id\": 326580151565926400}},"
                + "{\"id\": 4, \"iswaitsche\": false, \"billtype\": {\"_entity\": \"bos_billtype\", \"id\": 326580297070528512}},"
                + "{\"id\": 5, \"iswaitsche\": false, \"sourcetype\": \"FCA\","
                + " \"billtype\": {\"_entity\": \"bos_billtype\", \"id\": 770405362018045952}}]}");

        // Each list form is expected to see only its own bill type's bills. cas_paybill gets bill
        // 1 but not bill 2, because bill 2 waits for the schedule, and the cross-entity list uses
        // the app "fca" and gets bill 5.
        assertEquals(Arrays.asList(1L), ids(PayBillListPlugnHelper.getListFilter("cas_paybill", "cas")));
        assertEquals(Arrays.asList(3L), ids(PayBillListPlugnHelper.getListFilter("cas_paybill_synonym", "cas")));
        assertEquals(Arrays.asList(4L), ids(PayBillListPlugnHelper.getListFilter("cas_paybill_cash", "cas")));
        assertEquals(Arrays.asList(5L), ids(PayBillListPlugnHelper.getListFilter("cas_paybill_spanmainpart", "fca")));
        // Non-numeric and empty entries are expected to be dropped and the rest ordered by value,
        // so {"12","3","x1",""} gives "3,12" even though "12" was inserted first.
        assertEquals("3,12", PayBillListPlugnHelper.setParamToString(new LinkedHashSet<>(Arrays.asList("12", "3", "x1", ""))));
    }

    private static List<Long> ids(QFilter filter) {
        List<Long> ids = new ArrayList<>();
        // Ordering by id makes the returned list directly comparable with the expected list.
        for (DynamicObject row : QueryServiceHelper.query("cas_paybill", "id", filter.toArray(), "id")) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }
}
