/*
 * Reads rows of the CIEM tables into DataObjects. The database is the one that the ciem.db.url
 * setting names; by default an in-memory H2 database that creates the schema on connect.
 */
package com.calvodex.ciem.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.stream.Collectors;

public class CIEMLookupUtil
{
    private static final String DEFAULT_DB_URL = "jdbc:h2:mem:ciem;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:ciem-schema.sql'";

    public static Connection getConnection() throws SQLException
    {
        return DriverManager.getConnection(System.getProperty("ciem.db.url", DEFAULT_DB_URL));
    }

    public static DataObject getObjects(String tableName, Criteria criteria) throws SQLException
    {
        // Table and column names come from the code, never from a caller's values; the values
        // are bound as parameters.
        String where = criteria.getColumns().stream().map(column -> column.getTableName() + "." + column.getColumnName() + " = ?").collect(Collectors.joining(" AND "));
        DataObject dataObject = new DataObject();
        try (Connection connection = getConnection();
                PreparedStatement statement = connection.prepareStatement("SELECT * FROM " + tableName + " WHERE " + where + " ORDER BY UID"))
        {
            setValues(statement, 1, criteria.getValues().toArray());
            try (ResultSet resultSet = statement.executeQuery())
            {
                ResultSetMetaData metaData = resultSet.getMetaData();
                while (resultSet.next())
                {
                    Row row = new Row(tableName);
                    for (int i = 1; i <= metaData.getColumnCount(); i++)
                    {
                        row.set(metaData.getColumnLabel(i), resultSet.getObject(i));
                    }
                    dataObject.addRow(row);
                }
            }
        }
        return dataObject;
    }

    /**
     * Binds the values, in order, to the statement's parameters from firstIndex on.
     */
    public static void setValues(PreparedStatement statement, int firstIndex, Object... values) throws SQLException
    {
        for (int i = 0; i < values.length; i++)
        {
            statement.setObject(firstIndex + i, values[i]);
        }
    }
}
