// Stand-in for Niagara's javax.baja.sys.BStation: the root of the component tree, which boots and stops it.
package javax.baja.sys;

public class BStation extends BComponent
{
    public static final Property stationName = newProperty(0, "station", null);

    final BComponentSpace space = new BComponentSpace(this);

    public String getStationName()
    {
        return getString(stationName);
    }

    /** Starts every component, parents first, then reaches steady state and tells every component. */
    public void start()
    {
        Sys.station = this;
        startTree();
        Sys.steadyState = true;
        steadyStateTree();
    }

    public void stop()
    {
        Sys.steadyState = false;
        stopTree();
        Sys.station = null;
    }
}
