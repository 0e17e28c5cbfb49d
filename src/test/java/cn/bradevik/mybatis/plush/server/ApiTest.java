/*
 * Base for the HTTP tests. Before Spring starts, a static block rebuilds target/test-data and
 * loads the template schema into a fresh SQLite file that becomes the default source. Helpers then
 * write SQL and templates directly over JDBC and post JSON to the running server. The static block
 * runs once per test JVM, so tables and templates added by one test stay in place for later ones.
 */
package cn.bradevik.mybatis.plush.server;

import cn.bradevik.MybatisPlushApplication;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.util.FileSystemUtils;

/**
 * Starts the application on a random port with a fresh SQLite template database (the default
 * source) and a second SQLite source, and calls it over HTTP with plain JSON.
 */
@SpringBootTest(classes = MybatisPlushApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "spring.datasource.url=jdbc:sqlite:target/test-data/template.db",
        "datasource.config.second.driver-class-name=cn.bradevik.mybatis.plush.server.core.datasource.sqlite.SqliteDriver",
        "datasource.config.second.url=jdbc:sqlite:target/test-data/second.db",
        "project.location-file-path=file:target/test-data/files",
        "swagger.swagger-properties-config.boot.enable=true",
        "swagger.swagger-properties-config.boot.title=boot",
        "swagger.swagger-properties-config.boot.base-package=org.springframework.boot"})
public abstract class ApiTest {

    // Same file as spring.datasource.url above, so rows written through this url are what the
    // application reads from its default source.
    protected static final String TEMPLATE_DB = "jdbc:sqlite:target/test-data/template.db";

    // JDBC url of the second source, matching datasource.config.second.url, for tests that write
    // to it directly.
    protected static final String SECOND_DB = "jdbc:sqlite:target/test-data/second.db";

    static {
        // Runs when the class loads, before the Spring context opens the database, so the schema
        // exists when the application starts.
        try {
            Path dir = Paths.get("target/test-data");
            // Deletes databases and stored files from an earlier run, so each run starts empty.
            FileSystemUtils.deleteRecursively(dir);
            Files.createDirectories(dir);
            String schema = new String(Files.readAllBytes(Paths.get("src/main/resources/db/template-schema.sql")), StandardCharsets.UTF_8);
            // Statements are split on ';', so the schema file must not hold a ';' inside a
            // statement or literal; the empty piece after the last ';' is skipped by sql.
            sql(TEMPLATE_DB, schema.split(";"));
        } catch (Exception e) {
            // Any failure aborts class initialisation, so every subclass fails instead of running
            // against a half-built database.
            throw new IllegalStateException(e);
        }
    }

    @Autowired
    protected TestRestTemplate rest;

    @LocalServerPort
    protected int port;

    /** runs statements on a database of the tests' own */
    protected static void sql(String url, String... statements) throws SQLException {
        // A new connection per call, closed afterwards. JDBC autocommit is on by default, so each
        // statement is committed before the application reads it.
        try (Connection connection = DriverManager.getConnection(url); Statement statement = connection.createStatement()) {
            for (String s : statements) {
                // Skips whitespace-only fragments, such as the trailing text after the schema's
                // last ';'.
                if (!s.isBlank()) {
                    statement.execute(s);
                }
            }
        }
    }

    /** stores a template in the template database */
    protected static void template(String id, String xml) throws SQLException {
        try (Connection connection = DriverManager.getConnection(TEMPLATE_DB);
             PreparedStatement statement = connection.prepareStatement("replace into sql_template(id, xml) values(?, ?)")) {
            statement.setString(1, id);
            statement.setString(2, xml);
            statement.executeUpdate();
        }
    }

    /** JSON written with single quotes */
    protected static String json(String text) {
        // Swaps every single quote for a double quote, so values written this way cannot contain
        // an apostrophe.
        return text.replace('\'', '"');
    }

    protected static HttpHeaders plain(MediaType mediaType) {
        HttpHeaders headers = new HttpHeaders();
        // RequestProxyTest sends an encrypted body only when this header is absent, so its
        // presence marks the body as plain.
        headers.set("Attempt-Decry-Encry", "1");
        headers.setContentType(mediaType);
        return headers;
    }

    /** posts plain JSON and answers the parsed body: a Response, or the error attributes */
    protected Map<String, Object> post(String path, String body) {
        // Answers a raw Map because failures come back as Spring's error attributes rather than a
        // Response. The relative path is resolved by TestRestTemplate against the random port.
        return rest.postForObject(path, new HttpEntity<>(json(body), plain(MediaType.APPLICATION_JSON)), Map.class);
    }

    protected Object data(String path, String body) {
        Map<String, Object> response = post(path, body);
        // Any code other than 200 fails the test, with the whole answer as the AssertionError
        // message.
        if (!Integer.valueOf(200).equals(response.get("code"))) {
            throw new AssertionError(String.valueOf(response));
        }
        return response.get("data");
    }

    protected Object message(String path, String body) {
        // message is a key of the error attributes only; a successful Response has msg instead, so
        // this gives null on success.
        return post(path, body).get("message");
    }
}
