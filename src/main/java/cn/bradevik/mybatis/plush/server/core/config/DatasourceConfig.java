/*
 * Wires the routing data source into Spring and MyBatis. A dbcp2 pool built from the standard
 * spring.datasource properties becomes the default source of a DynamicDatasource, which also
 * builds the extra sources from the dynamic properties. The transaction manager bean spans those
 * sources through the same SwitchDatasource. MyBatis transactions are created as
 * DynamicManagedTransaction. The SqlSessionTemplate translates SQL errors against whichever source
 * is current, and a pagination interceptor is registered.
 */
package cn.bradevik.mybatis.plush.server.core.config;

import cn.bradevik.mybatis.plush.server.core.datasource.DynamicDataSourceTransactionManager;
import cn.bradevik.mybatis.plush.server.core.datasource.DynamicDatasource;
import cn.bradevik.mybatis.plush.server.core.datasource.DynamicManagedTransaction;
import cn.bradevik.mybatis.plush.server.core.datasource.SwitchDatasource;
import cn.bradevik.mybatis.plush.server.core.properties.DynamicDataSourceProperties;

import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.PaginationInnerInterceptor;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.TransactionIsolationLevel;
import org.apache.ibatis.transaction.Transaction;
import org.apache.ibatis.transaction.TransactionFactory;
import org.mybatis.spring.MyBatisExceptionTranslator;
import org.mybatis.spring.SqlSessionTemplate;
import org.mybatis.spring.transaction.SpringManagedTransactionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.jdbc.DataSourceProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.support.SQLErrorCodeSQLExceptionTranslator;
import org.springframework.jdbc.support.SQLExceptionTranslator;
import org.springframework.transaction.TransactionManager;

/**
 * 动态数据源配置：默认数据源、多数据源事务管理器，
 * 以及基于 SpringManagedTransactionFactory 创建 DynamicManagedTransaction 的 mybatis 事务工厂、分页插件
 *
 */
@Configuration
public class DatasourceConfig {

    @Autowired
    private DynamicDataSourceProperties dynamicDataSourceProperties;

    @Autowired
    private DataSourceProperties defaultDataSourceProperties;

    @Bean
    public DynamicDatasource dynamicDataSource(SwitchDatasource switchDatasource) {
        // The default pool is built from the standard spring.datasource properties;
        // type(BasicDataSource.class) makes it a dbcp2 pool.
        BasicDataSource defaultDataSource = defaultDataSourceProperties.initializeDataSourceBuilder().type(BasicDataSource.class).build();
        // The same SwitchDatasource bean is passed here and to the transaction manager, so the
        // routing key and the transaction flags come from one shared object.
        return new DynamicDatasource(defaultDataSource, dynamicDataSourceProperties, switchDatasource);
    }

    @Bean
    public TransactionManager transactionManager(DynamicDatasource dynamicDataSource, SwitchDatasource switchDatasource) {
        return new DynamicDataSourceTransactionManager(dynamicDataSource, switchDatasource);
    }

    @Bean
    public TransactionFactory transactionFactory() {
        // Only newTransaction is replaced, and the rest of SpringManagedTransactionFactory is
        // kept. A session opened through this factory gets a DynamicManagedTransaction over the
        // data source it is given, with the requested isolation level and auto-commit flag.
        return new SpringManagedTransactionFactory() {
            @Override
            public Transaction newTransaction(DataSource dataSource, TransactionIsolationLevel level, boolean autoCommit) {
                return new DynamicManagedTransaction(dataSource, level, autoCommit);
            }
        };
    }

    @Bean
    public SqlSessionTemplate sqlSessionTemplate(SqlSessionFactory sqlSessionFactory, DynamicDatasource dynamicDataSource) {
        // SQL error codes are those of the source the failing statement ran on, looked up when the
        // error is translated; one translator on the routing source would keep the first source's.
        SQLExceptionTranslator translator = (task, sql, ex) -> new SQLErrorCodeSQLExceptionTranslator(dynamicDataSource.determineTargetDataSource()).translate(task, sql, ex);
        // The executor type is the factory's default, so this template differs from a plain one
        // only in how errors are translated.
        return new SqlSessionTemplate(sqlSessionFactory, sqlSessionFactory.getConfiguration().getDefaultExecutorType(), new MyBatisExceptionTranslator(() -> translator, true));
    }

    @Bean
    public MybatisPlusInterceptor mybatisPlusInterceptor() {
        // No DbType is fixed: the sources differ, so the dialect is found from each connection.
        MybatisPlusInterceptor interceptor = new MybatisPlusInterceptor();
        // A single pagination interceptor is the only inner interceptor added.
        interceptor.addInnerInterceptor(new PaginationInnerInterceptor());
        return interceptor;
    }

}
