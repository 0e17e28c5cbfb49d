/*
 * Static helpers for java.time values: formatting and parsing through DateFromatEnum or raw
 * patterns, conversion to and from Date and epoch values, and day, week, month, year and hour
 * boundaries. parseMatches picks a DateFromatEnum by testing RegularUtil patterns and hands off to
 * parse. parse widens partial dates to a LocalDateTime at midnight. Conversions to Date and from
 * epoch millis use the system zone, while getTimeStamp(LocalDateTime, boolean) uses the fixed +8
 * ZONE_OFFSET.
 */
package cn.bradevik.mybatis.plush.server.util.date;

import cn.bradevik.mybatis.plush.server.util.date.enumeration.DateAddEnum;
import cn.bradevik.mybatis.plush.server.util.date.enumeration.DateFromatEnum;
import cn.bradevik.mybatis.plush.server.util.regular.RegularUtil;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.Year;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * <p>
 * Description: 时间工具类
 * </p>
 *
 */
public final class DateUtils {

    /**
     * 时间偏移量-东8区
     */
    public static final ZoneOffset ZONE_OFFSET = ZoneOffset.of("+8");

    /**
     * 星期
     */
    private static final String[] WEEKS = {"", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六", "星期日"};

    /**
     * 当前时间
     *
     * @param dateFromatEnum 日期格式
     * @return String
     */
    public static String nowTime(DateFromatEnum dateFromatEnum) {
        // Reads the system clock in the default zone, not ZONE_OFFSET.
        return format(LocalDateTime.now(), dateFromatEnum);
    }

    public static LocalDateTime dateToLocalDateTime(final Date date) {
        final Instant instant = date.toInstant();
        // Uses the system zone, so the same Date gives different wall times on hosts in different
        // zones.
        return LocalDateTime.ofInstant(instant, ZoneId.systemDefault());
    }

    public static Date localDateTimeToDate(final LocalDateTime localDateTime) {
        final ZonedDateTime zonedDateTime = localDateTime.atZone(ZoneId.systemDefault());
        return Date.from(zonedDateTime.toInstant());
    }

    /**
     * 时间转换成指定类型
     *
     * @param localDateTime  时间
     * @param dateFromatEnum 日期格式
     * @return String
     */
    public static String format(final LocalDateTime localDateTime, final DateFromatEnum dateFromatEnum) {
        return localDateTime.format(dateFromatEnum.getFormatter());
    }

    /**
     * 时间转换成指定类型
     *
     * @param localDateTime 时间
     * @param pattern       日期转换类型
     * @return String
     */
    public static String format(final LocalDateTime localDateTime, final String pattern) {
        // Builds a new formatter each call; an invalid pattern throws IllegalArgumentException.
        return localDateTime.format(DateTimeFormatter.ofPattern(pattern));
    }

    /**
     * 时间转换成指定类型
     *
     * @param localDate 时间
     * @param pattern   日期转换类型
     * @return String
     */
    public static String format(final LocalDate localDate, final String pattern) {
        return localDate.format(DateTimeFormatter.ofPattern(pattern));
    }

    /**
     * 时间转换成指定类型
     *
     * @param localDate      时间
     * @param dateFromatEnum 日期格式
     * @return String
     */
    public static String format(final LocalDate localDate, final DateFromatEnum dateFromatEnum) {
        return localDate.format(dateFromatEnum.getFormatter());
    }

    /**
     * 转换成时间
     *
     * @param localDateTime  时间
     * @param dateFromatEnum 日期格式
     * @return LocalDateTime
     */
    public static LocalDateTime parse(final String localDateTime, final DateFromatEnum dateFromatEnum) {
        // Formats with no time fields cannot be parsed straight into a LocalDateTime, so year-only
        // text becomes January 1 at midnight, e.g. "2024" gives 2024-01-01T00:00.
        if (DateFromatEnum.YYYY.equals(dateFromatEnum)) {
            return Year.parse(localDateTime, dateFromatEnum.getFormatter()).atDay(1).atStartOfDay();
        } else if (DateFromatEnum.YYYY_MM.equals(dateFromatEnum) || DateFromatEnum.YYYY_MM_1.equals(dateFromatEnum) || DateFromatEnum.YYYY_MM_2.equals(dateFromatEnum)) {
            // Year-month text is pinned to day 1 at midnight, e.g. March 2024 gives
            // 2024-03-01T00:00.
            return YearMonth.parse(localDateTime, dateFromatEnum.getFormatter()).atDay(1).atStartOfDay();
        } else if (DateFromatEnum.YYYY_MM_DD.equals(dateFromatEnum) || DateFromatEnum.YYYY_MM_DD_1.equals(dateFromatEnum) || DateFromatEnum.YYYY_MM_DD_2.equals(dateFromatEnum)) {
            return LocalDate.parse(localDateTime, dateFromatEnum.getFormatter()).atStartOfDay();
        }
        // All other formats must carry a full date and time, or LocalDateTime.parse throws
        // DateTimeParseException.
        return LocalDateTime.parse(localDateTime, dateFromatEnum.getFormatter());
    }

    /**
     * 日期转换,正则优先级
     *
     * @param localDateTime 时间
     * @return 根据正则转换日期格式
     */
    public static LocalDateTime parseMatches(final String localDateTime) {
        // Checks run in this order and the first match wins, so the year-only and year-month
        // patterns are tested before the longer ones.
        if (RegularUtil.matches(localDateTime, RegularUtil.PATTERN_TIME_YYYY)) {
            return DateUtils.parse(localDateTime, DateFromatEnum.YYYY);
        } else if (RegularUtil.matches(localDateTime, RegularUtil.PATTERN_TIME_YYYY_MM)) {
            return DateUtils.parse(localDateTime, DateFromatEnum.YYYY_MM);
        } else if (RegularUtil.matches(localDateTime, RegularUtil.PATTERN_TIME_YYYY_MM_DD)) {
            return DateUtils.parse(localDateTime, DateFromatEnum.YYYY_MM_DD);
        } else if (RegularUtil.matches(localDateTime, RegularUtil.PATTERN_TIME_UUUU_MM_DD_T_HH_MM_SS)) {
            return DateUtils.parse(localDateTime, DateFromatEnum.UUUU_MM_DD_T_HH_MM_SS);
        } else if (RegularUtil.matches(localDateTime, RegularUtil.PATTERN_TIME_UUUU_MM_DD_T_HH_MM_SS_Z)) {
            return DateUtils.parse(localDateTime, DateFromatEnum.UUUU_MM_DD_T_HH_MM_SS_Z);
        }
        // Text matching none of the patterns is parsed as YYYY_MM_DD_HH_MM_SS and throws
        // DateTimeParseException if that fails too.
        return DateUtils.parse(localDateTime, DateFromatEnum.YYYY_MM_DD_HH_MM_SS);
    }


    /**
     * 时间加/减
     *
     * @param localDateTime 时间
     * @param amountToAdd   增减量
     * @return LocalDateTime
     */
    public static LocalDateTime plus(final LocalDateTime localDateTime, final long amountToAdd, final DateAddEnum dateAddEnum) {
        // A negative amountToAdd subtracts; month and year units clamp the day, e.g. 2024-01-31
        // plus one month gives 2024-02-29.
        return localDateTime.plus(amountToAdd, dateAddEnum.getChronoUnit());
    }

    /**
     * 当前时间的星期
     *
     * @param localDateTime 当前时间的星期
     * @return String
     */
    public static String getWeek(final LocalDateTime localDateTime) {
        // getValue runs from 1 for Monday to 7 for Sunday, which is why WEEKS begins with an empty
        // placeholder at index 0.
        return WEEKS[localDateTime.getDayOfWeek().getValue()];
    }

    /**
     * 当前时间的星期
     *
     * @param localDate 当前时间的星期
     * @return String
     */
    public static String getWeek(final LocalDate localDate) {
        return WEEKS[localDate.getDayOfWeek().getValue()];
    }

    /**
     * 获取该月有多少天
     *
     * @param localDateTime 时间
     * @return 多少天
     */
    public static int getMonthDayNum(final LocalDateTime localDateTime) {
        return YearMonth.from(localDateTime).lengthOfMonth();
    }

    /**
     * 获取某月的每天时间
     *
     * @param localDateTime 时间
     * @return 该月每天的日期
     */
    public static List<LocalDate> getMonthDays(final LocalDateTime localDateTime) {
        final YearMonth yearMonth = YearMonth.from(localDateTime);
        final int dayNums = yearMonth.lengthOfMonth();
        final int year = yearMonth.getYear();
        final int monthValue = yearMonth.getMonthValue();

        // Yields one date per day of the month, e.g. February 2024 gives 29 dates from 2024-02-01
        // to 2024-02-29.
        return IntStream.rangeClosed(1, dayNums)
                .boxed()
                .map(o -> LocalDate.of(year, monthValue, o))
                .collect(Collectors.toList());
    }

    /**
     * 是否是闰年
     *
     * @param localDateTime 时间
     * @return true:是
     */
    public static boolean isLeapYear(final LocalDateTime localDateTime) {
        final LocalDate localDate = localDateTime.toLocalDate();
        return localDate.isLeapYear();
    }

    /**
     * 获取某个时间的开始:00:00
     *
     * @param dateTime 时间
     * @return LocalDateTime
     */
    public static LocalDateTime getDayStart(final LocalDateTime dateTime) {
        return dateTime.with(LocalTime.MIN);
    }

    /**
     * 获取某个时间的结束:23:59:59
     *
     * @param dateTime 时间
     * @return LocalDateTime
     */
    public static LocalDateTime getDayEnd(final LocalDateTime dateTime) {
        // LocalTime.MAX is 23:59:59.999999999, so the end includes the nanoseconds of the last
        // second.
        return dateTime.with(LocalTime.MAX);
    }

    /**
     * 获取某个时间该月的开始:00:00
     *
     * @param dateTime 当月时间
     * @return LocalDateTime
     */
    public static LocalDateTime getFirstDayOfMonth(final LocalDateTime dateTime) {
        return dateTime.with(TemporalAdjusters.firstDayOfMonth()).with(LocalTime.MIN);
    }

    /**
     * 获取某个时间该月的结束:23:59:59
     *
     * @param dateTime 当月时间
     * @return LocalDateTime
     */
    public static LocalDateTime getLastDayOfMonth(final LocalDateTime dateTime) {
        return dateTime.with(TemporalAdjusters.lastDayOfMonth()).with(LocalTime.MAX);
    }

    /**
     * 获取某个时间的上月第一天
     *
     * @param dateTime 当月时间
     * @return LocalDateTime
     */
    public static LocalDateTime getFirstDayOfPreviousMonth(final LocalDateTime dateTime, final int previousMonth) {
        // previousMonth counts back from dateTime's month, so 0 keeps the current month;
        // 2024-03-31 with 1 becomes 2024-02-29, then 2024-02-01T00:00.
        return dateTime.minusMonths(previousMonth).with(TemporalAdjusters.firstDayOfMonth()).with(LocalTime.MIN);
    }

    /**
     * 获取某个时间的上月最后一天
     *
     * @param dateTime 当月时间
     * @return LocalDateTime
     */
    public static LocalDateTime getLastDayOfPreviousMonth(final LocalDateTime dateTime, final int previousMonth) {
        // For example, 2024-03-15 with 1 gives 2024-02-29T23:59:59.999999999.
        return dateTime.minusMonths(previousMonth).with(TemporalAdjusters.lastDayOfMonth()).with(LocalTime.MAX);
    }

    /**
     * 获取时间戳
     *
     * @param isMilli 是否精度到毫秒 true 否则秒
     * @return long
     */
    public static Long getTimeStamp(final boolean isMilli) {
        // Returns a boxed Long, unlike the overload below, which returns a primitive long.
        return isMilli ? Instant.now().toEpochMilli() : Instant.now().getEpochSecond();
    }

    /**
     * 根据时间获取时间戳
     *
     * @param localDateTime 时间
     * @param isMilli       精度 是否精度到毫秒 true 否则秒
     * @return long
     */
    public static long getTimeStamp(final LocalDateTime localDateTime, final boolean isMilli) {
        // The offset is always +8 whatever the system zone, e.g. 1970-01-01T08:00 gives 0.
        return isMilli ? localDateTime.toInstant(ZONE_OFFSET).toEpochMilli() : localDateTime.toEpochSecond(ZONE_OFFSET);
    }

    /**
     * 获取传入时间的第一周(开始)
     *
     * @param localDate 当前时间
     * @return LocalDate
     */
    public static LocalDate getFirstWeek(final LocalDate localDate) {
        // Moves within the Monday-to-Sunday week, so Sunday 2024-03-10 goes back to Monday
        // 2024-03-04.
        return localDate.with(DayOfWeek.MONDAY);
    }

    /**
     * 获取传入时间的第一周(开始)
     *
     * @param dateTime 当前时间
     * @return LocalDateTime
     */
    public static LocalDateTime getFirstWeek(final LocalDateTime dateTime) {
        return dateTime.with(DayOfWeek.MONDAY).with(LocalTime.MIN);
    }

    /**
     * 获取上次传入时间的第一周(开始)
     *
     * @param dateTime     当前时间
     * @param previousWeek 上周 1 上上周 2
     * @return LocalDateTime
     */
    public static LocalDateTime getPreviousFirstWeek(final LocalDateTime dateTime, final long previousWeek) {
        // previousWeek 0 gives this week's Monday, 1 last week's; e.g. 2024-03-10 with 1 gives
        // 2024-02-26T00:00.
        return dateTime.minusWeeks(previousWeek).with(DayOfWeek.MONDAY).with(LocalTime.MIN);
    }

    /**
     * 获取传入时间的最后一周(结束)
     *
     * @param localDate 当前时间
     * @return LocalDate
     */
    public static LocalDate getEndWeek(final LocalDate localDate) {
        // Moves forward within the same week, e.g. Monday 2024-03-04 gives 2024-03-10.
        return localDate.with(DayOfWeek.SUNDAY);
    }

    /**
     * 获取传入时间的最后一周(结束)
     *
     * @param localDateTime 当前时间
     * @return LocalDateTime
     */
    public static LocalDateTime getEndWeek(final LocalDateTime localDateTime) {
        return localDateTime.with(DayOfWeek.SUNDAY).with(LocalTime.MAX);
    }

    /**
     * 获取上周传入时间的最后一周(结束)
     *
     * @param dateTime     当前时间
     * @param previousWeek 上周 1 上上周 2
     * @return LocalDateTime
     */
    public static LocalDateTime getPreviousEndWeek(final LocalDateTime dateTime, final long previousWeek) {
        return dateTime.minusWeeks(previousWeek).with(DayOfWeek.SUNDAY).with(LocalTime.MAX);
    }

    /**
     * 比较
     *
     * @param start          开始时间
     * @param end            结束时间
     * @param dateFromatEnum 日期格式
     * @return 大于0:start > end 0:start=end 小于0:start<end
     */
    public static int compareTo(String start, String end, final DateFromatEnum dateFromatEnum) {
        LocalDateTime startDate = parse(start, dateFromatEnum);
        LocalDateTime endDate = parse(end, dateFromatEnum);
        // Both strings must fit the same format; either failing to parse throws
        // DateTimeParseException.
        return startDate.compareTo(endDate);
    }

    /**
     * 获取整点
     *
     * @param localDateTime  时间
     * @param dateFromatEnum 日期格式
     * @return LocalDateTime
     */
    public static LocalDateTime getOnTheHour(LocalDateTime localDateTime, DateFromatEnum dateFromatEnum) {
        // Drops minutes and seconds as text, e.g. 14:37:12 on 2024-03-05 becomes "2024-03-05
        // 14:00:00"; the given format must be able to read that text or parse throws.
        String format = localDateTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:00:00"));
        return DateUtils.parse(format, dateFromatEnum);
    }

    public static LocalDateTime getYearStart() {
        LocalDateTime localDateTime = LocalDateTime.now();
        // Rebuilds the current moment as January 1 at 00:00:00.0 of the current year.
        return localDateTime.withYear(localDateTime.getYear()).withMonth(1).withDayOfMonth(1).withHour(0).withMinute(0).withSecond(0).withNano(0);
    }

    public static LocalDateTime getYearStart(Integer year) {
        LocalDateTime localDateTime = LocalDateTime.now();
        // Starts from now and overwrites every field, so only the year argument matters; a null
        // year throws NullPointerException on unboxing.
        return localDateTime.withYear(year).withMonth(1).withDayOfMonth(1).withHour(0).withMinute(0).withSecond(0).withNano(0);
    }

    public static LocalDateTime getMonthStart(Integer year, Integer month) {
        LocalDateTime localDateTime = LocalDateTime.now();
        // withMonth clamps an invalid day, e.g. the 31st to April 30, before withDayOfMonth(1)
        // resets it; a month outside 1 to 12 throws DateTimeException.
        return localDateTime.withYear(year).withMonth(month).withDayOfMonth(1).withHour(0).withMinute(0).withSecond(0).withNano(0);
    }

    public static LocalDateTime getHourStart(LocalDateTime localDateTime) {
        // Keeps the date and hour, e.g. 14:37:12.5 gives 14:00.
        return localDateTime.withMinute(0).withSecond(0).withNano(0);
    }

    public static LocalDateTime milli2LocalDateTime(long epochMilli) {
        Instant instant = Instant.ofEpochMilli(epochMilli);
        // Interprets millis in the system zone, so it inverts getTimeStamp(localDateTime, true)
        // only when that zone's offset is +8.
        return LocalDateTime.ofInstant(instant, ZoneId.systemDefault());
    }

}
