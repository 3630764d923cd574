/*
 * Tests the validators of the commitbe and delete operations on agent pay bills
 * (cas_agentpaybill). Each test builds bills with bill() as fastjson objects, and load() puts them
 * beside the BASE reference data under cas_agentpaybill and loads the result. MemoryStore is
 * cleared before each test. For commitbe, the tests check the payer account's bank interface, the
 * entry remark, and the audited status. For delete, they check HR-pushed and SHR-pushed bills,
 * matched bills, and the byhr option.
 */
package kd.fi.cas.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.DataFiles;
import kd.bos.host.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 代发单提交银企（commitbe）、删除（delete）的校验
 */
public class AgentPayBillCommitBEAndDeleteValidatorTest {

    /**
     * Org 170 with a finished cash init, settlement type 11, and accounts 601 and 602. Only 601
     * has issetbankinterface set and ",pay," in bebankfunc. Single quotes are swapped for double
     * quotes to make the text valid JSON.
     */
    private static final String BASE = ("{'bos_org': [{'id': 170, 'name': '总部'}],"
            + "'cas_cashmgtinit': [{'id': 30, 'org': {'_entity': 'bos_org', 'id': 170}, 'isfinishinit': true}],"
            + "'bd_settlementtype': [{'id': 11, 'number': 'JSFS04', 'settlementtype': '2'}],"
            + "'bd_accountbanks': [{'id': 601, 'number': '6222001', 'acctstatus': 'normal'},"
            + " {'id': 602, 'number': '6222002', 'acctstatus': 'normal'}],"
            + "'am_accountbank': [{'id': 601, 'bebankfunc': ',pay,', 'issetbankinterface': true},"
            + " {'id': 602, 'bebankfunc': '', 'issetbankinterface': false}]}").replace('\'', '"');

    @Before
    public void setUp() {
        MemoryStore.clear();
    }

    /**
     * Makes an audited ("C") bill of 300 paid through the "bei" channel, unmatched and with an
     * empty sourcebilltype. It has one entry row of 300 whose id is id * 10 + 1, so bill 3 gets
     * row 31. Tests change status, matchflag, or sourcebilltype afterwards with put.
     */
    private static JSONObject bill(long id, long acctId, String remark) {
        JSONObject bill = JSON.parseObject(("{'billstatus': 'C', 'org': {'_entity': 'bos_org', 'id': 170},"
                + " 'settletype': {'_entity': 'bd_settlementtype', 'id': 11}, 'paymentchannel': 'bei', 'payamount': 300,"
                + " 'matchflag': '0', 'sourcebilltype': '', 'entry': [{'seq': 1, 'e_amount': 300,"
                + " 'payeebanknumber': '102100000001', 'recprovince': '广东省', 'reccity': '深圳市'}]}").replace('\'', '"'));
        bill.put("id", id);
        bill.put("billno", "AGP-" + id);
        bill.put("payeracctbank", JSON.parseObject("{\"_entity\": \"bd_accountbanks\", \"id\": " + acctId + "}"));
        bill.getJSONArray("entry").getJSONObject(0).put("id", id * 10 + 1);
        bill.getJSONArray("entry").getJSONObject(0).put("e_remark", remark);
        return bill;
    }

    private static void load(JSONObject... bills) {
        // BASE is parsed afresh on every call, so adding cas_agentpaybill never changes the shared
        // text.
        JSONObject data = JSON.parseObject(BASE);
        data.put("cas_agentpaybill", Arrays.asList(bills));
        DataFiles.load(data.toJSONString());
    }

    private static OperationResult run(String opKey, OperateOption option, Object... ids) {
        return OperationServiceHelper.executeOperation(opKey, "cas_agentpaybill", ids, option);
    }

