package com.calvodex.ciem.audit;

public class CIEMAuditConstant
{
    /**
     * Actions written to the ACTION column of CIEM_AUDIT, by name.
     */
    public enum AuditActions
    {
        RemediationFailed,
        PermissionRevertFailed
    }
}
