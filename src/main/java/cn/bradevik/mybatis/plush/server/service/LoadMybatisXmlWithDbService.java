/*
 * Loads MyBatis mapper XML fragments stored in database rows into the running MyBatis
 * Configuration. Rows are fetched through SqlOperationService with the default.selectXml and
 * default.selectAllXml flags. Each fragment is wrapped in a mapper document, and its namespace is
 * the part of the id before the first dot. The document is parsed with XMLMapperBuilder, using the
 * id as its resource name. loadAllXml runs once the application is ready and logs failures row by
 * row, so one bad fragment does not stop the rest; loadXmlById reloads a single id and lets
 * failures propagate.
 */
package cn.bradevik.mybatis.plush.server.service;

import cn.bradevik.mybatis.plush.server.core.analysis.SqlMethod;
import cn.bradevik.mybatis.plush.server.core.exception.GlobalSystemException;
import cn.bradevik.mybatis.plush.server.core.mybatis.xml.LoadXmlHandler;
import cn.bradevik.mybatis.plush.server.vo.Params;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.apache.ibatis.builder.xml.XMLMapperBuilder;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.session.Configuration;
import org.mybatis.spring.SqlSessionTemplate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

/**
 * 从数据库模板加载xml
 */
@Service
public class LoadMybatisXmlWithDbService implements LoadXmlHandler {

    private static final Logger log = LoggerFactory.getLogger(LoadMybatisXmlWithDbService.class);

    /**
     * The first %s receives the namespace and the second receives the stored XML as is. Because
     * the stored text is an argument and not part of the format, a % inside it is not interpreted.
     */
    private final static String template = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
            "<!DOCTYPE mapper PUBLIC \"-//mybatis.org//DTD Mapper 3.0//EN\" \"http://mybatis.org/dtd/mybatis-3-mapper.dtd\">\n" +
            "<mapper namespace=\"%s\">\n" +
            "%s" +
            "</mapper>";
    @Autowired
    private SqlOperationService sqlOperationService;

    @Autowired
    private SqlSessionTemplate sqlSessionTemplate;

    @Override
    public void loadXmlById(String id) {
        HashMap<String, Object> query = new HashMap<>(2);
        query.put("id", id);

        Params params = new Params();
        params.setFlag("default.selectXml");
        params.setParams(query);

        // The row must carry the fragment under the key "xml". The same id is then used by loadXml
        // for both the namespace and the resource name.
        Map<String, String> detail = (Map<String, String>) sqlOperationService.run(params, SqlMethod.findOne);
        loadXml(id,detail.get("xml"));
    }

    @EventListener(ApplicationReadyEvent.class)
    public void loadAllXml() {
        Params params = new Params();
        params.setFlag("default.selectAllXml");
        List<Map<String, String>> details = (List<Map<String, String>>) sqlOperationService.run(params, SqlMethod.findAll);
        details.forEach(detail->{
            try {
                loadXml(detail.get("id"), detail.get("xml"));
            } catch (Exception e) {
                // Only the exception message is logged, not the stack trace, and the loop goes on
                // to the next row.
                log.error("load xml [{}] fail:{}", detail.get("id"),e.getMessage());
            }
        });
    }

    private void loadXml(String id,String xml){
        // For id "user.list" the namespace is "user". An id without a dot uses the whole id as
        // namespace.
        String namespace = id.split("\\.")[0];
        byte[] xmlBytes = String.format(template,namespace,xml).getBytes(StandardCharsets.UTF_8);
        try(InputStream inputStream = new ByteArrayInputStream(xmlBytes)){
            Configuration configuration = sqlSessionTemplate.getConfiguration();
            XMLMapperBuilder xmlMapperBuilder = new XMLMapperBuilder(inputStream, configuration, id, configuration.getSqlFragments(), namespace);
            // Configuration keeps track of loaded resources and statement ids. On reload, the id
            // is dropped from loadedResources, and the mappedStatements entry keyed by that same
            // id is removed. Both fields are read by reflection with forced access before parse
            // runs again.
            if (configuration.isResourceLoaded(id)) {
                //移除已经存在的元素
                Set<String> loadedResources = (Set<String>) FieldUtils.readField(configuration, "loadedResources", true);
                loadedResources.remove(id);
                Map<String, MappedStatement> mappedStatements = (Map<String, MappedStatement>) FieldUtils.readField(configuration, "mappedStatements", true);
                mappedStatements.remove(id);
            }

            xmlMapperBuilder.parse();
        }catch (Exception e){
            // Reflection, XML and parse failures all reach the caller as GlobalSystemException.
            throw new GlobalSystemException(e.getMessage(),e);
        }
    }
}
