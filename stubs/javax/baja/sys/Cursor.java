// Stand-in for Niagara's javax.baja.sys.Cursor: steps through the results of a query.
package javax.baja.sys;

public interface Cursor<T>
{
    boolean next();

    T get();
}
