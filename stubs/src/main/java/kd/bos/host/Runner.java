package kd.bos.host;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * The start of the host stand-in: the part of the platform that calls the plug-ins. It loads a JSON data file into
 * the store, runs an entity's operation on that entity's objects of the file, and prints the result and the bills
 * as stored after it.
 * Usage: Runner ENTITY OPERATION DATA.json
 */
public final class Runner {

    private Runner() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: Runner ENTITY OPERATION DATA.json");
            System.exit(2);
        }
        String entityName = args[0];
        String opKey = args[1];
        String json = new String(Files.readAllBytes(Paths.get(args[2])), StandardCharsets.UTF_8);
        Map<String, List<Object>> ids = DataFiles.load(json);
        List<Object> pks = ids.get(entityName);
        if (pks == null) {
            System.err.println("the data file has no " + entityName);
            System.exit(2);
        }
        OperationResult result = OperationServiceHelper.executeOperation(opKey, entityName, pks.toArray(),
                OperateOption.create());
        System.out.println(result);
        for (Object pk : pks) {
            Object bill = BusinessDataServiceHelper.loadSingle(pk, entityName);
            System.out.println(bill == null ? pk + ": (not stored)" : DataFiles.print(bill));
        }
    }
}
