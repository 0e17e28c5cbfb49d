/*
 * Describes one step of a batch: method names the operation as in SqlMethod, params carries the
 * statement input as any Params subtype, and batchKey labels that step's result.
 */
package cn.bradevik.mybatis.plush.server.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.experimental.Accessors;

/**
 * @Description: 批量操作中的一条
 */
@ApiModel("批量操作中的一条")
@Data
@Accessors(chain = true)
public class BatchParam<P extends Params> {

    @ApiModelProperty("结果对应的key")
    private String batchKey;

    @ApiModelProperty("执行的方法:findOne,findAll,findForPage,update,insert,del")
    private String method;

    @ApiModelProperty("操作sql参数")
    private P params;

}
