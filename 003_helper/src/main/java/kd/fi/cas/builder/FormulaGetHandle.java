/*
 * Evaluates a spreadsheet-style formula against a bill's field values and returns a typed result.
 * The constructor extracts the formula's variable names once. GetVchFldValue fills each variable
 * from extValues when present, or else from the bill through readValue, then runs the formula
 * engine. convert maps a null result to the default and adapts the result to Boolean when the
 * default is Boolean. The task context only supplies the source entity name for debug logs.
 */
package kd.fi.cas.builder;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.formula.FormulaEngine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 按公式取数：以单据数据包中公式引用的字段值计算公式，公式为空或计算结果为空时返回默认值
 *
 * @param <T> 取数结果类型
 */
public class FormulaGetHandle<T> {

    private static final Log logger = LogFactory.getLog(FormulaGetHandle.class);

    private final ISingleTaskContext taskContext;

    private final String formula;

    private final T defaultValue;

    private final String[] variables;

    public FormulaGetHandle(ISingleTaskContext taskContext, String formula, T defaultValue) {
        this.taskContext = taskContext;
        this.formula = formula;
        this.defaultValue = defaultValue;
        // A blank formula gets no variables, matching the early return in GetVchFldValue.
        this.variables = formula == null || formula.trim().isEmpty() ? new String[0]
                : FormulaEngine.extractVariables(formula);
    }

    /**
     * 计算公式
     *
     * @param fldProperties 单据数据包中可取的字段（字段标识 -> 属性）
     * @param bill          单据数据包
     * @param extValues     额外的变量值，优先于单据字段值，可为 null
     * @return 计算结果
     */
    @SuppressWarnings("unchecked")
    public T GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject bill, Map<String, Object> extValues) {
        if (formula == null || formula.trim().isEmpty()) {
            return defaultValue;
        }
        Map<String, Object> values = new HashMap<>(variables.length);
        for (String variable : variables) {
            // Precedence is decided by containsKey rather than get, so an explicit null in
            // extValues overrides the bill value.
            if (extValues != null && extValues.containsKey(variable)) {
                values.put(variable, extValues.get(variable));
            } else {
                values.put(variable, readValue(fldProperties, bill, variable));
            }
        }
        Object result = FormulaEngine.execExcelFormula(formula, values);
        if (logger.isDebugEnabled()) {
            logger.debug("formula " + formula + " of " + (taskContext == null || taskContext.getSrcEntityType() == null
                    ? "" : taskContext.getSrcEntityType().getName()) + " = " + result);
        }
        // convert adapts only to Boolean; any other result is returned as the engine produced it
        // and cast unchecked to T.
        return (T) convert(result);
    }

    /**
     * 取字段值：数据包中有该字段（查询结果的平铺字段）时直接取，否则按路径逐级取引用对象的属性；基础资料取主键
     */
    private Object readValue(Map<String, DynamicProperty> fldProperties, DynamicObject bill, String path) {
        if (bill == null) {
            return null;
        }
        Object value;
        // A path known to fldProperties or present directly on the bill is read with one get, so a
        // flattened query column whose name contains dots is not split.
        if ((fldProperties != null && fldProperties.containsKey(path)) || bill.containsProperty(path)) {
            value = bill.get(path);
        } else {
            Object current = bill;
            // Otherwise each dot-separated segment is followed through nested objects, and an id
            // segment reads the primary key. Reaching a non-object before the path ends yields
            // null. For example, org.number reads bill.org and then its number.
            for (String segment : path.split("\\.")) {
                if (!(current instanceof DynamicObject)) {
                    current = null;
                    break;
                }
                DynamicObject obj = (DynamicObject) current;
                current = "id".equals(segment) ? obj.getPkValue() : obj.get(segment);
            }
            value = current;
        }
        // Reference values are reduced to their primary key, so formulas work with ids rather than
        // objects.
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        return value;
    }

    private Object convert(Object result) {
        if (result == null) {
            return defaultValue;
        }
        if (defaultValue instanceof Boolean && !(result instanceof Boolean)) {
            if (result instanceof Number) {
                // A number becomes a Boolean by a non-zero test, so 0 gives false and 2.5 gives
                // true. Other values go through Boolean.valueOf, where only the text true, in any
                // case, gives true.
                return ((Number) result).doubleValue() != 0D;
            }
            return Boolean.valueOf(result.toString());
        }
        return result;
    }
}
