/*
 * Supplies the operation strings that are matched against ExcelTitleMapping.operation to choose
 * export or import columns.
 */
package cn.bradevik.mybatis.plush.server.service.excel;

import org.springframework.stereotype.Component;

@Component
public class ExcelTitleMappingConfig {

    public String getExportFlag(){
        return "export";
    }
    public String getImportFlag(){
        return "import";
    }
}
