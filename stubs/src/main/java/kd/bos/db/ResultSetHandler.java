package kd.bos.db;

import java.sql.ResultSet;

/**
 * Stand-in for the Cosmic platform's result-set handler: reads a JDBC result set into a value.
 */
public interface ResultSetHandler<T> {

    T handle(ResultSet rs) throws Exception;
}
