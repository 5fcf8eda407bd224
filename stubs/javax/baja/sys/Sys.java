// Stand-in for Niagara's javax.baja.sys.Sys: the type registry, the running station and its services.
package javax.baja.sys;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.baja.license.LicenseManager;

public final class Sys
{
    private static final Map<Class<?>, Type> types = new ConcurrentHashMap<>();
    private static final Map<String, Type> typesBySpec = new ConcurrentHashMap<>();
    static final List<BAbstractService> services = new CopyOnWriteArrayList<>();
    static volatile BStation station;
    static volatile boolean steadyState;

    private Sys()
    {
    }

    /**
     * The type of a class, and of its superclasses: its name is the class name less its leading B,
     * its module the package segment after com.garmetec, com.tridium, com.tridiumx or javax.baja.
     */
    public static Type loadType(Class<?> typeClass)
    {
        Type type = types.get(typeClass);
        if (type != null)
        {
            return type;
        }
        if (typeClass.getSuperclass() != null && BObject.class.isAssignableFrom(typeClass.getSuperclass()))
        {
            loadType(typeClass.getSuperclass());
        }
        String[] packages = typeClass.getPackageName().split("\\.");
        String name = typeClass.getSimpleName();
        if (name.length() > 1 && name.charAt(0) == 'B' && Character.isUpperCase(name.charAt(1)))
        {
            name = name.substring(1);
        }
        Type made = new Type(typeClass, packages[Math.min(2, packages.length - 1)], name);
        type = types.computeIfAbsent(typeClass, c -> made);
        typesBySpec.putIfAbsent(type.getTypeSpec(), type);
        return type;
    }

    /** The loaded type of a spec, or null when no class of that type has been loaded. */
    public static Type getType(String typeSpec)
    {
        return typesBySpec.get(typeSpec);
    }

    /** The started service whose service types include the type or one extending it. */
    public static BAbstractService getService(Type type)
    {
        for (BAbstractService service : services)
        {
            for (Type serviceType : service.getServiceTypes())
            {
                if (serviceType.is(type))
                {
                    return service;
                }
            }
        }
        throw new IllegalStateException("Service not found: " + type);
    }

    public static BStation getStation()
    {
        return station;
    }

    public static boolean atSteadyState()
    {
        return steadyState;
    }

    public static String getHostId()
    {
        return System.getProperty("os.name");
    }

    public static LicenseManager getLicenseManager()
    {
        return LicenseManager.INSTANCE;
    }
}
