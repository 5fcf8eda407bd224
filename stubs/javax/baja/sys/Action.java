// Stand-in for Niagara's javax.baja.sys.Action: a slot that is invoked, on do<Name> or on its own handler.
package javax.baja.sys;

import java.util.function.Function;

public final class Action extends Slot
{
    final boolean hasParameter;
    final Function<BValue, BValue> handler;

    Action(int flags, boolean hasParameter)
    {
        super(flags);
        this.hasParameter = hasParameter;
        this.handler = null;
    }

    /** A dynamic action that runs its own handler. */
    public Action(int flags, Function<BValue, BValue> handler)
    {
        super(flags);
        this.hasParameter = true;
        this.handler = handler;
    }
}
