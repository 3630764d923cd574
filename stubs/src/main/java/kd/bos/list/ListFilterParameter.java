package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the Cosmic platform's list filter: the filters a list shows its rows by.
 */
public class ListFilterParameter {

    private final List<QFilter> qFilters = new ArrayList<>();
    private String selectEntity;

    public String getSelectEntity() {
        return selectEntity;
    }

    public void setSelectEntity(String selectEntity) {
        this.selectEntity = selectEntity;
    }

    public void setFilter(QFilter filter) {
        qFilters.clear();
        if (filter != null) {
            qFilters.add(filter);
        }
    }

    public QFilter getFilter() {
        return qFilters.isEmpty() ? null : qFilters.get(0);
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }
}
