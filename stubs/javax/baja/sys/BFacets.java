// Stand-in for Niagara's javax.baja.sys.BFacets: an ordered set of named values.
package javax.baja.sys;

import java.util.LinkedHashMap;
import java.util.Map;

public final class BFacets extends BSimple
{
    public static final BFacets NULL = new BFacets(new LinkedHashMap<>());

    private final Map<String, BObject> map;

    private BFacets(Map<String, BObject> map)
    {
        this.map = map;
    }

    public static BFacets make(String key, BObject value)
    {
        Map<String, BObject> map = new LinkedHashMap<>();
        map.put(key, value);
        return new BFacets(map);
    }

    public static BFacets make(String key, String value)
    {
        return make(key, BString.make(value));
    }

    public static BFacets make(BFacets a, BFacets b)
    {
        Map<String, BObject> map = new LinkedHashMap<>(a.map);
        map.putAll(b.map);
        return new BFacets(map);
    }

    public BObject get(String key)
    {
        return map.get(key);
    }

    public BObject getFacet(String key)
    {
        return map.get(key);
    }

    @Override
    public String toString()
    {
        return map.toString();
    }
}
