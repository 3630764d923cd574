package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.runtime.BeforeDrawOpResult;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;

/**
 * Part of the host stand-in: the business-flow conversion (push and draw). Rules are the stored botp_crlist objects
 * (sourceentitynumber, targetentitynumber, enabled "1", defrule, splitentry, and "fieldmap" rows of target and
 * source paths). A rule makes one target bill a source bill, or one a row of its "splitentry". A field map row
 * "x" &lt;- "a.b" sets a header field from a source path; "entry.x" &lt;- "srcentry.y" fills target entry rows, one a
 * source entry row (the split row alone where the bill is split); a source path "=text" is a constant. A rule with
 * no field map copies the same-named header fields and entries. Each target bill records its source
 * (sourcebilltype, sourcebillid) unless mapped otherwise.
 */
public final class Conversions {

    private static final Set<String> NOT_COPIED = new HashSet<>(Arrays.asList("id", "billno", "billstatus",
            "creator", "createtime", "modifier", "modifytime", "auditor", "auditdate"));

    private Conversions() {
    }

    public static List<DynamicObject> rules(String source, String target) {
        List<DynamicObject> rules = new ArrayList<>();
        for (DynamicObject rule : MemoryStore.rows("botp_crlist")) {
            if (source.equals(rule.getString("sourceentitynumber")) && target.equals(rule.getString("targetentitynumber"))
                    && !"0".equals(rule.getString("enabled")) && !Boolean.FALSE.equals(rule.get("enabled"))) {
                rules.add(rule);
            }
        }
        rules.sort((a, b) -> Boolean.compare(b.getBoolean("defrule"), a.getBoolean("defrule")));
        return rules;
    }

    public static List<ConvertRuleElement> ruleElements(String source, String target) {
        List<ConvertRuleElement> list = new ArrayList<>();
        for (DynamicObject rule : rules(source, target)) {
            list.add(new ConvertRuleElement(String.valueOf(rule.getPkValue()), rule.getString("name"), source, target,
                    rule.getBoolean("defrule")));
        }
        return list;
    }

    private static DynamicObject rule(PushArgs args) {
        String ruleId = args.getRuleId();
        for (DynamicObject rule : rules(args.getSourceEntityNumber(), args.getTargetEntityNumber())) {
            if (ruleId == null || ruleId.isEmpty() || ruleId.equals(String.valueOf(rule.getPkValue()))) {
                return rule;
            }
        }
        return null;
    }

    public static ConvertOperationResult push(PushArgs args, ConvertOperationResult result) {
        DynamicObject rule = rule(args);
        if (rule == null) {
            result.setSuccess(false);
            result.setMessage("no conversion rule from " + args.getSourceEntityNumber() + " to "
                    + args.getTargetEntityNumber());
            return result;
        }
        if (result instanceof BeforeDrawOpResult) {
            return result;
        }
        for (ListSelectedRow row : args.getSelectedRows()) {
            DynamicObject src = MemoryStore.get(args.getSourceEntityNumber(), row.getPrimaryKeyValue());
            if (src == null) {
                result.setSuccess(false);
                result.getBillReports().add(new SourceBillReport(row.getPrimaryKeyValue(), false,
                        "source bill not found: " + row.getPrimaryKeyValue()));
                continue;
            }
            String split = rule.getString("splitentry").trim();
            List<DynamicObject> units = new ArrayList<>();
            if (!split.isEmpty()) {
                units.addAll(src.getDynamicObjectCollection(split));
            } else {
                units.add(null);
            }
            for (DynamicObject unit : units) {
                result.addTarget(convert(rule, src, split.isEmpty() ? null : split, unit,
                        args.getTargetEntityNumber()));
            }
            result.getBillReports().add(new SourceBillReport(src.getPkValue(), true, null));
        }
        return result;
    }

    private static DynamicObject convert(DynamicObject rule, DynamicObject src, String splitEntry, DynamicObject unit,
            String targetEntity) {
        DynamicObject target = MemoryStore.newObject(targetEntity);
        DynamicObjectCollection maps = rule.getDynamicObjectCollection("fieldmap");
        if (maps.isEmpty()) {
            copySameNamed(src, target);
        }
        for (DynamicObject map : maps) {
            String to = map.getString("target");
            String from = map.getString("source");
            if (to.isEmpty() || from.isEmpty()) {
                continue;
            }
            if (!to.contains(".")) {
                target.set(to, read(src, splitEntry, unit, from));
                continue;
            }
            String targetEntry = to.substring(0, to.indexOf('.'));
            String field = to.substring(to.indexOf('.') + 1);
            String sourceEntry = from.contains(".") ? from.substring(0, from.indexOf('.')) : null;
            DynamicObjectCollection rows = target.getDynamicObjectCollection(targetEntry);
            List<DynamicObject> sourceRows = new ArrayList<>();
            if (sourceEntry != null && sourceEntry.equals(splitEntry)) {
                sourceRows.add(unit);
            } else if (sourceEntry != null && src.get(sourceEntry) instanceof DynamicObjectCollection) {
                sourceRows.addAll(src.getDynamicObjectCollection(sourceEntry));
            } else {
                sourceRows.add(null);
            }
            for (int i = 0; i < sourceRows.size(); i++) {
                DynamicObject line = i < rows.size() ? rows.get(i) : rows.addNew();
                DynamicObject srcRow = sourceRows.get(i);
                Object v = srcRow != null ? readPath(srcRow, from.substring(from.indexOf('.') + 1))
                        : read(src, splitEntry, unit, from);
                line.set(field, v);
            }
        }
        if (!target.getValues().containsKey("sourcebilltype")) {
            target.set("sourcebilltype", src.getDataEntityType().getName());
        }
        if (!target.getValues().containsKey("sourcebillid")) {
            target.set("sourcebillid", src.getPkValue());
        }
        return target;
    }

    private static Object read(DynamicObject src, String splitEntry, DynamicObject unit, String path) {
        if (path.startsWith("=")) {
            return path.substring(1);
        }
        if (splitEntry != null && unit != null && path.startsWith(splitEntry + ".")) {
            return readPath(unit, path.substring(splitEntry.length() + 1));
        }
        return readPath(src, path);
    }

    private static Object readPath(DynamicObject obj, String path) {
        Object cur = obj;
        for (String seg : path.split("\\.")) {
            if (!(cur instanceof DynamicObject)) {
                return null;
            }
            DynamicObject o = (DynamicObject) cur;
            cur = "id".equals(seg) ? o.getPkValue() : o.get(seg);
        }
        return cur;
    }

    private static void copySameNamed(DynamicObject src, DynamicObject target) {
        for (Map.Entry<String, Object> e : src.getValues().entrySet()) {
            if (NOT_COPIED.contains(e.getKey())) {
                continue;
            }
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(e.getKey());
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    DynamicObject line = rows.addNew();
                    for (Map.Entry<String, Object> c : row.getValues().entrySet()) {
                        if (!"id".equals(c.getKey()) && !(c.getValue() instanceof DynamicObjectCollection)) {
                            line.set(c.getKey(), c.getValue());
                        }
                    }
                }
            } else {
                target.set(e.getKey(), v);
            }
        }
    }
}
