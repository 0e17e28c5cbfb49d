/*
 * Uniform answer wrapper. success fills code 200, msg "success" and the data. The chained setters
 * from @Accessors return this, which lets success build the whole object in one expression.
 */
package cn.bradevik.mybatis.plush.server.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.experimental.Accessors;

/**
 * @Description: 接口返回
 */
@ApiModel("接口返回")
@Data
@Accessors(chain = true)
public class Response<T> {

    @ApiModelProperty("状态码")
    private int code;

    @ApiModelProperty("提示信息")
    private String msg;

    @ApiModelProperty("数据")
    private T data;

    public static <T> Response<T> success(T data) {
        return new Response<T>().setCode(200).setMsg("success").setData(data);
    }

}
