/*
 * Extends the common SQL parameters with paging and sorting, and turns them into a MyBatis-Plus
 * Page that is passed alongside the parameter map.
 */
package cn.bradevik.mybatis.plush.server.vo;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.util.CollectionUtils;

/**
 * @Description: 分页查询
 */
@ApiModel("分页查询")
@Data
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
public class PageParams extends Params {

    /**
     * 每页大小
     */
    @ApiModelProperty("每页大小")
    private int pageSize;

    /**
     * 当前页面
     */
    @ApiModelProperty("当前页面")
    private int pageNumber;

    /**
     * 排序
     */
    @ApiModelProperty("排序")
    private List<OrdersParams> orders;

    @Override
    public Object[] getParam() {
        Page<?> page = new Page<>();
        // Size and page number are copied as given; an absent value stays at the int default of 0.
        page.setSize(pageSize).setCurrent(pageNumber);
        // Orders are set only when the list is non-empty; otherwise the Page keeps its own
        // default.
        if (!CollectionUtils.isEmpty(orders)) {
            page.setOrders(orders.stream().map(OrdersParams::build).collect(Collectors.toList()));
        }
        // Passes the raw params map, which may be null, rather than the empty-map fallback that
        // Params.getParam applies.
        return new Object[]{super.getParams(), page};
    }

}
