/*
 * One sort order from the request, which build turns into a MyBatis-Plus OrderItem. asc true sorts
 * ascending on column. false, including the primitive's unset default, sorts descending.
 */
package cn.bradevik.mybatis.plush.server.vo;

import com.baomidou.mybatisplus.core.metadata.OrderItem;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.experimental.Accessors;

/**
 * @Description: 排序
 */
@ApiModel("排序")
@Data
@Accessors(chain = true)
public class OrdersParams {

    @ApiModelProperty("排序的列")
    private String column;

    @ApiModelProperty("是否正序")
    private boolean asc;

    public OrderItem build() {
        return asc ? OrderItem.asc(column) : OrderItem.desc(column);
    }

}
