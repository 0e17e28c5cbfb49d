/*
 * Supplies two beans: the shared ProjectObjectMapper instance, and a ServerEndpointExporter that
 * registers @ServerEndpoint classes with the container's standard WebSocket support.
 */
package cn.bradevik.mybatis.plush.server.core.config;

import cn.bradevik.mybatis.plush.server.core.databind.ProjectObjectMapper;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.web.socket.server.standard.ServerEndpointExporter;

/**
 * 项目配置：统一的 ObjectMapper，导出 @ServerEndpoint 的 WebSocket
 */
@Configuration
public class ProjectConfig {

    @Bean
    @Primary
    public ObjectMapper objectMapper() {
        // Spring MVC writes answers with it, so dates match the project's formats.
        return ProjectObjectMapper.OBJECT_MAPPER;
    }

    @Bean
    public ServerEndpointExporter serverEndpointExporter() {
        return new ServerEndpointExporter();
    }

}
