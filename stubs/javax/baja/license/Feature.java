// Stand-in for Niagara's javax.baja.license.Feature: a licensed feature; this stand-in's check always refuses.
package javax.baja.license;

public class Feature
{
    private final String vendor;
    private final String name;

    Feature(String vendor, String name)
    {
        this.vendor = vendor;
        this.name = name;
    }

    /** No licence is held here: every feature is refused. */
    public void check() throws Exception
    {
        // Niagara throws FeatureNotLicensedException here.
        throw new Exception("feature " + vendor + ":" + name + " is not licensed");
    }
}
