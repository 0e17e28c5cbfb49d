/*
 * Starts the Spring Boot application. DataSource auto-configuration is excluded, so Spring Boot
 * builds no default data source bean from properties.
 */
package cn.bradevik;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;

@SpringBootApplication(exclude = {DataSourceAutoConfiguration.class})
public class MybatisPlushApplication {

    public static void main(String[] args) {
        SpringApplication.run(MybatisPlushApplication.class, args);
    }

}
