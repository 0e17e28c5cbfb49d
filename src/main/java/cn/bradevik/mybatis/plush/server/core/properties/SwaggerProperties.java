/*
 * Binds Spring Boot settings under the "swagger" prefix: an on/off flag, a title, packages to
 * scan, and static resource locations and URL patterns. The last two have defaults that apply when
 * they are not configured.
 */
package cn.bradevik.mybatis.plush.server.core.properties;

import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * @Description swagger配置
 */
@Data
@Accessors(chain = true)
@Component
@ConfigurationProperties(prefix = "swagger")
public class SwaggerProperties {

    // 是否开启swagger
    private boolean enable;

    // swagger标题
    private String title;

    // swagger扫描的包
    private String[] basePackage;

    /**
     * Each entry is a full SwaggerProperties keyed by name, so an entry may hold its own nested
     * map.
     */
    private Map<String, SwaggerProperties> swaggerPropertiesConfig;

    // 静态资源目录
    private String[] resourceLocations = new String[]{"classpath:/META-INF/resources/", "classpath:/META-INF/resources/webjars/"};

    // 静态资源url
    private String[] pathPatterns = new String[]{"/swagger-ui/**", "/webjars/**"};
}
