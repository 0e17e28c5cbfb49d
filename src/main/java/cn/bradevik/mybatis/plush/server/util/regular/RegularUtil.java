/*
 * Holds precompiled date and time patterns and a whole-string match helper. Pattern instances are
 * immutable and can be shared, so each is compiled once here rather than on every call.
 */
package cn.bradevik.mybatis.plush.server.util.regular;

import java.util.Objects;
import java.util.regex.Pattern;

/**
 * 正则工具类
 */
public final class RegularUtil {

    /**
     * yyyy
     */
    public static final Pattern PATTERN_TIME_YYYY = Pattern.compile("\\d{4}");

    /**
     * yyyy-MM
     */
    public static final Pattern PATTERN_TIME_YYYY_MM = Pattern.compile("\\d{4}-\\d{2}");

    /**
     * yyyy-MM-dd
     */
    public static final Pattern PATTERN_TIME_YYYY_MM_DD = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");

    /**
     * uuuu-MM-dd'T'HH:mm:ss.SSS
     */
    public static final Pattern PATTERN_TIME_UUUU_MM_DD_T_HH_MM_SS = Pattern.compile("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}\\.\\d{3}");

    /**
     * uuuu-MM-dd'T'HH:mm:ss.SSS'Z'
     */
    public static final Pattern PATTERN_TIME_UUUU_MM_DD_T_HH_MM_SS_Z = Pattern.compile("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}\\.\\d{3}Z");

    /**
     * 内容是否完全匹配正则
     */
    public static boolean matches(String text, Pattern pattern) {
        // Null text gives false instead of throwing. matches() needs the whole text to fit, so
        // "2020-01-02x" fails PATTERN_TIME_YYYY_MM_DD, while find() would accept it.
        return Objects.nonNull(text) && pattern.matcher(text).matches();
    }
}
