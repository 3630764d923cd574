/*
 * Checks that getSupplierBankInfoShowParameter builds a list parameter for one supplier's bank
 * entry rows. The test covers the form, app and caption, the entry and shown fields, the script
 * plugin, that row merging is off and that there are no custom plugins. It then runs the
 * parameter's filter as a query to confirm that it selects only that supplier's rows.
 */
package kd.fi.cas.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.DataFiles;
import kd.bos.host.MemoryStore;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class DynamicListHelperTest {

    @Before
    public void setUp() {
        MemoryStore.clear();
    }

    @Test
    public void supplierBankListShowsTheBankRowsOfThatSupplierOnly() {
        // Supplier 401 has two bank rows and supplier 402 has one, so a filter that leaked across
        // suppliers would return three rows instead of two.
        DataFiles.load("{\"bd_supplier\": ["
                + "{\"id\": 401, \"entry_bank\": [{\"id\": 4011, \"bankaccount\": \"6217-0001\"},"
                + " {\"id\": 4012, \"bankaccount\": \"6217-0002\"}]},"
                + "{\"id\": 402, \"entry_bank\": [{\"id\": 4021, \"bankaccount\": \"6217-0003\"}]}]}");

        ListShowParameter lsp = DynamicListHelper.getSupplierBankInfoShowParameter(401L);

        assertEquals("bd_supplier", lsp.getBillFormId());
        assertEquals("cas", lsp.getAppId());
        assertEquals("供应商-银行信息", lsp.getCaption());
        assertEquals("entry_bank", lsp.getCustomParam("entry"));
        assertEquals(Boolean.TRUE, lsp.getCustomParam("isEntryMain"));
        assertEquals(Arrays.asList("bank.name", "bankaccount", "accountname", "currency.name", "isdefault_bank",
                "agentbank", "agentbankaccount"), lsp.getCustomParam("showFields"));
        assertEquals(Arrays.asList("kingdee.fi.cas.page.dynamiclistscriptplugin"),
                lsp.getCustomParam(LspWapper.SCRIPT_PLUGINS));
        assertFalse((Boolean) lsp.getCustomParam(LspWapper.MERGE_ROW));
        assertEquals(0, lsp.getCustPlugins().size());
        // Running the list's own filter as a real query is expected to give two result rows, one
        // for each of supplier 401's bank accounts.
        DynamicObjectCollection rows = QueryServiceHelper.query("bd_supplier", "id, entry_bank.bankaccount",
                new QFilter[] {lsp.getListFilterParameter().getFilter()});
        List<String> accounts = Arrays.asList(rows.get(0).getString("entry_bank.bankaccount"),
                rows.get(1).getString("entry_bank.bankaccount"));
        assertEquals(2, rows.size());
        assertEquals(Arrays.asList("6217-0001", "6217-0002"), accounts);
    }
}
