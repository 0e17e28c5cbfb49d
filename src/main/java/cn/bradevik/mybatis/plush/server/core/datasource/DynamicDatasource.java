/*
 * Routes JDBC work to one of several dbcp2 pools, keyed by the name SwitchDatasource currently
 * holds, and keeps a DataSourceTransactionManager beside each pool. The constructor fills both
 * caches at once: the default pool under "default" with the shared pool settings applied, then one
 * pool per configured entry. Lookups use these caches instead of the parent's target map.
 * determineTargetDataSource falls back to the default pool, while getTransactionManager serves
 * DynamicDataSourceTransactionManager by flag.
 */
package cn.bradevik.mybatis.plush.server.core.datasource;

import cn.bradevik.mybatis.plush.server.core.exception.GlobalSystemException;
import cn.bradevik.mybatis.plush.server.core.properties.DynamicDataSourceProperties;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;

public class DynamicDatasource extends AbstractRoutingDataSource {

    /**
     * Key of the default pool in both caches; both lookups map a blank key to it.
     */
    public static final String default_datasource_key = "default";

    private final Map<Object, DataSource> dataSourceCache;

    private final Map<Object, DataSourceTransactionManager> transactionManagerCache;

    private final BasicDataSource defaultDatasource;

    private final SwitchDatasource switchDatasource;


    public DynamicDatasource(BasicDataSource defaultDatasource, DynamicDataSourceProperties dataSourceProperties, SwitchDatasource switchDatasource) {
        this.defaultDatasource = defaultDatasource;
        this.switchDatasource = switchDatasource;
        DynamicDataSourceProperties.DataSourcePoolProperties defaultDataSourcePoolProperties = dataSourceProperties.getDataSourcePoolProperties();
        Map<String, DynamicDataSourceProperties.DataSourceProperties> dataSourcePropertiesConfig = dataSourceProperties.getConfig();
        boolean configIsNull = Objects.isNull(dataSourcePropertiesConfig);
        // One slot for each configured source plus one for the default; for example, two
        // configured entries give capacity 3.
        int initialCapacity = configIsNull ? 1 : dataSourcePropertiesConfig.size() + 1;
        dataSourceCache = new ConcurrentHashMap<>(initialCapacity);
        transactionManagerCache = new ConcurrentHashMap<>(initialCapacity);
        DataSourceHelp.setDbcp2PoolConfig(defaultDataSourcePoolProperties, defaultDatasource);
        // A configured entry named "default" would replace this pool and its manager in the loop
        // below, because those puts run afterwards.
        dataSourceCache.put(default_datasource_key, defaultDatasource);
        DataSourceTransactionManager defaultTransactionManager = DataSourceHelp.getTransactionManager(this.defaultDatasource);
        transactionManagerCache.put(default_datasource_key, defaultTransactionManager);
        if (!configIsNull) {
            dataSourcePropertiesConfig.forEach((key, properties) -> {
                BasicDataSource dataSource = DataSourceHelp.getDataSource(defaultDataSourcePoolProperties, properties);
                dataSourceCache.put(key, dataSource);
                DataSourceTransactionManager transactionManager = DataSourceHelp.getTransactionManager(dataSource);
                transactionManagerCache.put(key, transactionManager);
            });
        }
    }


    @Override
    protected Object determineCurrentLookupKey() {
        // A null or blank current key selects the default pool.
        return StringUtils.defaultIfBlank(switchDatasource.get(), default_datasource_key);
    }


    /**
     * dataSourceCache 中不存在当前 key 则使用 defaultDatasource 数据源
     */
    @Override
    public DataSource determineTargetDataSource() {
        Object lookupKey = determineCurrentLookupKey();
        // An unknown key also gets the default pool instead of an error. Because the map cannot
        // hold null values, the check below fires only when defaultDatasource itself is null.
        DataSource dataSource = dataSourceCache.getOrDefault(lookupKey, defaultDatasource);
        if (dataSource == null) {
            throw new IllegalStateException("Cannot determine target DataSource for lookup key [" + lookupKey + "]");
        } else {
            return dataSource;
        }
    }

    public Map<Object, DataSource> getResolvedDataSources() {
        // Returns a read-only view of the live cache.
        return Collections.unmodifiableMap(dataSourceCache);
    }

    @Override
    public void afterPropertiesSet() {
        // The parent's check of its target map is not run; only the default pool given to the
        // constructor is required.
        if (defaultDatasource == null) {
            throw new IllegalArgumentException("Property 'defaultTargetDataSource' is required");
        }
    }

    /**
     * 获取对应的事务管理器
     */
    public DataSourceTransactionManager getTransactionManager(String dbFlag) {
        dbFlag = StringUtils.defaultIfBlank(dbFlag, DynamicDatasource.default_datasource_key);
        // Unlike the data source lookup, an unknown flag throws here instead of falling back. For
        // example, "" becomes "default", while a flag with no configured source fails.
        if (!transactionManagerCache.containsKey(dbFlag)) {
            throw new GlobalSystemException("{} 不存在对应的事务管理器", dbFlag);
        }
        return transactionManagerCache.get(dbFlag);
    }

}
