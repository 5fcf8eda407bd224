// Stand-in for Niagara's javax.baja.history.HistorySpaceConnection: creates, reads, appends to and clears histories.
package javax.baja.history;

import javax.baja.sys.BAbsTime;

public interface HistorySpaceConnection extends AutoCloseable
{
    BIHistory getHistory(BHistoryId id);

    void createHistory(BHistoryConfig config);

    void append(BIHistory history, BStringTrendRecord record);

    /** Removes the records of the history that are older than the time. */
    void clearOldRecords(BHistoryId id, BAbsTime before);

    @Override
    void close();
}
