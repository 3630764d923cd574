package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.MemoryStore;

/**
 * Stand-in for the Cosmic platform's save service: stores copies, giving ids where missing.
 */
public class SaveServiceHelper {

    /** Stores the objects (ids given where missing) and returns them, as the platform returns the saved objects. */
    public static Object[] save(DynamicObject[] objs) {
        Object[] saved = new Object[objs.length];
        for (int i = 0; i < objs.length; i++) {
            MemoryStore.put(objs[i]);
            saved[i] = objs[i];
        }
        return saved;
    }

    public static Object[] save(DynamicObjectType type, Object[] objs) {
        DynamicObject[] arr = new DynamicObject[objs.length];
        for (int i = 0; i < objs.length; i++) {
            arr[i] = (DynamicObject) objs[i];
        }
        return save(arr);
    }

    public static void update(DynamicObject[] objs) {
        save(objs);
    }

    public static void update(DynamicObject obj) {
        save(new DynamicObject[] {obj});
    }

    public static OperationResult saveOperate(String opKey, String entityName, DynamicObject[] objs,
            OperateOption option) {
        return OperationServiceHelper.executeOperation(opKey, entityName, objs, option);
    }

    public static OperationResult saveOperate(String entityName, DynamicObject[] objs, OperateOption option) {
        return OperationServiceHelper.executeOperation("save", entityName, objs, option);
    }
}
