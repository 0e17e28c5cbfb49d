/*
 * Runs one Spring transaction across several data sources by passing each step to that source's
 * DataSourceTransactionManager from DynamicDatasource. The transaction object is a map from flag
 * to that source's own transaction object. Begin, commit and rollback re-read
 * SwitchDatasource.getAllDbFlag and walk it in order, while cleanup walks the map built at the
 * start.
 */
package cn.bradevik.mybatis.plush.server.core.datasource;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionException;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.DefaultTransactionStatus;

public class DynamicDataSourceTransactionManager extends AbstractPlatformTransactionManager {

    private static final Logger log = LoggerFactory.getLogger(DynamicDataSourceTransactionManager.class);

    private final DynamicDatasource dynamicDatasource;

    private final SwitchDatasource switchDatasource;

    public DynamicDataSourceTransactionManager(DynamicDatasource dynamicDatasource, SwitchDatasource switchDatasource) {
        this.dynamicDatasource = dynamicDatasource;
        this.switchDatasource = switchDatasource;
    }

    /**
     * 返回 Map<dbFlag, DataSourceTransactionManager#doGetTransaction()>
     */
    @Override
    protected Object doGetTransaction() throws TransactionException {
        // Collectors.toMap throws IllegalStateException if getAllDbFlag yields the same flag
        // twice. An empty flag set gives an empty map. An unknown flag makes getTransactionManager
        // throw GlobalSystemException.
        return switchDatasource.getAllDbFlag().stream().collect(Collectors.toMap(Function.identity(), dbFlag -> dynamicDatasource.getTransactionManager(dbFlag).doGetTransaction()));
    }

    @Override
    protected void doBegin(Object transaction, TransactionDefinition definition) throws TransactionException {
        Map<String, Object> transactionMap = (Map<String, Object>) transaction;
        // Flags are read again here, so they must match those used in doGetTransaction; a flag
        // absent from the map would hand a null transaction to its manager.
        switchDatasource.getAllDbFlag().forEach(dbFlag -> dynamicDatasource.getTransactionManager(dbFlag).doBegin(transactionMap.get(dbFlag), definition));
    }

    @Override
    protected void doCommit(DefaultTransactionStatus status) throws TransactionException {
        Map<String, Object> transactionMap = (Map<String, Object>) status.getTransaction();
        // Each source gets its own status that wraps only its transaction object, because the
        // per-source manager reads the transaction from the status it is given.
        switchDatasource.getAllDbFlag().forEach(dbFlag -> dynamicDatasource.getTransactionManager(dbFlag).doCommit(editTransaction(status, transactionMap.get(dbFlag))));
    }

    @Override
    protected void doRollback(DefaultTransactionStatus status) throws TransactionException {
        Map<String, Object> transactionMap = (Map<String, Object>) status.getTransaction();
        switchDatasource.getAllDbFlag().forEach(dbFlag -> dynamicDatasource.getTransactionManager(dbFlag).doRollback(editTransaction(status, transactionMap.get(dbFlag))));
    }


    @Override
    protected void doCleanupAfterCompletion(Object transaction) {
        // Cleanup walks the map's keys rather than the current flags, so every source that got a
        // transaction object is cleaned up.
        Map<String, Object> transactionMap = (Map<String, Object>) transaction;
        // Each source unbinds its connection from the thread and hands it back to its pool.
        transactionMap.forEach((dbFlag, sourceTransaction) -> dynamicDatasource.getTransactionManager(dbFlag).doCleanupAfterCompletion(sourceTransaction));
    }


    /**
     * 为单个数据源新建一个 DefaultTransactionStatus，共享的 status 仍持有全部数据源的事务，
     * 完成后的清理需要它
     */
    private DefaultTransactionStatus editTransaction(DefaultTransactionStatus status, Object transaction) {
        // Copies the shared status's new-transaction, synchronization, read-only, debug and
        // suspended-resource values, so each source's commit or rollback sees the same settings.
        return new DefaultTransactionStatus(transaction, status.isNewTransaction(), status.isNewSynchronization(), status.isReadOnly(), status.isDebug(), status.getSuspendedResources());
    }


}