    @Test
    public void commitBeAcceptsAccountWithBankInterfaceOnly() {
        load(bill(1L, 601L, "工资"), bill(2L, 601L, "报销"), bill(3L, 602L, "工资"));

        // Bills 1 and 2 pay from account 601, which has the interface and pay function; bill 3
        // pays from 602.
        OperationResult result = run("commitbe", OperateOption.create(), 1L, 2L, 3L);

        // Only the bills on account 601 pass, and the account message refers to bill 3.
        assertEquals(Arrays.asList((Object) 1L, 2L), result.getSuccessPkIds());
        assertEquals("账户开通银企接口且勾选了支付功能或者账户开户行类别=财务公司才能提交银企",
                result.getAllErrorOrValidateInfo().get(0).getMessage());
    }

    @Test
    public void commitBeStopsTheBatchOnEntryWithoutRemarkOrBillNotAudited() {
        JSONObject submitted = bill(2L, 601L, "工资");
        submitted.put("billstatus", "B");
        // Bill 1 is valid and bill 3 has an empty remark; they are checked in one batch.
        load(bill(1L, 601L, "工资"), bill(3L, 601L, ""));
        OperationResult noRemark = run("commitbe", OperateOption.create(), 1L, 3L);
        load(submitted);
        // The submitted bill ("B") is loaded and checked on its own.
        OperationResult notAudited = run("commitbe", OperateOption.create(), 2L);

        // No pk succeeds, not even bill 1, so one row without a remark stops the whole commitbe
        // batch.
        assertTrue(noRemark.getSuccessPkIds().isEmpty());
        // The message names entry row 1 of the bill with the empty remark.
        assertEquals("分录第1行-摘要为空，不能提交银企！", noRemark.getAllErrorOrValidateInfo().get(0).getMessage());
        assertEquals("只有已审核状态的单据允许提交银企！", notAudited.getAllErrorOrValidateInfo().get(0).getMessage());
    }

    @Test
    public void deleteRemovesBillsAndRefusesHrPushedBillUnlessByHr() {
        JSONObject hr = bill(2L, 601L, "工资");
        // sourcebilltype hsas_agencypaybill marks the bill as pushed from salary payment.
        hr.put("sourcebilltype", "hsas_agencypaybill");
        load(bill(1L, 601L, "工资"), hr);

        OperationResult refused = run("delete", OperateOption.create(), 1L, 2L);
        OperateOption byHr = OperateOption.create();
        // Setting the variable byhr to "true" lets a delete through for the HR-pushed bill.
        byHr.setVariableValue("byhr", "true");
        OperationResult deleted = run("delete", byHr, 1L, 2L);

        assertEquals("薪酬代发下推的代发单，不允许删除。", refused.getAllErrorOrValidateInfo().get(0).getMessage());
        // With byhr set, both the plain bill and the HR-pushed bill are deleted.
        assertEquals(Arrays.asList((Object) 1L, 2L), deleted.getSuccessPkIds());
        assertNull(BusinessDataServiceHelper.loadSingle(2L, "cas_agentpaybill"));
    }

    @Test
    public void deleteRefusesMatchedOrShrPushedBill() {
        JSONObject matched = bill(1L, 601L, "工资");
        // matchflag "1" marks bill 1 as matched; bill 2 gets sourcebilltype CmpAgentPayBill.
        matched.put("matchflag", "1");
        JSONObject shr = bill(2L, 601L, "工资");
        shr.put("sourcebilltype", "CmpAgentPayBill");
        load(matched, shr);

        OperationResult matchedResult = run("delete", OperateOption.create(), 1L);
        OperationResult shrResult = run("delete", OperateOption.create(), 2L);

        assertEquals("已匹配的代发单，不允许删除。", matchedResult.getAllErrorOrValidateInfo().get(0).getMessage());
        assertEquals("SHR银行代发下推的代发单，不允许删除。", shrResult.getAllErrorOrValidateInfo().get(0).getMessage());
        // The refused matched bill remains in the store.
        assertNotNull(BusinessDataServiceHelper.loadSingle(1L, "cas_agentpaybill"));
    }
}
