/*
 * Tests the noticeclaim operation on bank transaction details (bei_transdetail_cas). Each matched
 * detail is turned into a claim notice through conversion rule 91, and the users named by the
 * org's claim rule get one message for the whole batch. MemoryStore is cleared before each test,
 * and detail() builds each detail for company 100. The second test checks which details are
 * refused and the order of the messages.
 */
package kd.fi.cas.opplugin.recclaim;

import static kd.fi.cas.opplugin.recclaim.ClaimTestSupport.messages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.DataFiles;
import kd.bos.host.MemoryStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class RecNoticeClaimOpTest {

    /**
     * Rule 81 applies to org 100, and its e_savenotifi_TAG names user 10 and org 100. Both users
     * 10 and 11 belong to org 100. Conversion rule 91 maps id to sourceid and creditamount to
     * reamount, and sets claimstatus to the constant 1. The string ends in a comma so
     * bei_transdetail_cas can follow.
     */
    private static final String RULE_AND_CONVERSION = "'bos_org': [{'id': 100, 'name': 'org'}],"
            + "'bos_user': [{'id': 10, 'org': {'_entity': 'bos_org', 'id': 100}}, {'id': 11, 'org': {'_entity': 'bos_org', 'id': 100}}],"
            + "'cas_recpayrule': [{'id': 81, 'biztype': 'rec', 'enable': '1',"
            + " 'org_entry': [{'id': 811, 'u_org': {'_entity': 'bos_org', 'id': 100}}],"
            + " 'entryentity': [{'id': 812, 'e_rulesname': 'notify', 'e_handlescheme': 'recv',"
            + " 'e_savenotifi_TAG': '{\"userids\":[\"10\"],\"orgids\":[100]}'}]}],"
            + "'botp_crlist': [{'id': 91, 'sourceentitynumber': 'bei_transdetail_cas', 'targetentitynumber': 'cas_claimcenterbill',"
            + " 'enabled': '1', 'fieldmap': [{'target': 'sourceid', 'source': 'id'}, {'target': 'reamount', 'source': 'creditamount'},"
            + " {'target': 'claimstatus', 'source': '=1'}]}],";

    @Before
    public void setUp() {
        MemoryStore.clear();
    }

    /**
     * receredType is passed through unchanged; credit and debit become the detail's creditamount
     * and debitamount.
     */
    private static String detail(long id, String receredType, long credit, long debit) {
        return "{'id': " + id + ", 'billno': 'TD-" + id + "', 'company': {'_entity': 'bos_org', 'id': 100},"
                + " 'receredtype': '" + receredType + "', 'creditamount': " + credit + ", 'debitamount': " + debit + "}";
    }

    private static OperationResult noticeClaim(Object... ids) {
        return OperationServiceHelper.executeOperation("noticeclaim", "bei_transdetail_cas", ids, OperateOption.create());
    }

    @Test
    public void matchedDetailsGetNoticesAndTheRuleUsersAMessage() {
        DataFiles.load("{" + RULE_AND_CONVERSION + "'bei_transdetail_cas': [" + detail(71, "0", 1000, 0) + ","
                + detail(72, "0", 500, 0) + "]}");

        OperationResult result = noticeClaim(71L, 72L);

        assertTrue(messages(result).toString(), result.isSuccess());
        // Both details succeed, and their pks are listed in request order.
        assertEquals(Arrays.asList((Object) 71L, 72L), result.getSuccessPkIds());
        List<DynamicObject> notices = MemoryStore.rows("cas_claimcenterbill");
        assertEquals(2, notices.size());
        // The first notice keeps its detail's id in sourceid and starts with claimstatus "1", as
        // the conversion's field map gives it.
        assertEquals(71L, notices.get(0).getLong("sourceid"));
        assertEquals("1", notices.get(0).getString("claimstatus"));
        List<DynamicObject> sent = MemoryStore.rows("msg_message");
        // One message covers both notices, and its title counts them (2). It has two receivers,
        // although the rule's user list holds only user 10.
        assertEquals(1, sent.size());
        assertEquals("2笔款项需要认领，请尽快处理", sent.get(0).getString("title"));
        assertEquals(2, sent.get(0).getDynamicObjectCollection("receivers").size());
    }

    @Test
    public void refusesEnteredOrNoticedDetailsAndReportsThoseThatNoRuleFits() {
        // Detail 72 has receredtype "3". Detail 73 already has notice CCB-1 with sourceid "73".
        // Detail 74 carries only a 300 debit, with no credit.
        DataFiles.load("{" + RULE_AND_CONVERSION + "'cas_claimcenterbill': [{'id': 1, 'billno': 'CCB-1', 'sourceid': '73'}],"
                + "'bei_transdetail_cas': [" + detail(72, "3", 500, 0) + "," + detail(73, "0", 200, 0) + ","
                + detail(74, "0", 0, 300) + "]}");

        OperationResult result = noticeClaim(72L, 73L, 74L);

        assertFalse(result.isSuccess());
        // The "no rule fits" message for 74 comes first, prefixed with the detail's billno and
        // ending in CRLF. It is followed by the refusals for 72 and then 73.
        assertEquals(Arrays.asList("TD-74：无法按方案通知认领，可能是未进行规则设置，或未适配到方案。可指定参与认领用户信息后发起通知。\r\n",
                "已入账数据不能通知认领", "已被通知认领数据不能重复通知认领"), messages(result));
        // No notice is created beyond the preloaded one, and no message is sent.
        assertEquals(1, MemoryStore.rows("cas_claimcenterbill").size());
        assertTrue(MemoryStore.rows("msg_message").isEmpty());
    }
}
