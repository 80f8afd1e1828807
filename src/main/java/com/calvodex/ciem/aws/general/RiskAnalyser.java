/*
 * Records fixes and reverts: moves a risk between the active and resolved tables, carrying the
 * fix's undo record in ASSOCIATED_LINKS, and writes one risk history row for each action. Each
 * call runs in one transaction.
 */
package com.calvodex.ciem.aws.general;

import com.calvodex.ciem.util.CIEMLookupUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class RiskAnalyser
{
    /**
     * Entity UIDs are numbered per entity table, so the entity type is part of the key.
     */
    private static final String RISK_KEY = " WHERE AWS_AUTH_UID = ? AND ENTITY_UID = ? AND ENTITY_TYPE = ? AND RISK_UID = ?";

    public static void riskResolvedAndUpdateActiveRisk(String accountName, String entityName, Long authId, Long entityUid, String entityType, String entityArn, Long riskUid, Boolean isActive, Long time, Long userId, String loginUser, String links, Boolean mailCheckbox, String reason) throws SQLException
    {
        try (Connection connection = CIEMLookupUtil.getConnection())
        {
            connection.setAutoCommit(false);
            try
            {
                String riskName = moveRisk(connection, "CIEM_AWS_RISK_ACTIVE", "CIEM_AWS_RISK_RESOLVED", authId, entityUid, entityType, riskUid, links);
                addHistory(connection, accountName, entityName, authId, entityUid, entityType, entityArn, riskUid, riskName, "FIX", isActive, time, userId, loginUser, reason, mailCheckbox);
                connection.commit();
            } catch (SQLException ex)
            {
                connection.rollback();
                throw ex;
            }
        }
    }

    public static void revertResolvedAndUpdateActive(String accountName, String entityName, Long authId, Long entityUid, String entityArn, String entityType, Long riskUid, Boolean isActive, Long time, Long userId, String loginUser, String links, String action, String riskName, Boolean mailCheckbox, String reason) throws SQLException
    {
        try (Connection connection = CIEMLookupUtil.getConnection())
        {
            connection.setAutoCommit(false);
            try
            {
                moveRisk(connection, "CIEM_AWS_RISK_RESOLVED", "CIEM_AWS_RISK_ACTIVE", authId, entityUid, entityType, riskUid, links);
                addHistory(connection, accountName, entityName, authId, entityUid, entityType, entityArn, riskUid, riskName, action, isActive, time, userId, loginUser, reason, mailCheckbox);
                connection.commit();
            } catch (SQLException ex)
            {
                connection.rollback();
                throw ex;
            }
        }
    }

    /**
     * Copies every row of this risk on this entity from one risk table to the other with the given
     * links, deletes it from the first, and returns the risk name of the last row moved.
     */
    private static String moveRisk(Connection connection, String fromTable, String toTable, Long authId, Long entityUid, String entityType, Long riskUid, String links) throws SQLException
    {
        String riskName = null;
        try (PreparedStatement select = connection.prepareStatement("SELECT RISK_NAME FROM " + fromTable + RISK_KEY))
        {
            CIEMLookupUtil.setValues(select, 1, authId, entityUid, entityType, riskUid);
            try (ResultSet resultSet = select.executeQuery())
            {
                while (resultSet.next())
                {
                    riskName = resultSet.getString(1);
                }
            }
        }
        try (PreparedStatement insert = connection.prepareStatement("INSERT INTO " + toTable + " (AWS_AUTH_UID, ENTITY_UID, ENTITY_TYPE, RISK_UID, RISK_NAME, ASSOCIATED_LINKS, OLD_POLICY_DOCUMENT, NEW_POLICY_DOCUMENT)"
                + " SELECT AWS_AUTH_UID, ENTITY_UID, ENTITY_TYPE, RISK_UID, RISK_NAME, ?, OLD_POLICY_DOCUMENT, NEW_POLICY_DOCUMENT FROM " + fromTable + RISK_KEY);
                PreparedStatement delete = connection.prepareStatement("DELETE FROM " + fromTable + RISK_KEY))
        {
            insert.setString(1, links);
            CIEMLookupUtil.setValues(insert, 2, authId, entityUid, entityType, riskUid);
            insert.executeUpdate();
            CIEMLookupUtil.setValues(delete, 1, authId, entityUid, entityType, riskUid);
            delete.executeUpdate();
        }
        return riskName;
    }

    private static void addHistory(Connection connection, String accountName, String entityName, Long authId, Long entityUid, String entityType, String entityArn, Long riskUid, String riskName, String action, Boolean isActive, Long time, Long userId, String loginUser, String reason, Boolean mailCheckbox) throws SQLException
    {
        // No mail is sent from here; the caller's choice is kept with the history row.
        try (PreparedStatement statement = connection.prepareStatement("INSERT INTO CIEM_AWS_RISK_HISTORY (AWS_AUTH_UID, ACCOUNT_NAME, ENTITY_UID, ENTITY_NAME, ENTITY_TYPE, ENTITY_ARN, RISK_UID, RISK_NAME, ACTION, IS_ACTIVE, ACTION_TIME, USER_ID, LOGIN_USER, REASON, MAIL_NOTIFY)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"))
        {
            CIEMLookupUtil.setValues(statement, 1, authId, accountName, entityUid, entityName, entityType, entityArn, riskUid, riskName, action, isActive, time, userId, loginUser, reason, mailCheckbox);
            statement.executeUpdate();
        }
    }
}
