// Stand-in for Niagara's javax.baja.sys.Type: a class's Baja type, named module:Name.
package javax.baja.sys;

import java.lang.reflect.Constructor;

/**
 * Unlike Niagara, getDisplayName returns the bare type name with no lexicon lookup or word
 * spacing, and every Type builds its own Module object.
 */
public final class Type
{
    private final Class<?> typeClass;
    private final Module module;
    private final String typeName;

    Type(Class<?> typeClass, String moduleName, String typeName)
    {
        this.typeClass = typeClass;
        this.module = new Module(moduleName);
        this.typeName = typeName;
    }

    public String getTypeSpec()
    {
        return module.getModuleName() + ":" + typeName;
    }

    public String getTypeName()
    {
        return typeName;
    }

    public Module getModule()
    {
        return module;
    }

    public Class<?> getTypeClass()
    {
        return typeClass;
    }

    public String getDisplayName(Context cx)
    {
        return typeName;
    }

    /** True when this type is the given type or extends it. */
    public boolean is(Type type)
    {
        return type.typeClass.isAssignableFrom(typeClass);
    }

    public BObject getInstance()
    {
        try
        {
            Constructor<?> constructor = typeClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            return (BObject) constructor.newInstance();
        }
        catch (ReflectiveOperationException ex)
        {
            throw new IllegalStateException("Cannot make an instance of " + getTypeSpec(), ex);
        }
    }

    @Override
    public String toString()
    {
        return getTypeSpec();
    }

    /** The module a type belongs to. */
    public static final class Module
    {
        private final String moduleName;

        Module(String moduleName)
        {
            this.moduleName = moduleName;
        }

        public String getModuleName()
        {
            return moduleName;
        }
    }
}
