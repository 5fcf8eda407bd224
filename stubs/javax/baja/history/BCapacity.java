// Stand-in for Niagara's javax.baja.history.BCapacity: how many records a history keeps.
package javax.baja.history;

import javax.baja.sys.BSimple;

public final class BCapacity extends BSimple
{
    private final int records;

    private BCapacity(int records)
    {
        this.records = records;
    }

    public static BCapacity makeByRecordCount(int records)
    {
        return new BCapacity(records);
    }

    public int getMaxRecords()
    {
        return records;
    }

    @Override
    public String toString()
    {
        return records + " records";
    }
}
