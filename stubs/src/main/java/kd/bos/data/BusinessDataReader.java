package kd.bos.data;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Stand-in for the Cosmic platform's data reader: fills referenced objects from the store.
 */
public class BusinessDataReader {

    public static void loadRefence(Object[] dataEntities, IDataEntityType type) {
        BusinessDataServiceHelper.loadRefence(dataEntities, type);
    }
}
