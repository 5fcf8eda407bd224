// Stand-in for Niagara's javax.baja.sys.BIMixIn: marks a component that is added to others as a mix-in.
package javax.baja.sys;

public interface BIMixIn
{
}
