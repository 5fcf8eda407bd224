// Stand-in for Niagara's javax.baja.sys.BDouble.
package javax.baja.sys;

public final class BDouble extends BSimple
{
    private final double value;

    private BDouble(double value)
    {
        this.value = value;
    }

    public static BDouble make(double value)
    {
        return new BDouble(value);
    }

    public static BDouble make(String value)
    {
        return new BDouble(Double.parseDouble(value.trim()));
    }

    public double getDouble()
    {
        return value;
    }

    @Override
    public String toString()
    {
        return String.valueOf(value);
    }
}
