// Stand-in for Niagara's javax.baja.status.BStatus: status flags, printed as {ok}, {down}, ...
package javax.baja.status;

import javax.baja.sys.BSimple;

/**
 * Unlike Niagara's combinable bit flags, each status here is one instance, tested by identity.
 */
public final class BStatus extends BSimple
{
    public static final BStatus ok = new BStatus("ok");
    public static final BStatus down = new BStatus("down");
    public static final BStatus fault = new BStatus("fault");
    public static final BStatus disabled = new BStatus("disabled");
    public static final BStatus stale = new BStatus("stale");

    private final String name;

    private BStatus(String name)
    {
        this.name = name;
    }

    public boolean isDown()
    {
        return this == down;
    }

    public boolean isFault()
    {
        return this == fault;
    }

    public boolean isDisabled()
    {
        return this == disabled;
    }

    public boolean isStale()
    {
        return this == stale;
    }

    @Override
    public String toString()
    {
        return "{" + name + "}";
    }
}
