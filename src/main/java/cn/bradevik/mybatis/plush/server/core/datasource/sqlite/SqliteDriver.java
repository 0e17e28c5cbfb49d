/*
 * JDBC driver for SQLite URLs that returns the project's SqliteJDBC4Connection in place of the
 * library's own connection.
 */
package cn.bradevik.mybatis.plush.server.core.datasource.sqlite;

import cn.bradevik.mybatis.plush.server.core.datasource.sqlite.jdbc4.SqliteJDBC4Connection;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import org.sqlite.JDBC;

public class SqliteDriver extends JDBC {


    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        // Returning null for a foreign URL lets DriverManager try other drivers.
        if (!isValidURL(url)) {
            return null;
        }
        url = url.trim();
        // For "jdbc:sqlite:data.db" the file name passed on is "data.db".
        return new SqliteJDBC4Connection(url, url.substring("jdbc:sqlite:".length()), info);
    }
}
