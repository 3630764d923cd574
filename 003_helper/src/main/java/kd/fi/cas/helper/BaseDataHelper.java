/*
 * Classifies settlement-type records by their settlementtype code, reloading that code from cache
 * when the passed object lacks it. It also finds the default settlement type, resolves exchange
 * rates, reads a bank's country, province and city, and maps a supplier or customer to its
 * internal organization. All the isSettleType checks go through getSettlementType, so they share
 * its null and reload rules: a null settlement type matches none of them.
 */
package kd.fi.cas.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.info.AdminDivision;

/**
 * 基础资料：结算方式、汇率、行政区划、内部客商
 */
public class BaseDataHelper {

    /**
     * Entity name used both for the default-type query and for reloading a missing settlementtype
     * code.
     */
    private static final String SETTLEMENT_TYPE = "bd_settlementtype";

    public static boolean isSettleTypeCash(DynamicObject settleType) {
        return SettleMentTypeEnum.MONEY.getValue().equals(getSettlementType(settleType));
    }

    /**
     * 票据类结算方式：银行承兑汇票、商业承兑汇票
     */
    public static boolean isSettleTypeDraft(DynamicObject settleType) {
        // Draft covers two enum values, bank and business, so the code is read once and compared
        // twice.
        String type = getSettlementType(settleType);
        return SettleMentTypeEnum.BANK.getValue().equals(type) || SettleMentTypeEnum.BUSINESS.getValue().equals(type);
    }

    public static boolean isSettleTypeCheck(DynamicObject settleType) {
        return SettleMentTypeEnum.CHECK.getValue().equals(getSettlementType(settleType));
    }

    public static boolean isSettleTypeProm(DynamicObject settleType) {
        return SettleMentTypeEnum.PROMISSORY.getValue().equals(getSettlementType(settleType));
    }

    public static boolean isSettleTypeVirtual(DynamicObject settleType) {
        return SettleMentTypeEnum.VIRTUAL.getValue().equals(getSettlementType(settleType));
    }

    /**
     * 默认结算方式
     */
    public static DynamicObject getDefaultSettleType() {
        // Loads every record flagged isdefault, sorted by number, so when several are flagged the
        // one with the lowest number is returned.
        DynamicObject[] settleTypes = BusinessDataServiceHelper.load(SETTLEMENT_TYPE,
                "id,number,name,settlementtype,isdefault",
                new QFilter[] {new QFilter("isdefault", "=", Boolean.TRUE)}, "number");
        // Returns null rather than throwing when no default settlement type exists.
        return settleTypes.length == 0 ? null : settleTypes[0];
    }

    /**
     * 按汇率表取原币到目标币的汇率；同币别为 1，取不到时返回 null
     */
    public static BigDecimal getExchangeRateByTable(Long srcCurrencyId, Long destCurrencyId, Long orgId,
            Date exrateDate, Long exrateTableId) {
        // A missing currency on either side yields null, the same result as a rate that cannot be
        // found.
        if (srcCurrencyId == null || destCurrencyId == null) {
            return null;
        }
        // Same currency returns 1 without calling the rate service, whatever the table, org or
        // date.
        if (srcCurrencyId.equals(destCurrencyId)) {
            return BigDecimal.ONE;
        }
        // A null date is replaced by the current date; orgId is not passed to the rate service.
        Map<String, Object> rateMap = BaseDataServiceHelper.getExchangeRateMap(srcCurrencyId, destCurrencyId,
                exrateTableId, exrateDate == null ? new Date() : exrateDate);
        Object rate = rateMap == null ? null : rateMap.get("exchangeRate");
        // The rate is converted through toString, so any numeric type the map holds works; a null
        // map or a missing exchangeRate key yields null.
        return rate == null ? null : new BigDecimal(rate.toString());
    }

    /**
     * 开户行（bd_bebank）的国家、省份、城市
     */
    public static AdminDivision getAdminDivision(DynamicObject beBank) {
        // Without a primary key there is nothing to load, so null is returned.
        if (beBank == null || beBank.getPkValue() == null) {
            return null;
        }
        // Only the three location fields are loaded from cache; country is kept as an object,
        // while province and city are reduced to names.
        DynamicObject bank = BusinessDataServiceHelper.loadSingleFromCache(beBank.getPkValue(), "bd_bebank",
                "country,province,city");
        if (bank == null) {
            return null;
        }
        DynamicObject country = bank.getDynamicObject("country");
        // Province and city may come back as objects or as plain values; getName handles both.
        String province = getName(bank.get("province"));
        String city = getName(bank.get("city"));
        // Returns null instead of an empty AdminDivision when all three parts are blank.
        if (country == null && CasHelper.isEmpty(province) && CasHelper.isEmpty(city)) {
            return null;
        }
        AdminDivision division = new AdminDivision();
        division.setCountry(country);
        division.setProvince(province);
        division.setCity(city);
        return division;
    }

    /**
     * 供应商/客户对应的内部业务单元（bos_org），不是内部客商时返回 null
     */
    public static DynamicObject getInternalOrg(Long partnerId, String partnerType) {
        // CasHelper.isEmpty treats both null and 0 as empty, so an id of 0 returns null.
        if (CasHelper.isEmpty(partnerId)) {
            return null;
        }
        // Only supplier and customer pass, because partnerType is then used directly as the entity
        // name for the cache load.
        if (!AsstActTypeEnum.SUPPLIER.getValue().equals(partnerType)
                && !AsstActTypeEnum.CUSTOMER.getValue().equals(partnerType)) {
            return null;
        }
        DynamicObject partner = BusinessDataServiceHelper.loadSingleFromCache(partnerId, partnerType,
                "id,internal_company");
        if (partner == null) {
            return null;
        }
        DynamicObject internalCompany = partner.getDynamicObject("internal_company");
        if (internalCompany == null) {
            return null;
        }
        // Reloads the internal company as bos_org and falls back to the internal_company reference
        // itself if that load returns null.
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(internalCompany.getPkValue(), "bos_org");
        return org == null ? internalCompany : org;
    }

    /**
     * 当前组织可见的供应商/客户对应的内部业务单元；供应商、客户为共享基础资料时与 {@link #getInternalOrg(Long, String)} 相同
     */
    public static DynamicObject getInternalOrg(DynamicObject org, Long partnerId, String partnerType) {
        // The org argument is not used; the result is the same as the two-argument overload.
        return getInternalOrg(partnerId, partnerType);
    }

    private static String getSettlementType(DynamicObject settleType) {
        if (settleType == null) {
            return null;
        }
        String type = settleType.getString("settlementtype");
        // Reloads only when the code is blank but a key exists, for example when the reference
        // holds just an id.
        if (CasHelper.isEmpty(type) && settleType.getPkValue() != null) {
            DynamicObject loaded = BusinessDataServiceHelper.loadSingleFromCache(settleType.getPkValue(),
                    SETTLEMENT_TYPE, "settlementtype");
            type = loaded == null ? null : loaded.getString("settlementtype");
        }
        return type;
    }

    private static String getName(Object value) {
        if (value instanceof DynamicObject) {
            // Objects yield their localized name; any other non-null value yields its toString.
            return CasHelper.getLocalValue((DynamicObject) value, "name");
        }
        return value == null ? null : value.toString();
    }
}
