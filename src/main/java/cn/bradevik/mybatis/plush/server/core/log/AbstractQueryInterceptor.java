/*
 * MySQL Connector/J query interceptor that logs each statement after it runs and hands back the
 * result set unchanged. preProcess returns null, so the driver runs the query itself. postProcess
 * skips logging when neither debug nor info is on, tries to render binary parameters as readable
 * SQL, and flattens whitespace. At debug level it also logs host, port and database.
 */
package cn.bradevik.mybatis.plush.server.core.log;

import com.mysql.cj.MysqlConnection;
import com.mysql.cj.Query;
import com.mysql.cj.conf.HostInfo;
import com.mysql.cj.interceptors.QueryInterceptor;
import com.mysql.cj.jdbc.ClientPreparedStatement;
import com.mysql.cj.protocol.Resultset;
import com.mysql.cj.protocol.ServerSession;

import java.sql.SQLException;
import java.util.Objects;
import java.util.Properties;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractQueryInterceptor implements QueryInterceptor {
    private final static Logger log = LoggerFactory.getLogger(AbstractQueryInterceptor.class);

    /**
     * Both levels are read once per instance, so later log-level changes do not affect it.
     */
    private final boolean debugEnabled = log.isDebugEnabled();

    private final boolean infoEnabled = log.isInfoEnabled();

    @Override
    public QueryInterceptor init(MysqlConnection conn, Properties props, com.mysql.cj.log.Log log) {
        return this;
    }

    @Override
    public <T extends Resultset> T preProcess(Supplier<String> sql, Query interceptedQuery) {
        return null;
    }

    @Override
    public boolean executeTopLevelOnly() {
        // False makes the driver call the interceptor for nested statements as well as top-level
        // ones.
        return false;
    }

    @Override
    public void destroy() {

    }

    @Override
    public <T extends Resultset> T postProcess(Supplier<String> sql, Query interceptedQuery, T originalResultSet, ServerSession serverSession) {
        if (Objects.isNull(interceptedQuery) || (!debugEnabled && !infoEnabled)) {
            return originalResultSet;
        }
        String sqlStr = sql.get();
        // Statements starting with "SET net_write_timeout" are left out of the log.
        if (StringUtils.startsWithIgnoreCase(sqlStr, "SET net_write_timeout")) return originalResultSet;
        // Binary literals are re-rendered through asSql. If that fails, their contents are masked:
        // "x=_binary'abc'" becomes "x=_binary[REDACTED]". Queries that are not
        // ClientPreparedStatement keep the text as given.
        if (sqlStr.contains("_binary'")) {
            if (interceptedQuery instanceof ClientPreparedStatement) {
                try {
                    sqlStr = ((ClientPreparedStatement) interceptedQuery).asSql();
                } catch (SQLException ignored) {
                    sqlStr = sqlStr.replaceAll("_binary'([^']*)'", "_binary[REDACTED]");
                }
            }
        }
        // "SELECT *\n\tFROM t" becomes "SELECT *  FROM t", then "SELECT * FROM t".
        sqlStr = sqlStr.replaceAll("\n", " ").replaceAll("\t", " ").replaceAll(" +", " ");
        if (debugEnabled) {
            HostInfo hostInfo = interceptedQuery.getSession().getHostInfo();
            log.debug("run sql detail {ip:{},port:{},database:{}}\n\t{}", hostInfo.getHost(), hostInfo.getPort(), hostInfo.getDatabase(), sqlStr);
        } else {
            log.info("run sql detail\n\t{}", sqlStr);
        }
        return originalResultSet;
    }
}
