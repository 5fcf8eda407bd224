// Replacement for the JSON Toolkit's query result holder: the rows of a query, each an ordered column-to-value map.
package com.tridiumx.jsonToolkit.outbound.schema.query;

import java.util.List;
import java.util.Map;

import javax.baja.sys.BObject;

public class QueryResultHolder
{
    private final List<Map<String, BObject>> resultList;

    public QueryResultHolder(List<Map<String, BObject>> resultList)
    {
        this.resultList = resultList;
    }

    public List<Map<String, BObject>> getResultList()
    {
        return resultList;
    }
}
