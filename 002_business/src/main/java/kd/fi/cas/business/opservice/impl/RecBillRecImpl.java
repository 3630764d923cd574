/*
 * Lists the header and entry fields that the receipt bill's receive operation loads. It overrides
 * only getSelector and inherits everything else from AbstractOpService.
 */
package kd.fi.cas.business.opservice.impl;

import java.util.ArrayList;
import java.util.List;

import kd.fi.cas.business.opservice.AbstractOpService;

/**
 * 收款单收款：收款需要加载的字段，校验和处理由收款插件及其校验器完成
 */
public class RecBillRecImpl extends AbstractOpService {

    @Override
    public List<String> getSelector() {
        // Capacity 30 leaves room for the 27 names added below without resizing.
        List<String> lst = new ArrayList<>(30);
        lst.add("billstatus");
        lst.add("org");
        lst.add("openorg");
        lst.add("bizdate");
        lst.add("payeedate");
        lst.add("currency");
        lst.add("basecurrency");
        lst.add("exchangerate");
        lst.add("actrecamt");
        lst.add("localamt");
        lst.add("fee");
        lst.add("accountbank");
        lst.add("accountcash");
        lst.add("payertype");
        lst.add("payer");
        lst.add("receivingtype");
        lst.add("sourcebillid");
        lst.add("sourcebillnumber");
        lst.add("isused");
        // The entry collection is requested by its own name, and the dotted names after it pick
        // the entry fields to fill.
        lst.add("entry");
        lst.add("entry.e_receivableamt");
        lst.add("entry.e_actamt");
        lst.add("entry.e_localamt");
        lst.add("entry.e_sourcebillid");
        lst.add("entry.e_sourcebillentryid");
        lst.add("entry.e_corebilltype");
        lst.add("entry.e_corebillid");
        return lst;
    }
}
