/*
 * Exercises the template-driven SQL endpoints end to end: a one-time setup creates a person table
 * with three rows, stores an error text for the person.setAge flag, and registers mapper XML under
 * flag names, and each test then posts JSON naming a flag and checks the answer. All tests share
 * that table, so the read tests rely on ids 1 to 3 holding tom, ann and bob. The edit test adds
 * one row and removes it again, which leaves that set unchanged for the other tests.
 */
package cn.bradevik.mybatis.plush.server;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class SqlTemplateTest extends ApiTest {

    @BeforeAll
    static void templates() throws Exception {
        // The name column is unique, so these rows can be inserted only once per database, which
        // is why setup runs once per class. The err_msg row is keyed by the flag and supplies the
        // text that a failed person.setAge answers.
        sql(TEMPLATE_DB, "create table person(id integer primary key autoincrement, name varchar(50) unique, age int)",
                "insert into person(name, age) values('tom', 20), ('ann', 30), ('bob', 40)",
                "insert into err_msg(id, msg) values('person.setAge', '没有这个人')");
        // The escaped less-than limits the answer to the three seeded rows, so rows added by other
        // tests cannot change the expected list.
        template("person.all", "<select id=\"all\" resultType=\"map\">select name from person where id &lt;= 3 order by id</select>");
        // Request params are reached under the p prefix, so 'params':{'id':2} binds to #{p.id}.
        template("person.byId", "<select id=\"byId\" resultType=\"map\">select id, name, age from person where id = #{p.id}</select>");
        // There is no ORDER BY here, so the page tests set the ordering through the request's
        // orders list.
        template("person.page", "<select id=\"page\" resultType=\"map\">select name from person where id &lt;= 3</select>");
        // useGeneratedKeys with keyProperty id makes the new autoincrement id available, and
        // /edit/insert answers that id.
        template("person.add", "<insert id=\"add\" useGeneratedKeys=\"true\" keyProperty=\"id\">insert into person(name, age) values(#{p.name}, #{p.age})</insert>");
        template("person.setAge", "<update id=\"setAge\">update person set age = #{p.age} where id = #{p.id}</update>");
        template("person.remove", "<delete id=\"remove\">delete from person where id = #{p.id}</delete>");
    }

    @Test
    void findAllRunsStoredTemplate() {
        assertThat(data("/select/findAll", "{'flag':'person.all'}"))
                .isEqualTo(List.of(Map.of("name", "tom"), Map.of("name", "ann"), Map.of("name", "bob")));
    }

    @Test
    void findOneAnswersRowOrEmpty() {
        assertThat(data("/select/findOne", "{'flag':'person.byId','params':{'id':2}}"))
                .isEqualTo(Map.of("id", 2, "name", "ann", "age", 30));
        // An unmatched id answers an empty map rather than null.
        assertThat(data("/select/findOne", "{'flag':'person.byId','params':{'id':99}}")).isEqualTo(Map.of());
    }

    @Test
    void findForPageAppliesPageOrderAndTotal() {
        // Worked example: ordering by name ascending gives ann, bob, tom, and pageSize 1 with
        // pageNumber 2 selects the second row, bob. The total still counts all three rows,
        // whatever page is asked for.
        Map<String, Object> page = (Map<String, Object>) data("/select/findForPage",
                "{'flag':'person.page','pageSize':1,'pageNumber':2,'orders':[{'column':'name','asc':true}]}");
        assertThat(page.get("records")).isEqualTo(List.of(Map.of("name", "bob")));
        assertThat(page.get("total")).isEqualTo(3);
    }

    @Test
    void batchSelectsAnswerByBatchKeyWithMissingRowAsNull() {
        Map<String, Object> one = (Map<String, Object>) data("/select/batchFindOne", "{'batchParams':["
                + "{'batchKey':'a','params':{'flag':'person.byId','params':{'id':1}}},"
                + "{'batchKey':'b','params':{'flag':'person.byId','params':{'id':99}}}]}");
        // In batch form the missing row under key b is kept with a null value rather than an empty
        // map, and hasSize(2) shows no key is dropped.
        assertThat(one).containsEntry("a", Map.of("id", 1, "name", "tom", "age", 20)).containsEntry("b", null).hasSize(2);
        assertThat(data("/select/batchFindAll", "{'batchParams':[{'batchKey':'all','params':{'flag':'person.all'}}]}"))
                .isEqualTo(Map.of("all", List.of(Map.of("name", "tom"), Map.of("name", "ann"), Map.of("name", "bob"))));
        Map<String, Map<String, Object>> pages = (Map<String, Map<String, Object>>) data("/select/batchFindForPage",
                "{'batchParams':[{'batchKey':'p','params':{'flag':'person.page','pageSize':2,'pageNumber':1,'orders':[{'column':'name','asc':false}]}}]}");
        // Descending name order gives tom, bob, ann, and the first page of two keeps tom and bob.
        assertThat(pages.get("p").get("records")).isEqualTo(List.of(Map.of("name", "tom"), Map.of("name", "bob")));
    }

    @Test
    void editsAnswerKeyAndTrue() {
        // The returned id is spliced into the later bodies as a bare number, so the rest of the
        // test touches only the added row.
        Object id = data("/edit/insert", "{'flag':'person.add','params':{'name':'eve','age':5}}");
        assertThat(data("/select/findOne", "{'flag':'person.byId','params':{'id':" + id + "}}")).isEqualTo(Map.of("id", id, "name", "eve", "age", 5));
        assertThat(data("/edit/update", "{'flag':'person.setAge','params':{'id':" + id + ",'age':6}}")).isEqualTo(true);
        assertThat(data("/edit/del", "{'flag':'person.remove','params':{'id':" + id + "}}")).isEqualTo(true);
        // After the delete the person table holds only the three seeded rows again.
        assertThat(data("/select/findOne", "{'flag':'person.byId','params':{'id':" + id + "}}")).isEqualTo(Map.of());
    }

    @Test
    void blobColumnKeepsObjectsAndRawBytes() throws Exception {
        // This table is created inside the test, and its seeded row takes id 1 as the first
        // autoincrement value.
        sql(TEMPLATE_DB, "create table blob_item(id integer primary key autoincrement, data blob)", "insert into blob_item(data) values(x'01020304')");
        template("blob.add", "<insert id=\"add\" useGeneratedKeys=\"true\" keyProperty=\"id\">insert into blob_item(data) values(#{p.data,jdbcType=BLOB})</insert>");
        template("blob.byId", "<select id=\"byId\" resultType=\"map\">select data from blob_item where id = #{p.id}</select>");
        // A JSON object bound to a BLOB parameter is read back as the same map.
        Object id = data("/edit/insert", "{'flag':'blob.add','params':{'data':{'k':'v'}}}");
        assertThat(data("/select/findOne", "{'flag':'blob.byId','params':{'id':" + id + "}}")).isEqualTo(Map.of("data", Map.of("k", "v")));
        // The seeded bytes were never written as an object, so the answer carries them as Base64
        // text of those four bytes.
        assertThat(data("/select/findOne", "{'flag':'blob.byId','params':{'id':1}}")).isEqualTo(Map.of("data", "AQIDBA=="));
    }

    @Test
    void falseEditAnswersErrorTableOrDefaultMessage() {
        // Neither edit matches a row. The update answers the err_msg text stored for its flag in
        // setup, while person.remove has no stored text, so the delete gets the server's default
        // message.
        assertThat(message("/edit/update", "{'flag':'person.setAge','params':{'id':99,'age':1}}")).isEqualTo("没有这个人");
        assertThat(message("/edit/del", "{'flag':'person.remove','params':{'id':99}}")).isEqualTo("删除失败");
    }

    @Test
    void missingFlagIsRefused() {
        // Without a flag the request is refused with a message that names _flag.
        assertThat(message("/select/findAll", "{'params':{}}")).isEqualTo("缺少查询标识[_flag]");
    }

    @Test
    void reloadRunsChangedTemplate() throws Exception {
        template("person.count", "<select id=\"count\" resultType=\"map\">select 1 as n</select>");
        assertThat(data("/select/findOne", "{'flag':'person.count'}")).isEqualTo(Map.of("n", 1));
        template("person.count", "<select id=\"count\" resultType=\"map\">select 2 as n</select>");
        // The reload endpoint is called with the flag as its id between the change and the next
        // query, which then answers n = 2.
        rest.getForEntity("/loadXml/loadXmlById?id=person.count", String.class);
        assertThat(data("/select/findOne", "{'flag':'person.count'}")).isEqualTo(Map.of("n", 2));
    }

    @Test
    void validatorDefaultRunsAndUnknownIsRefused() {
        // 'DEFAULT' runs the query normally, while an unknown validator name is refused with a
        // message containing that name.
        assertThat(data("/select/findOne", "{'flag':'person.byId','validatorFlag':'DEFAULT','params':{'id':1}}"))
                .isEqualTo(Map.of("id", 1, "name", "tom", "age", 20));
        assertThat(message("/select/findOne", "{'flag':'person.byId','validatorFlag':'NONE','params':{'id':1}}"))
                .asString().contains("NONE");
    }
}
