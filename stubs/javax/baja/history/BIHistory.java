// Stand-in for Niagara's javax.baja.history.BIHistory: one history of the database.
package javax.baja.history;

public interface BIHistory
{
    BHistoryId getId();

    BHistoryConfig getConfig();
}
