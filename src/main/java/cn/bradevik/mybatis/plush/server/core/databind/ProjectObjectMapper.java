/*
 * Provides one shared, preconfigured Jackson mapper through OBJECT_MAPPER. The constructor is
 * private, so that constant is the only instance. A static block runs once when the class loads.
 * It registers a JavaTimeModule carrying the project's date and time formats, and turns off
 * failure on unknown properties.
 */
package cn.bradevik.mybatis.plush.server.core.databind;

import cn.bradevik.mybatis.plush.server.util.date.enumeration.DateFromatEnum;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateDeserializer;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateTimeDeserializer;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalTimeDeserializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateSerializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateTimeSerializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalTimeSerializer;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 项目统一的 ObjectMapper，配置日期时间类型的序列化与反序列化格式
 *
 */
public class ProjectObjectMapper extends ObjectMapper {

    private static final Logger log = LoggerFactory.getLogger(ProjectObjectMapper.class);

    private ProjectObjectMapper() {

    }

    /**
     * This is declared above the static block, so it is already assigned when the block configures
     * it, since static initializers run in textual order.
     */
    public static final ObjectMapper OBJECT_MAPPER = new ProjectObjectMapper();

    static {
        JavaTimeModule timeModule = new JavaTimeModule();
        // 数据库类型与项目其他类型统一
        timeModule.addSerializer(Timestamp.class, new ProjectJsonSerializer.TimestampJsonSerializer());
        // Timestamp, java.sql.Date and java.util.Date each get their own serializer, and Jackson
        // matches the exact class before superclasses. So a Timestamp value, though it is a
        // java.util.Date, uses the Timestamp serializer.
        timeModule.addSerializer(Date.class, new ProjectJsonSerializer.SqlDateJsonSerializer());
        timeModule.addSerializer(java.util.Date.class, new ProjectJsonSerializer.UtilDateJsonSerializer());
        timeModule.addSerializer(LocalDateTime.class, new LocalDateTimeSerializer(DateFromatEnum.YYYY_MM_DD_HH_MM_SS.getFormatter()));
        timeModule.addSerializer(LocalDate.class, new LocalDateSerializer(DateFromatEnum.YYYY_MM_DD.getFormatter()));
        timeModule.addSerializer(LocalTime.class, new LocalTimeSerializer(DateFromatEnum.HH_MM_SS.getFormatter()));
        // Only java.util.Date gets a custom deserializer, so Timestamp and java.sql.Date are read
        // by Jackson's defaults.
        timeModule.addDeserializer(java.util.Date.class, new ProjectJsonDeserializer.UtilDateJsonDeSerializer());
        timeModule.addDeserializer(LocalDateTime.class, new LocalDateTimeDeserializer(DateFromatEnum.YYYY_MM_DD_HH_MM_SS.getFormatter()));
        timeModule.addDeserializer(LocalDate.class, new LocalDateDeserializer(DateFromatEnum.YYYY_MM_DD.getFormatter()));
        timeModule.addDeserializer(LocalTime.class, new LocalTimeDeserializer(DateFromatEnum.HH_MM_SS.getFormatter()));
        // The local types use the DateFromatEnum formatters in both directions, so a value written
        // by this mapper reads back with the same pattern.
        OBJECT_MAPPER.registerModule(timeModule);
        // 设置反序列化时候忽略不存在属性的异常
        OBJECT_MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }


}
