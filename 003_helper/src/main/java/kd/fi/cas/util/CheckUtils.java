/*
 * Checks a bill DynamicObject before it is used: must-input flags on header or entry fields, blank
 * payment or receipt types, a header amount against the sum of its entry rows, and whitespace in
 * account numbers. Field lookups fall back from the header type to the entry collections found
 * among the bill's values, through the private getProperty, findEntryProperty and findEntries
 * helpers. checkEmpty reports only fields whose must-input flag is set on the field metadata,
 * which setPropMustInput can set beforehand.
 */
package kd.fi.cas.util;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

public class CheckUtils {

    private CheckUtils() {
    }

    /**
     * 设置字段是否必录（作用于单据的字段元数据）
     */
    public static void setPropMustInput(DynamicObject bill, boolean mustInput, String... props) {
        // Each name is looked up in order: on the header type, then on the first entry collection
        // whose row type declares it, then registered on the header type and looked up again; a
        // name still not found is skipped without error.
        for (String prop : props) {
            DynamicProperty property = getProperty(bill.getDataEntityType(), prop);
            if (property == null) {
                property = findEntryProperty(bill, prop);
            }
            if (property == null) {
                bill.getDataEntityType().register(prop);
                property = getProperty(bill.getDataEntityType(), prop);
            }
            if (property != null) {
                property.setMustInput(mustInput);
            }
        }
    }

    /**
     * 校验所给字段中的必录字段是否已填写
     *
     * @return 未填写的必录字段提示，全部已填写时为空串
     */
    public static String checkEmpty(DynamicObject bill, List<String> props) {
        StringBuilder msg = new StringBuilder();
        for (String prop : props) {
            DynamicProperty headProperty = getProperty(bill.getDataEntityType(), prop);
            if (headProperty != null) {
                // A field declared on the header is checked on the header only; the entry loop
                // below runs only for names the header type does not declare.
                if (headProperty.isMustInput() && isEmptyValue(bill.get(prop))) {
                    msg.append(String.format(ResManager.loadKDString("%s不能为空。", "CheckUtils_0", "fi-cas-common"), prop));
                }
                continue;
            }
            // Every entry collection that declares the field as must-input is checked row by row,
            // so one name can produce messages from several entries.
            for (Object value : bill.getValues().values()) {
                if (!(value instanceof DynamicObjectCollection)) {
                    continue;
                }
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                DynamicProperty entryProperty = getProperty(rows.getDynamicObjectType(), prop);
                if (entryProperty == null || !entryProperty.isMustInput()) {
                    continue;
                }
                for (int i = 0; i < rows.size(); i++) {
                    if (isEmptyValue(rows.get(i).get(prop))) {
                        // Rows are reported one-based: an empty value in the third row (i = 2)
                        // reads as row 3. The field key itself, not a display name, goes into the
                        // message.
                        msg.append(String.format(ResManager.loadKDString("分录第%1$s行：%2$s不能为空。", "CheckUtils_1",
                                "fi-cas-common"), i + 1, prop));
                    }
                }
            }
        }
        return msg.toString();
    }

    /**
     * 校验收付款类型已填写：表头类型已填，或各分录都填了分录类型
     */
    public static void checkBizTypeEmpty(DynamicObject bill) {
        // Any entity other than cas_recbill is treated as a payment bill.
        boolean isRec = "cas_recbill".equals(bill.getDataEntityType().getName());
        String headField = isRec ? "receivingtype" : "paymenttype";
        String entryField = isRec ? "e_receivingtype" : "e_paymenttype";
        if (EmptyUtil.isNoEmpty(bill.get(headField))) {
            return;
        }
        // A bill with no collection carrying the entry field, or with no rows in it, counts as not
        // set.
        DynamicObjectCollection entries = findEntries(bill, entryField);
        boolean allEntrySet = entries != null && !entries.isEmpty();
        if (allEntrySet) {
            for (DynamicObject entry : entries) {
                if (EmptyUtil.isEmpty(entry.get(entryField))) {
                    allEntrySet = false;
                    break;
                }
            }
        }
        // Example: header type blank and two entry rows with the second type blank, so allEntrySet
        // turns false and the exception is thrown; with the header type filled the entries are
        // never read.
        if (!allEntrySet) {
            String typeName = isRec ? ResManager.loadKDString("收款类型", "CheckUtils_2", "fi-cas-common")
                    : ResManager.loadKDString("付款类型", "CheckUtils_3", "fi-cas-common");
            throw new KDBizException(String.format(ResManager.loadKDString("%s不能为空。", "CheckUtils_0", "fi-cas-common"),
                    typeName));
        }
    }

