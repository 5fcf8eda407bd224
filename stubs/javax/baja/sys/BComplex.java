// Stand-in for Niagara's javax.baja.sys.BComplex: a value made of named slots, looked up by name.
package javax.baja.sys;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;

/**
 * Unlike Niagara, the facets passed to the newProperty and newAction factories are dropped, so
 * slots made here carry none.
 */
public abstract class BComplex extends BValue
{
    private static final Map<Class<?>, Map<String, Slot>> frozenSlots = new ConcurrentHashMap<>();

    /** One slot of an instance: the slot, its value (properties only) and its flags. */
    static final class Entry
    {
        final Slot slot;
        BValue value;
        int flags;

        Entry(Slot slot, BValue value, int flags)
        {
            this.slot = slot;
            this.value = value;
            this.flags = flags;
        }
    }

    final Map<String, Entry> slots = new LinkedHashMap<>();
    private volatile BComplex parent;
    private volatile String name;

    protected BComplex()
    {
        for (Slot slot : frozenSlots(getClass()).values())
        {
            BValue value = slot instanceof Property ? ((Property) slot).defaultValue.newCopy() : null;
            slots.put(slot.name, new Entry(slot, value, slot.defaultFlags));
            adopt(slot.name, value);
        }
    }

    protected static Property newProperty(int flags, BValue defaultValue, BFacets facets)
    {
        return new Property(flags, defaultValue);
    }

    protected static Property newProperty(int flags, String defaultValue, BFacets facets)
    {
        return new Property(flags, BString.make(defaultValue));
    }

    protected static Property newProperty(int flags, boolean defaultValue, BFacets facets)
    {
        return new Property(flags, BBoolean.make(defaultValue));
    }

    protected static Property newProperty(int flags, int defaultValue, BFacets facets)
    {
        return new Property(flags, BInteger.make(defaultValue));
    }

    protected static Action newAction(int flags, BFacets facets)
    {
        return new Action(flags, false);
    }

    protected static Action newAction(int flags, BValue parameterDefault, BFacets facets)
    {
        // The parameter default is dropped and only the fact that there is a parameter is kept,
        // unlike Niagara's Action, which returns it from getParameterDefault.
        return new Action(flags, true);
    }

    protected static Topic newTopic(int flags, BFacets facets)
    {
        return new Topic(flags);
    }

    /** The static Slot fields of a class and its superclasses, named after the field; a subclass field shadows. */
    private static Map<String, Slot> frozenSlots(Class<?> type)
    {
        Map<String, Slot> found = frozenSlots.get(type);
        if (found != null)
        {
            return found;
        }
        found = new LinkedHashMap<>();
        if (type != BComplex.class)
        {
            found.putAll(frozenSlots(type.getSuperclass()));
        }
        for (Field field : type.getDeclaredFields())
        {
            if (Modifier.isStatic(field.getModifiers()) && Slot.class.isAssignableFrom(field.getType()))
            {
                try
                {
                    field.setAccessible(true);
                    Slot slot = (Slot) field.get(null);
                    slot.name = field.getName();
                    found.put(slot.name, slot);
                }
                catch (ReflectiveOperationException | NullPointerException ex)
                {
                    throw new IllegalStateException("Cannot read slot " + field, ex);
                }
            }
        }
        frozenSlots.putIfAbsent(type, found);
        return found;
    }

    void adopt(String childName, BValue value)
    {
        if (value instanceof BComplex)
        {
            ((BComplex) value).parent = this;
            ((BComplex) value).name = childName;
        }
    }

    /** Called after a value was put into a slot of this complex. */
    void attached(BValue value)
    {
    }

    /** Called after a value was taken out of a slot of this complex. */
    void detached(BValue value)
    {
        if (value instanceof BComplex && ((BComplex) value).parent == this)
        {
            ((BComplex) value).parent = null;
        }
    }

    /** Called after a property took a new value. */
    void propertyChanged(Property property, Context cx)
    {
    }

