/*
 * Holds Jackson deserializers. The nested one takes a JSON token's text, parses it with
 * DateUtils.parseMatches and converts the result to java.util.Date with
 * DateUtils.localDateTimeToDate.
 */
package cn.bradevik.mybatis.plush.server.core.databind;

import cn.bradevik.mybatis.plush.server.util.date.DateUtils;

import com.fasterxml.jackson.core.JacksonException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.util.Date;

public class ProjectJsonDeserializer {

    public static class UtilDateJsonDeSerializer extends JsonDeserializer<Date> {

        @Override
        public Date deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JacksonException {
            // getText reads the current token as text, so the value is parsed from its string
            // form.
            return DateUtils.localDateTimeToDate(DateUtils.parseMatches(p.getText()));
        }
    }
}
