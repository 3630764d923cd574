package kd.bos.entity.botp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;

/**
 * Stand-in for the Cosmic platform's rule condition, as stored in JSON: an expression, and filter rows (field,
 * compare type, values, brackets, and/or). buildFullFormula gives them as one formula text, rows joined by
 * "and"/"or" ("(a = 'x') and (b > 1)"); the compare type is written as the operator it is ("=", "!=", ">", "like",
 * "in", "is null" ...).
 */
public class CRCondition {

    private String expression;
    private FilterCondition filterCondition = new FilterCondition();

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition == null ? new FilterCondition() : filterCondition;
    }

    public String buildFullFormula(MainEntityType entityType) {
        StringBuilder formula = new StringBuilder();
        List<FilterRow> rows = filterCondition.getFilterRow();
        for (int i = 0; i < rows.size(); i++) {
            FilterRow row = rows.get(i);
            if (i > 0) {
                formula.append("1".equals(rows.get(i - 1).getLogic()) ? " or " : " and ");
            }
            formula.append(row.getLeftBracket() == null ? "" : row.getLeftBracket()).append('(')
                    .append(row.toFormula()).append(')')
                    .append(row.getRightBracket() == null ? "" : row.getRightBracket());
        }
        String exp = expression == null ? "" : expression.trim();
        if (exp.isEmpty()) {
            return formula.toString();
        }
        return formula.length() == 0 ? exp : "(" + formula + ") and (" + exp + ")";
    }

    /** The filter rows of a condition. */
    public static class FilterCondition {
        private List<FilterRow> filterRow = new ArrayList<>();

        public List<FilterRow> getFilterRow() {
            return filterRow;
        }

        public void setFilterRow(List<FilterRow> filterRow) {
            this.filterRow = filterRow == null ? new ArrayList<>() : filterRow;
        }
    }

    /** One filter row. */
    public static class FilterRow {
        private String fieldName;
        private String compareType;
        private List<FilterValue> value = new ArrayList<>();
        private String leftBracket;
        private String rightBracket;
        private String logic;

        public String getFieldName() {
            return fieldName;
        }

        public void setFieldName(String fieldName) {
            this.fieldName = fieldName;
        }

        public String getCompareType() {
            return compareType;
        }

        public void setCompareType(String compareType) {
            this.compareType = compareType;
        }

        public List<FilterValue> getValue() {
            return value;
        }

        public void setValue(List<FilterValue> value) {
            this.value = value == null ? new ArrayList<>() : value;
        }

        public String getLeftBracket() {
            return leftBracket;
        }

        public void setLeftBracket(String leftBracket) {
            this.leftBracket = leftBracket;
        }

        public String getRightBracket() {
            return rightBracket;
        }

        public void setRightBracket(String rightBracket) {
            this.rightBracket = rightBracket;
        }

        public String getLogic() {
            return logic;
        }

        public void setLogic(String logic) {
            this.logic = logic;
        }

        String toFormula() {
            String op = compareType == null ? "=" : compareType.trim();
            if (op.toLowerCase().startsWith("is")) {
                return fieldName + " " + op;
            }
            if ("in".equalsIgnoreCase(op) || "not in".equalsIgnoreCase(op)) {
                StringBuilder list = new StringBuilder();
                for (FilterValue v : value) {
                    list.append(list.length() == 0 ? "" : ", ").append(literal(v.getValue()));
                }
                return fieldName + " " + op + " (" + list + ")";
            }
            return fieldName + " " + op + " " + (value.isEmpty() ? "null" : literal(value.get(0).getValue()));
        }

        private static String literal(String v) {
            if (v == null) {
                return "null";
            }
            if (v.matches("-?\\d+(\\.\\d+)?")) {
                return v;
            }
            return "'" + v.replace("'", "''") + "'";
        }
    }

    /** One value of a filter row. */
    public static class FilterValue {
        private String value;

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
}
