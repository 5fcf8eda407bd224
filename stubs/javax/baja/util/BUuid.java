// Stand-in for Niagara's javax.baja.util.BUuid: a random unique id.
package javax.baja.util;

import java.util.UUID;

import javax.baja.sys.BSimple;

public final class BUuid extends BSimple
{
    private final String uuid;

    private BUuid(String uuid)
    {
        this.uuid = uuid;
    }

    public static BUuid make()
    {
        return new BUuid(UUID.randomUUID().toString());
    }

    @Override
    public String toString()
    {
        return uuid;
    }
}
