/*
 * Executes a MyBatis statement chosen at runtime by the flag in a Params object, through one of
 * the fixed RunSqlInterface signatures. run checks the flag and method name. runWithFlag then gets
 * or builds a cached MybatisMapperMethod for that flag and signature, executes it on the shared
 * SqlSessionTemplate, and checks insert, update and delete results. Error messages are looked up
 * by flag in findErrMsg, which itself calls run with the default.selectErrMsg statement, so that
 * statement must resolve for error reporting to work.
 */
package cn.bradevik.mybatis.plush.server.core.analysis;

import cn.bradevik.mybatis.plush.server.core.datasource.SwitchDatasource;
import cn.bradevik.mybatis.plush.server.core.exception.GlobalException;
import cn.bradevik.mybatis.plush.server.core.exception.GlobalSystemException;
import cn.bradevik.mybatis.plush.server.core.mybatis.xml.LoadXmlHandler;
import cn.bradevik.mybatis.plush.server.vo.Params;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.type.JdbcType;
import org.apache.ibatis.type.TypeHandlerRegistry;
import org.mybatis.spring.SqlSessionTemplate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.stereotype.Component;

@Component
public class RunSql {

    private static final Logger log = LoggerFactory.getLogger(RunSql.class);

    public static final String FLAG = "_flag";

    private static final Class<RunSqlInterface> RUN_SQL_INTERFACE_CLASS = RunSqlInterface.class;

    private static final Map<String, Method> RUN_SQL_METHOD_CACHE = new ConcurrentHashMap<>();

    /**
     * Keyed by flag plus method signature, shared by all instances and never evicted, so each flag
     * and signature pair is built once per process.
     */
    private static final Map<String, MybatisMapperMethod> MYBATIS_MAPPER_METHOD_CACHE = new ConcurrentHashMap<>();


    @Autowired
    private LoadXmlHandler loadXmlHandler;

    @Autowired
    private SwitchDatasource switchDatasource;

    private final SqlSessionTemplate sqlSessionTemplate;

    private final Configuration configuration;

    static {
        Arrays.stream(RUN_SQL_INTERFACE_CLASS.getDeclaredMethods())
                .forEach(declaredMethod -> {
                    RUN_SQL_METHOD_CACHE.put(declaredMethod.getName(), declaredMethod);
                });
    }


    public RunSql(SqlSessionTemplate sqlSessionTemplate) {
        this.sqlSessionTemplate = sqlSessionTemplate;
        this.configuration = sqlSessionTemplate.getConfiguration();

        // The handlers go on the template's shared Configuration, so every statement run through
        // it reads and writes these binary types via BlobTypeHandler.
        TypeHandlerRegistry typeHandlerRegistry = configuration.getTypeHandlerRegistry();
        typeHandlerRegistry.register(byte[].class, JdbcType.LONGVARBINARY, new BlobTypeHandler<>());
        typeHandlerRegistry.register(Object.class, JdbcType.BLOB, new BlobTypeHandler<>());
    }



    /**
     * 执行一条 sql
     * @param params sql的实体
     * @param sqlMethod sql的类型 查询单个，查询多个，查询分页，更新，新增，删除
     * @return 最终结果
     */
    public Object run(Params params, SqlMethod sqlMethod) {
        String statementId = params.getFlag();
        if (StringUtils.isBlank(statementId)) {
            throw new GlobalSystemException("缺少查询标识[{}]", FLAG);
        }

        String methodName = sqlMethod.getMethodName();

        // Without a matching RunSqlInterface method there is no signature to build the mapper
        // method from.
        if (!RUN_SQL_METHOD_CACHE.containsKey(methodName)) {
            throw new GlobalSystemException("执行查询sql的方法名不存在:{}", methodName);
        }

        return runWithFlag(params, sqlMethod, statementId);
    }