    List<Entry> entries()
    {
        synchronized (slots)
        {
            return new ArrayList<>(slots.values());
        }
    }

    public BComplex getParent()
    {
        return parent;
    }

    public String getName()
    {
        return name;
    }

    public String getDisplayName(Context cx)
    {
        return name == null ? null : SlotPath.unescape(name);
    }

    public SlotPath getSlotPath()
    {
        LinkedList<String> names = new LinkedList<>();
        for (BComplex c = this; c.parent != null; c = c.parent)
        {
            names.addFirst(c.name);
        }
        return new SlotPath("/" + String.join("/", names));
    }

    public BOrd getSlotPathOrd()
    {
        return BOrd.make("station:|" + getSlotPath());
    }

    public BValue get(String slotName)
    {
        synchronized (slots)
        {
            Entry entry = slots.get(slotName);
            return entry == null ? null : entry.value;
        }
    }

    public BValue get(Property property)
    {
        return get(property.getName());
    }

    public Slot getSlot(String slotName)
    {
        synchronized (slots)
        {
            Entry entry = slots.get(slotName);
            return entry == null ? null : entry.slot;
        }
    }

    public int getFlags(Slot slot)
    {
        synchronized (slots)
        {
            return slots.get(slot.getName()).flags;
        }
    }

    public void setFlags(Slot slot, int flags)
    {
        synchronized (slots)
        {
            slots.get(slot.getName()).flags = flags;
        }
    }

    public void set(Property property, BValue value, Context cx)
    {
        set(property.getName(), value, cx);
    }

    public void set(String slotName, BValue value)
    {
        set(slotName, value, null);
    }

    /** Sets a property; setting the value it already holds does nothing. */
    public void set(String slotName, BValue value, Context cx)
    {
        Entry entry;
        BValue old;
        synchronized (slots)
        {
            entry = slots.get(slotName);
            if (entry == null || !(entry.slot instanceof Property))
            {
                throw new IllegalArgumentException("No property " + slotName + " on " + getType());
            }
            old = entry.value;
            if (old == value || (old instanceof BSimple && old.equals(value)))
            {
                return;
            }
            entry.value = value;
        }
        detached(old);
        // A complex value that already has a parent is simply re-parented here, where Niagara
        // throws AlreadyParentedException.
        adopt(slotName, value);
        attached(value);
        propertyChanged((Property) entry.slot, cx);
    }

    public String getString(Property property)
    {
        return get(property).toString();
    }

    public void setString(Property property, String value, Context cx)
    {
        set(property, BString.make(value), cx);
    }

    public boolean getBoolean(Property property)
    {
        return ((BBoolean) get(property)).getBoolean();
    }

    public void setBoolean(Property property, boolean value, Context cx)
    {
        set(property, BBoolean.make(value), cx);
    }

    public int getInt(Property property)
    {
        return ((BInteger) get(property)).getInt();
    }

    public void setInt(Property property, int value, Context cx)
    {
        set(property, BInteger.make(value), cx);
    }

    /** The values of this complex's slots that are of the class, in slot order. */
    @SuppressWarnings("unchecked")
    public <T> T[] getChildren(Class<T> type)
    {
        List<T> children = new ArrayList<>();
        for (Entry entry : entries())
        {
            if (type.isInstance(entry.value))
            {
                children.add((T) entry.value);
            }
        }
        return children.toArray((T[]) Array.newInstance(type, children.size()));
    }

    /** A copy of this complex, with copies of its complex values. */
    @Override
    public BValue newCopy()
    {
        BComplex copy = (BComplex) getType().getInstance();
        for (Entry entry : entries())
        {
            if (entry.slot instanceof Property)
            {
                BValue value = entry.value == null ? null : entry.value.newCopy();
                copy.slots.put(entry.slot.name, new Entry(entry.slot, value, entry.flags));
                copy.adopt(entry.slot.name, value);
            }
        }
        return copy;
    }
}
