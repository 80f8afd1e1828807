/*
 * Stand-in for the persistence framework's Row, which the product runs on and which cannot be had
 * here: one table row's column values by column name.
 */
package com.adventnet.persistence;

import java.util.HashMap;
import java.util.Map;

public class Row
{
    private final String tableName;
    private final Map<String, Object> values = new HashMap<>();

    public Row(String tableName)
    {
        this.tableName = tableName;
    }

    public String getTableName()
    {
        return tableName;
    }

    public Object get(String columnName)
    {
        return values.get(columnName);
    }

    public void set(String columnName, Object value)
    {
        values.put(columnName, value);
    }
}
