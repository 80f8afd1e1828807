/*
 * Writes one CIEM_AUDIT row per call through a single eagerly created instance, stamping
 * AUDIT_TIME with the current time in milliseconds and storing the action by its enum name, such
 * as RemediationFailed.
 */
package com.calvodex.ciem.audit;

import com.calvodex.ciem.util.CIEMLookupUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CIEMAudit
{
    private static final CIEMAudit INSTANCE = new CIEMAudit();

    private static Logger log = Logger.getLogger(CIEMAudit.class.getName());

    public static CIEMAudit getInstance()
    {
        return INSTANCE;
    }

    public void addCIEMAudit(String loginUser, Long authId, String accountName, CIEMAuditConstant.AuditActions action, String reason, String entityType, String entityName)
    {
        // A failed audit write is only logged: the callers audit while handling their own
        // failure, and that failure's localised error must still reach their caller.
        try (Connection connection = CIEMLookupUtil.getConnection();
                PreparedStatement statement = connection.prepareStatement("INSERT INTO CIEM_AUDIT (LOGIN_USER, AWS_AUTH_UID, ACCOUNT_NAME, ACTION, REASON, ENTITY_TYPE, ENTITY_NAME, AUDIT_TIME) VALUES (?, ?, ?, ?, ?, ?, ?, ?)"))
        {
            // Values follow the INSERT's column order, with System.currentTimeMillis() last for
            // AUDIT_TIME; a null action throws a NullPointerException at action.name(), which the
            // SQLException catch below does not handle.
            CIEMLookupUtil.setValues(statement, 1, loginUser, authId, accountName, action.name(), reason, entityType, entityName, System.currentTimeMillis());
            statement.executeUpdate();
        } catch (SQLException ex)
        {
            log.log(Level.SEVERE, "Audit entry could not be written", ex);
        }
    }
}
