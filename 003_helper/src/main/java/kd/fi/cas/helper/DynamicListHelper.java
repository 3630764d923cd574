/*
 * Builds list show parameters that open the bank entry of one business partner record as a
 * standalone list. createDynamicListShowParameter prepares the generic entry list and passes the
 * entity, the entry and the field names as custom params. Each of the four getters calls it with
 * its partner entity and a fixed field list, then restricts the list to one record by id and sets
 * a localised caption.
 */
package kd.fi.cas.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowFormHelper;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

/**
 * 动态列表服务
 **/
public class DynamicListHelper {

    /**
     * App id set on every parameter this class builds.
     */
    public static final String appId = "cas";

    /**
     * 创建单据中分录列表类型显示参数
     *
     * @param entity     实体标识
     * @param entry      分录标识
     * @param showFields 显示字段
     */
    public static ListShowParameter createDynamicListShowParameter(String entity, String entry, List<String> showFields) {
        ListShowParameter lsp = ShowFormHelper.createShowListForm(entity, false, 2);
        // The entity, entry, isEntryMain flag and field list reach the opened list only as custom
        // params, so the caller's choice of entity and entry works through these keys.
        lsp.setCustomParam("entity", entity);
        lsp.setCustomParam("entry", entry);
        lsp.setCustomParam("isEntryMain", Boolean.TRUE);
        lsp.setCustomParam("showFields", showFields);
        // Through the wrapper, plugins are cleared first, then the script is registered and row
        // merging is turned off, before the app id is set and the parameter is returned.
        LspWapper lspWapper = new LspWapper(lsp);
        lspWapper.clearPlugins();
        lspWapper.registerScript("kingdee.fi.cas.page.dynamiclistscriptplugin");
        lspWapper.setMergeRow(false);
        lsp.setAppId(appId);
        return lsp;
    }


    /**
     * The supplier variant also shows the agent bank and agent bank account columns, which the
     * other three getters leave out of their five common bank fields.
     */
    public static ListShowParameter getSupplierBankInfoShowParameter(Object pk) {
        List<String> showFields = new ArrayList<>();
        showFields.add("bank.name");
        showFields.add("bankaccount");
        showFields.add("accountname");
        showFields.add("currency.name");
        showFields.add("isdefault_bank");
        showFields.add("agentbank");
        showFields.add("agentbankaccount");
        ListShowParameter lsp = createDynamicListShowParameter("bd_supplier", "entry_bank", showFields);
        ListFilterParameter lfp = new ListFilterParameter();
        // Filtering on id equal to pk limits the list to the bank entries of that one record.
        lfp.setFilter(new QFilter("id", QCP.equals, pk));
        lsp.setListFilterParameter(lfp);
        lsp.setCaption(ResManager.loadKDString("供应商-银行信息", "DynamicListHelper_0", "fi-cas-common", new Object[0]));
        return lsp;
    }

    public static ListShowParameter getCustomerBankInfoShowParameter(Object pk) {
        List<String> showFields = new ArrayList<>();
        showFields.add("bank.name");
        showFields.add("bankaccount");
        showFields.add("accountname");
        showFields.add("currency.name");
        showFields.add("isdefault_bank");
        ListShowParameter lsp = createDynamicListShowParameter("bd_customer", "entry_bank", showFields);
        ListFilterParameter lfp = new ListFilterParameter();
        lfp.setFilter(new QFilter("id", QCP.equals, pk));
        lsp.setListFilterParameter(lfp);
        lsp.setCaption(ResManager.loadKDString("客户-银行信息", "DynamicListHelper_1", "fi-cas-common", new Object[0]));
        return lsp;
    }

    /**
     * Same fields and supplier caption as the customer variant, but bound to the bd_suppliersite
     * entity.
     */
    public static ListShowParameter getSupplierBankInfoHWShowParameter(Object pk) {
        List<String> showFields = new ArrayList<>();
        showFields.add("bank.name");
        showFields.add("bankaccount");
        showFields.add("accountname");
        showFields.add("currency.name");
        showFields.add("isdefault_bank");
        ListShowParameter lsp = createDynamicListShowParameter("bd_suppliersite", "entry_bank", showFields);
        ListFilterParameter lfp = new ListFilterParameter();
        lfp.setFilter(new QFilter("id", QCP.equals, pk));
        lsp.setListFilterParameter(lfp);
        lsp.setCaption(ResManager.loadKDString("供应商-银行信息", "DynamicListHelper_0", "fi-cas-common", new Object[0]));
        return lsp;
    }

    /**
     * Same fields and caption as getCustomerBankInfoShowParameter, but bound to the
     * bd_customersite entity.
     */
    public static ListShowParameter getCustomerBankInfoHWShowParameter(Object pk) {
        List<String> showFields = new ArrayList<>();
        showFields.add("bank.name");
        showFields.add("bankaccount");
        showFields.add("accountname");
        showFields.add("currency.name");
        showFields.add("isdefault_bank");
        ListShowParameter lsp = createDynamicListShowParameter("bd_customersite", "entry_bank", showFields);
        ListFilterParameter lfp = new ListFilterParameter();
        lfp.setFilter(new QFilter("id", QCP.equals, pk));
        lsp.setListFilterParameter(lfp);
        lsp.setCaption(ResManager.loadKDString("客户-银行信息", "DynamicListHelper_1", "fi-cas-common", new Object[0]));
        return lsp;
    }
}
