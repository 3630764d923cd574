package kd.fi.cas.business.opservice.helper;

import org.junit.Test;
import java.nio.file.*;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.host.DataFiles;
import kd.bos.host.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class Scratch2Test {
    @Test
    public void t() throws Exception {
        MemoryStore.clear();
        DataFiles.load(new String(Files.readAllBytes(Paths.get("examples/bankvccheck_autocheck.json")), "UTF-8"));
        QFilter f = new QFilter("accountbank", "=", 601L).and(new QFilter("currency", "=", 1L)).and(new QFilter("ischeck", "!=", "1")).and(new QFilter("org", "=", 100L));
        try (DataSet ds = QueryServiceHelper.queryDataSet("x", "cas_bankstatement", "id,creditamount+debitamount as sumamount", f.toArray(), "creditamount+debitamount")) {
            for (Row r : ds) System.out.println(r.getLong("id") + " " + r.getBigDecimal("sumamount"));
        }
        QFilter j = new QFilter("accountbank", "=", 601L).and("creditamount+debitamount", ">=", new java.math.BigDecimal("300")).and("creditamount+debitamount", "<=", new java.math.BigDecimal("555"));
        System.out.println(QueryServiceHelper.query("cas_bankjournal", "id", j.toArray()));
    }
}
