/*
 * Describes a request for the proxy to send: method and url, a body in param, and config lists of
 * RequestPropertiesVo keyed by header, query or body. The proxy tests send a query value from the
 * url and one from config, and both reach the target.
 */
package cn.bradevik.mybatis.plush.server.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.experimental.Accessors;

import java.util.List;
import java.util.Map;

/**
 * @Description: 请求详情
 */
@ApiModel("请求详情")
@Data
@Accessors(chain = true)
public class RequestDetail {

    @ApiModelProperty("请求方法")
    private String method;

    @ApiModelProperty("请求地址")
    private String url;

    @ApiModelProperty("请求体")
    private Object param;

    @ApiModelProperty("请求配置,key:header,query,body")
    private Map<String, List<RequestPropertiesVo>> config;

}
