// Stand-in for Niagara's javax.baja.sys.BComponentSpace: the station's component tree and its mix-ins.
package javax.baja.sys;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import javax.baja.nre.annotations.NiagaraType;

public class BComponentSpace extends BObject
{
    private final BStation root;
    private final CopyOnWriteArrayList<Type> mixIns = new CopyOnWriteArrayList<>();

    BComponentSpace(BStation root)
    {
        this.root = root;
    }

    /** Gives every component of the mix-in's agent types its instance, now and whenever one is added. */
    public void enableMixIn(Type mixIn)
    {
        mixIns.addIfAbsent(mixIn);
        mixInto(root);
    }

    public void disableMixIn(Type mixIn)
    {
        mixIns.remove(mixIn);
    }

    void mixInto(BComponent top)
    {
        List<BComponent> components = new ArrayList<>();
        collect(top, components);
        for (Type mixIn : mixIns)
        {
            String slotName = mixIn.getModule().getModuleName() + "_" + mixIn.getTypeName();
            for (BComponent component : components)
            {
                for (String agent : mixIn.getTypeClass().getAnnotation(NiagaraType.class).agent().types())
                {
                    Type agentType = Sys.getType(agent);
                    if (agentType != null && component.getType().is(agentType) && component.get(slotName) == null)
                    {
                        try
                        {
                            component.add(slotName, (BValue) mixIn.getInstance());
                        }
                        catch (IllegalArgumentException ex)
                        {
                            Logger.getLogger("baja").fine("Mix-in already added: " + ex.getMessage());
                        }
                        break;
                    }
                }
            }
        }
    }

    private static void collect(BComponent component, List<BComponent> into)
    {
        into.add(component);
        for (BComponent child : component.getChildComponents())
        {
            collect(child, into);
        }
    }
}