    private Object runWithFlag(Params params, SqlMethod sqlMethod, String flag) {
        try {
            log.debug("run sql statementId:{}", flag);
            String methodName = sqlMethod.getMethodName();

            Method method = RUN_SQL_METHOD_CACHE.get(methodName);

            // id + _ + 方法：组合在一块
            String cacheKey = String.format("%s_%s", flag, method);
            // The Method is formatted with its toString, which is its full signature. For flag a.b
            // and findOne the key is a.b_ followed by the declaration of RunSqlInterface.findOne.
            MybatisMapperMethod mybatisMapperMethod = getMapperMethod(flag, method, cacheKey);

            Object result = mybatisMapperMethod.execute(sqlSessionTemplate, params.getParam());

            // 根据 sql 的类型，最终的结果做出处理
            switch (sqlMethod) {
                case insert:
                    // A Boolean false means the statement reported no change. The message is
                    // looked up by flag, and the given text is the fallback.
                    if (result instanceof Boolean && BooleanUtils.isFalse((Boolean) result)) {
                        throw new GlobalException(findErrMsg(flag, "新建失败"));
                    }

                    // With exactly one key property, the result becomes the value stored under
                    // that name in the params map instead of the Boolean. For keyProperty id, that
                    // is whatever the map holds under id after execution. With zero or several key
                    // properties the result is returned unchanged.
                    String[] keyProperties = mybatisMapperMethod.getKeyProperties();
                    // 这里只支持一个主键，多个是否可以，另当别论
                    if (Objects.nonNull(keyProperties) && keyProperties.length == 1) {
                        result = params.getParams().get(keyProperties[0]);
                    }
                    break;
                case update:
                    if (result instanceof Boolean && BooleanUtils.isFalse((Boolean) result)) {
                        throw new GlobalException(findErrMsg(flag, "更新失败"));
                    }
                    break;
                case del:
                    if (result instanceof Boolean && BooleanUtils.isFalse((Boolean) result)) {
                        throw new GlobalException(findErrMsg(flag, "删除失败"));
                    }
                    break;
                default:
                    break;
            }

            return result;
        } catch (DuplicateKeyException e) {
            log.error(e.getMessage());
            String duplicateKey = getDuplicateKey(e);

            String msg = findErrMsg(flag, String.format("数据重复：%s", duplicateKey));
            // A stored message that starts with %s receives the duplicate key text. For the stored
            // text "%s already exists" and key text Email, the caller gets "Email already exists".
            if (msg.startsWith("%s")) {
                msg = String.format(msg,duplicateKey);
            }
            throw new GlobalException(msg);
        } catch (GlobalException e) {
            throw e;
        } catch (Exception e) {
            throw new GlobalSystemException(e);
        }
    }


    private MybatisMapperMethod getMapperMethod(String statementId, Method method, String cacheKey) {
        // The synchronized re-check stops two threads from building the same mapper method at
        // once. Building one may load XML into the shared Configuration.
        if (!MYBATIS_MAPPER_METHOD_CACHE.containsKey(cacheKey)) {
            synchronized (MYBATIS_MAPPER_METHOD_CACHE) {
                if (!MYBATIS_MAPPER_METHOD_CACHE.containsKey(cacheKey)) {
                    MybatisMapperMethod mybatisMapperMethod = new MybatisMapperMethod(RUN_SQL_INTERFACE_CLASS, method, configuration, statementId,loadXmlHandler);
                    MYBATIS_MAPPER_METHOD_CACHE.put(cacheKey, mybatisMapperMethod);
                }
            }
        }

        MybatisMapperMethod mybatisMapperMethod = MYBATIS_MAPPER_METHOD_CACHE.get(cacheKey);

        if (Objects.isNull(mybatisMapperMethod)) {
            throw new GlobalSystemException("解析_flag对应的MapperMethod失败");
        }

        return mybatisMapperMethod;
    }


    /**
     * Runs default.selectErrMsg as findOne with id set to the flag. If the result is not a Map, or
     * its msg value is blank, defaultMsg is returned.
     */
    private String findErrMsg(String flag, String defaultMsg) {
        Map<String, Object> param = new HashMap<>(2);
        param.put("id", flag);

        Params params = new Params();
        params.setFlag("default.selectErrMsg");
        params.setParams(param);

        // 错误信息表在模板库，即默认数据源
        Object object = switchDatasource.switchDb(null, () -> this.run(params, SqlMethod.findOne));
        if (Objects.nonNull(object) && object instanceof Map) {
            Map<String, String> result = (Map<String, String>)object;
            return StringUtils.defaultIfBlank(result.get("msg"), defaultMsg);
        }

        return defaultMsg;
    }


    private String getDuplicateKey(DuplicateKeyException e) {
        try {
            //从cause中获取到错误：Duplicate entry 'xxx' for key 'uk_o_id'
            String duplicateKey = e.getCause().getMessage();

            // Messages without both phrases give empty key text, as does any exception while
            // parsing or during the lookup.
            if (!duplicateKey.contains("Duplicate entry") || !duplicateKey.contains("for key")) {
                return "";
            }

            // Splitting on single quotes turns Duplicate entry 'x1' for key 'uk_code' into
            // [Duplicate entry , x1,  for key , uk_code]. The key name becomes the lookup id, and
            // the duplicated value becomes the fallback text.
            String[] strs = duplicateKey.split("'");

            // 找主键的 注释
            return findErrMsg(strs[3], strs[1]);
        } catch (Exception e1) {
            // ignore
        }

        return "";
    }
}