    /**
     * 校验表头金额等于分录金额合计
     *
     * @return 不相等时的提示，相等时为 null
     */
    public static String checkAmtEqualEAmt(DynamicObject bill, String amtField, String entryAmtField) {
        BigDecimal amount = bill.getBigDecimal(amtField);
        BigDecimal entryAmount = BigDecimal.ZERO;
        // With no collection carrying the entry field the sum stays zero, so any non-zero header
        // amount is reported.
        DynamicObjectCollection entries = findEntries(bill, entryAmtField);
        if (entries != null) {
            for (DynamicObject entry : entries) {
                entryAmount = entryAmount.add(entry.getBigDecimal(entryAmtField));
            }
        }
        // compareTo ignores scale, so a header of 100.00 equals entries of 60 and 40.00; on a
        // mismatch stripTrailingZeros shows 100.50 as 100.5 in the message.
        if (amount.compareTo(entryAmount) == 0) {
            return null;
        }
        return String.format(ResManager.loadKDString("表头金额%1$s与分录金额合计%2$s不相等。", "CheckUtils_4", "fi-cas-common"),
                amount.stripTrailingZeros().toPlainString(), entryAmount.stripTrailingZeros().toPlainString());
    }

    /**
     * 银行账号去掉所有空白
     */
    public static String bankNumberCheck(String bankNumber) {
        if (bankNumber == null) {
            return null;
        }
        return bankNumber.replaceAll("[\\s\\u3000]+", "");
    }

    /**
     * 去掉首尾空白（含全角空格）
     */
    public static String removeSpaces(String str) {
        if (str == null) {
            return null;
        }
        // Only the leading and trailing runs are removed; spaces inside the text stay.
        return str.replaceAll("^[\\s\\u3000]+|[\\s\\u3000]+$", "");
    }

    /**
     * Zero counts as empty for numbers: a BigDecimal of 0.00 has signum 0, and an Integer or Long
     * 0 has longValue 0; all other values go to EmptyUtil.isEmpty.
     */
    private static boolean isEmptyValue(Object value) {
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).signum() == 0;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue() == 0L;
        }
        return EmptyUtil.isEmpty(value);
    }

    private static DynamicProperty getProperty(DynamicObjectType type, String prop) {
        if (type == null) {
            return null;
        }
        IDataEntityProperty property = type.getProperty(prop);
        // A property that is not a DynamicProperty is treated as absent.
        return property instanceof DynamicProperty ? (DynamicProperty) property : null;
    }

    private static DynamicProperty findEntryProperty(DynamicObject bill, String prop) {
        // Returns the first match in the iteration order of the bill's values map.
        for (Object value : bill.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                DynamicProperty property = getProperty(((DynamicObjectCollection) value).getDynamicObjectType(), prop);
                if (property != null) {
                    return property;
                }
            }
        }
        return null;
    }

    private static DynamicObjectCollection findEntries(DynamicObject bill, String entryField) {
        for (Object value : bill.getValues().values()) {
            if (!(value instanceof DynamicObjectCollection)) {
                continue;
            }
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            // A collection matches when its row type declares the field or any row reports
            // containing it; the first match wins.
            if (getProperty(rows.getDynamicObjectType(), entryField) != null
                    || rows.stream().anyMatch(row -> row.containsProperty(entryField))) {
                return rows;
            }
        }
        return null;
    }
}
