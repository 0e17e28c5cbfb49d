/*
 * Builds the dbcp2 pools and the per-source transaction managers that DynamicDatasource keeps.
 * getDataSource creates a pool from a source's connection settings and then applies pool settings:
 * the source's own if it has any, otherwise the shared defaults. setDbcp2PoolConfig copies seven
 * pool limits onto an existing pool and does nothing when given null. getTransactionManager wraps
 * a data source in the project's DataSourceTransactionManager subclass.
 */
package cn.bradevik.mybatis.plush.server.core.datasource;

import cn.bradevik.mybatis.plush.server.core.properties.DynamicDataSourceProperties;

import java.util.Objects;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSource;
import org.springframework.boot.jdbc.DataSourceBuilder;

public class DataSourceHelp {

    /**
     * 创建数据连接池，并设置相关型属性
     *
     * @param dataSourceProperties 数据源基础配置
     * @param defaultDataSourcePoolProperties 默认数据库连接池配置
     */
    public static BasicDataSource getDataSource(DynamicDataSourceProperties.DataSourcePoolProperties defaultDataSourcePoolProperties , DynamicDataSourceProperties.DataSourceProperties dataSourceProperties) {
        // The builder gets this class's class loader, and type(BasicDataSource.class) fixes the
        // pool kind instead of letting the builder choose one.
        BasicDataSource dataSource = DataSourceBuilder.create(DataSourceHelp.class.getClassLoader()).type(BasicDataSource.class)
                .driverClassName(dataSourceProperties.getDriverClassName())
                .url(dataSourceProperties.getUrl())
                .username(dataSourceProperties.getUserName())
                .password(dataSourceProperties.getPassword())
                .build();
        DynamicDataSourceProperties.DataSourcePoolProperties dataSourcePoolProperties = dataSourceProperties.getDataSourcePoolProperties();
        // The choice is all or nothing: a source with its own pool settings takes no values from
        // the defaults. If both are null, the pool keeps dbcp2's own settings.
        setDbcp2PoolConfig(Objects.isNull(dataSourcePoolProperties) ? defaultDataSourcePoolProperties : dataSourcePoolProperties, dataSource);

        return dataSource;
    }

    /**
     * dbcp2单独参数设置
     */
    public static void setDbcp2PoolConfig(DynamicDataSourceProperties.DataSourcePoolProperties dataSourcePoolProperties, BasicDataSource basicDataSource) {
        if (Objects.isNull(dataSourcePoolProperties)) {
            return;
        }
        basicDataSource.setInitialSize(dataSourcePoolProperties.getInitialSize());
        basicDataSource.setMinIdle(dataSourcePoolProperties.getMinIdle());
        basicDataSource.setMaxIdle(dataSourcePoolProperties.getMaxIdle());
        basicDataSource.setMaxTotal(dataSourcePoolProperties.getMaxTotal());
        basicDataSource.setMaxWaitMillis(dataSourcePoolProperties.getMaxWaitMillis());
        basicDataSource.setMinEvictableIdleTimeMillis(dataSourcePoolProperties.getMinEvictableIdleTimeMillis());
        basicDataSource.setTimeBetweenEvictionRunsMillis(dataSourcePoolProperties.getTimeBetweenEvictionRunsMillis());
    }

    public static DataSourceTransactionManager getTransactionManager(DataSource dataSource) {
        return new DataSourceTransactionManager(dataSource);
    }

}
