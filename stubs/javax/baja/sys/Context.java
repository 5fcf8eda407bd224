// Stand-in for Niagara's javax.baja.sys.Context: the context of a call (always null here).
package javax.baja.sys;

public interface Context
{
}
