/*
 * Stores, deletes and zips files under one local base directory. The constructor turns the
 * configured location into a directory string. A classpath: location is resolved to an existing
 * resource or beside the running jar or classes folder, and a file: location has its prefix
 * stripped. The first call to getLocalFileDirectorPath turns that string into a cached Path and
 * creates the directory. Uploads are written under date subfolders and return a path relative to
 * the base. Delete and download take such relative paths back through resolveLocalFile, which
 * refuses any that leave the base.
 */
package cn.bradevik.mybatis.plush.server.controller;

import cn.bradevik.mybatis.plush.server.core.exception.GlobalSystemException;
import cn.bradevik.mybatis.plush.server.core.properties.ProjectProperties;
import cn.bradevik.mybatis.plush.server.vo.DownloadFile;

import com.alibaba.fastjson2.util.DateUtils;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.Objects;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.util.UriUtils;

@Api(tags = "文件操作")
@RestController
@RequestMapping("operation/file")
public class OperationFileController {

    private static final Logger log = LoggerFactory.getLogger(OperationFileController.class);

    private String localFileDirector;
    private Path localFileDirectorPath;

    public OperationFileController(ResourceLoader resourceLoader, ProjectProperties projectProperties) {
        String filePath = projectProperties.getLocationFilePath();
        // CLASSPATH_URL_PREFIX is "classpath:". For "classpath:files" index is 10, and for
        // "classpath:/files" it is 11, so substring(index) gives "files" either way.
        if (filePath.startsWith(ResourceLoader.CLASSPATH_URL_PREFIX)) {
            int index = filePath.startsWith(ResourceLoader.CLASSPATH_URL_PREFIX + "/") ?
                    ResourceLoader.CLASSPATH_URL_PREFIX.length() + 1 : ResourceLoader.CLASSPATH_URL_PREFIX.length();
            Path workPath = null;
            try {
                Resource resource = resourceLoader.getResource(filePath);
                // An existing classpath resource is used by its absolute file path. A missing one
                // is placed under the directory that holds the jar or classes folder.
                if (resource.exists()) {
                    filePath = resource.getFile().getAbsolutePath();
                } else {
                    workPath = getWorkPath(resourceLoader);
                    filePath = workPath.resolve(filePath.substring(index)).toString();
                }
            } catch (Exception e) {
                // getResource or getFile can throw before workPath is set, for example for a
                // resource inside a jar that has no file form. So the fallback computes workPath
                // if it is still null.
                log.warn("init location file director fail: {}", e.getMessage());
                try {
                    if (Objects.isNull(workPath)) {
                        workPath = getWorkPath(resourceLoader);
                    }
                    log.info(workPath.toString());
                    filePath = workPath.resolve(filePath.substring(index)).toString();
                } catch (Exception ex) {
                    // If even the work path can't be found, construction fails and the controller
                    // bean is not created.
                    throw new GlobalSystemException(ex);
                }
            }
        } else if (filePath.startsWith("file:")) {
            // A file: location is used as a plain path, and any other value is taken as a path as
            // it stands.
            filePath = filePath.substring("file:".length());
        }
        localFileDirector = filePath;
    }

    /**
     * Finds the directory containing the classpath root. For a jar:file: URL, the text between
     * that prefix and the first "!" is the jar's path, and the jar's parent directory is returned.
     * For a file: URL, the parent of the classes directory is returned. Any other scheme fails.
     */
    private Path getWorkPath(ResourceLoader resourceLoader) {
        Resource classPathResource = resourceLoader.getResource(ResourceLoader.CLASSPATH_URL_PREFIX);
        try {
            URL url = classPathResource.getURL();
            String urlStr = url.toString();
            if (urlStr.startsWith("jar:file:")) {
                return Paths.get(urlStr.substring("jar:file:".length(), urlStr.indexOf("!"))).getParent();
            } else if (urlStr.startsWith("file:")) {
                return Paths.get(url.toURI()).getParent();
            }
        } catch (Exception e) {
            throw new GlobalSystemException(e);
        }
        throw new GlobalSystemException("analysis classpath error");
    }

