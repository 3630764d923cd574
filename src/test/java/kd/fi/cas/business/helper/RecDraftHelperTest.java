/*
 * Tests RecDraftHelper.fillDraft on three stored receiving bills. Only one bill matches an
 * available receivable draft on org, draft number and amount. setUp stores org 120, a settlement
 * type and a draft type that share settlement type "5", and two drafts of org 120. The drafts are
 * stored under both cdm_receivablebill and cdm_payandrecdraft_f7. The test then checks which bill
 * was returned and which bills got a draftbill entry.
 */
package kd.fi.cas.business.helper;

import static kd.fi.cas.opplugin.RecBillTestData.dec;
import static kd.fi.cas.opplugin.RecBillTestData.recBill;
import static kd.fi.cas.opplugin.RecBillTestData.ref;
import static kd.fi.cas.opplugin.RecBillTestData.store;
import static kd.fi.cas.opplugin.RecBillTestData.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.MemoryStore;
import kd.fi.cas.opplugin.RecBillTestData;

/**
 * RecDraftHelper.fillDraft as the receiving bill's form calls it on save: a draft-settled bill of an org whose
 * parameters turn the fill on gets the one available receivable draft of its number and amount.
 */
public class RecDraftHelperTest {

    @Before
    public void setUp() {
        MemoryStore.clear();
        // Loads the shared receiving-bill base rows before this test adds its own org, types and
        // drafts.
        RecBillTestData.base();
        // org 120: cas parameter cs123 and cdm parameter isdraft on (settings file)
        JSONObject org = new JSONObject();
        org.put("id", 120);
        org.put("name", "票据业务公司");
        store("bos_org", org);
        JSONObject settleType = new JSONObject();
        settleType.put("id", 15);
        settleType.put("name", "银行汇票");
        settleType.put("settlementtype", "5");
        store("bd_settlementtype", settleType);
        JSONObject draftType = new JSONObject();
        draftType.put("id", 161);
        draftType.put("settlementtype", "5");
        store("cdm_billtype", draftType);
        // The same two drafts go into both entities with equal ids, numbers and amounts.
        store("cdm_receivablebill", draft(7781, "DRAFT-1", "1000"), draft(7782, "DRAFT-2", "800"));
        store("cdm_payandrecdraft_f7", draft(7781, "DRAFT-1", "1000"), draft(7782, "DRAFT-2", "800"));
    }

    @Test
    public void fillsTheDraftOfTheBillsNumberAndAmount() {
        // Bill 7701 matches DRAFT-1 at 1000. Bill 7702 names DRAFT-2 but asks for 500 against the
        // draft's 800. Bill 7703 matches DRAFT-2 at 800 but belongs to org 100, not org 120.
        store("cas_recbill", draftBill(7701, 120, "DRAFT-1", "1000"), draftBill(7702, 120, "DRAFT-2", "500"),
                draftBill(7703, 100, "DRAFT-2", "800"));

        List<DynamicObject> filled = RecDraftHelper.fillDraft(new Object[] {7701L, 7702L, 7703L}, true);

        // Only 7701 is returned, so 7702 and 7703 are left untouched.
        assertEquals("[7701]", filled.stream().map(DynamicObject::getPkValue).collect(Collectors.toList()).toString());
        List<DynamicObject> drafts = stored("cas_recbill", 7701).getDynamicObjectCollection("draftbill");
        assertEquals(1, drafts.size());
        // The filled entry points to draft 7781, which is DRAFT-1.
        assertEquals(7781L, drafts.get(0).getDynamicObject("fbasedataid").getPkValue());
        assertTrue(stored("cas_recbill", 7702).getDynamicObjectCollection("draftbill").isEmpty());
        assertTrue(stored("cas_recbill", 7703).getDynamicObjectCollection("draftbill").isEmpty());
    }

    /**
     * Builds a status "A" receiving bill settled by type 15 (settlement type "5"). The draft
     * number goes in settletnumber.
     */
    private static JSONObject draftBill(long id, long org, String draftNo, String amount) {
        JSONObject bill = recBill(id, "A", amount);
        bill.put("org", ref("bos_org", org));
        bill.put("settletype", ref("bd_settlementtype", 15));
        bill.put("settletnumber", draftNo);
        return bill;
    }

    /**
     * Each draft is registered, belongs to org 120, and has its whole amount still available.
     */
    private static JSONObject draft(long id, String draftNo, String amount) {
        JSONObject draft = new JSONObject();
        draft.put("id", id);
        draft.put("billno", "RB-" + id);
        draft.put("draftbillno", draftNo);
        draft.put("amount", dec(amount));
        draft.put("availableamount", dec(amount));
        draft.put("company", ref("bos_org", 120));
        draft.put("delivername", "客户甲");
        draft.put("draftbillstatus", "registered");
        draft.put("source", "cdm");
        draft.put("rptype", "receivebill");
        draft.put("isendorsepay", false);
        draft.put("currency", ref("bd_currency", 1));
        draft.put("billstatus", "C");
        draft.put("draftbilltype", ref("cdm_billtype", 161));
        return draft;
    }
}
