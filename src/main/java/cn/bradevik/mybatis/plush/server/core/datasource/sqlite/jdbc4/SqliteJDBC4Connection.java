/*
 * Subclasses the sqlite-jdbc JDBC4 connection without changes, so the project's SQLite driver can
 * return its own connection type built from the same url, file name and properties.
 */
package cn.bradevik.mybatis.plush.server.core.datasource.sqlite.jdbc4;

import java.sql.SQLException;
import java.util.Properties;

import org.sqlite.jdbc4.JDBC4Connection;

/**
 * SqliteDriver 返回的 sqlite 连接
 */
public class SqliteJDBC4Connection extends JDBC4Connection {

    public SqliteJDBC4Connection(String url, String fileName, Properties prop) throws SQLException {
        super(url, fileName, prop);
    }
}
