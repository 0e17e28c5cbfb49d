/*
 * Request body for a batch operation, holding a list of BatchParam entries whose parameters all
 * share one Params subtype P.
 */
package cn.bradevik.mybatis.plush.server.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.experimental.Accessors;

import java.util.List;

/**
 * @Description: 批量操作参数
 */
@ApiModel("批量操作参数")
@Data
@Accessors(chain = true)
public class BatchParams<P extends Params> {

    @ApiModelProperty("批量操作参数")
    private List<BatchParam<P>> batchParams;

}