    /**
     * Synchronized so that concurrent first calls build the Path only once. A failure to create
     * the directory is only logged; later writes then fail on their own.
     */
    private synchronized Path getLocalFileDirectorPath() {
        if (Objects.nonNull(localFileDirectorPath)) {
            return localFileDirectorPath;
        }
        localFileDirectorPath = Paths.get(localFileDirector);
        if (Files.notExists(localFileDirectorPath)) {
            try {
                Files.createDirectories(localFileDirectorPath);
            } catch (Exception e) {
                log.warn("create location file director fail: {}", e.getMessage());
            }
        }
        // The string is cleared once the Path is cached. Later calls return early with the cached
        // Path and never read it.
        localFileDirector = null;
        return localFileDirectorPath;
    }

    // resolves a relative path and rejects anything outside the local file directory
    Path resolveLocalFile(String path) {
        // Both sides are absolute and normalized, so ".." segments collapse before the check. With
        // base /data, "a/../b" becomes /data/b and is allowed, while "../etc" becomes /etc and is
        // rejected. An absolute input replaces the base on resolve and is caught the same way.
        // Path.startsWith compares whole name elements, so /data2 is not inside /data.
        Path base = getLocalFileDirectorPath().toAbsolutePath().normalize();
        Path target = base.resolve(path).normalize();
        if (!target.startsWith(base)) {
            throw new GlobalSystemException("illegal file path");
        }
        return target;
    }

    @ApiOperation("上传文件")
    @PostMapping("upload")
    public String upload(@RequestPart MultipartFile file) throws IOException {
        String fileName = file.getOriginalFilename();
        String fileExtension = StringUtils.getFilenameExtension(fileName);
        // Only the extension of the client's file name is kept. The stored name is a random UUID,
        // so uploads with the same original name don't clash.
        fileName = UUID.randomUUID() + "." + fileExtension;
        // Files are grouped into year/month/day subfolders under the base directory.
        String timePath = DateUtils.format(LocalDate.now(), "yyyy/MM/dd");
        Path directories = getLocalFileDirectorPath().resolve(timePath);
        if (Files.notExists(directories)) {
            Files.createDirectories(directories);
        }
        try (InputStream inputStream = file.getInputStream()) {
            // Files.copy without options fails if the target already exists instead of overwriting
            // it.
            Files.copy(inputStream, directories.resolve(fileName));
        }
        // Returns the path relative to the base, in the form yyyy/MM/dd/<uuid>.<ext>. This is the
        // form delFile and download take back.
        return Paths.get(timePath).resolve(fileName).toString();
    }

    @ApiOperation("删除文件")
    @GetMapping("delFile")
    public void delFile(String path) throws IOException {
        Path targetFile = resolveLocalFile(path);
        // A missing file is not an error; the call just returns.
        Files.deleteIfExists(targetFile);
    }

    @ApiOperation("下载文件")
    @PostMapping("download")
    public void download(@RequestBody DownloadFile downloadFile, HttpServletResponse response) {
        String zipName = downloadFile.getZipName();
        if (org.apache.commons.lang3.StringUtils.isBlank(zipName)) {
            throw new GlobalSystemException("设置压缩包名称");
        }
        if (CollectionUtils.isEmpty(downloadFile.getFileDetail())) {
            throw new GlobalSystemException("请选择下载的文件");
        }
        // Headers are set before the output stream is opened, because they can't change once the
        // body starts. The zip name is percent-encoded as UTF-8 in filename* so that non-ASCII
        // names survive.
        response.addHeader("Content-disposition", "attachment; filename*=utf-8'zh_cn'" + UriUtils.encode(zipName, StandardCharsets.UTF_8));
        response.addHeader("Content-Type", "application/octet-stream");
        try (ZipOutputStream zipOutputStream = new ZipOutputStream(response.getOutputStream())) {
            // Each map entry becomes one zip entry. The key is the name inside the archive, and
            // the value is a path relative to the base, checked by resolveLocalFile.
            downloadFile.getFileDetail().forEach((fName, fPath) -> {
                try {
                    ZipEntry zipEntry = new ZipEntry(fName);
                    zipOutputStream.putNextEntry(zipEntry);
                    // The whole file is read into memory before it is written, so each file costs
                    // its full size in heap.
                    byte[] bytes = Files.readAllBytes(resolveLocalFile(fPath));
                    zipOutputStream.write(bytes);
                    zipOutputStream.closeEntry();
                } catch (Exception e) {
                    // The lambda can't throw checked exceptions, so failures are wrapped here and
                    // then wrapped again by the outer catch.
                    throw new GlobalSystemException(e);
                }
            });
        } catch (Exception e) {
            throw new GlobalSystemException(e);
        }
    }
}
