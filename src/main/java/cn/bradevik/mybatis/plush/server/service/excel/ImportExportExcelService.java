/*
 * Converts between Excel sheets and lists of row maps with EasyExcel, guided by ExcelTitleMapping
 * lists. Export keeps only mappings marked export or unmarked, writes their titles as the first
 * row, then writes one row per data map in mapping order. Import reads the first sheet
 * synchronously into rows keyed by column index. It then builds one field-keyed map per row from
 * the import-eligible mappings, running each mapping's checks on the way.
 */
package cn.bradevik.mybatis.plush.server.service.excel;

import com.alibaba.excel.EasyExcel;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ImportExportExcelService {

	@Autowired
	private ExcelTitleMappingConfig excelTitleMappingConfig;

	/**
	 * 输出数据
	 *
	 * @param outputStream 输出的位置
	 * @param data         数据
	 */
	public void write(OutputStream outputStream, Supplier<Collection<?>> data) {
		EasyExcel.write(outputStream)
				.sheet()
				.doWrite(data);

	}

	public void write(OutputStream outputStream, List<ExcelTitleMapping> titleMappings, List<Map<String, Object>> dataSource) {

		//过滤掉不参与导出的内容
		final List<ExcelTitleMapping> exportTitleMappings = titleMappings.stream()
				.filter(o -> Objects.isNull(o.getOperation()) || Objects.equals(o.getOperation(), excelTitleMappingConfig.getExportFlag()))
				.collect(Collectors.toList());

		EasyExcel.write(outputStream)
				.sheet()
				.doWrite(() -> {
					// The extra slot holds the title row.
					final List<List<Object>> datas = new ArrayList<>(dataSource.size() + 1);
					final List<Object> titles = exportTitleMappings.stream().map(ExcelTitleMapping::getTitleName).collect(Collectors.toList());
					datas.add(titles);
					// With mappings [name, age] and data {name: "a"}, the row is ["a", null]; a
					// missing key becomes an empty cell.
					dataSource.forEach(data -> datas.add(exportTitleMappings.stream().map(titleMapping -> titleMapping.getFieldValueByFieldName(data)).collect(Collectors.toList())));

					return datas;
				});
	}

	public List<Map<String, Object>> read(InputStream inputStream, List<ExcelTitleMapping> titleMappings) {
		//过滤掉不参与导入的内容
		final List<ExcelTitleMapping> importTitleMappings = titleMappings.stream()
				.filter(o -> Objects.isNull(o.getOperation())
						|| Objects.equals(o.getOperation(), excelTitleMappingConfig.getImportFlag()))
				.collect(Collectors.toList());

		List<Map<String, Object>> result = new ArrayList<>();

		// EasyExcel treats one row as the header by default, so data rows start after it. Each row
		// is a map from zero-based column index to cell value.
		List<Map<Integer, Object>> rows = EasyExcel.read(inputStream).sheet().doReadSync();
		// A one-element array lets the lambda increment it. It counts rows, starting at 1, and is
		// passed to the checks as their column argument.
		int[] column = {1};
		rows.forEach(d -> {
			//临时保存
			Map<String, Object> row = new HashMap<>(importTitleMappings.size());
			//d key 是列的索引
			d.forEach((k, v) -> {
				// Column index k selects a mapping by its position in titleMappings; a column without
				// one, or whose mapping is export-only, is skipped.
				ExcelTitleMapping excelTitleMapping = k < titleMappings.size() ? titleMappings.get(k) : null;
				// contains(null) is false, because a null element in titleMappings would already
				// have failed in the filter above.
				if (importTitleMappings.contains(excelTitleMapping)) {
					row.put(excelTitleMapping.getFieldName(), excelTitleMapping.readExcelCheck(column[0], v));
				}
			});
			// The counter advances for every row, and every row adds a map to the result, even
			// when no column matched.
			column[0]++;
			result.add(row);
		});
		return result;
	}
}
