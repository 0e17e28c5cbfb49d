/*
 * Holds Spring Boot settings under the "project" prefix: a file directory and a list of URL path
 * prefixes. The hand-written setters let the binder fill each field.
 */
package cn.bradevik.mybatis.plush.server.core.properties;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 项目属性
 */
@Component
@ConfigurationProperties(prefix = "project")
public class ProjectProperties {

    /**
     * 文件目录
     */
    private String locationFilePath;

    /**
     * 文件路径
     */
    private String[] locationFileUrlPathPrefix;

    public String getLocationFilePath() {
        return locationFilePath;
    }

    public void setLocationFilePath(String locationFilePath) {
        this.locationFilePath = locationFilePath;
    }

    public String[] getLocationFileUrlPathPrefix() {
        return locationFileUrlPathPrefix;
    }

    /**
     * Spring Boot can fill this array from a comma-separated value or from indexed entries such as
     * prefix[0].
     */
    public void setLocationFileUrlPathPrefix(String[] locationFileUrlPathPrefix) {
        this.locationFileUrlPathPrefix = locationFileUrlPathPrefix;
    }

}
