/*
 * Describes a zip download: the archive name, plus a map from each entry's folder/file name inside
 * the archive to the path of the file to pack.
 */
package cn.bradevik.mybatis.plush.server.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.experimental.Accessors;

import java.util.Map;

/**
 * @Description: 下载的文件
 */
@ApiModel("下载文件")
@Data
@Accessors(chain = true)
public class DownloadFile {

    @ApiModelProperty("压缩包名称")
    private String zipName;

    @ApiModelProperty("文件详情,key:文件夹/文件名,Value:文件路径")
    private Map<String, String> fileDetail;

}
