package kd.bos.db;

/**
 * Stand-in for the Cosmic platform's SQL parameter of the DB API: the same as kd.bos.dataentity.SqlParameter.
 */
public class SqlParameter extends kd.bos.dataentity.SqlParameter {

    public SqlParameter(String name, int dbType, Object value) {
        super(name, dbType, value);
    }

    public SqlParameter(int dbType, Object value) {
        super(dbType, value);
    }
}
