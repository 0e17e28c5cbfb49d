/*
 * Supplies the fixed signatures RunSql builds mapper methods from. Each binds its map as p,
 * findForPage also takes a Page, and the boolean returns let RunSql detect a failed write.
 */
package cn.bradevik.mybatis.plush.server.core.analysis;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

public interface RunSqlInterface {

    Map<String, Object> findOne(@Param("p") Map<String, Object> p);

    List<Map<String,Object>> findAll(@Param("p") Map<String, Object> p);

    IPage<Map<String,Object>> findForPage(@Param("p") Map<String, Object> p, Page<?> page);

    boolean update(@Param("p") Map<String, Object> p);

    boolean insert(@Param("p") Map<String, Object> p);

    boolean del(@Param("p") Map<String, Object> p);

}
