/*
 * One header, query or body entry of a request detail. check is a primitive, so an absent value
 * reads false. For type File the value lists file names. children carry list values, such as ids 1
 * and 2 in the proxy test.
 */
package cn.bradevik.mybatis.plush.server.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.experimental.Accessors;

import java.util.List;

/**
 * @Description: 请求的属性
 */
@ApiModel("请求的属性")
@Data
@Accessors(chain = true)
public class RequestPropertiesVo {

    @ApiModelProperty("名称")
    private String key;

    @ApiModelProperty("值")
    private Object value;

    @ApiModelProperty("是否选中")
    private boolean check;

    @ApiModelProperty("类型,File:值为文件名称")
    private String type;

    @ApiModelProperty("子属性,值为列表")
    private List<RequestPropertiesVo> children;

}
