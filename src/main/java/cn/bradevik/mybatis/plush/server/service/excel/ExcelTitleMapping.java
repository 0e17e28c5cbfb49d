/*
 * Describes one Excel column: which map key feeds it, which header text it shows, and whether it
 * applies to import, export or both (a null operation means both). On export,
 * getFieldValueByFieldName reads the key from a row map and can format the value. On import,
 * readExcelCheck passes a cell through the configured checks and returns the cell unchanged.
 */
package cn.bradevik.mybatis.plush.server.service.excel;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import lombok.Data;
import lombok.experimental.Accessors;
import org.springframework.util.CollectionUtils;

@Data
@Accessors(chain = true)
public class ExcelTitleMapping {

	/**
	 * 字段名称
	 */
	private String fieldName;


	/**
	 * excel 标题名称
	 */
	private String titleName;

	/**
	 * 操作 导入 import  导出 export
	 */
	private String operation;

	/**
	 * 导出解析
	 */
	private Function<Object, String> exportAnalysis;

	/**
	 * 导入校验
	 */
	private List<ExcelReadCheck> excelReadChecks;




	/**
	 * 默认
	 *
	 * @param fieldName 字段名称
	 * @param titleName excel 标题名称
	 * @param operation   操作 导入 import  导出 export
	 */
	public ExcelTitleMapping(String fieldName, String titleName, String operation) {
		this.fieldName = fieldName;
		this.titleName = titleName;
		this.operation = operation;
	}

	public ExcelTitleMapping(String fieldName, String titleName) {
		this.fieldName = fieldName;
		this.titleName = titleName;
	}

	public ExcelTitleMapping(String fieldName, String titleName, Function<Object, String> exportAnalysis,String operation) {
		this.fieldName = fieldName;
		this.titleName = titleName;
		this.exportAnalysis = exportAnalysis;
		this.operation=operation;
	}

	public ExcelTitleMapping(String fieldName, String titleName, Function<Object, String> exportAnalysis) {
		this.fieldName = fieldName;
		this.titleName = titleName;
		this.exportAnalysis = exportAnalysis;
	}

	/**
	 * Calling with no checks gives an empty list. A call with exactly two strings binds to the
	 * two-argument constructor instead of this one.
	 */
	public ExcelTitleMapping(String fieldName, String titleName,ExcelReadCheck... excelReadChecks) {
		this.fieldName = fieldName;
		this.titleName = titleName;
		this.excelReadChecks  = Arrays.asList(excelReadChecks);
	}



	public Object getFieldValueByFieldName(Map<String, Object> data) {
		Object value = data.get(this.getFieldName());

		// A null value is returned without formatting, so exportAnalysis never receives null.
		if (Objects.nonNull(value) && Objects.nonNull(this.exportAnalysis)) {

			return this.exportAnalysis.apply(value);
		}

		return value;
	}

	/**
	 * excel导入的时候调用
	 */
	public Object readExcelCheck(int column,Object value ){

		// Checks run in list order. Since check returns nothing, a check can reject a value only
		// by throwing, which stops the whole read.
		if(!CollectionUtils.isEmpty(excelReadChecks)){
			excelReadChecks.forEach(excelReadCheck -> {
				excelReadCheck.check(titleName,column,value);
			});
		}
		return value;
	}

}
