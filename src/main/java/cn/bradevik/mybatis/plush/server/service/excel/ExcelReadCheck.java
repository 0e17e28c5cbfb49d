package cn.bradevik.mybatis.plush.server.service.excel;

/**
 * A check rejects a cell only by throwing; readExcelCheck returns the value whatever a check does.
 */
@FunctionalInterface
public interface ExcelReadCheck {

	/**
	 * 检查内容
	 * @param title 标题名称
	 * @param column 第几列
	 * @param value 内容
	 */
	void check(String title, int column, Object value);

}
