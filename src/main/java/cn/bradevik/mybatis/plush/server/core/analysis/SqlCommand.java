/*
 * Resolves a statement id to its MappedStatement and keeps the id, command type and key properties
 * that the mapper method needs. When the Configuration does not yet have the statement,
 * LoadXmlHandler is asked to load it by id and the lookup is repeated. A statement that still
 * cannot be found is an error unless the method carries @Flush.
 */
package cn.bradevik.mybatis.plush.server.core.analysis;

import cn.bradevik.mybatis.plush.server.core.mybatis.xml.LoadXmlHandler;

import java.lang.reflect.Method;

import org.apache.ibatis.annotations.Flush;
import org.apache.ibatis.binding.BindingException;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.session.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SqlCommand {

    private static final Logger log = LoggerFactory.getLogger(SqlCommand.class);

    private final String name;
    private final SqlCommandType type;

    private final String[] keyProperties;

    public SqlCommand(Configuration configuration, Method method, String statementId, LoadXmlHandler loadXmlHandler) {
        final MappedStatement ms = resolveMappedStatement(statementId, configuration, loadXmlHandler);
        if (ms == null) {
            // None of RunSqlInterface's methods carry @Flush, so for calls from RunSql an
            // unresolved id always ends in BindingException.
            if (method.getAnnotation(Flush.class) != null) {
                name = null;
                type = SqlCommandType.FLUSH;
                this.keyProperties = null;
            } else {
                log.error("statementId:{},匹配失败",statementId);
                throw new BindingException("Invalid bound statement (not found): " + statementId);
            }
        } else {
            name = ms.getId();
            this.keyProperties = ms.getKeyProperties();
            type = ms.getSqlCommandType();
            // A statement of UNKNOWN type cannot be dispatched as a select, insert, update or
            // delete, so it is rejected when the command is built.
            if (type == SqlCommandType.UNKNOWN) {
                throw new BindingException("Unknown execution method for: " + name);
            }
        }
    }

    private MappedStatement resolveMappedStatement(String statementId, Configuration configuration, LoadXmlHandler loadXmlHandler) {
        if (!configuration.hasStatement(statementId)) {
            loadXmlHandler.loadXmlById(statementId);
        }

        if (configuration.hasStatement(statementId)) {
            return configuration.getMappedStatement(statementId);
        }

        return null;
    }

    public String getName() {
        return name;
    }

    public SqlCommandType getType() {
        return type;
    }

    public String[] getKeyProperties() {
        return keyProperties;
    }
}
