// Stand-in for Niagara's javax.baja.collection.TableCursor: steps through a table's rows.
package javax.baja.collection;

import javax.baja.sys.Cursor;

public interface TableCursor<T> extends Cursor<T>
{
}
