// Stand-in for Niagara's javax.baja.sys.BComponent: dynamic slots, life cycle, actions, links and mix-ins.
package javax.baja.sys;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.naming.BOrd;

public class BComponent extends BComplex
{
    private static final Logger log = Logger.getLogger("baja");

    private volatile boolean running;
    final List<BLink> outLinks = new CopyOnWriteArrayList<>();

    public void add(String slotName, BValue value)
    {
        add(slotName, value, 0);
    }

    /** Adds a dynamic property; a component added to a running parent gets its mix-ins and starts. */
    public void add(String slotName, BValue value, int flags)
    {
        // This add returns nothing, whereas Niagara's BComponent.add returns the Property it
        // created.
        Property property = new Property(flags, value);
        property.name = slotName;
        synchronized (slots)
        {
            if (slots.containsKey(slotName))
            {
                // A duplicate name throws IllegalArgumentException in this stub, where Niagara
                // throws DuplicateSlotException.
                throw new IllegalArgumentException("Duplicate slot " + slotName + " on " + getSlotPath());
            }
            slots.put(slotName, new Entry(property, value, flags));
        }
        adopt(slotName, value);
        BComponentSpace space = getComponentSpace();
        if (running && value instanceof BComponent && space != null)
        {
            space.mixInto((BComponent) value);
        }
        attached(value);
    }

    /** Adds a dynamic action that runs its own handler. */
    public void add(String slotName, Action action)
    {
        action.name = slotName;
        synchronized (slots)
        {
            slots.put(slotName, new Entry(action, null, action.defaultFlags));
        }
    }

    public void remove(String slotName)
    {
        Entry entry;
        synchronized (slots)
        {
            entry = slots.remove(slotName);
        }
        if (entry != null)
        {
            detached(entry.value);
        }
    }

    public void remove(BComplex child)
    {
        if (child.getParent() == this)
        {
            remove(child.getName());
        }
    }

    @Override
    void attached(BValue value)
    {
        if (running && value instanceof BComponent && !((BComponent) value).running)
        {
            ((BComponent) value).startTree();
        }
    }

    @Override
    void detached(BValue value)
    {
        if (value instanceof BComponent && ((BComponent) value).running)
        {
            ((BComponent) value).stopTree();
        }
        super.detached(value);
    }

    @Override
    void propertyChanged(Property property, Context cx)
    {
        if (running)
        {
            changed(property, cx);
        }
    }

    public BComponent[] getChildComponents()
    {
        return getChildren(BComponent.class);
    }

    public Action getAction(String slotName)
    {
        Slot slot = getSlot(slotName);
        return slot instanceof Action ? (Action) slot : null;
    }

    public BOrd getNavOrd()
    {
        return getSlotPathOrd();
    }

    public BComponentSpace getComponentSpace()
    {
        BComplex root = this;
        while (root.getParent() != null)
        {
            root = root.getParent();
        }
        return root instanceof BStation ? ((BStation) root).space : null;
    }

    public boolean isRunning()
    {
        return running;
    }

    public void started() throws Exception
    {
    }

    public void stopped() throws Exception
    {
    }

    public void atSteadyState()
    {
    }

    public void changed(Property property, Context cx)
    {
    }

    public void loadSlots()
    {
    }

    public void lease()
    {
    }

    /** Starts this component, then its children: parents first. */
    void startTree()
    {
        running = true;
        try
        {
            started();
        }
        catch (Exception ex)
        {
            log.log(Level.SEVERE, "Error starting " + getSlotPath(), ex);
        }
        for (BComponent child : getChildComponents())
        {
            if (!child.running)
            {
                child.startTree();
            }
        }
    }

    /** Stops the children, last first, then this component. */
    void stopTree()
    {
        BComponent[] children = getChildComponents();
        for (int i = children.length - 1; i >= 0; i--)
        {
            if (children[i].running)
            {
                children[i].stopTree();
            }
        }
        running = false;
        try
        {
            stopped();
        }
        catch (Exception ex)
        {
            log.log(Level.SEVERE, "Error stopping " + getSlotPath(), ex);
        }
    }

    void steadyStateTree()
    {
        atSteadyState();
        for (BComponent child : getChildComponents())
        {
            child.steadyStateTree();
        }
    }

    /** Calls the public do&lt;Name&gt; method of the action (or its own handler), with the argument itself. */
    public BValue invoke(Action action, BValue argument, Context cx)
    {
        Action slot = getAction(action.getName());
        if (slot.handler != null)
        {
            return slot.handler.apply(argument);
        }
        String methodName = "do" + Character.toUpperCase(slot.name.charAt(0)) + slot.name.substring(1);
        for (Method method : getClass().getMethods())
        {
            if (method.getName().equals(methodName) && method.getParameterCount() == (slot.hasParameter ? 1 : 0))
            {
                try
                {
                    Object result = slot.hasParameter ? method.invoke(this, argument) : method.invoke(this);
                    return result instanceof BValue ? (BValue) result : null;
                }
                catch (InvocationTargetException ex)
                {
                    throw new IllegalStateException("Action " + slot.name + " failed", ex.getCause());
                }
                catch (IllegalAccessException ex)
                {
                    throw new IllegalStateException(ex);
                }
            }
        }
        throw new IllegalStateException("No method " + methodName + " on " + getType());
    }

    public BLink makeLink(BComponent source, Slot sourceSlot, Slot targetSlot, Context cx)
    {
        return new BLink(source, sourceSlot.getName(), targetSlot.getName());
    }

    public boolean isLinkTarget(Slot slot)
    {
        for (BLink link : getChildren(BLink.class))
        {
            if (link.getTargetSlotName().equals(slot.getName()))
            {
                return true;
            }
        }
        return false;
    }

    /** Fires a topic: every active link from it invokes its target's action. */
    protected void fire(Topic topic, BValue event, Context cx)
    {
        // Firing here reaches only the links held in outLinks, whereas Niagara also delivers the
        // fired event to the component's subscribers.
        for (BLink link : outLinks)
        {
            if (link.getSourceSlotName().equals(topic.getName()))
            {
                link.propagate(cx);
            }
        }
    }
}
