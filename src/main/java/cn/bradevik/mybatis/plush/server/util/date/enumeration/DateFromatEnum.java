/*
 * Defines a fixed set of java.time formatters, one per date or time pattern, so callers fetch a
 * prebuilt DateTimeFormatter by constant instead of compiling a pattern each time. Each constant
 * builds its formatter once, when the enum is initialized. getFormatter hands it out, and
 * setFormatter replaces it for every user of that constant, because enum constants are single
 * shared instances.
 */
package cn.bradevik.mybatis.plush.server.util.date.enumeration;

import java.time.format.DateTimeFormatter;

/**
 * @Description: 时间格式的枚举类
 */
public enum DateFromatEnum {
    /**
     * yyyy格式
     */
    YYYY(DateTimeFormatter.ofPattern("yyyy")),
    /**
     * yyyy-MM格式
     */
    YYYY_MM(DateTimeFormatter.ofPattern("yyyy-MM")),
    /**
     * Slash-separated and compact variants of the year-month pattern; the compact one prints six
     * digits with no separator.
     */
    YYYY_MM_1(DateTimeFormatter.ofPattern("yyyy/MM")),
    YYYY_MM_2(DateTimeFormatter.ofPattern("yyyyMM")),
    /**
     * yyyy-MM-dd格式
     */
    YYYY_MM_DD(DateTimeFormatter.ofPattern("yyyy-MM-dd")),
    YYYY_MM_DD_1(DateTimeFormatter.ofPattern("yyyy/MM/dd")),
    YYYY_MM_DD_2(DateTimeFormatter.ofPattern("yyyyMMdd")),
    YYYY_MM_DD_3(DateTimeFormatter.ofPattern("yyyy.MM.dd")),
    /**
     * HH:mm:ss格式
     */
    HH_MM_SS(DateTimeFormatter.ofPattern("HH:mm:ss")),
    /**
     * Uses "/" between hour, minute and second; 9:05:07 prints as "09/05/07".
     */
    HH_MM_SS_1(DateTimeFormatter.ofPattern("HH/mm/ss")),
    HH_MM_SS_2(DateTimeFormatter.ofPattern("HHmmss")),
    /**
     * yyyy-MM-dd HH格式
     */
    YYYY_MM_DD_HH(DateTimeFormatter.ofPattern("yyyy-MM-dd HH")),
    YYYY_MM_DD_HH_1(DateTimeFormatter.ofPattern("yyyy/MM/dd HH")),
    YYYY_MM_DD_HH_2(DateTimeFormatter.ofPattern("yyyyMMdd HH")),
    /**
     * yyyy-MM-dd HH:mm格式
     */
    YYYY_MM_DD_HH_MM(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")),
    /**
     * Unlike YYYY_MM_DD_HH_MM, this variant also separates hour and minute with "/", so its text
     * differs in the time part as well.
     */
    YYYY_MM_DD_HH_MM_1(DateTimeFormatter.ofPattern("yyyy/MM/dd HH/mm")),
    YYYY_MM_DD_HH_MM_2(DateTimeFormatter.ofPattern("yyyyMMdd HHmm")),
    /**
     * yyyy-MM-dd HH:mm:ss格式
     */
    YYYY_MM_DD_HH_MM_SS(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")),
    YYYY_MM_DD_HH_MM_SS_1(DateTimeFormatter.ofPattern("yyyy/MM/dd HH/mm/ss")),
    YYYY_MM_DD_HH_MM_SS_2(DateTimeFormatter.ofPattern("yyyyMMdd HHmmss")),
    /**
     * No space between date and time, so the output is fourteen digits in a row.
     */
    YYYY_MM_DD_HH_MM_SS_3(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")),
    YYYY_MM_DD_HH_MM_SS_4(DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss")),
    /**
     * yyyy-MM-dd HH:mm:ss,SSS格式
     */
    YYYY_MM_DD_HH_MM_SS_SSS(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss,SSS")),
    /**
     * 不带时区的时间
     */
    UUUU_MM_DD_T_HH_MM_SS(DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSS")),

    /**
     * The 'Z' is quoted, so it is printed and parsed as a literal letter; no offset or zone is
     * read or written.
     */
    UUUU_MM_DD_T_HH_MM_SS_Z(DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSS'Z'")),

    /**
     * Same pattern string as UUUU_MM_DD_T_HH_MM_SS, so the two constants format and parse
     * identically.
     */
    UUUU_MM_DD_T_HH_MM_SS_SSS(DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSS")),

    /**
     * Uses "uuuu" like the other ISO-style constants, but has no fraction of a second.
     */
    YYYY_MM_DD_T_HH_MM_SS(DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss")),

    /**
     * 固定的00分00秒
     */
    YYYY_MM_DD_HH_00_00(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:00:00")),

    /**
     * 固定的59分59秒
     */
    YYYY_MM_DD_HH_59_59(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:59:59"));


    /**
     * Enums are serialized by name only, so the formatter is never written out; on deserialization
     * the existing constant, with its current formatter, is returned.
     */
    private transient DateTimeFormatter formatter;

    /**
     * 枚举类的构造方法
     */
    DateFromatEnum(DateTimeFormatter formatter) {
        this.formatter = formatter;
    }

    /**
     * @return 返回对应的日期格式模板器
     */
    public DateTimeFormatter getFormatter() {
        return formatter;
    }

    /**
     * Replaces the formatter for this constant everywhere in the JVM, not just for the caller.
     */
    public void setFormatter(DateTimeFormatter formatter) {
        this.formatter = formatter;
    }
}
