// Stand-in for the vendor SDK's CharConverter (com.simba.support.conv): converts the text of a value
// to a typed value, reporting the outcome in a ConversionResult.
package com.simba.support.conv;

import com.simba.support.conv.ConversionResult.TypeConversionState;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CharConverter {
    private static final Pattern DATE = Pattern.compile("(\\d{4})-(\\d{1,2})-(\\d{1,2})");
    private static final Pattern TIME = Pattern.compile("(\\d{1,2}):(\\d{2})(?::(\\d{2})(?:\\.(\\d+))?)?");
    private static final Pattern TIMESTAMP = Pattern.compile(DATE.pattern() + "(?:[ T](" + TIME.pattern() + "))?");

    private CharConverter() {
    }

    public static float toReal(String text, ConversionResult result) {
        try {
            return Float.parseFloat(text.trim());
        } catch (NumberFormatException e) {
            result.setState(TypeConversionState.INVALID_CHAR_VAL_FOR_CAST);
            return 0;
        }
    }

    public static double toDouble(String text, ConversionResult result) {
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            result.setState(TypeConversionState.INVALID_CHAR_VAL_FOR_CAST);
            return 0;
        }
    }

    /** Accepts true/false in any case and 1/0. */
    public static boolean toBoolean(String text, ConversionResult result) {
        String value = text.trim();
        if (value.equalsIgnoreCase("true") || value.equals("1")) {
            return true;
        }
        if (!value.equalsIgnoreCase("false") && !value.equals("0")) {
            result.setState(TypeConversionState.INVALID_CHAR_VAL_FOR_CAST);
        }
        return false;
    }

    /** The value rounded half-up to scale; a precision of 0 or less is not checked. */
    public static BigDecimal toExactNum(String text, ConversionResult result, int precision, int scale) {
        BigDecimal value;
        try {
            value = new BigDecimal(text.trim());
        } catch (NumberFormatException e) {
            result.setState(TypeConversionState.INVALID_CHAR_VAL_FOR_CAST);
            return null;
        }
        BigDecimal scaled = value.setScale(scale, RoundingMode.HALF_UP);
        if (precision > 0 && scaled.precision() - scaled.scale() > precision - scale) {
            result.setState(TypeConversionState.NUMERIC_OUT_OF_RANGE);
        } else if (scaled.compareTo(value) != 0) {
            result.setState(TypeConversionState.FRACTIONAL_TRUNCATION);
        }
        return scaled;
    }

    /** yyyy-MM-dd, as midnight of that day in the calendar's time zone. */
    public static Date toDate(String text, ConversionResult result, Calendar cal) {
        Matcher m = DATE.matcher(text.trim());
        try {
            if (m.matches()) {
                LocalDate date = LocalDate.of(num(m, 1), num(m, 2), num(m, 3));
                return new Date(date.atStartOfDay(cal.getTimeZone().toZoneId()).toInstant().toEpochMilli());
            }
        } catch (DateTimeException e) {
            // reported below
        }
        result.setState(TypeConversionState.INVALID_CHAR_VAL_FOR_CAST);
        return null;
    }

    /** HH:mm[:ss[.fraction]] on 1970-01-01 in the calendar's time zone. */
    public static Time toTime(String text, ConversionResult result, short precision, Calendar cal) {
        Matcher m = TIME.matcher(text.trim());
        try {
            if (m.matches()) {
                LocalTime time = time(m, 1, precision, result);
                return new Time(LocalDate.of(1970, 1, 1).atTime(time).atZone(cal.getTimeZone().toZoneId()).toInstant().toEpochMilli());
            }
        } catch (DateTimeException e) {
            // reported below
        }
        result.setState(TypeConversionState.INVALID_CHAR_VAL_FOR_CAST);
        return null;
    }

    /** yyyy-MM-dd[( |T)HH:mm[:ss[.fraction]]] in the calendar's time zone. */
    public static Timestamp toTimestamp(String text, ConversionResult result, short precision, Calendar cal) {
        Matcher m = TIMESTAMP.matcher(text.trim());
        try {
            if (m.matches()) {
                LocalDate date = LocalDate.of(num(m, 1), num(m, 2), num(m, 3));
                LocalDateTime dateTime = date.atTime(m.group(4) == null ? LocalTime.MIDNIGHT : time(m, 5, precision, result));
                return Timestamp.from(dateTime.atZone(cal.getTimeZone().toZoneId()).toInstant());
            }
        } catch (DateTimeException e) {
            // reported below
        }
        result.setState(TypeConversionState.INVALID_CHAR_VAL_FOR_CAST);
        return null;
    }

    private static int num(Matcher m, int group) {
        return m.group(group) == null ? 0 : Integer.parseInt(m.group(group));
    }

    /** The time in groups first..first+3, its fraction cut to precision digits. */
    private static LocalTime time(Matcher m, int first, short precision, ConversionResult result) {
        String fraction = m.group(first + 3) == null ? "" : m.group(first + 3);
        if (fraction.length() > precision) {
            if (fraction.substring(precision).chars().anyMatch(c -> c != '0')) {
                result.setState(TypeConversionState.FRACTIONAL_TRUNCATION);
            }
            fraction = fraction.substring(0, precision);
        }
        int nanos = fraction.isEmpty() ? 0 : Integer.parseInt((fraction + "000000000").substring(0, 9));
        return LocalTime.of(num(m, first), num(m, first + 1), num(m, first + 2), nanos);
    }
}
