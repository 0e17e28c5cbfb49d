/*
 * Runs one mapped SQL statement the way a mapper method would. The constructor resolves the
 * statement's kind and name through SqlCommand, and the argument layout through MyBatis'
 * MethodSignature. execute then turns the call arguments into one parameter object and dispatches
 * on the statement kind to the matching SqlSession call. Edits answer a boolean. Selects answer a
 * list, a page filled with records, or a single row, depending on the method's declared return
 * type.
 */
package cn.bradevik.mybatis.plush.server.core.analysis;

import cn.bradevik.mybatis.plush.server.core.mybatis.xml.LoadXmlHandler;

import com.baomidou.mybatisplus.core.metadata.IPage;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.apache.ibatis.binding.BindingException;
import org.apache.ibatis.binding.MapperMethod;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;

/**
 * 按 RunSqlInterface 中方法的签名执行 statementId 对应的 sql
 */
public class MybatisMapperMethod {

    /**
     * Resolved once per method and statement id; execute reads its type and name, and
     * getKeyProperties reads its key properties.
     */
    private final SqlCommand command;

    /**
     * Gives MyBatis' view of the Java method: how arguments become the parameter object and what
     * the return type is.
     */
    private final MapperMethod.MethodSignature method;

    public MybatisMapperMethod(Class<?> mapperInterface, Method method, Configuration configuration, String statementId, LoadXmlHandler loadXmlHandler) {
        this.command = new SqlCommand(configuration, method, statementId, loadXmlHandler);
        this.method = new MapperMethod.MethodSignature(configuration, mapperInterface, method);
    }

    public Object execute(SqlSession sqlSession, Object[] args) {
        // 参数转换为 sql 的参数，@Param("p") 的参数在模板中以 #{p.xxx} 读取
        Object param = method.convertArgsToSqlCommandParam(args);
        switch (command.getType()) {
            case INSERT:
                return rowCountResult(sqlSession.insert(command.getName(), param));
            case UPDATE:
                return rowCountResult(sqlSession.update(command.getName(), param));
            case DELETE:
                return rowCountResult(sqlSession.delete(command.getName(), param));
            case SELECT:
                // returnsMany is checked before the page test, so collection and array return
                // types always go to selectList.
                if (method.returnsMany()) {
                    return sqlSession.selectList(command.getName(), param);
                }
                if (IPage.class.isAssignableFrom(method.getReturnType())) {
                    // 分页：查询结果设置到参数中的分页对象
                    IPage<Object> page = (IPage<Object>) Arrays.stream(args)
                            .filter(IPage.class::isInstance)
                            .findFirst()
                            .orElseThrow(() -> new BindingException("分页参数不存在: " + command.getName()));
                    List<Object> records = sqlSession.selectList(command.getName(), param);
                    return page.setRecords(records);
                }
                // Any other return type expects at most one row; MyBatis' selectOne fails when the
                // statement yields more than one.
                return sqlSession.selectOne(command.getName(), param);
            case FLUSH:
                return sqlSession.flushStatements();
            default:
                throw new BindingException("Unknown execution method for: " + command.getName());
        }
    }

    /**
     * RunSqlInterface 的编辑方法都返回 boolean：是否有数据被修改
     */
    private Object rowCountResult(int rowCount) {
        return rowCount > 0;
    }

    public String[] getKeyProperties() {
        return command.getKeyProperties();
    }
}
