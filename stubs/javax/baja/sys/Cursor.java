// Stand-in for Niagara's javax.baja.sys.Cursor: steps through the results of a query, until closed.
package javax.baja.sys;

public interface Cursor<T> extends AutoCloseable
{
    boolean next();

    T get();

    @Override
    void close();
}
