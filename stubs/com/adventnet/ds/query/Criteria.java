/*
 * Stand-in for the persistence framework's Criteria, which the product runs on and which cannot
 * be had here: column-equals-value conditions joined by AND, which is all the code builds.
 */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class Criteria
{
    private final List<Column> columns = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();

    /**
     * Only comparator 0, equal, is known to this stand-in.
     */
    public Criteria(Column column, Object value, int comparator)
    {
        if (comparator != 0)
        {
            throw new IllegalArgumentException("Unsupported comparator: " + comparator);
        }
        columns.add(column);
        values.add(value);
    }

    public Criteria and(Criteria criteria)
    {
        columns.addAll(criteria.columns);
        values.addAll(criteria.values);
        return this;
    }

    public List<Column> getColumns()
    {
        return columns;
    }

    public List<Object> getValues()
    {
        return values;
    }
}
