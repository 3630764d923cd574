package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Cosmic platform's metadata cache: one type an entity name, made on first use, knowing the base
 * data fields that the settings file declares for the entity.
 */
public class EntityMetadataCache {

    private static final Map<String, BillEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityName) {
        MainEntityType known = TYPES.get(entityName);
        if (known != null) {
            return known;
        }
        BillEntityType created = new BillEntityType(entityName);
        known = TYPES.putIfAbsent(entityName, created);
        if (known != null) {
            return known;
        }
        // base data fields that the settings file declares: "entities": entity -> field -> base data entity
        com.alibaba.fastjson.JSONObject refs = kd.bos.host.HostSettings.section("entities").getJSONObject(entityName);
        if (refs != null) {
            for (String field : refs.keySet()) {
                created.declareRef(field, getDataEntityType(refs.getString(field)));
            }
        }
        return created;
    }

    /** The type of an entity for a set of fields: the entity's own type (it is schemaless here). */
    public static MainEntityType getSubDataEntityType(String entityName, java.util.Collection<String> properties) {
        return getDataEntityType(entityName);
    }

    /**
     * The link set of a target entity: the stand-in keeps every entity's links in one tracker (tc) table and one
     * link (lk) table of the database, T_BOTP_LINK_TC and T_BOTP_LINK_LK.
     */
    public static LinkSetElement getLinkSet(String entityName) {
        return new LinkSetElement(entityName, "T_BOTP_LINK_TC", "T_BOTP_LINK_LK");
    }

    /** The table definition of an entity: its table id from the platform's entity table. */
    public static kd.bos.entity.botp.runtime.TableDefine loadTableDefine(String entityNumber, String entityKey) {
        return kd.bos.db.DB.query(kd.bos.db.DBRoute.meta,
                "SELECT FID, FENTITYKEY, FTABLEID FROM T_META_ENTITYINFO WHERE FENTITYKEY = ?",
                new Object[] {entityKey}, rs -> {
                    kd.bos.entity.botp.runtime.TableDefine def = new kd.bos.entity.botp.runtime.TableDefine();
                    if (rs.next()) {
                        def.setEntityNumber(entityNumber);
                        def.setEntityKey(rs.getString("FENTITYKEY"));
                        def.setTableId(rs.getLong("FTABLEID"));
                    }
                    return def;
                });
    }
}
