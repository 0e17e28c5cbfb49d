/*
 * Groups assorted demonstration endpoints under "test": a server-sent-events stream produced on a
 * background pool thread, a path-variable echo, two multipart upload handlers that only log what
 * they receive, and a file download that streams a local file to the response. The SSE handler
 * returns its emitter at once while the ThreadPoolTaskExecutor task keeps sending into it. The
 * download uses OperationFileController to turn the requested path into a local file.
 */
package cn.bradevik.mybatis.plush.server.controller;

import cn.bradevik.mybatis.plush.server.util.date.DateUtils;
import cn.bradevik.mybatis.plush.server.util.date.enumeration.DateFromatEnum;

import com.alibaba.fastjson2.JSON;

import io.swagger.annotations.Api;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import lombok.Data;
import lombok.experimental.Accessors;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;
import org.springframework.web.util.UriUtils;

@Api(tags = "各种各样的接口")
@RestController
@RequestMapping("test")
public class TestController {

    private static final Logger log = LoggerFactory.getLogger(TestController.class);

    @Autowired
    private ThreadPoolTaskExecutor threadPoolTaskExecutor;
    @Autowired
    private OperationFileController operationFileController;
    @PostMapping("sse")
    public SseEmitter sse(@RequestBody(required = false) Map<String, String> body) {
        // The body is optional, so a missing one becomes an empty map. The task later writes
        // "time" into this same map before every event.
        Map<String, String> params = Objects.isNull(body) ? new HashMap<>() : body;
        // The emitter times out after 20 seconds. At one event per second, the default of 10
        // events finishes well inside that, while counts above about 20 run past it.
        SseEmitter sseEmitter = new SseEmitter(TimeUnit.SECONDS.toMillis(20L));
        threadPoolTaskExecutor.execute(() -> {
            int num = Integer.parseInt(params.getOrDefault("num", "10"));
            // counter counts down from num to decide when to complete, while id counts up so the
            // events carry ids 1, 2, ..., num.
            AtomicInteger counter = new AtomicInteger(num);
            AtomicInteger id = new AtomicInteger(0);
            // With zero or a negative count the loop body never runs, so the emitter is completed
            // here; otherwise the client would wait until the timeout.
            if (num <= 0) {
                sseEmitter.complete();
            }
            for (int i=0; i<num; i++){
                try {
                    params.put("time", DateUtils.nowTime(DateFromatEnum.YYYY_MM_DD_HH_MM_SS));
                    int idN = id.incrementAndGet();
                    SseEmitter.SseEventBuilder sseEventBuilder = SseEmitter.event()
                            .id(String.valueOf(idN))
                            .data(JSON.toJSONBytes(params), MediaType.APPLICATION_JSON)
                            .comment("---END---");

                    sseEmitter.send(sseEventBuilder);
                    log.info("send:{}", idN);
                    TimeUnit.SECONDS.sleep(1);
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                    // 客户端已断开等失败后不再发送
                    sseEmitter.completeWithError(e);
                    break;
                } finally {
                    // The finally block runs after every attempt, so with num 3 the counter goes
                    // 3, 2, 1, 0 and complete is called right after the third event.
                    if (counter.decrementAndGet() == 0) {
                        sseEmitter.complete();
                    }
                }
            }
        });

        return sseEmitter;
    }

    @GetMapping("pa/{id}")
    public String get(@PathVariable String id){
        log.info("get...{}", id);
        return "hello："+id;
    }
    @PostMapping("up1")
    public void uploadFile(@RequestPart MultipartFile file){
        log.info("...");
    }

    @PostMapping(value = "upload", consumes = MediaType.MULTIPART_FORM_DATA_VALUE, produces = MediaType.MULTIPART_FORM_DATA_VALUE)
    public void uploadFile(UploadVo uploadVo){
        log.info("{}", uploadVo);
    }

    @GetMapping("download")
    public void download(HttpServletResponse response, String filePath) throws IOException {
        // Only the part after the last slash becomes the download name, so "docs/a/report.pdf"
        // gives "report.pdf".
        String fileName = filePath.substring(filePath.lastIndexOf("/")+1);
        // The filename* form with percent-encoded UTF-8 lets clients show non-ASCII file names
        // correctly.
        response.addHeader("Content-disposition", "attachment; filename*=utf-8'zh_cn'" + UriUtils.encode(fileName, StandardCharsets.UTF_8));
        response.addHeader("Content-Type", "application/octet-stream");
        // Try-with-resources closes only the file stream; the response output stream is left to
        // the servlet container.
        try (InputStream inputStream = Files.newInputStream(operationFileController.resolveLocalFile(filePath))) {
            IOUtils.copy(inputStream, response.getOutputStream());
        }
    }


    @Data
    @Accessors(chain = true)
    public static class UploadVo {
        private List<String> ids;
        private String userName;
        private MultipartFile file;
        private List<MultipartFile> files;

        @Override
        public String toString() {
            return "UploadVo{" +
                    "ids=" + ids +
                    ", userName='" + userName + '\'' +
                    ", file=" + file.getSize() +
                    ", files=" + files.stream().map(MultipartFile::getSize).collect(Collectors.toList()) +
                    '}';
        }
    }
}
