/*
 * Hands MyBatis one JDBC connection per data-source lookup key per thread, keeping them in a
 * thread-local map so that repeated getConnection calls under the same key reuse one connection.
 * getConnection asks DynamicDatasource for the current key and target pool, then fetches or reuses
 * the connection through Spring's DataSourceUtils and records whether Spring manages it. commit
 * and rollback act only on the connection fetched last. close releases every connection the thread
 * gathered and empties the map, so it ends the thread's cache.
 */
package cn.bradevik.mybatis.plush.server.core.datasource;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.apache.ibatis.session.TransactionIsolationLevel;
import org.apache.ibatis.transaction.Transaction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.datasource.DataSourceUtils;

public class DynamicManagedTransaction implements Transaction {
    private static final Logger log = LoggerFactory.getLogger(DynamicManagedTransaction.class);

    private static final org.mybatis.logging.Logger LOGGER = org.mybatis.logging.LoggerFactory.getLogger(DynamicManagedTransaction.class);

    /**
     * Per-thread cache from lookup key to open connection. Being a ConcurrentHashMap, it needs a
     * non-null lookup key.
     */
    private final ThreadLocal<Map<Object, Connection>> connection_thread_context = new ThreadLocal<>();

    private final DynamicDatasource dataSource;

    private boolean isConnectionTransactional;

    private boolean autoCommit;

    private Connection connection;

    /**
     * The data source must be a DynamicDatasource, or the cast throws ClassCastException. The
     * autoCommit passed in is overwritten by the connection's own setting on the first
     * getConnection.
     */
    public DynamicManagedTransaction(DataSource dataSource, TransactionIsolationLevel level, boolean autoCommit) {
        this.autoCommit = autoCommit;
        this.dataSource = (DynamicDatasource) dataSource;
    }

    public Connection getConnection() throws SQLException {
        Object lookupKey = dataSource.determineCurrentLookupKey();
        DataSource dataSource = this.dataSource.determineTargetDataSource();
        Map<Object, Connection> contextHolder = connection_thread_context.get();
        if (Objects.isNull(contextHolder)) {
            contextHolder = new ConcurrentHashMap<>();
        }
        Connection connection = contextHolder.get(lookupKey);
        if (Objects.nonNull(connection)) {
            this.connection = connection;
        } else {
            this.connection = DataSourceUtils.getConnection(dataSource);
            contextHolder.put(lookupKey, this.connection);
        }
        // Stores the map back so that a map created just above is kept for the thread's later
        // calls.
        connection_thread_context.set(contextHolder);
        this.autoCommit = this.connection.getAutoCommit();
        // A connection bound to a Spring transaction is committed or rolled back by Spring, so
        // commit and rollback skip it.
        this.isConnectionTransactional = DataSourceUtils.isConnectionTransactional(this.connection, dataSource);

        LOGGER.debug(() -> "JDBC Connection [" + this.connection + "] will"
                + (this.isConnectionTransactional ? " " : " not ") + "be managed by Spring");

        return this.connection;
    }

    public void commit() throws SQLException {
        // Applies only to the connection from the last getConnection, and only when neither Spring
        // nor auto-commit already ends the work.
        if (this.connection != null && !this.isConnectionTransactional && !this.autoCommit) {
            LOGGER.debug(() -> "Committing JDBC Connection [" + this.connection + "]");
            this.connection.commit();
        }

    }

    public void rollback() throws SQLException {
        if (this.connection != null && !this.isConnectionTransactional && !this.autoCommit) {
            LOGGER.debug(() -> "Rolling back JDBC Connection [" + this.connection + "]");
            this.connection.rollback();
        }

    }

    public void close() throws SQLException {
        // Each connection goes back to the pool it came from; no switch is in force here.
        Map<Object, Connection> contextHolder = connection_thread_context.get();
        if (Objects.nonNull(contextHolder)) {
            Map<Object, DataSource> dataSources = this.dataSource.getResolvedDataSources();
            // A key with no resolved data source is released against the pool under
            // default_datasource_key.
            contextHolder.forEach((lookupKey, connection) -> DataSourceUtils.releaseConnection(connection,
                    dataSources.getOrDefault(lookupKey, dataSources.get(DynamicDatasource.default_datasource_key))));
            // Dropping the map means the next getConnection on this thread opens fresh
            // connections.
            connection_thread_context.remove();
        }
    }

    public Integer getTimeout() throws SQLException {
        // The same fixed value is returned for every connection, and MyBatis reads it as the
        // transaction timeout in seconds.
        return 3;
    }
}
