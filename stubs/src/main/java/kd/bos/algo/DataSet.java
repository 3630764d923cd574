package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import kd.bos.host.Expressions;

/**
 * Stand-in for the Cosmic platform's DataSet: an in-memory list of rows with a cursor. Reading (hasNext/next,
 * iterating) consumes rows as the platform's does; copy() gives a new data set of the rows not yet read.
 */
public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {

    private final RowMeta rowMeta;
    private final List<Object[]> rows;
    private int cursor;

    public DataSet(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    /** The rows not yet read (as value arrays in field order). */
    public List<Object[]> remaining() {
        return new ArrayList<>(rows.subList(cursor, rows.size()));
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new Row(rowMeta, rows.get(cursor++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    public boolean isEmpty() {
        return !hasNext();
    }

    public DataSet copy() {
        return new DataSet(rowMeta, remaining());
    }

    @Override
    public void close() {
        cursor = rows.size();
    }

    public GroupbyDataSet groupBy(String[] groupFields) {
        return new GroupbyDataSet(this, groupFields == null ? new String[0] : groupFields);
    }

    public GroupbyDataSet groupBy() {
        return groupBy(new String[0]);
    }

    /** Rows of this set followed by the rows of the other (matched by position). */
    public DataSet union(DataSet other) {
        return union(new DataSet[] {other});
    }

    public DataSet union(DataSet[] others) {
        List<Object[]> all = remaining();
        close();
        for (DataSet other : others) {
            if (other != null) {
                all.addAll(other.remaining());
                other.close();
            }
        }
        return new DataSet(rowMeta, all);
    }

    /** Projects each row through "expr [as] alias" items. */
    public DataSet select(String[] items) {
        List<String[]> pairs = new ArrayList<>();
        for (String item : items) {
            pairs.addAll(Expressions.splitSelect(item));
        }
        List<Object[]> source = remaining();
        close();
        List<Object[]> out = new ArrayList<>();
        Field[] fields = new Field[pairs.size()];
        for (Object[] values : source) {
            Object[] row = new Object[pairs.size()];
            for (int i = 0; i < pairs.size(); i++) {
                row[i] = Expressions.eval(pairs.get(i)[0], name -> values[rowMeta.getFieldIndex(name)]);
            }
            out.add(row);
        }
        for (int i = 0; i < pairs.size(); i++) {
            String expr = pairs.get(i)[0];
            int at = Expressions.isPath(expr) ? rowMeta.getFieldIndex(expr, false) : -1;
            fields[i] = new Field(pairs.get(i)[1], at >= 0 ? rowMeta.getField(at).getDataType()
                    : DataType.of(out.isEmpty() ? null : out.get(0)[i]));
        }
        return new DataSet(new RowMeta(fields), out);
    }

    public DataSet select(String items) {
        return select(new String[] {items});
    }

    /** Keeps the rows for which the condition holds. */
    public DataSet filter(String condition) {
        List<Object[]> out = new ArrayList<>();
        for (Object[] values : remaining()) {
            if (Expressions.test(condition, name -> values[rowMeta.getFieldIndex(name)])) {
                out.add(values);
            }
        }
        close();
        return new DataSet(rowMeta, out);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("DataSet[");
        for (Object[] values : remaining()) {
            sb.append(new Row(rowMeta, values)).append(' ');
        }
        return sb.append(']').toString();
    }
}
