// Stand-in for Niagara's javax.baja.history.BHistoryId: /device/name.
package javax.baja.history;

import javax.baja.sys.BSimple;

public final class BHistoryId extends BSimple
{
    private final String id;

    private BHistoryId(String id)
    {
        this.id = id;
    }

    public static BHistoryId make(String deviceName, String historyName)
    {
        return new BHistoryId("/" + deviceName + "/" + historyName);
    }

    @Override
    public String toString()
    {
        return id;
    }
}
