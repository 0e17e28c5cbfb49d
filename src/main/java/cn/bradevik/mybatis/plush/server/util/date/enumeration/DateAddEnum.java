/*
 * Maps each add or subtract unit to its java.time ChronoUnit, so callers can pass getChronoUnit()
 * to plus or minus; WEEK, for example, moves by ChronoUnit.WEEKS.
 */
package cn.bradevik.mybatis.plush.server.util.date.enumeration;

import java.time.temporal.ChronoUnit;

/**
 * @Description: 时间加减的单位
 */
public enum DateAddEnum {

    YEAR(ChronoUnit.YEARS),

    MONTH(ChronoUnit.MONTHS),

    WEEK(ChronoUnit.WEEKS),

    DAY(ChronoUnit.DAYS),

    HOUR(ChronoUnit.HOURS),

    MINUTE(ChronoUnit.MINUTES),

    SECOND(ChronoUnit.SECONDS);

    private final ChronoUnit chronoUnit;

    DateAddEnum(ChronoUnit chronoUnit) {
        this.chronoUnit = chronoUnit;
    }

    public ChronoUnit getChronoUnit() {
        return chronoUnit;
    }
}
