/*
 * Subclasses Spring's DataSourceTransactionManager and widens doGetTransaction, doBegin, doCommit
 * and doCleanupAfterCompletion to public, each only calling super. doRollback stays protected,
 * which still lets classes in this package, such as DynamicDataSourceTransactionManager, call it.
 */
package cn.bradevik.mybatis.plush.server.core.datasource;

import javax.sql.DataSource;

import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.DefaultTransactionStatus;

public class DataSourceTransactionManager extends org.springframework.jdbc.datasource.DataSourceTransactionManager {

    public DataSourceTransactionManager(DataSource dataSource) {
        super(dataSource);
    }

    @Override
    public Object doGetTransaction() {
        return super.doGetTransaction();
    }

    @Override
    public void doBegin(Object transaction, TransactionDefinition definition) {
        super.doBegin(transaction, definition);
    }

    @Override
    public void doCommit(DefaultTransactionStatus status) {
        super.doCommit(status);
    }

    @Override
    protected void doRollback(DefaultTransactionStatus status) {
        super.doRollback(status);
    }

    @Override
    public void doCleanupAfterCompletion(Object transaction) {
        super.doCleanupAfterCompletion(transaction);
    }
}
