/*
 * Lists the header and entry field names of an entity from its metadata, in metadata order, and
 * derives the extension fields that a journal entity shares by name with a source bill entity.
 */
package kd.fi.cas.helper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

/**
 * 实体字段元数据
 */
public class EntityPropertyHelper {

    /**
     * 日记账自身的标准字段，由登账逻辑赋值，不从来源单据同名字段带入
     */
    private static final Set<String> JOURNAL_OWN_FIELDS = new HashSet<>(Arrays.asList("id", "billno", "billstatus",
            "org", "openorg", "period", "bookdate", "bizdate", "accountbank", "accountcash", "currency",
            "basecurrency", "exchangerate", "debitamount", "creditamount", "localamount", "direction", "description",
            "source", "sourcebillid", "sourcebillentryid", "sourcebillnumber", "sourcebilltype", "settlementtype",
            "settlementnumber", "ticketnumber", "cashier", "creator", "createtime", "modifier", "modifytime",
            "auditor", "auditdate", "ischeck", "isvalid", "bankcheckflag", "bankcheckflag_tag", "batchno",
            "synccheck", "tracedate", "avddate", "pddate", "preparationdate", "relatedbizdate", "oppunit",
            "oppbank", "oppacctnumber", "fee", "feepayer", "isencryption", "lineno", "recinitperiod"));

    /**
     * 实体表头字段
     */
    public static Set<String> getPropertys(String entityName) {
        // Entry collections are left out, so only header fields remain.
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
        Set<String> props = new LinkedHashSet<>();
        for (IDataEntityProperty property : type.getProperties()) {
            if (!type.isEntry(property.getName())) {
                props.add(property.getName());
            }
        }
        return props;
    }

    /**
     * 分录字段（不含分录主键）
     */
    public static Set<String> getEntryPropertys(String entityName, String entryName) {
        // A trailing dot is removed, for example entryentity. becomes entryentity.
        String entry = entryName.endsWith(".") ? entryName.substring(0, entryName.length() - 1) : entryName;
        DynamicObjectType entryType = EntityMetadataCache.getDataEntityType(entityName).getEntryType(entry);
        Set<String> props = new LinkedHashSet<>();
        for (IDataEntityProperty property : entryType.getProperties()) {
            // Both the entry's own id and nested entries are excluded.
            if (!"id".equals(property.getName()) && !entryType.isEntry(property.getName())) {
                props.add(property.getName());
            }
        }
        return props;
    }

    /**
     * 日记账与来源单据的映射字段：两边都有的同名扩展字段（日记账自身的标准字段除外）
     */
    public static Set<String> getEntryFieldProp(String journalEntityName, String billEntityName) {
        Set<String> props = new LinkedHashSet<>();
        // A blank entity name on either side returns an empty set without loading metadata.
        if (CasHelper.isEmpty(journalEntityName) || CasHelper.isEmpty(billEntityName)) {
            return props;
        }
        Set<String> billProps = getPropertys(billEntityName);
        for (String prop : getPropertys(journalEntityName)) {
            // The standard-field check uses lower case, but the match against the bill's fields is
            // case-sensitive.
            if (!JOURNAL_OWN_FIELDS.contains(prop.toLowerCase()) && billProps.contains(prop)) {
                props.add(prop);
            }
        }
        return props;
    }
}
