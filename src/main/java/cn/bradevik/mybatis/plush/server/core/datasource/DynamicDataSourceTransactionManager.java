package cn.bradevik.mybatis.plush.server.core.datasource;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionException;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.DefaultTransactionStatus;

/**
 * This runs one logical transaction across every source returned by getAllDbFlag(), delegating
 * each source to its own DataSourceTransactionManager.
 */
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
        // The map holds one transaction object per flag. A repeated flag makes Collectors.toMap
        // throw IllegalStateException.
        return switchDatasource.getAllDbFlag().stream().collect(Collectors.toMap(Function.identity(), dbFlag -> dynamicDatasource.getTransactionManager(dbFlag).doGetTransaction()));
    }

    @Override
    protected void doBegin(Object transaction, TransactionDefinition definition) throws TransactionException {
        Map<String, Object> transactionMap = (Map<String, Object>) transaction;
        // getAllDbFlag() is read again at every stage and must return the same flags as in
        // doGetTransaction. Otherwise transactionMap.get returns null for the missing flag.
        switchDatasource.getAllDbFlag().forEach(dbFlag -> dynamicDatasource.getTransactionManager(dbFlag).doBegin(transactionMap.get(dbFlag), definition));
    }

    @Override
    protected void doCommit(DefaultTransactionStatus status) throws TransactionException {
        Map<String, Object> transactionMap = (Map<String, Object>) status.getTransaction();
        // Sources commit one after another and independently. If a later commit throws, the
        // sources already committed stay committed.
        switchDatasource.getAllDbFlag().forEach(dbFlag -> dynamicDatasource.getTransactionManager(dbFlag).doCommit(editTransaction(status, transactionMap.get(dbFlag))));
    }

    @Override
    protected void doRollback(DefaultTransactionStatus status) throws TransactionException {
        Map<String, Object> transactionMap = (Map<String, Object>) status.getTransaction();
        // Rollback visits the sources in the same order, one by one.
        switchDatasource.getAllDbFlag().forEach(dbFlag -> dynamicDatasource.getTransactionManager(dbFlag).doRollback(editTransaction(status, transactionMap.get(dbFlag))));
    }


    /**
     * DefaultTransactionStatus 中的transaction 是私有的，这里使用反射修改final 声明变量，
     * 反射失败时新建一个 DefaultTransactionStatus
     */
    private DefaultTransactionStatus editTransaction(DefaultTransactionStatus status, Object transaction) {
        Field declaredField = null;
        try {
            declaredField = DefaultTransactionStatus.class.getDeclaredField("transaction");
            declaredField.setAccessible(true);
            // The one shared status is rewritten for each source, so after the loop it holds the
            // last source's transaction.
            declaredField.set(status, transaction);
            return status;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        } finally {
            if (Objects.nonNull(declaredField)) {
                // Accessibility is restored whether or not the write succeeded.
                declaredField.setAccessible(false);
            }

        }
        return new DefaultTransactionStatus(transaction, status.isNewTransaction(), status.isNewSynchronization(), status.isReadOnly(), status.isDebug(), status.getSuspendedResources());
    }


}
