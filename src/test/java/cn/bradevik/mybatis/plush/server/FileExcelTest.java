/*
 * Exercises file upload, zip download and deletion, refused file requests, and Excel import
 * through the running server. The import test builds a workbook in memory with EasyExcel and posts
 * it with the import settings as a JSON part. It then checks that a failing row leaves no rows
 * behind, that good rows are all inserted, and that an extra column is ignored.
 */
package cn.bradevik.mybatis.plush.server;

import com.alibaba.excel.EasyExcel;
import com.alibaba.fastjson2.JSON;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import static org.assertj.core.api.Assertions.assertThat;

class FileExcelTest extends ApiTest {

    /**
     * The disposition name is fixed as file, matching the key under which callers add the part to
     * the form.
     */
    private static HttpEntity<byte[]> part(byte[] bytes, String fileName, MediaType mediaType) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(mediaType);
        headers.setContentDispositionFormData("file", fileName);
        return new HttpEntity<>(bytes, headers);
    }

    private ResponseEntity<byte[]> download(String body) {
        // Keeps the raw bytes, because success answers a zip and failures answer text that the
        // tests search.
        return rest.postForEntity("/operation/file/download", new HttpEntity<>(json(body), plain(MediaType.APPLICATION_JSON)), byte[].class);
    }

    @Test
    void uploadDownloadAndDelete() throws Exception {
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("file", part("hello file".getBytes(), "note.txt", MediaType.TEXT_PLAIN));
        // Upload answers a Response JSON whose data is the stored relative path.
        String path = rest.postForObject("/operation/file/upload", new HttpEntity<>(form, plain(MediaType.MULTIPART_FORM_DATA)), String.class);
        String stored = JSON.parseObject(path).getString("data");
        // The stored path is year/month/day folders, a 36-character UUID and the original
        // extension .txt.
        assertThat(stored).matches("\\d{4}/\\d{2}/\\d{2}/[0-9a-f-]{36}\\.txt");

        // fileDetail maps the entry name inside the zip to a stored path, so the archive must hold
        // dir/note.txt.
        ResponseEntity<byte[]> zip = download("{'zipName':'a.zip','fileDetail':{'dir/note.txt':'" + stored + "'}}");
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.getBody()))) {
            ZipEntry entry = in.getNextEntry();
            assertThat(entry.getName()).isEqualTo("dir/note.txt");
            assertThat(new String(in.readAllBytes())).isEqualTo("hello file");
        }

        // Stored files live under project.location-file-path, which this setup points at
        // target/test-data/files.
        assertThat(Files.exists(Paths.get("target/test-data/files", stored))).isTrue();
        // The delete answer is ignored; only the file's disappearance is checked.
        rest.getForEntity("/operation/file/delFile?path=" + stored, String.class);
        assertThat(Files.exists(Paths.get("target/test-data/files", stored))).isFalse();
    }

    @Test
    void refusedFileRequests() {
        // A path climbing out of the files directory is refused with a message, and the template
        // database beside it still exists.
        assertThat(rest.getForObject("/operation/file/delFile?path=../template.db", Map.class).get("message")).isEqualTo("illegal file path");
        assertThat(Files.exists(Paths.get("target/test-data/template.db"))).isTrue();
        // A blank zip name and an empty file map each get a text answer instead of a zip.
        assertThat(new String(download("{'zipName':' ','fileDetail':{'a':'b'}}").getBody())).contains("设置压缩包名称");
        assertThat(new String(download("{'zipName':'a.zip','fileDetail':{}}").getBody())).contains("请选择下载的文件");
    }

    private Map<String, Object> importSheet(List<List<Object>> rows) {
        ByteArrayOutputStream sheet = new ByteArrayOutputStream();
        // The first row written becomes the header row, whose texts the import matches against the
        // column mappings.
        EasyExcel.write(sheet).sheet().doWrite(rows);
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("file", part(sheet.toByteArray(), "people.xlsx", MediaType.APPLICATION_OCTET_STREAM));
        HttpHeaders json = new HttpHeaders();
        json.setContentType(MediaType.APPLICATION_JSON);
        // params maps a template parameter to a column header, such as name to 名称. flag names the
        // insert template run for each data row.
        form.add("params", new HttpEntity<>(json("{'flag':'excel.add','params':{'name':'名称','age':'年龄'}}"), json));
        // A failed import comes back as error attributes carrying status 500.
        return rest.postForObject("/excel/import", new HttpEntity<>(form, plain(MediaType.MULTIPART_FORM_DATA)), Map.class);
    }

    @Test
    void importInsertsEveryRowOrNone() throws Exception {
        // name is unique, so a repeated name makes a later row's insert fail.
        sql(TEMPLATE_DB, "create table excel_person(id integer primary key autoincrement, name varchar(50) unique, age int)");
        // useGeneratedKeys with keyProperty id asks MyBatis to put the new row id back into the
        // parameter.
        template("excel.add", "<insert id=\"add\" useGeneratedKeys=\"true\" keyProperty=\"id\">insert into excel_person(name, age) values(#{p.name}, #{p.age})</insert>");
        template("excel.all", "<select id=\"all\" resultType=\"map\">select name, age from excel_person order by id</select>");

        // Rows x,1 and x,2 collide on name. Status 500 and the empty table afterwards show the
        // first row's insert was undone along with the second.
        assertThat(importSheet(List.of(List.of("名称", "年龄"), List.of("x", 1), List.of("x", 2))).get("status")).isEqualTo(500);
        // findAll on an empty table answers an empty list, not null.
        assertThat(data("/select/findAll", "{'flag':'excel.all'}")).isEqualTo(List.of());

        // With distinct names, data holds one entry per data row, keyed "1" and "2" for the two
        // rows.
        assertThat((Map<String, Object>) importSheet(List.of(List.of("名称", "年龄"), List.of("x", 1), List.of("y", 2))).get("data")).containsOnlyKeys("1", "2");
        assertThat(data("/select/findAll", "{'flag':'excel.all'}")).isEqualTo(List.of(Map.of("name", "x", "age", 1), Map.of("name", "y", "age", 2)));

        // a column beyond the mappings is skipped
        assertThat((Map<String, Object>) importSheet(List.of(List.of("名称", "年龄", "备注"), List.of("z", 3, "note"))).get("data")).containsOnlyKeys("1");
        // contains rather than equality, because x and y from the previous import are still in the
        // table.
        assertThat((List<Object>) data("/select/findAll", "{'flag':'excel.all'}")).contains(Map.of("name", "z", "age", 3));
    }
}
