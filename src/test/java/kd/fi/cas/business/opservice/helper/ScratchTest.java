package kd.fi.cas.business.opservice.helper;

import org.junit.Test;
import java.nio.file.*;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataFiles;
import kd.bos.host.MemoryStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class ScratchTest {
    @Test
    public void t() throws Exception {
        MemoryStore.clear();
        DataFiles.load(new String(Files.readAllBytes(Paths.get(System.getProperty("f", "examples/bankvccheck_autocheck.json"))), "UTF-8"));
        OperateOption o = OperateOption.create();
        if (System.getProperty("ct") != null) o.setVariableValue("checktype", System.getProperty("ct"));
        if (System.getProperty("oc") != null) o.setVariableValue("oncecount", System.getProperty("oc"));
        System.out.println(OperationServiceHelper.executeOperation("autocheck", "cas_bankvccheck", new Object[]{8801L, 8802L}, o));
        for (DynamicObject r : MemoryStore.rows("cas_checkedresult")) System.out.println(r);
        for (DynamicObject r : MemoryStore.rows("cas_bankstatement")) System.out.println(r.getPkValue() + " " + r.get("ischeck") + " " + r.get("checkdate"));
        for (DynamicObject r : MemoryStore.rows("cas_bankjournal")) System.out.println(r.getPkValue() + " " + r.get("ischeck"));
    }
}
