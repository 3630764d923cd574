package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Cosmic platform's metadata cache: one type an entity name, made on first use.
 */
public class EntityMetadataCache {

    private static final Map<String, BillEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityName) {
        return TYPES.computeIfAbsent(entityName, BillEntityType::new);
    }
}
