// Stand-in for Niagara's javax.baja.sys.BAbsTime: an instant, printed and parsed as ISO-8601.
package javax.baja.sys;

import java.io.IOException;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;

import javax.baja.timezone.BTimeZone;

/**
 * Holds only epoch millis. Unlike Niagara's BAbsTime, which carries a time zone, encodeToString
 * always prints in the JVM's default zone.
 */
public final class BAbsTime extends BSimple
{
    public static final BAbsTime DEFAULT = new BAbsTime(0);

    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
    private static final DateTimeFormatter PARSER = new DateTimeFormatterBuilder().append(DateTimeFormatter.ISO_LOCAL_DATE_TIME).appendPattern("[XXX][XX]").toFormatter();

    private final long millis;

    private BAbsTime(long millis)
    {
        this.millis = millis;
    }

    public static BAbsTime now()
    {
        return new BAbsTime(Clock.millis());
    }

    public static BAbsTime make(long millis)
    {
        return new BAbsTime(millis);
    }

    public static BAbsTime make(int year, BMonth month, int day, int hour, int min, int sec, int millis, BTimeZone timeZone)
    {
        ZoneOffset offset = ZoneOffset.ofTotalSeconds(timeZone.getUtcOffset() / 1000);
        return new BAbsTime(OffsetDateTime.of(year, month.getOrdinal() + 1, day, hour, min, sec, millis * 1000000, offset).toInstant().toEpochMilli());
    }

    /** Parses ISO-8601 with 'Z' or an offset, with or without its colon. */
    public static BAbsTime make(String text) throws IOException
    {
        try
        {
            return new BAbsTime(OffsetDateTime.parse(text.trim(), PARSER).toInstant().toEpochMilli());
        }
        catch (DateTimeParseException ex)
        {
            throw new IOException("Invalid time: " + text, ex);
        }
    }

    public long getMillis()
    {
        return millis;
    }

    public boolean isBefore(BAbsTime other)
    {
        return millis < other.millis;
    }

    public boolean isAfter(BAbsTime other)
    {
        return millis > other.millis;
    }

    public BAbsTime add(BRelTime time)
    {
        return new BAbsTime(millis + time.getMillis());
    }

    public String encodeToString()
    {
        return ISO.format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()));
    }

    @Override
    public String toString()
    {
        return encodeToString();
    }
}
