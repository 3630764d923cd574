package kd.bos.dataentity.serialization;

/**
 * Stand-in for the Cosmic platform's data entity serializer: JSON text of an object.
 */
public class DataEntitySerializer {

    public static String serializerToString(Object dataEntity) {
        return SerializationUtils.toJsonString(dataEntity);
    }

    public static String serializerToString(Object dataEntity, Object option) {
        return SerializationUtils.toJsonString(dataEntity);
    }
}
