/*
 * Stand-in for the persistence framework's DataObject, which the product runs on and which cannot
 * be had here: the rows a lookup returned, in their order.
 */
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataObject
{
    private final List<Row> rows = new ArrayList<>();

    public void addRow(Row row)
    {
        rows.add(row);
    }

    public boolean containsTable(String tableName)
    {
        return getRow(tableName) != null;
    }

    public Iterator getRows(String tableName)
    {
        return rows.stream().filter(row -> row.getTableName().equals(tableName)).iterator();
    }

    public Row getRow(String tableName)
    {
        Iterator rowsOfTable = getRows(tableName);
        return rowsOfTable.hasNext() ? (Row) rowsOfTable.next() : null;
    }
}
