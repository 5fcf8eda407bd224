// Stand-in for Niagara's javax.baja.sys.Topic: a slot that fires events along links.
package javax.baja.sys;

public final class Topic extends Slot
{
    Topic(int flags)
    {
        super(flags);
    }
}
