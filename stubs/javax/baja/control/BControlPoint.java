// Stand-in for Niagara's javax.baja.control.BControlPoint: a point with out, facets and a proxy ext.
package javax.baja.control;

import javax.baja.status.BStatusValue;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;

public abstract class BControlPoint extends BComponent
{
    public static final Property facets = newProperty(0, BFacets.NULL, null);
    public static final Property proxyExt = newProperty(0, new BComponent(), null);

    public BFacets getFacets()
    {
        return (BFacets) get(facets);
    }

    public void setFacets(BFacets v)
    {
        set(facets, v, null);
    }

    public BComponent getProxyExt()
    {
        return (BComponent) get(proxyExt);
    }

    public void setProxyExt(BComponent v)
    {
        set(proxyExt, v, null);
    }

    public BStatusValue getOutStatusValue()
    {
        return (BStatusValue) get("out");
    }

    /** True when this point's slot in its parent is read-only. */
    public boolean isComponentReadonly()
    {
        BComplex parent = getParent();
        return parent != null && (parent.getFlags(parent.getSlot(getName())) & Flags.READONLY) != 0;
    }

    /** Leases the point's proxy. */
    @Override
    public void lease()
    {
        getProxyExt().lease();
    }
}
