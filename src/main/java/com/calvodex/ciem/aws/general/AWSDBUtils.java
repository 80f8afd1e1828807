package com.calvodex.ciem.aws.general;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.calvodex.ciem.util.CIEMLookupUtil;

import java.sql.SQLException;

public class AWSDBUtils
{
    /**
     * The active risk row with this UID, if it is also of this risk, authorisation and entity.
     */
    public static DataObject getActiveRiskType(Long activeRiskUid, Long riskUid, Long authId, Long entityUid) throws SQLException
    {
        return getRiskRows("CIEM_AWS_RISK_ACTIVE", activeRiskUid, riskUid, authId, entityUid);
    }

    /**
     * The resolved risk row with this UID, if it is also of this risk, authorisation and entity.
     */
    public static DataObject getResolvedRiskType(Long resolvedRiskUid, Long riskUid, Long authId, Long entityUid) throws SQLException
    {
        return getRiskRows("CIEM_AWS_RISK_RESOLVED", resolvedRiskUid, riskUid, authId, entityUid);
    }

    private static DataObject getRiskRows(String tableName, Long uid, Long riskUid, Long authId, Long entityUid) throws SQLException
    {
        Criteria criteria = new Criteria(Column.getColumn(tableName, "UID"), uid, 0)
                .and(new Criteria(Column.getColumn(tableName, "RISK_UID"), riskUid, 0))
                .and(new Criteria(Column.getColumn(tableName, "AWS_AUTH_UID"), authId, 0))
                .and(new Criteria(Column.getColumn(tableName, "ENTITY_UID"), entityUid, 0));
        return CIEMLookupUtil.getObjects(tableName, criteria);
    }
}
