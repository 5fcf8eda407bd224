// Stand-in for Niagara's javax.baja.collection.BITable: the result of a query.
package javax.baja.collection;

import javax.baja.sys.BIObject;

public interface BITable<T> extends BIObject
{
    TableCursor<T> cursor();
}
