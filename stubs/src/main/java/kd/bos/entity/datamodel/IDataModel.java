package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

/**
 * Stand-in for the Cosmic platform's form data model: the bill a form edits (kd.bos.host.DataModel implements it).
 */
public interface IDataModel {

    Object getValue(String propName);

    Object getValue(String propName, int rowIndex);

    void setValue(String propName, Object value);

    void setValue(String propName, Object value, int rowIndex);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    DynamicObjectCollection getEntryEntity(String entryName);

    int getEntryRowCount(String entryName);

    DynamicObject getEntryRowEntity(String entryName, int rowIndex);

    MainEntityType getDataEntityType();

    void beginInit();

    void endInit();
}
