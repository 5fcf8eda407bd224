// Stand-in for Niagara's javax.baja.sys.BLink: joins a source component's topic to its target's action.
package javax.baja.sys;

public class BLink extends BStruct
{
    public static final Property sourceSlotName = newProperty(0, "", null);
    public static final Property targetSlotName = newProperty(0, "", null);

    private BComponent source;

    public BLink()
    {
    }

    BLink(BComponent source, String sourceSlot, String targetSlot)
    {
        this.source = source;
        setString(sourceSlotName, sourceSlot, null);
        setString(targetSlotName, targetSlot, null);
    }

    public String getSourceSlotName()
    {
        return getString(sourceSlotName);
    }

    public String getTargetSlotName()
    {
        return getString(targetSlotName);
    }

    /** Starts passing the source's events to the target (the component holding this link). */
    public void activate()
    {
        source.outLinks.add(this);
    }

    void propagate(Context cx)
    {
        BComponent target = (BComponent) getParent();
        if (target != null && target.isRunning())
        {
            target.invoke(target.getAction(getTargetSlotName()), null, cx);
        }
    }
}
