/*
 * Stand-in for the persistence framework's Column, which the product runs on and which cannot be
 * had here: a table and column name pair, as the lookups name them.
 */
package com.adventnet.ds.query;

public class Column
{
    private final String tableName;
    private final String columnName;

    private Column(String tableName, String columnName)
    {
        this.tableName = tableName;
        this.columnName = columnName;
    }

    public static Column getColumn(String tableName, String columnName)
    {
        return new Column(tableName, columnName);
    }

    public String getTableName()
    {
        return tableName;
    }

    public String getColumnName()
    {
        return columnName;
    }
}
