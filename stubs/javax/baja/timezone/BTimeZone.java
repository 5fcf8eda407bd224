// Stand-in for Niagara's javax.baja.timezone.BTimeZone: a zone id with its offset from UTC in milliseconds.
package javax.baja.timezone;

import java.util.TimeZone;

import javax.baja.sys.BSimple;

public final class BTimeZone extends BSimple
{
    private final String id;
    private final int utcOffset;

    private BTimeZone(String id, int utcOffset)
    {
        this.id = id;
        this.utcOffset = utcOffset;
    }

    public static BTimeZone make(String id, int utcOffset)
    {
        return new BTimeZone(id, utcOffset);
    }

    public static BTimeZone getLocal()
    {
        TimeZone local = TimeZone.getDefault();
        return new BTimeZone(local.getID(), local.getRawOffset());
    }

    public String getId()
    {
        return id;
    }

    public int getUtcOffset()
    {
        return utcOffset;
    }

    @Override
    public String toString()
    {
        return id + " " + utcOffset;
    }
}
