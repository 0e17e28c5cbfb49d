/*
 * Checks that batched edits spanning two databases, the default one and the one chosen by dbFlag
 * 'second', commit or roll back together. Setup creates the same tx table in both databases and
 * registers insert, rename, delete and select templates. entry() builds one batch item as JSON,
 * and names() reads a database's rows in name order. Tests that leave rows behind clear both
 * tables through emptyTables(), because the unique names and the empty-table checks in other tests
 * depend on starting empty.
 */
package cn.bradevik.mybatis.plush.server;

import cn.bradevik.mybatis.plush.server.core.analysis.SqlMethod;
import cn.bradevik.mybatis.plush.server.service.SqlOperationService;
import cn.bradevik.mybatis.plush.server.vo.BatchParam;
import cn.bradevik.mybatis.plush.server.vo.BatchParams;
import cn.bradevik.mybatis.plush.server.vo.Params;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

import static org.assertj.core.api.Assertions.assertThat;

@ExtendWith(OutputCaptureExtension.class)
class TransactionTest extends ApiTest {

    @Autowired
    private SqlOperationService sqlOperationService;

    @BeforeAll
    static void tables() throws Exception {
        // The unique name lets a batch fail on purpose: a second insert of the same name into one
        // database breaks.
        String table = "create table tx(id integer primary key autoincrement, name varchar(50) unique)";
        sql(TEMPLATE_DB, table);
        sql(SECOND_DB, table);
        template("tx.add", "<insert id=\"add\" useGeneratedKeys=\"true\" keyProperty=\"id\">insert into tx(name) values(#{p.name})</insert>");
        template("tx.rename", "<update id=\"rename\">update tx set name = #{p.to} where name = #{p.name}</update>");
        template("tx.remove", "<delete id=\"remove\">delete from tx where name = #{p.name}</delete>");
        template("tx.names", "<select id=\"names\" resultType=\"map\">select name from tx order by name</select>");
        template("tx.byName", "<select id=\"byName\" resultType=\"map\">select name from tx where name = #{p.name}</select>");
    }

    /**
     * Builds one batch item in which method is written only when non-null and the inner params
     * carry name plus to, which is the name with "2" appended. For example, entry("a", null,
     * "default", "tx.rename", "c1") renames c1 to c12.
     */
    private static String entry(String key, String method, String dbFlag, String flag, String name) {
        return "{'batchKey':'" + key + "'" + (method == null ? "" : ",'method':'" + method + "'")
                + ",'params':{'dbFlag':'" + dbFlag + "','flag':'" + flag + "','params':{'name':'" + name + "','to':'" + name + "2'}}}";
    }

    private Object names(String dbFlag) {
        return data("/select/findAll", "{'dbFlag':'" + dbFlag + "','flag':'tx.names'}");
    }

    @Test
    void failingEntryRollsBackEverySource() {
        // Trace for failing = "default": items 1 and 2 insert r1 into default and r2 into second,
        // then items 3 and 4 both insert rdefault into default, so item 4 breaks the unique name.
        // The 500 status and two empty tables show that items 1 and 2 were undone on both sources.
        // The second pass moves the clash to the second database.
        for (String failing : List.of("default", "second")) {
            Map<String, Object> answer = post("/edit/batchInsert", "{'batchParams':[" + entry("1", null, "default", "tx.add", "r1") + ","
                    + entry("2", null, "second", "tx.add", "r2") + "," + entry("3", null, failing, "tx.add", "r" + failing) + ","
                    + entry("4", null, failing, "tx.add", "r" + failing) + "]}");
            assertThat(answer.get("status")).isEqualTo(500);
            assertThat(names("default")).isEqualTo(List.of());
            assertThat(names("second")).isEqualTo(List.of());
        }
    }

