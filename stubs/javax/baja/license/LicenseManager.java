// Stand-in for Niagara's javax.baja.license.LicenseManager: hands out features, none of them licensed.
package javax.baja.license;

public final class LicenseManager
{
    public static final LicenseManager INSTANCE = new LicenseManager();

    private LicenseManager()
    {
    }

    public Feature getFeature(String vendor, String name)
    {
        return new Feature(vendor, name);
    }
}
