/*
 * Common request data for running a mapped SQL statement: the data source, the statement as
 * namespace.id, the validator, and a free-form argument map. getParam packs the arguments into an
 * Object array, and subclasses override it to append further arguments.
 */
package cn.bradevik.mybatis.plush.server.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.experimental.Accessors;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * @Description: 公共查询对象
 */
@ApiModel("操作sql参数配置")
@Data
@Accessors(chain = true)
public class Params {

    /**
     * 数据源标识
     */
    @ApiModelProperty("对应数据源的key,允许为空")
    private String dbFlag;

    /**
     * 调用的sql标识符 ,namespace.id
     */
    @ApiModelProperty("对应的sql,namespace.id,不能为空")
    private String flag;

    /**
     * 验证参数的标识
     */
    @ApiModelProperty("验证参数的标识,允许为空")
    private String validatorFlag;

    /**
     * 其他参数
     */
    @ApiModelProperty("其他参数")
    private Map<String, Object> params;

    /**
     * 查询参数
     */
    public Object[] getParam() {
        // A null map is replaced by a new empty HashMap, so this method never returns a null
        // argument.
        return new Object[]{Optional.ofNullable(params).orElseGet(() -> new HashMap<>(0))};
    }

}