    @Test
    void batchesCommitOnBothSources() {
        assertThat((Map<String, Object>) data("/edit/batchInsert", "{'batchParams':[" + entry("a", null, "default", "tx.add", "c1") + ","
                + entry("b", null, "second", "tx.add", "c2") + "]}")).containsOnlyKeys("a", "b");
        assertThat(data("/edit/batchUpdate", "{'batchParams':[" + entry("a", null, "default", "tx.rename", "c1") + ","
                + entry("b", null, "second", "tx.rename", "c2") + "]}")).isEqualTo(Map.of("a", true, "b", true));
        // Each rename appended "2", so c1 became c12 and c2 became c22.
        assertThat(names("default")).isEqualTo(List.of(Map.of("name", "c12")));
        assertThat(names("second")).isEqualTo(List.of(Map.of("name", "c22")));
        // Removing the renamed rows leaves both tables empty for later tests.
        assertThat(data("/edit/batchDel", "{'batchParams':[" + entry("a", null, "default", "tx.remove", "c12") + ","
                + entry("b", null, "second", "tx.remove", "c22") + "]}")).isEqualTo(Map.of("a", true, "b", true));
        assertThat(names("default")).isEqualTo(List.of());
    }

    @Test
    void repeatedBatchesOnOneThreadLogNoError(CapturedOutput output) {
        for (int i = 0; i < 5; i++) {
            // The params are a mutable HashMap copy rather than the immutable Map.of result.
            Params first = new Params().setFlag("tx.add").setParams(new HashMap<>(Map.of("name", "t" + i)));
            Params second = new Params().setDbFlag("second").setFlag("tx.add").setParams(new HashMap<>(Map.of("name", "t" + i)));
            BatchParams<Params> batch = new BatchParams<>().setBatchParams(List.of(
                    new BatchParam<Params>().setBatchKey("a").setParams(first), new BatchParam<Params>().setBatchKey("b").setParams(second)));
            // The batch runs through the service directly on the test thread five times in a row,
            // and the captured output must then hold no ERROR line.
            assertThat(sqlOperationService.batchEditRun(batch, SqlMethod.insert)).containsOnlyKeys("a", "b");
        }
        assertThat(output.getAll()).doesNotContain("ERROR");
        // Names t0 to t4 stay in both tables until they are cleared here.
        emptyTables();
    }

    private static void emptyTables() {
        // sql throws a checked exception, and wrapping it lets tests call this without declaring
        // throws.
        try {
            sql(TEMPLATE_DB, "delete from tx");
            sql(SECOND_DB, "delete from tx");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void openRunsEachEntryByItsMethod() {
        // Each item runs as its own method. findAll on the still-empty table gives an empty list,
        // insert gives the generated id, and findOne then finds the just-added o1, which shows the
        // items run in list order.
        Map<String, Object> answer = (Map<String, Object>) data("/run/open", "{'batchParams':[" + entry("all", "findAll", "second", "tx.names", "")
                + "," + entry("add", "insert", "second", "tx.add", "o1") + "," + entry("one", "findOne", "second", "tx.byName", "o1") + "]}");
        assertThat(answer.get("all")).isEqualTo(List.of());
        assertThat(answer.get("add")).isInstanceOf(Integer.class);
        assertThat(answer.get("one")).isEqualTo(Map.of("name", "o1"));
        emptyTables();
    }

    @Test
    void ordinaryRefusesUnknownOrMissingMethod() {
        assertThat(data("/run/ordinary", "{'batchParams':[" + entry("n", "findAll", "second", "tx.names", "") + "]}")).isEqualTo(Map.of("n", List.of()));
        // An unknown method name and a missing method are refused with different messages.
        assertThat(message("/run/ordinary", "{'batchParams':[" + entry("x", "x", "default", "tx.names", "") + "]}")).isEqualTo("匹配方法:x:失败");
        assertThat(message("/run/ordinary", "{'batchParams':[" + entry("x", null, "default", "tx.names", "") + "]}")).isEqualTo("必须设置要执行的方法");
    }
}
