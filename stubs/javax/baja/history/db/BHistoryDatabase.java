// Stand-in for Niagara's javax.baja.history.db.BHistoryDatabase: histories kept in memory.
package javax.baja.history.db;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BIHistory;
import javax.baja.history.BStringTrendRecord;
import javax.baja.history.HistorySpaceConnection;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;

public class BHistoryDatabase extends BObject
{
    private final Map<String, History> histories = new ConcurrentHashMap<>();

    /** The station's name, under which its histories are kept. */
    public String getDeviceName()
    {
        return Sys.getStation().getStationName();
    }

    public HistorySpaceConnection getDbConnection(Context cx)
    {
        return new Connection();
    }

    public BHistoryConfig getConfig(BHistoryId id)
    {
        return histories.get(id.toString()).config;
    }

    /** The records of a history, oldest first. */
    public List<BStringTrendRecord> getRecords(String id)
    {
        History history = histories.get(id);
        if (history == null)
        {
            return Collections.emptyList();
        }
        synchronized (history.records)
        {
            return new ArrayList<>(history.records);
        }
    }

    private static final class History implements BIHistory
    {
        final BHistoryConfig config;
        final List<BStringTrendRecord> records = new ArrayList<>();

        History(BHistoryConfig config)
        {
            this.config = config;
        }

        @Override
        public BHistoryId getId()
        {
            return config.getId();
        }

        @Override
        public BHistoryConfig getConfig()
        {
            return config;
        }
    }

    private final class Connection implements HistorySpaceConnection
    {
        @Override
        public BIHistory getHistory(BHistoryId id)
        {
            return histories.get(id.toString());
        }

        @Override
        public void createHistory(BHistoryConfig config)
        {
            histories.putIfAbsent(config.getId().toString(), new History(config));
        }

        /** Appends a record, dropping the oldest past the capacity. */
        @Override
        public void append(BIHistory history, BStringTrendRecord record)
        {
            List<BStringTrendRecord> records = ((History) history).records;
            synchronized (records)
            {
                records.add(record);
                // Past the capacity this stub always rolls over by dropping the oldest record,
                // whereas a Niagara history config also has a full policy that can stop appending
                // instead.
                if (records.size() > history.getConfig().getCapacity().getMaxRecords())
                {
                    records.remove(0);
                }
            }
        }

        @Override
        public void clearOldRecords(BHistoryId id, BAbsTime before)
        {
            History history = histories.get(id.toString());
            if (history != null)
            {
                synchronized (history.records)
                {
                    history.records.removeIf(r -> r.getTimestamp().isBefore(before));
                }
            }
        }

        @Override
        public void close()
        {
        }
    }
}
