/*
 * Looks up the default bank account number, account name and opening bank for a payee or payer.
 * The lookup is dispatched by type: supplier and customer read the bank entry rows of the partner
 * record, while company reads its normal bd_accountbanks records and maps the financial org to a
 * bebank.
 */
package kd.fi.cas.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.enums.AsstActTypeEnum;

/**
 * 收付款人的默认银行信息
 */
public class CasPayeeOrPayerHelper {

    private static final Log logger = LogFactory.getLog(CasPayeeOrPayerHelper.class);

    /**
     * 按收（付）款人和类型取默认银行信息：payeebanknum 银行账号、accountname 账户名称、payeebank 开户行（bd_bebank）
     *
     * @param payee     收（付）款人主键
     * @param payeeType 收（付）款人类型（供应商、客户、公司）
     * @param billName  单据实体
     */
    public static Map<String, Object> getPayeeOrPayerInfo(Object payee, Object payeeType, String billName) {
        Map<String, Object> result = new HashMap<>();
        // An empty payee or type returns an empty map, so callers see missing keys rather than
        // null values.
        if (CasHelper.isEmpty(payee) || CasHelper.isEmpty(payeeType)) {
            return result;
        }
        // The payee may be passed as an object or as its primary key.
        Object payeeId = payee instanceof DynamicObject ? ((DynamicObject) payee).getPkValue() : payee;
        String type = payeeType.toString();
        // Other type values fill nothing and still return an empty map.
        if (AsstActTypeEnum.SUPPLIER.getValue().equals(type) || AsstActTypeEnum.CUSTOMER.getValue().equals(type)) {
            fillPartnerBank(result, payeeId, type);
        } else if (AsstActTypeEnum.COMPANY.getValue().equals(type)) {
            fillCompanyBank(result, payeeId);
        }
        // Logs the number of keys found; 0 means no bank information was available.
        logger.info("getPayeeOrPayerInfo bill:{} payee:{} type:{} found:{}", billName, payeeId, type, result.size());
        return result;
    }

    /**
     * 供应商、客户银行信息分录中的默认行，没有默认行时取第一行
     */
    private static void fillPartnerBank(Map<String, Object> result, Object partnerId, String partnerType) {
        // The type string is the entity name, and the full partner record is loaded from cache.
        DynamicObject partner = BusinessDataServiceHelper.loadSingleFromCache(partnerId, partnerType);
        if (partner == null) {
            return;
        }
        DynamicObjectCollection banks = partner.getDynamicObjectCollection("entry_bank");
        DynamicObject bankRow = null;
        // The first row flagged isdefault_bank wins if several are flagged.
        for (DynamicObject row : banks) {
            if (row.getBoolean("isdefault_bank")) {
                bankRow = row;
                break;
            }
        }
        // With no default row, the first bank row is used; with no rows at all, nothing is filled.
        if (bankRow == null && !banks.isEmpty()) {
            bankRow = banks.get(0);
        }
        if (bankRow == null) {
            return;
        }
        result.put("payeebanknum", bankRow.getString("bankaccount"));
        String accountName = bankRow.getString("accountname");
        // A blank account name falls back to the partner's localized name.
        result.put("accountname", CasHelper.isEmpty(accountName) ? CasHelper.getLocalValue(partner, "name")
                : accountName);
        result.put("payeebank", bankRow.getDynamicObject("bank"));
    }

    /**
     * 公司的默认收款银行账户，没有默认账户时取第一个正常账户
     */
    private static void fillCompanyBank(Map<String, Object> result, Object orgId) {
        // Only accounts of this company whose acctstatus is normal are considered.
        DynamicObject[] accounts = BusinessDataServiceHelper.load("bd_accountbanks",
                "id,bankaccountnumber,acctname,bank,isdefaultrec,acctstatus",
                new QFilter[] {new QFilter("company", "=", orgId), new QFilter("acctstatus", "=", "normal")});
        DynamicObject account = null;
        for (DynamicObject acct : accounts) {
            // The first account flagged isdefaultrec wins; otherwise the first loaded account is
            // used.
            if (acct.getBoolean("isdefaultrec")) {
                account = acct;
                break;
            }
        }
        if (account == null && accounts.length > 0) {
            account = accounts[0];
        }
        if (account == null) {
            return;
        }
        result.put("payeebanknum", account.getString("bankaccountnumber"));
        result.put("accountname", account.getString("acctname"));
        // The account's bank field points to a bd_finorginfo record whose bebank becomes
        // payeebank; if the field is null the payeebank key is absent, and if that record is
        // missing it is set to null.
        DynamicObject finOrg = account.getDynamicObject("bank");
        if (finOrg != null) {
            DynamicObject finOrgInfo = BusinessDataServiceHelper.loadSingleFromCache(finOrg.getPkValue(),
                    "bd_finorginfo", "bebank");
            result.put("payeebank", finOrgInfo == null ? null : finOrgInfo.getDynamicObject("bebank"));
        }
    }
}
