/*
 * Runs against the MariaDB source set up in application.yml, so a reachable server is needed.
 * Before each test the plush_item table is recreated with one row, and two templates are stored.
 * The tests check that the SQL is logged and that datetime, timestamp and date columns come back
 * in the project formats. They also check that duplicate-key errors are answered as messages,
 * optionally taken from err_msg.
 */
package cn.bradevik.mybatis.plush.server;

import java.sql.DriverManager;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The MariaDB source of application.yml (settings MYSQL_HOST, MYSQL_PORT, MYSQL_USER, MYSQL_PASSWORD,
 * MYSQL_DATABASE).
 */
@ExtendWith(OutputCaptureExtension.class)
class MariaDbTest extends ApiTest {

    /**
     * Read from the same properties the application's mysql source uses, so the test writes to the
     * database the server reads.
     */
    @Value("${datasource.config.mysql.url}")
    private String url;

    @Value("${datasource.config.mysql.user-name}")
    private String user;

    @Value("${datasource.config.mysql.password}")
    private String password;

    @BeforeEach
    void table() throws Exception {
        // Plain JDBC on that database, outside the application.
        try (var connection = DriverManager.getConnection(url, user, password); var statement = connection.createStatement()) {
            statement.execute("drop table if exists plush_item");
            // The unique key uk_plush_name is what the duplicate test triggers.
            statement.execute("create table plush_item(id int primary key auto_increment, name varchar(50), "
                    + "made datetime, stamp timestamp null, day date, unique key uk_plush_name(name))");
            statement.execute("insert into plush_item(name, made, stamp, day) values('a', '2020-01-02 03:04:05', '2021-02-03 04:05:06', '2022-03-04')");
        }
        // Stored on every run through replace into, so earlier copies are overwritten.
        template("maria.all", "<select id=\"all\" resultType=\"map\">select name, made, stamp, day from plush_item</select>");
        template("maria.add", "<insert id=\"add\" useGeneratedKeys=\"true\" keyProperty=\"id\">insert into plush_item(name) values(#{p.name})</insert>");
    }

    @Test
    void sqlIsLoggedByInterceptor(CapturedOutput output) {
        // dbFlag mysql sends the statement to the MariaDB source; the interceptor's log line
        // carries the client ip and port as well as the SQL text.
        data("/select/findAll", "{'dbFlag':'mysql','flag':'maria.all'}");
        assertThat(output.getAll()).contains("run sql detail {ip:127.0.0.1,port:", "select name, made, stamp, day from plush_item");
    }

    @Test
    void datesUseProjectFormats() {
        // Each column goes through the project's date formatting: datetime and timestamp come back
        // as date-time text, and date as date-only text.
        assertThat(data("/select/findAll", "{'dbFlag':'mysql','flag':'maria.all'}")).isEqualTo(List.of(
                Map.of("name", "a", "made", "2020-01-02 03:04:05", "stamp", "2021-02-03 04:05:06", "day", "2022-03-04")));
    }

    @Test
    void duplicateKeyAnswersMessageAfterSqliteError() throws Exception {
        // The SQLite table is dropped first, because template.db persists across tests in one run.
        sql(TEMPLATE_DB, "drop table if exists plush_local", "create table plush_local(name varchar(50) unique)");
        template("local.add", "<insert id=\"add\">insert into plush_local(name) values(#{p.name})</insert>");
        data("/edit/insert", "{'flag':'local.add','params':{'name':'a'}}");
        // The SQLite duplicate answers the driver's constraint text, and the MariaDB duplicate
        // that follows must still be translated.
        assertThat(message("/edit/insert", "{'flag':'local.add','params':{'name':'a'}}")).asString().contains("UNIQUE constraint failed");
        String insert = "{'dbFlag':'mysql','flag':'maria.add','params':{'name':'a'}}";
        // With no err_msg row, the answer is 数据重复： followed by the duplicate value a.
        assertThat(message("/edit/insert", insert)).isEqualTo("数据重复：a");
        // The row keyed by the constraint name gives the label and the row keyed by the statement
        // id gives the format, so '%s已存在' with 名称 yields 名称已存在.
        sql(TEMPLATE_DB, "insert into err_msg(id, msg) values('uk_plush_name', '名称'), ('maria.add', '%s已存在')");
        assertThat(message("/edit/insert", insert)).isEqualTo("名称已存在");
    }
}
