/*
 * Holds Jackson serializers that write date values as strings in the project's formats from
 * DateUtils. Timestamp and java.util.Date are written with date and time. java.sql.Date is written
 * as a date only.
 */
package cn.bradevik.mybatis.plush.server.core.databind;

import cn.bradevik.mybatis.plush.server.util.date.DateUtils;
import cn.bradevik.mybatis.plush.server.util.date.enumeration.DateFromatEnum;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.Date;

/**
 * 数据库的时间类型按项目的时间格式输出
 */
public class ProjectJsonSerializer {

    public static class TimestampJsonSerializer extends JsonSerializer<Timestamp> {

        @Override
        public void serialize(Timestamp value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
            // toLocalDateTime reads the timestamp in the JVM default time zone, so the text is
            // local wall-clock time.
            gen.writeString(DateUtils.format(value.toLocalDateTime(), DateFromatEnum.YYYY_MM_DD_HH_MM_SS));
        }
    }

    public static class SqlDateJsonSerializer extends JsonSerializer<java.sql.Date> {

        @Override
        public void serialize(java.sql.Date value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
            // Only the date part is written, so a date column holding 2022-03-04 comes out as
            // "2022-03-04".
            gen.writeString(DateUtils.format(value.toLocalDate(), DateFromatEnum.YYYY_MM_DD));
        }
    }

    public static class UtilDateJsonSerializer extends JsonSerializer<Date> {

        @Override
        public void serialize(Date value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
            // java.util.Date has no direct local conversion, so it goes through epoch milliseconds
            // and DateUtils.milli2LocalDateTime.
            gen.writeString(DateUtils.format(DateUtils.milli2LocalDateTime(value.getTime()), DateFromatEnum.YYYY_MM_DD_HH_MM_SS));
        }
    }
}
