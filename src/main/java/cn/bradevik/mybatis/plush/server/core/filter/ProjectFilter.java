/*
 * Servlet filter that runs before all others. For each non-OPTIONS request it puts a log
 * correlation id into the MDC as "uuid". It then passes the request on wrapped in
 * RequestParamsWrapper, so the body can be decrypted on read. Any exception is logged and rethrown
 * as GlobalSystemException, and the MDC entry is removed in every case.
 */
package cn.bradevik.mybatis.plush.server.core.filter;

import cn.bradevik.mybatis.plush.server.core.exception.GlobalSystemException;

import java.io.IOException;
import java.util.UUID;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Order(Ordered.HIGHEST_PRECEDENCE)
@Component
public class ProjectFilter implements Filter {
    private final static Logger log = LoggerFactory.getLogger(ProjectFilter.class);

    /**
     * A placeholder with no default, so startup fails if server.servlet.context-path is not set.
     */
    @Value("${server.servlet.context-path}")
    private String contextPath;

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException {
        try {
            HttpServletRequest servletRequest = (HttpServletRequest) request;
            // OPTIONS requests get no id, but they are still wrapped and passed on.
            if (!servletRequest.getMethod().equalsIgnoreCase("OPTIONS")) {
                String userFlag = StringUtils.defaultIfEmpty(servletRequest.getHeader("user-flag"), "");
                // The id is the user-flag header followed by 32 hex digits. A header of "u1" gives
                // "u1" plus those digits, and with no header the id is the digits alone.
                MDC.put("uuid", String.format("%s%s", userFlag, UUID.randomUUID().toString().replaceAll("-", "")));
            }
            filterChain.doFilter(new RequestParamsWrapper(servletRequest, contextPath), response);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // Catches IOException and ServletException as well and rethrows them unchecked.
            throw new GlobalSystemException(e);
        } finally {
            // The MDC is thread-local, so removing the id keeps a pooled thread from tagging the
            // next request's logs with it.
            MDC.remove("uuid");
        }
    }
}
