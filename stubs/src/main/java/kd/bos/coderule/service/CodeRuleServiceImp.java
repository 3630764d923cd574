package kd.bos.coderule.service;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the Cosmic platform's code rule service: every entity has one rule, its number is the entity's prefix
 * (the name after the app prefix, upper case) and a counter of that entity ("PAYBILL-000001").
 */
public class CodeRuleServiceImp implements ICodeRuleService {

    private static final Map<String, AtomicLong> COUNTERS = new ConcurrentHashMap<>();

    public static String prefixOf(String entityName) {
        int at = entityName.indexOf('_');
        return (at >= 0 ? entityName.substring(at + 1) : entityName).toUpperCase(Locale.ROOT);
    }

    @Override
    public String getNumber(String entityName, DynamicObject dataEntity, String orgId) {
        long n = COUNTERS.computeIfAbsent(entityName, k -> new AtomicLong()).incrementAndGet();
        return String.format("%s-%06d", prefixOf(entityName), n);
    }

    @Override
    public List<CodeRuleInfo> getAllCodeRuleByEntity(String entityName) {
        return Collections.singletonList(new CodeRuleInfo(entityName, prefixOf(entityName)));
    }
}
