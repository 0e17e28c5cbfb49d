/*
 * Builds springfox OpenAPI 3 dockets from SwaggerProperties. One ungrouped docket comes from the
 * top-level swagger settings. One named group is built per entry of the config map. Both go
 * through buildDocket, which limits documented handlers to the configured base packages and sets
 * the title and the enable flag.
 */
package cn.bradevik.mybatis.plush.server.core.config;

import cn.bradevik.mybatis.plush.server.core.properties.SwaggerProperties;

import java.util.Arrays;
import java.util.Objects;
import java.util.function.Predicate;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import springfox.documentation.RequestHandler;
import springfox.documentation.builders.ApiInfoBuilder;
import springfox.documentation.builders.PathSelectors;
import springfox.documentation.builders.RequestHandlerSelectors;
import springfox.documentation.spi.DocumentationType;
import springfox.documentation.spring.web.plugins.Docket;

/**
 * swagger 文档：顶层配置一个文档，swaggerPropertiesConfig 中每项一个分组
 */
@Configuration
public class SwaggerConfig {

    /**
     * The default, unnamed group, built from the bound SwaggerProperties bean.
     */
    @Bean
    public Docket docket(SwaggerProperties swaggerProperties) {
        return buildDocket(swaggerProperties);
    }

    /**
     * 分组的 key 为分组名称。springfox 在创建 bean 之前就收集 Docket 的名称，所以这里注册 bean 定义
     */
    @Bean
    public static BeanDefinitionRegistryPostProcessor swaggerGroups(Environment environment) {
        // Declared static so Spring can create the post-processor before ordinary beans. Because
        // definitions are still being registered, it binds the swagger prefix straight from the
        // Environment instead of injecting SwaggerProperties.
        return new BeanDefinitionRegistryPostProcessor() {
            @Override
            public void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry registry) {
                // ifBound does nothing when no config map is set. Each entry registers a bean
                // named group + "Docket", so key boot yields bootDocket. Its supplier builds the
                // docket only when the bean is created and sets the map key as groupName.
                Binder.get(environment).bind("swagger", SwaggerProperties.class)
                        .map(SwaggerProperties::getSwaggerPropertiesConfig)
                        .ifBound(config -> config.forEach((group, properties) -> registry.registerBeanDefinition(group + "Docket",
                                BeanDefinitionBuilder.genericBeanDefinition(Docket.class, () -> buildDocket(properties).groupName(group)).getBeanDefinition())));
            }

            // Nothing to adjust once the definitions are registered.
            @Override
            public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) {
            }
        };
    }

    private static Docket buildDocket(SwaggerProperties swaggerProperties) {
        // No base package documents every handler. Otherwise the package selectors are OR-ed, so
        // {"a","b"} documents handlers in either package. An empty array reduces to nothing and
        // falls back to none(), listing no handler.
        Predicate<RequestHandler> apis = Objects.isNull(swaggerProperties.getBasePackage()) ? RequestHandlerSelectors.any() :
                Arrays.stream(swaggerProperties.getBasePackage()).map(RequestHandlerSelectors::basePackage).reduce(Predicate::or).orElse(RequestHandlerSelectors.none());
        // Paths are not filtered, so only the handler selection narrows the docket; enable(false)
        // keeps it from being served.
        return new Docket(DocumentationType.OAS_30)
                .enable(swaggerProperties.isEnable())
                .apiInfo(new ApiInfoBuilder().title(swaggerProperties.getTitle()).build())
                .select()
                .apis(apis)
                .paths(PathSelectors.any())
                .build();
    }
}
