/*
 * Binds Spring Boot settings under the "datasource" prefix to a map of named connection settings
 * plus one top-level pool settings object. Lombok generates the accessors, and its chained setters
 * return this so calls can be strung together.
 */
package cn.bradevik.mybatis.plush.server.core.properties;

import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Data
@Component
@ConfigurationProperties(prefix = "datasource")
@Accessors(chain = true)
public class DynamicDataSourceProperties {

    private DataSourcePoolProperties dataSourcePoolProperties;

    /**
     * Each key below datasource.config becomes a map key: for example, datasource.config.main.url
     * fills the url of the entry named "main".
     */
    private Map<String, DataSourceProperties> config;


    @Data
    @Accessors(chain = true)
    public static class DataSourceProperties {

        // 数据库用户
        private String userName;

        // 数据库密码
        private String password;

        // 驱动名称
        private String driverClassName;

        // 数据库地址
        private String url;

        // 数据库连接池配置
        private DataSourcePoolProperties dataSourcePoolProperties;
    }


    /**
     * Fields left unset keep these defaults: minEvictableIdleTimeMillis of 1800000 is 30 minutes,
     * because 1800000 / 1000 / 60 = 30.
     */
    @Data
    @Accessors(chain = true)
    public static class DataSourcePoolProperties {

        // 初始链接数量
        private int initialSize = 0;

        // 最小空闲链接数量
        private int minIdle = 0;

        // 最大空闲链接数量
        private int maxIdle = 8;

        // 最大链接数量
        private int maxTotal = 8;

        // 从连接池获取链接最大等待时间
        private long maxWaitMillis = -1;

        // 当前链接存在连接池的最小时间（毫秒)
        private long minEvictableIdleTimeMillis = 1800000;

        // 一个检查调度周期（毫秒）
        private long timeBetweenEvictionRunsMillis = -1;
    }
}
