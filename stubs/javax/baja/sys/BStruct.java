// Stand-in for Niagara's javax.baja.sys.BStruct: a complex value without a life cycle.
package javax.baja.sys;

public class BStruct extends BComplex
{
}
