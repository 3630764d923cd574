package kd.bos.host;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IBillModel;

/**
 * Part of the host stand-in: the data model of a form, holding the one bill the form edits. An entry field is found
 * in the first entry whose rows carry it (or, where none carries it yet, in the bill's only entry with rows).
 */
public class DataModel implements IBillModel {

    private DynamicObject dataEntity;

    public DataModel(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    @Override
    public Object getValue(String propName) {
        return dataEntity.get(propName);
    }

    @Override
    public Object getValue(String propName, int rowIndex) {
        DynamicObjectCollection rows = entryOf(propName);
        return rows == null || rowIndex < 0 || rowIndex >= rows.size() ? null : rows.get(rowIndex).get(propName);
    }

    @Override
    public void setValue(String propName, Object value) {
        dataEntity.set(propName, value);
    }

    @Override
    public void setValue(String propName, Object value, int rowIndex) {
        DynamicObjectCollection rows = entryOf(propName);
        if (rows != null && rowIndex >= 0 && rowIndex < rows.size()) {
            rows.get(rowIndex).set(propName, value);
        }
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /**
     * Ignores includeEntry; the platform model uses it to decide whether entry rows are included.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryName) {
        return dataEntity.getDynamicObjectCollection(entryName);
    }

    @Override
    public int getEntryRowCount(String entryName) {
        return getEntryEntity(entryName).size();
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryName, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryName);
        return rowIndex < 0 || rowIndex >= rows.size() ? null : rows.get(rowIndex);
    }

    @Override
    public MainEntityType getDataEntityType() {
        return EntityMetadataCache.getDataEntityType(dataEntity.getDataEntityType().getName());
    }

    /**
     * Empty: unlike the platform model, this one raises no change events for beginInit to hold
     * back.
     */
    @Override
    public void beginInit() {
    }

    @Override
    public void endInit() {
    }

    @Override
    public void push(Object newDataEntity) {
        this.dataEntity = (DynamicObject) newDataEntity;
    }

    private DynamicObjectCollection entryOf(String propName) {
        for (Object v : dataEntity.getValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                for (DynamicObject row : rows) {
                    if (row.getValues().containsKey(propName)) {
                        return rows;
                    }
                }
            }
        }
        return onlyEntry();
    }

    /** The bill's one entry with rows, where no row carries a field yet (a display field the form adds), else null. */
    private DynamicObjectCollection onlyEntry() {
        DynamicObjectCollection only = null;
        for (Object v : dataEntity.getValues().values()) {
            if (v instanceof DynamicObjectCollection && !((DynamicObjectCollection) v).isEmpty()) {
                if (only != null) {
                    return null;
                }
                only = (DynamicObjectCollection) v;
            }
        }
        return only;
    }
}
