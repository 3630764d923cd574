package kd.bos.formula;

import java.util.Map;

import kd.bos.host.Expressions;

/**
 * Stand-in for the Cosmic platform's formula engine: formulas in the host's expression language (paths, literals,
 * arithmetic, comparisons, like, in, is null, and/or/not), variables read from a map of values by name.
 */
public class FormulaEngine {

    private FormulaEngine() {
    }

    /** The variables (field paths) a formula reads. */
    public static String[] extractVariables(String expression) {
        return Expressions.paths(expression).toArray(new String[0]);
    }

    /** Evaluates a formula with the given variable values (a missing variable reads as null). */
    public static Object execExcelFormula(String expression, Map<String, Object> values) {
        return Expressions.eval(expression, name -> values == null ? null : values.get(name));
    }
}
