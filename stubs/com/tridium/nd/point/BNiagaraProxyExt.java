// Stand-in for Tridium's com.tridium.nd.point.BNiagaraProxyExt: leased, its point gains the remote point's set action.
package com.tridium.nd.point;

import javax.baja.control.BControlPoint;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;

public class BNiagaraProxyExt extends BComponent
{
    /** Gives the point a set action that writes the value to the point's out. */
    @Override
    public void lease()
    {
        BControlPoint point = (BControlPoint) getParent();
        if (point.getAction("set") == null)
        {
            point.add("set", new Action(0, value ->
            {
                BStatusValue out = (BStatusValue) point.getOutStatusValue().newCopy();
                out.set("value", value);
                point.set("out", out);
                return null;
            }));
        }
    }
}
