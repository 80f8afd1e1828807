/*
 * Remediates and reverts IAM permission risks on AWS users, groups and roles by rewriting their
 * policies through the IAM client. Each fix method reads an active risk row and puts the
 * replacement inline policy stored with it. For risk ids 5, 7 and 9 it also strips the entity's
 * other inline policies, its managed policies and, for users, its group memberships, and records
 * everything removed as JSON that is handed to RiskAnalyser with the resolved risk. Each revert
 * method reads that JSON back from the resolved risk row and checks the target entity and account
 * against the database. It then either restores the recorded state or, for risk ids 4, 6 and 8,
 * only deletes the shadow-admin fix policy. The removal helpers append what they removed into
 * lists the caller passes in, so those lists become the fix's undo record.
 */
package com.calvodex.ciem.aws.general;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.identitymanagement.AmazonIdentityManagement;
import com.amazonaws.services.identitymanagement.model.AddUserToGroupRequest;
import com.amazonaws.services.identitymanagement.model.AttachGroupPolicyRequest;
import com.amazonaws.services.identitymanagement.model.AttachRolePolicyRequest;
import com.amazonaws.services.identitymanagement.model.AttachUserPolicyRequest;
import com.amazonaws.services.identitymanagement.model.AttachedPolicy;
import com.amazonaws.services.identitymanagement.model.DeleteGroupPolicyRequest;
import com.amazonaws.services.identitymanagement.model.DeleteRolePolicyRequest;
import com.amazonaws.services.identitymanagement.model.DeleteUserPolicyRequest;
import com.amazonaws.services.identitymanagement.model.DetachGroupPolicyRequest;
import com.amazonaws.services.identitymanagement.model.DetachRolePolicyRequest;
import com.amazonaws.services.identitymanagement.model.DetachUserPolicyRequest;
import com.amazonaws.services.identitymanagement.model.GetGroupPolicyRequest;
import com.amazonaws.services.identitymanagement.model.GetGroupPolicyResult;
import com.amazonaws.services.identitymanagement.model.GetRolePolicyRequest;
import com.amazonaws.services.identitymanagement.model.GetRolePolicyResult;
import com.amazonaws.services.identitymanagement.model.GetUserPolicyRequest;
import com.amazonaws.services.identitymanagement.model.GetUserPolicyResult;
import com.amazonaws.services.identitymanagement.model.Group;
import com.amazonaws.services.identitymanagement.model.LimitExceededException;
import com.amazonaws.services.identitymanagement.model.ListAttachedGroupPoliciesRequest;
import com.amazonaws.services.identitymanagement.model.ListAttachedGroupPoliciesResult;
import com.amazonaws.services.identitymanagement.model.ListAttachedRolePoliciesRequest;
import com.amazonaws.services.identitymanagement.model.ListAttachedRolePoliciesResult;
import com.amazonaws.services.identitymanagement.model.ListAttachedUserPoliciesRequest;
import com.amazonaws.services.identitymanagement.model.ListAttachedUserPoliciesResult;
import com.amazonaws.services.identitymanagement.model.ListGroupPoliciesRequest;
import com.amazonaws.services.identitymanagement.model.ListGroupPoliciesResult;
import com.amazonaws.services.identitymanagement.model.ListGroupsForUserRequest;
import com.amazonaws.services.identitymanagement.model.ListGroupsForUserResult;
import com.amazonaws.services.identitymanagement.model.ListRolePoliciesRequest;
import com.amazonaws.services.identitymanagement.model.ListRolePoliciesResult;
import com.amazonaws.services.identitymanagement.model.ListUserPoliciesRequest;
import com.amazonaws.services.identitymanagement.model.ListUserPoliciesResult;
import com.amazonaws.services.identitymanagement.model.NoSuchEntityException;
import com.amazonaws.services.identitymanagement.model.PutGroupPolicyRequest;
import com.amazonaws.services.identitymanagement.model.PutRolePolicyRequest;
import com.amazonaws.services.identitymanagement.model.PutUserPolicyRequest;
import com.amazonaws.services.identitymanagement.model.RemoveUserFromGroupRequest;
import com.calvodex.ciem.audit.CIEMAudit;
import com.calvodex.ciem.audit.CIEMAuditConstant;
import com.calvodex.ciem.aws.utils.AWSAPIUtils;
import com.calvodex.ciem.util.CIEMLookupUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class AWSIAMRiskRemediation
{

    /**
     * Separator between policy fragments inside a stored new policy document. addInlinePolicy
     * splits on it and puts each fragment as its own inline policy. It contains no regex
     * metacharacters, so String.split matches it literally.
     */
    private static final String POLICY_DELIMITER = "<POLICY_DELIMITER>";
    /**
     * Name of the inline policy put for risk ids 4, 6 and 8. The inline deletion step of a fix,
     * and of a revert, skips any policy whose name contains it, since such a policy belongs to a
     * shadow-admin risk's fix. When such a fix is reverted, this name and its suffixed fragments
     * are the only ones deleted.
     */
    private static final String SHADOW_ADMIN_FIX = "PAM360_ShadowAdmin_Fix";
    /**
     * Inline policy name put on users for risk ids 5, 7 and 9. User inline deletion skips any
     * policy whose lower-cased name contains it, so the fix policy and its suffixed fragments
     * survive the cleanup that follows the put.
     */
    private static final String USER_FIX = "pam360_ciem_user_inline_policy";
    /**
     * Plays the same part as USER_FIX for groups; only the group inline deletion checks it.
     */
    private static final String USER_GROUP_FIX = "pam360_ciem_user_group_policy";
    /**
     * Plays the same part as USER_FIX for roles; only the role inline deletion checks it.
     */
    private static final String ROLE_FIX = "pam360_ciem_role_policy";

    /**
     * Per-entity AWS failures are logged at INFO and skipped, fix failures at SEVERE with the
     * stack trace, and revert failures only at FINEST.
     */
    private static Logger log = Logger.getLogger(AWSIAMRiskRemediation.class.getName());

//Fix Modules
    public static JSONArray fixGroup(Long activeRiskUid, String accountName,String entityName, Long authId, Long entityUid, Long riskUid, Long userId, String loginUser , Boolean mailCheckbox, String remfixReason) throws Exception
    {
        // Resolves an active risk on an IAM group. For each matching active risk row it applies
        // the stored fix through IAM, then marks the risk resolved through RiskAnalyser with a
        // JSON record of what was removed. The returned array always holds one empty JSON object;
        // the useful effects are the IAM changes and the database update.
        JSONArray result = new JSONArray();
        JSONObject jObj = new JSONObject();
        // Set to empty strings so the failure audit below has values even when the error happens
        // before the first row is read.
        String riskName = "";
        String entityType = "";
        try
        {
            // Fetches the active risk rows matching the active risk id, risk id, authorisation and
            // entity. If the table is absent, nothing is changed and the method still returns
            // normally.
            DataObject riskDobj = AWSDBUtils.getActiveRiskType(activeRiskUid, riskUid, authId, entityUid);
            if (riskDobj.containsTable("CIEM_AWS_RISK_ACTIVE"))
            {
                Iterator itr = riskDobj.getRows("CIEM_AWS_RISK_ACTIVE");
                while (itr.hasNext())
                {
                    Row riskRow = (Row) itr.next();
                    // Replacement policy text. It may hold several fragments joined by
                    // POLICY_DELIMITER, or be null or "No Data" when there is nothing to put.
                    String newPolicy = (String) riskRow.get("NEW_POLICY_DOCUMENT");
                    riskName = (String) riskRow.get("RISK_NAME");
                    entityType = (String) riskRow.get("ENTITY_TYPE");
                    // IAM client for the AWS account tied to authId, fetched again for every row.
                    AmazonIdentityManagement iamClient = AWSAPIUtils.getAWSIAMClient(authId);
                    
                     // The group name used for every IAM call comes from the ARN stored for this
                     // authorisation and entity id, so the entityName argument is overwritten and
                     // never reaches AWS. Any failure in this lookup ends in the catch block
                     // below.
                     String entityArn = (String)CIEMLookupUtil.getObjects("CIEM_AWS_IAM_GROUP", new Criteria(Column.getColumn("CIEM_AWS_IAM_GROUP", "AWS_AUTH_UID"), authId, 0).and(new Criteria(Column.getColumn("CIEM_AWS_IAM_GROUP", "UID"), entityUid, 0))).getRow("CIEM_AWS_IAM_GROUP").get("ARN");
                     entityName = AWSAPIUtils.extractEntityNameFromARN(entityArn);
                     // The removal helpers fill these lists in place, and they become the undo
                     // record saved with the resolved risk.
                     List<String> policyList = new ArrayList();
                     List<PolicyDocument> inlinePolicyDetails = new ArrayList();

                    // For risk ids 5, 7 and 9 the fix replaces the group's permissions. The
                    // replacement inline policy is put first, so it is already attached when the
                    // old ones go. The deletion step then skips it because its name contains
                    // USER_GROUP_FIX, and the managed-policy detach runs last.
                    if (riskUid == 5 || riskUid == 7 || riskUid == 9)
                    {
                        addInlinePolicy(iamClient, entityName, EntityType.GROUP, USER_GROUP_FIX, newPolicy);
                        deleteInlinePolicies(inlinePolicyDetails, iamClient, entityName, EntityType.GROUP, false);
                        removePolicyFromEntity(policyList, iamClient, entityName, EntityType.GROUP);
                        

                    }
                    // Risk ids 4, 6 and 8 only add the shadow-admin inline policy. Nothing is
                    // removed, so the saved lists stay empty.
                    if (riskUid == 4 || riskUid == 6 || riskUid == 8)
                    {
                        addInlinePolicy(iamClient, entityName, EntityType.GROUP, SHADOW_ADMIN_FIX, newPolicy);

                    }
                    
                    // org.json wraps each PolicyDocument through its getters, giving objects with
                    // policyName and policyDocument keys, which
                    // convertJsonArrayToPolicyDocumentList reads back on revert. Example: one
                    // deleted policy p and no managed policies give
                    // {"inlinePolicyDetails":[{"policyName":"p","policyDocument":"..."}],"policyList":[]}.
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("inlinePolicyDetails", new JSONArray(inlinePolicyDetails));
                    jsonObject.put("policyList", new JSONArray(policyList));
                    String newlinks = jsonObject.toString();
                    
                    Long time = System.currentTimeMillis();
                    // The removal record is passed as the new associated links; the revert methods
                    // later parse exactly these keys from the resolved row.
                    RiskAnalyser.riskResolvedAndUpdateActiveRisk(accountName,entityName, authId, entityUid,entityType,entityArn, riskUid, false,time, userId, loginUser, newlinks,mailCheckbox,remfixReason);
                }

            }
        } catch (Exception ex)
        {
            // Any failure, AWS or database, is audited with the risk name read so far and logged
            // with its stack trace. It is then replaced by a generic localised error, so callers
            // never see the underlying exception. IAM changes made before the failure stay in
            // place.
            CIEMAudit.getInstance().addCIEMAudit(loginUser, authId, accountName, CIEMAuditConstant.AuditActions.RemediationFailed, I18N.getMsg("ciem.audit.remediation_failed_reason", new Object[]{riskName}), entityType, entityName);
            log.log(Level.SEVERE, "fixGroup remediation failed", ex);
            throw new Exception(I18N.getMsg("ciem.remidiate.error", new Object[0]));
        }

        // The same empty object is returned whatever was changed.
        result.put(jObj);
        return result;
    }

    public static JSONArray fixRole(Long activeRiskUid, String accountName, String entityName, Long authId, Long entityUid, Long riskUid, Long userId, String loginUser, Boolean mailCheckbox, String remfixReason) throws Exception
    {
        // Follows the same flow as fixGroup for an IAM role. The name comes from the role table's
        // ARN, the replacement policy is named ROLE_FIX, and for risk ids 5, 7 and 9 the role's
        // other inline policies and its managed policies are removed.
        JSONArray result = new JSONArray();
        JSONObject jObj = new JSONObject();
        String riskName = "";
        String entityType = "";
        try
        {
            DataObject riskDobj = AWSDBUtils.getActiveRiskType(activeRiskUid, riskUid, authId, entityUid);
            if (riskDobj.containsTable("CIEM_AWS_RISK_ACTIVE"))
            {
                Iterator itr = riskDobj.getRows("CIEM_AWS_RISK_ACTIVE");
                while (itr.hasNext())
                {
                    Row riskRow = (Row) itr.next();
                    String newPolicy = (String) riskRow.get("NEW_POLICY_DOCUMENT");
                    riskName = (String) riskRow.get("RISK_NAME");
                    entityType = (String) riskRow.get("ENTITY_TYPE");

                    AmazonIdentityManagement iamClient = AWSAPIUtils.getAWSIAMClient(authId);

                    // The role name is taken from the ARN stored for this authorisation and entity
                    // id; the entityName argument is ignored.
                    String entityArn = (String) CIEMLookupUtil.getObjects("CIEM_AWS_IAM_ROLE", new Criteria(Column.getColumn("CIEM_AWS_IAM_ROLE", "AWS_AUTH_UID"), authId, 0).and(new Criteria(Column.getColumn("CIEM_AWS_IAM_ROLE", "UID"), entityUid, 0))).getRow("CIEM_AWS_IAM_ROLE").get("ARN");
                    entityName = AWSAPIUtils.extractEntityNameFromARN(entityArn);

                    // Both lists are filled in place by the removal helpers and saved as the undo
                    // record.
                    List<String> policyList = new ArrayList();
                    List<PolicyDocument> inlinePolicyDetails = new ArrayList();
                    // The put comes before the delete so ROLE_FIX is in place first and is then
                    // skipped by the role inline deletion, which matches on that name.
                    if (riskUid == 5 || riskUid == 7 || riskUid == 9)
                    {
                        addInlinePolicy(iamClient, entityName, EntityType.ROLE, ROLE_FIX, newPolicy);
                        deleteInlinePolicies(inlinePolicyDetails, iamClient, entityName, EntityType.ROLE, false);
                        removePolicyFromEntity(policyList, iamClient, entityName, EntityType.ROLE);
                    }
                    // Shadow-admin risks only add SHADOW_ADMIN_FIX, and nothing is recorded for
                    // revert to restore.
                    if (riskUid == 4 || riskUid == 6 || riskUid == 8)
                    {
                        addInlinePolicy(iamClient, entityName, EntityType.ROLE, SHADOW_ADMIN_FIX, newPolicy);

                    }
                    // Same record shape as the group fix: inlinePolicyDetails and policyList, with
                    // no groupList key.
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("inlinePolicyDetails", new JSONArray(inlinePolicyDetails));
                    jsonObject.put("policyList", new JSONArray(policyList));
                    String newlinks = jsonObject.toString();
                    Long time = System.currentTimeMillis();
                    RiskAnalyser.riskResolvedAndUpdateActiveRisk(accountName, entityName, authId, entityUid, entityType, entityArn, riskUid, false, time, userId, loginUser, newlinks,mailCheckbox,remfixReason);
                }

            }
        } catch (Exception ex)
        {
            // Failures are audited with the localised risk-name reason, then rethrown as a generic
            // error; earlier IAM changes are kept.
            CIEMAudit.getInstance().addCIEMAudit(loginUser, authId, accountName, CIEMAuditConstant.AuditActions.RemediationFailed, I18N.getMsg("ciem.audit.remediation_failed_reason", new Object[]{riskName}), entityType, entityName);
            log.log(Level.SEVERE, "fixRole remediation failed", ex);
            throw new Exception(I18N.getMsg("ciem.remidiate.error", new Object[0]));
        }

        result.put(jObj);
        return result;
    }

    public static JSONArray fixUser(Long activeRiskUid, String accountName, String entityName, Long authId, Long entityUid, Long riskUid, Long userId, String loginUser, Boolean mailCheckbox, String remfixReason) throws Exception
    {
        // User counterpart of fixGroup. For risk ids 5, 7 and 9 it also removes the user from
        // every group, and the record gains a groupList key that revertUser uses to restore those
        // memberships.
        JSONArray result = new JSONArray();
        JSONObject jObj = new JSONObject();
        String riskName = "";
        String entityType = "";
        try
        {
            DataObject riskDobj = AWSDBUtils.getActiveRiskType(activeRiskUid, riskUid, authId, entityUid);
            if (riskDobj.containsTable("CIEM_AWS_RISK_ACTIVE"))
            {
                Iterator itr = riskDobj.getRows("CIEM_AWS_RISK_ACTIVE");
                while (itr.hasNext())
                {
                    Row riskRow = (Row) itr.next();
                    String newPolicy = (String) riskRow.get("NEW_POLICY_DOCUMENT");
                    riskName = (String) riskRow.get("RISK_NAME");
                    entityType = (String) riskRow.get("ENTITY_TYPE");

                    AmazonIdentityManagement iamClient = AWSAPIUtils.getAWSIAMClient(authId);

                    // The user name comes from the ARN stored for this authorisation and entity
                    // id, replacing the entityName argument.
                    String entityArn = (String) CIEMLookupUtil.getObjects("CIEM_AWS_IAM_USER", new Criteria(Column.getColumn("CIEM_AWS_IAM_USER", "AWS_AUTH_UID"), authId, 0).and(new Criteria(Column.getColumn("CIEM_AWS_IAM_USER", "UID"), entityUid, 0))).getRow("CIEM_AWS_IAM_USER").get("ARN");
                    entityName = AWSAPIUtils.extractEntityNameFromARN(entityArn);

                    // Three undo lists, one per removal step, all filled in place.
                    List<PolicyDocument> inlinePolicyDetails = new ArrayList();
                    List<String> groupsList = new ArrayList();
                    List<String> policyList = new ArrayList();

                    // Steps run in this order: put USER_FIX, delete the other inline policies
                    // (names containing USER_FIX or SHADOW_ADMIN_FIX are skipped), leave every
                    // group, then detach managed policies. If a later step throws, the earlier
                    // removals are already done and are not recorded, because the record is only
                    // saved after all four steps.
                    if (riskUid == 5 || riskUid == 7 || riskUid == 9)
                    {

                        addInlinePolicy(iamClient, entityName, EntityType.USER, USER_FIX, newPolicy);
                        deleteInlinePolicies(inlinePolicyDetails, iamClient, entityName, EntityType.USER, false);
                        removeAllGroupsForUser(groupsList, iamClient, entityName);
                        removePolicyFromEntity(policyList, iamClient, entityName, EntityType.USER);
                    }
                    // Shadow-admin risks only add SHADOW_ADMIN_FIX to the user.
                    if (riskUid == 4 || riskUid == 6 || riskUid == 8)
                    {
                        addInlinePolicy(iamClient, entityName, EntityType.USER, SHADOW_ADMIN_FIX, newPolicy);

                    }
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("inlinePolicyDetails", new JSONArray(inlinePolicyDetails));
                    jsonObject.put("policyList", new JSONArray(policyList));
                    // Only the user record carries groupList; the revert methods treat a missing
                    // key as an empty list.
                    jsonObject.put("groupList", new JSONArray(groupsList));
                    String newlinks = jsonObject.toString();

                    Long time = System.currentTimeMillis();
                    RiskAnalyser.riskResolvedAndUpdateActiveRisk(accountName, entityName, authId, entityUid, entityType, entityArn, riskUid, false, time, userId, loginUser, newlinks,mailCheckbox,remfixReason);

                }
            }

        } catch (Exception ex)
        {
            // Unlike the group and role variants, the audit reason here is the exception's text
            // rather than the localised risk-name message.
            CIEMAudit.getInstance().addCIEMAudit(loginUser, authId, accountName, CIEMAuditConstant.AuditActions.RemediationFailed, ex.toString().trim(), entityType, entityName);
            log.log(Level.SEVERE, "fixUser remediation failed", ex);
            throw new Exception(I18N.getMsg("ciem.remidiate.error", new Object[0]));
        }
        result.put(jObj);

        return result;
    }

//  Removal Options
    private static List<String> removeAllGroupsForUser(List<String> removedGroupNames, AmazonIdentityManagement iamClient, String userName)
    {
        // Removes the user from each group returned by one listGroupsForUser call. Only names
        // whose removal succeeded are appended to removedGroupNames, which is the same list
        // returned. A failure on one group is logged and the loop moves on. A failure to list is
        // logged and the list is returned unchanged, so the fix carries on with no groups
        // recorded.
        try
        {
            // List groups for the user
            ListGroupsForUserResult listGroupsForUserResponse = iamClient.listGroupsForUser(
                    new ListGroupsForUserRequest().withUserName(userName)
            );

            for (Group group : listGroupsForUserResponse.getGroups())
            {
                try
                {
                    // Remove user from each group
                    RemoveUserFromGroupRequest removeUserFromGroupRequest = new RemoveUserFromGroupRequest()
                            .withGroupName(group.getGroupName())
                            .withUserName(userName);
                    iamClient.removeUserFromGroup(removeUserFromGroupRequest);
                    // Recorded only after the removal succeeds, so revert re-adds exactly the
                    // memberships that were removed.
                    removedGroupNames.add(group.getGroupName());
                } catch (AmazonServiceException e)
                {
                    // Handle specific exception and continue with next group
                    log.log(Level.INFO, "Error removing user {0} from group: {1}", new Object[]{userName, group.getGroupName()});
                }
            }
        } catch (AmazonServiceException e)
        {
            // Only AmazonServiceException is caught here; other runtime errors reach the fix
            // method's catch block.
            log.log(Level.INFO, "Error listing groups for user: {0}", userName);
        }
        return removedGroupNames;
    }

    private static void addAllGroupsForUser(AmazonIdentityManagement iamClient, String userName, List<String> groups)
    {
        // Re-adds the user to each named group in list order. Each AmazonServiceException is
        // logged and skipped, so one failing group does not stop the rest. An empty list makes no
        // calls.
        for (String group : groups)
        {
            try
            {
                // Add user to each group
                AddUserToGroupRequest addUserToGroupRequest = new AddUserToGroupRequest()
                        .withGroupName(group)
                        .withUserName(userName);
                iamClient.addUserToGroup(addUserToGroupRequest);
            } catch (AmazonServiceException e)
            {
                // Handle specific exception and continue with next group
                log.log(Level.INFO, "Error adding user {0} to group: {1}", new Object[]{userName, group});
            }
        }
    }

    private static void addInlinePolicy(AmazonIdentityManagement iamClient, String entityName, EntityType entityType, String policyName, String fullPolicyDocument)
    {
        // Null and the "No Data" marker both mean there is nothing to put. This check must come
        // before split, which would throw on null.
        if (fullPolicyDocument == null || "No Data".equals(fullPolicyDocument))
        {
            // Nothing to attach when no policy document is stored
            return;
        }
        // Splitting yields a single fragment when the delimiter is absent, and String.split drops
        // trailing empty fragments.
        List<String> recreatedPolicyFragments = new ArrayList<>(Arrays.asList(fullPolicyDocument.split(POLICY_DELIMITER)));
        int i = 0;
        for (String policyDocument : recreatedPolicyFragments)
        {
            try
            {
                // Put creates the inline policy on that entity or replaces one that already has
                // the same name.
                switch (entityType)
                {
                    case USER:
                        PutUserPolicyRequest putUserPolicyRequest = new PutUserPolicyRequest()
                                .withUserName(entityName)
                                .withPolicyName(policyName)
                                .withPolicyDocument(policyDocument);
                        iamClient.putUserPolicy(putUserPolicyRequest);
                        break;
                    case GROUP:
                        PutGroupPolicyRequest putGroupPolicyRequest = new PutGroupPolicyRequest()
                                .withGroupName(entityName)
                                .withPolicyName(policyName)
                                .withPolicyDocument(policyDocument);
                        iamClient.putGroupPolicy(putGroupPolicyRequest);
                        break;
                    case ROLE:
                        PutRolePolicyRequest putRolePolicyRequest = new PutRolePolicyRequest()
                                .withRoleName(entityName)
                                .withPolicyName(policyName)
                                .withPolicyDocument(policyDocument);
                        iamClient.putRolePolicy(putRolePolicyRequest);
                        break;
                    default:
                        break;
                }
                // The name is extended only after a successful put, and each suffix is appended to
                // the already-suffixed name. Example with base ROLE_FIX and three fragments:
                // pam360_ciem_role_policy, then pam360_ciem_role_policy_1, then
                // pam360_ciem_role_policy_1_2. Every name still contains the base, which lets the
                // fix-time deletion skip them all.
                i++;
                policyName = policyName + "_" + i;
            } catch (LimitExceededException e)
            {
                log.log(Level.INFO, "Failed to attach policy fragment for entity: {0}. Policy exceeds size limit.", entityName);
            } catch (AmazonServiceException e)
            {
                log.log(Level.INFO, "AWS error while attaching policy for entity: {0}", entityName);
            }
        }
    }

// Removal Methods
    private static List<String> removePolicyFromEntity(List<String> detachedPolicyArns, AmazonIdentityManagement iamClient, String entityName, EntityType entityType)
    {
        // Dispatches the managed-policy detach by entity type. The helpers append every detached
        // ARN to detachedPolicyArns, which is also returned.
        switch (entityType)
        {
            case USER:
                removeUserPolicies(detachedPolicyArns, iamClient, entityName);
                break;
            case GROUP:
                removeGroupPolicies(detachedPolicyArns, iamClient, entityName);
                break;
            case ROLE:
                removeRolePolicies(detachedPolicyArns, iamClient, entityName);
                break;
            default:
                break;
        }
        return detachedPolicyArns;
    }

    private static void removeUserPolicies(List<String> detachedPolicyArns, AmazonIdentityManagement iamClient, String userName)
    {
        // Pages through the user's attached managed policies with the IAM marker, starting with
        // null for the first page and stopping when a page returns no marker. Each detach failure
        // is logged and skipped. A listing failure is not caught and propagates to the fix
        // method's catch block.
        String marker = null;
        do
        {
            ListAttachedUserPoliciesRequest listUserRequest = new ListAttachedUserPoliciesRequest().withUserName(userName).withMarker(marker);
            ListAttachedUserPoliciesResult result = iamClient.listAttachedUserPolicies(listUserRequest);

            for (AttachedPolicy policy : result.getAttachedPolicies())
            {
                try
                {
                    iamClient.detachUserPolicy(new DetachUserPolicyRequest().withUserName(userName).withPolicyArn(policy.getPolicyArn()));
                    // Added only after a successful detach, so the list holds exactly what revert
                    // must reattach.
                    detachedPolicyArns.add(policy.getPolicyArn());
                } catch (AmazonServiceException e)
                {
                    log.log(Level.INFO, "Failed to detach user policy: {0}", policy.getPolicyArn());
                }
            }
            // A null marker means this was the last page and ends the loop.
            marker = result.getMarker();
        } while (marker != null);
    }

    private static void removeGroupPolicies(List<String> detachedPolicyArns, AmazonIdentityManagement iamClient, String groupName)
    {
        // Group version of the paged detach: each failure is logged and skipped, and a listing
        // error propagates.
        String marker = null;
        do
        {
            ListAttachedGroupPoliciesRequest listGroupRequest = new ListAttachedGroupPoliciesRequest().withGroupName(groupName).withMarker(marker);
            ListAttachedGroupPoliciesResult result = iamClient.listAttachedGroupPolicies(listGroupRequest);

            for (AttachedPolicy policy : result.getAttachedPolicies())
            {
                try
                {
                    iamClient.detachGroupPolicy(new DetachGroupPolicyRequest().withGroupName(groupName).withPolicyArn(policy.getPolicyArn()));
                    detachedPolicyArns.add(policy.getPolicyArn());
                } catch (AmazonServiceException e)
                {
                    log.log(Level.INFO, "Failed to detach group policy: {0}", policy.getPolicyArn());
                }
            }

            // A null marker ends the loop after the last page.
            marker = result.getMarker();
        } while (marker != null);
    }

    private static void removeRolePolicies(List<String> detachedPolicyArns, AmazonIdentityManagement iamClient, String roleName)
    {
        // Role version of the paged detach, with the same handling of failures and markers.
        String marker = null;
        do
        {
            ListAttachedRolePoliciesRequest listRoleRequest = new ListAttachedRolePoliciesRequest().withRoleName(roleName).withMarker(marker);
            ListAttachedRolePoliciesResult result = iamClient.listAttachedRolePolicies(listRoleRequest);

            for (AttachedPolicy policy : result.getAttachedPolicies())
            {
                try
                {
                    iamClient.detachRolePolicy(new DetachRolePolicyRequest().withRoleName(roleName).withPolicyArn(policy.getPolicyArn()));
                    detachedPolicyArns.add(policy.getPolicyArn());
                } catch (AmazonServiceException e)
                {
                    log.log(Level.INFO, "Failed to detach role policy: {0}", policy.getPolicyArn());
                }
            }
            // A null marker ends the loop after the last page.
            marker = result.getMarker();
        } while (marker != null);
    }

//  Resolving options
    private static void attachPolicyToEntity(AmazonIdentityManagement iamClient, String entityName, EntityType entityType, List<String> policyArns)
    {
        // Reattaches each managed policy ARN in list order. Nothing is caught here, so the first
        // failing attach propagates out of the revert method and the remaining ARNs are not
        // attached. An empty list makes no calls.
        switch (entityType)
        {
            case USER:
                policyArns.forEach(policyArn ->
                        {
                            iamClient.attachUserPolicy(new AttachUserPolicyRequest().withUserName(entityName).withPolicyArn(policyArn));
                        }
                );
                break;
            case GROUP:
                policyArns.forEach(policyArn ->
                        {
                            iamClient.attachGroupPolicy(new AttachGroupPolicyRequest().withGroupName(entityName).withPolicyArn(policyArn));
                        }
                );
                break;
            case ROLE:
                policyArns.forEach(policyArn ->
                        {
                            iamClient.attachRolePolicy(new AttachRolePolicyRequest().withRoleName(entityName).withPolicyArn(policyArn));
                        }
                );
                break;
            default:
                break;
        }
    }

    ////Revert Modules
    public static JSONArray revertGroup(Long resolvedRiskUid, String accountName, String entityName, Long authId, Long entityUid, Long riskUid, Long userId, String loginUser, Boolean mailCheckbox, String revertfixReason) throws Exception
    {
        // Undoes a group fix for the given resolved risk record, after checking that the record's
        // entity type, the account and the group name match the database. It throws if no resolved
        // row is found and returns one empty JSON object on success.
        JSONArray result = new JSONArray();
        JSONObject jObj = new JSONObject();
        String riskName = "";
        String entityType = "";

        // The caller's accountName is discarded; the name written to the audit and to the risk
        // history comes only from the database lookup through authId. If that lookup fails, the
        // failure audit is written with a null account name.
        accountName = null;
        try
        {
            accountName = resolveRevertAccountName(authId);
            DataObject riskDobj = AWSDBUtils.getResolvedRiskType(resolvedRiskUid, riskUid, authId, entityUid);
            // Tracks whether at least one resolved row existed, so a missing record becomes an
            // error instead of a silent success.
            boolean resolvedRecordFound = false;
            if (riskDobj.containsTable("CIEM_AWS_RISK_RESOLVED"))
            {
                Iterator itr = riskDobj.getRows("CIEM_AWS_RISK_RESOLVED");
                while (itr.hasNext())
                {
                    resolvedRecordFound = true;
                    Row riskRow = (Row) itr.next();
                    String links = (String) riskRow.get("ASSOCIATED_LINKS");
                    riskName = (String) riskRow.get("RISK_NAME");
                    entityType = (String) riskRow.get("ENTITY_TYPE");

                    // Throws unless the row is a GROUP risk, the group belongs to this
                    // authorisation, it has an ARN, and the submitted name equals the name derived
                    // from that ARN. The validated name is then used for every IAM call.
                    RevertEntity target = resolveRevertEntity(authId, entityUid, "CIEM_AWS_IAM_GROUP", "GROUP", entityType, entityName);
                    entityName = target.name;
                    String entityArn = target.arn;
                    JSONObject linkObject;
                    // A null links column is treated as an empty record, so each list below
                    // defaults to empty.
                    if (links != null)
                    {
                        linkObject = new JSONObject(links);
                    } else
                    {
                        linkObject = new JSONObject();
                    }

                    AmazonIdentityManagement iamClient = AWSAPIUtils.getAWSIAMClient(authId);
                    List<PolicyDocument> inlinePolicy = new ArrayList();
                    // Risk ids other than 4, 6 and 8 were full replacements and are undone by
                    // restoring the recorded state. The shadow-admin risks only added one policy,
                    // possibly in fragments, so only that policy is removed.
                    if (riskUid != 4 && riskUid != 6 && riskUid != 8)
                    {
                        // With isRevert true only SHADOW_ADMIN_FIX names are skipped, so every
                        // other inline policy now on the group is deleted, including USER_GROUP_FIX
                        // and its fragments, before the recorded ones are put back. The deleted
                        // ones collect in inlinePolicy, which is not saved anywhere.
                        deleteInlinePolicies(inlinePolicy, iamClient, entityName, EntityType.GROUP, true);
                        // Arrays.asList() gives an empty list when a key is absent, so the restore
                        // steps below simply make no calls.
                        List<PolicyDocument> inlinePolicyDetails = linkObject.has("inlinePolicyDetails")
                                ? convertJsonArrayToPolicyDocumentList(linkObject.getJSONArray("inlinePolicyDetails"))
                                : Arrays.asList();
                        List<String> policyList = linkObject.has("policyList")
                                ? linkObject.getJSONArray("policyList").toList().stream().map(Object::toString).collect(Collectors.toList())
                                : Arrays.asList();
                        List<String> groupList = linkObject.has("groupList")
                                ? linkObject.getJSONArray("groupList").toList().stream().map(Object::toString).collect(Collectors.toList())
                                : Arrays.asList();

                        // Copied into an effectively final local because the lambda cannot capture
                        // entityName, which is reassigned above.
                        String finalEntityName = entityName;
                        // Each recorded policy is put back under its original name. Its document
                        // was URL-decoded when captured, and addInlinePolicy splits it again on
                        // POLICY_DELIMITER.
                        inlinePolicyDetails.forEach(policyDocument
                                -> addInlinePolicy(iamClient, finalEntityName, EntityType.GROUP, policyDocument.getPolicyName(), policyDocument.getPolicyDocument()));
                        // Any attach failure here propagates and ends in the revert failure audit.
                        attachPolicyToEntity(iamClient, entityName, EntityType.GROUP, policyList);
                        // groupList is written only by fixUser, so for a record produced by
                        // fixGroup this list is empty and no call is made.
                        addAllGroupsForUser(iamClient, entityName, groupList);
                    } else
                    {
                        // Deletes only SHADOW_ADMIN_FIX and its fragments; a missing policy is
                        // ignored.
                        deleteShadowAdminPolicies(inlinePolicy, iamClient, entityName, EntityType.GROUP);
                    }
                    Long time = System.currentTimeMillis();

                    // Reports the revert to RiskAnalyser with the validated name and ARN, the
                    // account name from the database, the REVERT label and the caller's reason.
                    RiskAnalyser.revertResolvedAndUpdateActive(accountName, entityName, authId, entityUid, entityArn, entityType, riskUid, true, time, userId, loginUser, null, "REVERT", riskName, mailCheckbox, revertfixReason);
                }
            }
            if (!resolvedRecordFound)
            {
                throw new IllegalArgumentException("Resolved risk record not found for revert");
            }
        } catch (Exception ex)
        {
            // The audit reason here is the caller's revert reason, whereas the role and user
            // variants use the localised risk-name message. The exception is logged only at FINEST
            // and replaced with a generic localised error.
            CIEMAudit.getInstance().addCIEMAudit(loginUser, authId, accountName, CIEMAuditConstant.AuditActions.PermissionRevertFailed, revertfixReason, entityType, entityName);
            log.log(Level.FINEST, ex.getMessage());
            throw new Exception(I18N.getMsg("ciem.revert.error", new Object[0]));
        }

        result.put(jObj);
        return result;
    }

    public static JSONArray revertRole(Long resolvedRiskUid, String accountName, String entityName, Long authId, Long entityUid, Long riskUid, Long userId, String loginUser, Boolean mailCheckbox, String revertfixReason) throws Exception
    {
        // Role counterpart of revertGroup, with the same checks and the same order of steps.
        // ROLE_FIX is among the inline policies deleted before the recorded ones are restored.
        JSONArray result = new JSONArray();
        JSONObject jObj = new JSONObject();
        String riskName = "";
        String entityType = "";

        // The account name is always re-derived from authId; the passed value is discarded.
        accountName = null;
        try
        {
            accountName = resolveRevertAccountName(authId);
            DataObject riskDobj = AWSDBUtils.getResolvedRiskType(resolvedRiskUid, riskUid, authId, entityUid);
            boolean resolvedRecordFound = false;
            if (riskDobj.containsTable("CIEM_AWS_RISK_RESOLVED"))
            {
                Iterator itr = riskDobj.getRows("CIEM_AWS_RISK_RESOLVED");
                while (itr.hasNext())
                {
                    resolvedRecordFound = true;
                    Row riskRow = (Row) itr.next();
                    String links = (String) riskRow.get("ASSOCIATED_LINKS");
                    riskName = (String) riskRow.get("RISK_NAME");
                    entityType = (String) riskRow.get("ENTITY_TYPE");

                    // Rejects non-ROLE rows, roles outside this authorisation, and a submitted
                    // name that differs from the ARN-derived name.
                    RevertEntity target = resolveRevertEntity(authId, entityUid, "CIEM_AWS_IAM_ROLE", "ROLE", entityType, entityName);
                    entityName = target.name;
                    String entityArn = target.arn;
                    JSONObject linkObject;
                    if (links != null)
                    {
                        linkObject = new JSONObject(links);
                    } else
                    {
                        linkObject = new JSONObject();
                    }
                    AmazonIdentityManagement iamClient = AWSAPIUtils.getAWSIAMClient(authId);

                    List<PolicyDocument> inlinePolicy = new ArrayList();
                    // Same set of shadow-admin risk ids as the other methods, only listed in a
                    // different order.
                    if (riskUid != 4 && riskUid != 8 && riskUid != 6)
                    {
                        // Deletes every current inline policy on the role, fix policies included,
                        // before restoring the recorded ones.
                        deleteInlinePolicies(inlinePolicy, iamClient, entityName, EntityType.ROLE, true);
                        List<PolicyDocument> inlinePolicyDetails = linkObject.has("inlinePolicyDetails")
                                ? convertJsonArrayToPolicyDocumentList(linkObject.getJSONArray("inlinePolicyDetails"))
                                : Arrays.asList();
                        List<String> policyList = linkObject.has("policyList")
                                ? linkObject.getJSONArray("policyList").toList().stream().map(Object::toString).collect(Collectors.toList())
                                : Arrays.asList();
                        List<String> groupList = linkObject.has("groupList")
                                ? linkObject.getJSONArray("groupList").toList().stream().map(Object::toString).collect(Collectors.toList())
                                : Arrays.asList();
                        String finalEntityName = entityName;
                        inlinePolicyDetails.forEach(policyDocument
                                -> addInlinePolicy(iamClient, finalEntityName, EntityType.ROLE, policyDocument.getPolicyName(), policyDocument.getPolicyDocument()));

                        attachPolicyToEntity(iamClient, entityName, EntityType.ROLE, policyList);
                        // A record produced by fixRole has no groupList, so this is normally an
                        // empty list and makes no call.
                        addAllGroupsForUser(iamClient, entityName, groupList);
                    } else
                    {
                        // Only SHADOW_ADMIN_FIX and its fragments are deleted; a missing one is
                        // ignored.
                        deleteShadowAdminPolicies(inlinePolicy, iamClient, entityName, EntityType.ROLE);
                    }
                    Long time = System.currentTimeMillis();
                    RiskAnalyser.revertResolvedAndUpdateActive(accountName, entityName, authId, entityUid, entityArn, entityType, riskUid, true, time, userId, loginUser, null, "REVERT", riskName, mailCheckbox, revertfixReason);
                }
            }
            if (!resolvedRecordFound)
            {
                throw new IllegalArgumentException("Resolved risk record not found for revert");
            }

        } catch (Exception ex)
        {
            // Revert failures are audited with the localised risk-name reason and rethrown as a
            // generic error.
            CIEMAudit.getInstance().addCIEMAudit(loginUser, authId, accountName, CIEMAuditConstant.AuditActions.PermissionRevertFailed, I18N.getMsg("ciem.audit.permissions_revert_failed_reason", new Object[]{riskName}), entityType, entityName);
            log.log(Level.FINEST, ex.getMessage());
            throw new Exception(I18N.getMsg("ciem.revert.error", new Object[0]));
        }

        result.put(jObj);
        return result;
    }

    public static JSONArray revertUser(Long resolvedRiskUid, String accountName, String entityName, Long authId, Long entityUid, Long riskUid, Long userId, String loginUser, Boolean mailCheckbox, String revertfixReason) throws Exception
    {
        // User counterpart of revertGroup. Besides restoring inline and managed policies, it
        // re-adds the user to the groups recorded under groupList by fixUser.
        JSONArray result = new JSONArray();
        JSONObject jObj = new JSONObject();
        String riskName = "";
        String entityType = "";

        // The account name comes only from the database lookup below.
        accountName = null;
        try
        {
            accountName = resolveRevertAccountName(authId);
            DataObject riskDobj = AWSDBUtils.getResolvedRiskType(resolvedRiskUid, riskUid, authId, entityUid);
            boolean resolvedRecordFound = false;
            if (riskDobj.containsTable("CIEM_AWS_RISK_RESOLVED"))
            {
                Iterator itr = riskDobj.getRows("CIEM_AWS_RISK_RESOLVED");
                while (itr.hasNext())
                {
                    resolvedRecordFound = true;
                    Row riskRow = (Row) itr.next();
                    String links = (String) riskRow.get("ASSOCIATED_LINKS");
                    riskName = (String) riskRow.get("RISK_NAME");
                    entityType = (String) riskRow.get("ENTITY_TYPE");
                    // Rejects non-USER rows, users outside this authorisation, and a submitted
                    // name that differs from the ARN-derived name.
                    RevertEntity target = resolveRevertEntity(authId, entityUid, "CIEM_AWS_IAM_USER", "USER", entityType, entityName);
                    entityName = target.name;
                    String entityArn = target.arn;
                    JSONObject linkObject;
                    if (links != null)
                    {
                        linkObject = new JSONObject(links);
                    } else
                    {
                        linkObject = new JSONObject();
                    }
                    AmazonIdentityManagement iamClient = AWSAPIUtils.getAWSIAMClient(authId);
                    List<PolicyDocument> inlinePolicy = new ArrayList();
                    // Risk ids 4, 6 and 8 take the shadow-admin branch; every other id restores
                    // the full recorded state.
                    if (riskUid != 4 && riskUid != 6 && riskUid != 8)
                    {
                        // Every inline policy now on the user but SHADOW_ADMIN_FIX ones is deleted,
                        // including USER_FIX and its suffixed fragments, so the restored set
                        // matches the record.
                        deleteInlinePolicies(inlinePolicy, iamClient, entityName, EntityType.USER, true);
                        List<PolicyDocument> inlinePolicyDetails = linkObject.has("inlinePolicyDetails")
                                ? convertJsonArrayToPolicyDocumentList(linkObject.getJSONArray("inlinePolicyDetails"))
                                : Arrays.asList();
                        List<String> policyList = linkObject.has("policyList")
                                ? linkObject.getJSONArray("policyList").toList().stream().map(Object::toString).collect(Collectors.toList())
                                : Arrays.asList();
                        List<String> groupList = linkObject.has("groupList")
                                ? linkObject.getJSONArray("groupList").toList().stream().map(Object::toString).collect(Collectors.toList())
                                : Arrays.asList();
                        String finalEntityName = entityName;
                        // Restored policies keep the names they had before the fix.
                        inlinePolicyDetails.forEach(policyDocument
                                -> addInlinePolicy(iamClient, finalEntityName, EntityType.USER, policyDocument.getPolicyName(), policyDocument.getPolicyDocument()));

                        attachPolicyToEntity(iamClient, entityName, EntityType.USER, policyList);
                        // Re-adds the memberships the fix removed; each failing group is logged
                        // and skipped.
                        addAllGroupsForUser(iamClient, entityName, groupList);

                    } else
                    {
                        // Only SHADOW_ADMIN_FIX and its fragments are deleted from the user.
                        deleteShadowAdminPolicies(inlinePolicy, iamClient, entityName, EntityType.USER);
                    }
                    Long time = System.currentTimeMillis();
                    RiskAnalyser.revertResolvedAndUpdateActive(accountName, entityName, authId, entityUid, entityArn, entityType, riskUid, true, time, userId, loginUser, null, "REVERT", riskName, mailCheckbox, revertfixReason);
                }
            }
            if (!resolvedRecordFound)
            {
                throw new IllegalArgumentException("Resolved risk record not found for revert");
            }

        } catch (Exception ex)
        {
            // Failures are audited with the localised reason and rethrown as a generic revert
            // error.
            CIEMAudit.getInstance().addCIEMAudit(loginUser, authId, accountName, CIEMAuditConstant.AuditActions.PermissionRevertFailed, I18N.getMsg("ciem.audit.permissions_revert_failed_reason", new Object[]{riskName}), entityType, entityName);
            log.log(Level.FINEST, ex.getMessage());
            throw new Exception(I18N.getMsg("ciem.revert.error", new Object[0]));
        }
        result.put(jObj);
        return result;
    }

        private static RevertEntity resolveRevertEntity(Long authId, Long entityUid, String entityTable, String expectedEntityType, String resolvedEntityType, String requestedEntityName)
                        throws Exception
        {
                // Rejects the revert when the resolved row's ENTITY_TYPE differs from the caller's
                // expected type; for example, a ROLE row sent to revertUser fails here before any
                // IAM call.
                if (!expectedEntityType.equals(resolvedEntityType))
                {
                        throw new IllegalArgumentException("Resolved risk entity type does not match the target entity");
                }
                // Matching on both the authorisation and the entity id means an id belonging to
                // another AWS account yields no row.
                Criteria entityCriteria = new Criteria(Column.getColumn(entityTable, "AWS_AUTH_UID"), authId, 0)
                                .and(new Criteria(Column.getColumn(entityTable, "UID"), entityUid, 0));
                DataObject entityDobj = CIEMLookupUtil.getObjects(entityTable, entityCriteria);
                Row entityRow = entityDobj.getRow(entityTable);
                // No row means the entity is not registered under this authorisation.
                if (entityRow == null)
                {
                        throw new IllegalArgumentException("Target entity does not belong to the AWS account");
                }
                String entityArn = (String) entityRow.get("ARN");
                // An empty or null ARN is rejected because the name used for IAM calls is derived
                // from it.
                if (entityArn == null || entityArn.isEmpty())
                {
                        throw new IllegalArgumentException("Target entity ARN is missing");
                }
                String canonicalEntityName = AWSAPIUtils.extractEntityNameFromARN(entityArn);
                // The comparison is exact and case-sensitive, and a null requested name is
                // rejected. The caller's name is only accepted, never used in place of the derived
                // one.
                if (requestedEntityName == null || !canonicalEntityName.equals(requestedEntityName))
                {
                        throw new IllegalArgumentException("Submitted entity name does not match the resolved target");
                }
                // Returns the derived name together with the ARN so callers use only validated
                // values.
                return new RevertEntity(canonicalEntityName, entityArn);
        }

        /**
         * Immutable pair of an ARN-derived entity name and its ARN, produced only by
         * resolveRevertEntity after all its checks pass.
         */
        private static final class RevertEntity
        {
                private final String name;
                private final String arn;

                private RevertEntity(String name, String arn)
                {
                        this.name = name;
                        this.arn = arn;
                }
        }

        private static String resolveRevertAccountName(Long authId) throws Exception
        {
                // Two-step lookup: the authorisation row gives its cloud account id, and that
                // cloud account row gives the account name. Each missing link throws
                // IllegalArgumentException, which the revert methods turn into a failure audit.
                Criteria authCriteria = new Criteria(Column.getColumn("CIEM_AWS_AUTH", "UID"), authId, 0);
                DataObject authDobj = CIEMLookupUtil.getObjects("CIEM_AWS_AUTH", authCriteria);
                Row authRow = authDobj.getRow("CIEM_AWS_AUTH");
                if (authRow == null)
                {
                        throw new IllegalArgumentException("AWS account authorization record not found");
                }
                // A null association stops the revert before any IAM call.
                Long cloudAccountUid = (Long) authRow.get("CLOUD_ACCOUNTS_UID");
                if (cloudAccountUid == null)
                {
                        throw new IllegalArgumentException("AWS cloud account association is missing");
                }
                Criteria accountCriteria = new Criteria(Column.getColumn("CIEM_CLOUD_ACCOUNTS", "UID"), cloudAccountUid, 0);
                DataObject accountDobj = CIEMLookupUtil.getObjects("CIEM_CLOUD_ACCOUNTS", accountCriteria);
                Row accountRow = accountDobj.getRow("CIEM_CLOUD_ACCOUNTS");
                // A missing account row and a null name are both rejected, so the returned name is
                // never null.
                if (accountRow == null || accountRow.get("ACCOUNT_NAME") == null)
                {
                        throw new IllegalArgumentException("AWS cloud account name is missing");
                }
                return (String) accountRow.get("ACCOUNT_NAME");
        }


    private static void deleteShadowAdminPolicies(List<PolicyDocument> policyDocuments, AmazonIdentityManagement iamClient, String entityName, EntityType entityType)
    {
        // Dispatches the SHADOW_ADMIN_FIX delete by entity type.
        switch (entityType)
        {
            case USER:
                deleteUserShadowAdminPolicies(iamClient, entityName);
                break;
            case GROUP:
                deleteGroupShadowAdminPolicies(iamClient, entityName);
                break;
            case ROLE:
                deleteRoleShadowAdminPolicies(iamClient, entityName);
                break;
            default:
                // Unreachable while EntityType has only the three values handled above.
                throw new IllegalArgumentException("Invalid entity type: " + entityType);
        }

    }

    private static void deleteRoleShadowAdminPolicies(AmazonIdentityManagement iamClient, String entityName)
    {
        // Deletes SHADOW_ADMIN_FIX, then its fragments under the names addInlinePolicy gave them
        // (_1, _1_2, ...), up to the first name that is absent. NoSuchEntityException is
        // swallowed so the revert still completes when the policy is already gone; other AWS
        // errors propagate to the revert's catch block.
        String policyName = SHADOW_ADMIN_FIX;
        try
        {
            for (int i = 1; ; i++)
            {
                DeleteRolePolicyRequest deleteRolePolicyRequest = new DeleteRolePolicyRequest()
                        .withRoleName(entityName)
                        .withPolicyName(policyName);
                iamClient.deleteRolePolicy(deleteRolePolicyRequest);
                policyName = policyName + "_" + i;
            }
        } catch (NoSuchEntityException e)
        {

        }
    }

    /**
     * Group version: deletes SHADOW_ADMIN_FIX and its fragments, and ignores them when absent.
     */
    private static void deleteGroupShadowAdminPolicies(AmazonIdentityManagement iamClient, String entityName)
    {
        String policyName = SHADOW_ADMIN_FIX;
        try
        {
            for (int i = 1; ; i++)
            {
                DeleteGroupPolicyRequest deleteGroupPolicyRequest = new DeleteGroupPolicyRequest()
                        .withGroupName(entityName)
                        .withPolicyName(policyName);
                iamClient.deleteGroupPolicy(deleteGroupPolicyRequest);
                policyName = policyName + "_" + i;
            }
        } catch (NoSuchEntityException e)
        {

        }
    }

    /**
     * User version: deletes SHADOW_ADMIN_FIX and its fragments, and ignores them when absent.
     */
    private static void deleteUserShadowAdminPolicies(AmazonIdentityManagement iamClient, String entityName)
    {
        String policyName = SHADOW_ADMIN_FIX;
        try
        {
            for (int i = 1; ; i++)
            {
                DeleteUserPolicyRequest deleteUserPolicyRequest = new DeleteUserPolicyRequest()
                        .withUserName(entityName)
                        .withPolicyName(policyName);
                iamClient.deleteUserPolicy(deleteUserPolicyRequest);
                policyName = policyName + "_" + i;
            }
        } catch (NoSuchEntityException e)
        {

        }
    }

    public static List<PolicyDocument> convertJsonArrayToPolicyDocumentList(JSONArray jsonArray)
    {
        // Rebuilds PolicyDocument objects from the policyName and policyDocument keys written when
        // the fix serialised its list. An empty array yields an empty list.
        List<PolicyDocument> policyDocuments = new ArrayList();
        for (int i = 0; i < jsonArray.length(); i++)
        {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            // getString throws if a key is missing or not usable as a string, and that failure
            // ends the revert in its catch block before any policy is restored.
            String policyName = jsonObject.getString("policyName");
            String policyDocument = jsonObject.getString("policyDocument");

            policyDocuments.add(new PolicyDocument(policyName, policyDocument));
        }
        return policyDocuments;
    }

    private static List<PolicyDocument> deleteInlinePolicies(List< PolicyDocument> policyDocuments, AmazonIdentityManagement iamClient, String entityName, EntityType entityType, boolean isRevert) throws UnsupportedEncodingException
    {
        // Dispatches inline deletion by type. The helpers append each deleted policy's name and
        // decoded document to policyDocuments and return the same list.
        switch (entityType)
        {
            case USER:
                deleteUserInlinePolicies(policyDocuments, iamClient, entityName, isRevert);
                break;
            case GROUP:
                deleteGroupInlinePolicies(policyDocuments, iamClient, entityName, isRevert);
                break;
            case ROLE:
                deleteRoleInlinePolicies(policyDocuments, iamClient, entityName, isRevert);
                break;
            default:
                // Unreachable while EntityType has only its three values.
                throw new IllegalArgumentException("Invalid entity type: " + entityType);
        }
        return policyDocuments;
    }

    private static List<PolicyDocument> deleteUserInlinePolicies(List< PolicyDocument> policyDocuments, AmazonIdentityManagement iamClient, String userName, boolean isRevert) throws UnsupportedEncodingException
    {
        // One request object is reused across pages; only its marker changes.
        ListUserPoliciesRequest listUserPoliciesRequest = new ListUserPoliciesRequest().withUserName(userName);
        String marker = null;

        do
        {
            listUserPoliciesRequest.setMarker(marker);
            ListUserPoliciesResult listUserPoliciesResult = iamClient.listUserPolicies(listUserPoliciesRequest);
            List<String> policyNames = listUserPoliciesResult.getPolicyNames();
            // The marker is read before the loop, so paging continues even if every deletion on
            // this page fails.
            marker = listUserPoliciesResult.getMarker();

            for (String policyName : policyNames)
            {
                // During a fix, any name containing USER_FIX or SHADOW_ADMIN_FIX, compared in
                // lower case, is kept. Example: pam360_ciem_user_inline_policy_1 contains the base
                // name and is skipped. During a revert only SHADOW_ADMIN_FIX names are skipped.
                if ((!isRevert && policyName.toLowerCase().contains(USER_FIX.toLowerCase())) || policyName.toLowerCase().contains(SHADOW_ADMIN_FIX.toLowerCase()))
                {
                    continue;
                }
                try
                {
                    GetUserPolicyRequest getUserPolicyRequest = new GetUserPolicyRequest().withUserName(userName).withPolicyName(policyName);
                    GetUserPolicyResult getUserPolicyResult = iamClient.getUserPolicy(getUserPolicyRequest);
                    String policyDocument = getUserPolicyResult.getPolicyDocument();
                    // IAM returns inline policy documents URL-encoded, so the text is decoded
                    // before it is recorded and later put back unchanged. UTF-8 is always
                    // supported, so the declared UnsupportedEncodingException does not arise from
                    // this call.
                    policyDocument = URLDecoder.decode(policyDocument, "UTF-8");

                    // The policy is recorded only after the delete succeeds. If the get succeeds
                    // but the delete fails, the policy is neither removed nor recorded.
                    DeleteUserPolicyRequest deleteUserPolicyRequest = new DeleteUserPolicyRequest().withUserName(userName).withPolicyName(policyName);
                    iamClient.deleteUserPolicy(deleteUserPolicyRequest);

                    policyDocuments.add(new PolicyDocument(policyName, policyDocument));
                } catch (AmazonServiceException e)
                {
                    // Only AmazonServiceException is caught here; the loop continues with the next
                    // policy name.
                    log.log(Level.INFO, "Error deleting policy:{0} for user: {1}", new Object[]{policyName, userName});
                }
            }
        } while (marker != null);

        return policyDocuments;
    }

    private static List<PolicyDocument> deleteGroupInlinePolicies(List< PolicyDocument> policyDocuments, AmazonIdentityManagement iamClient, String groupName, boolean isRevert) throws UnsupportedEncodingException
    {
        // Group version of the paged inline deletion, reusing one request and changing only its
        // marker.
        ListGroupPoliciesRequest listGroupPoliciesRequest = new ListGroupPoliciesRequest().withGroupName(groupName);
        String marker = null;

        do
        {
            listGroupPoliciesRequest.setMarker(marker);
            ListGroupPoliciesResult listGroupPoliciesResult = iamClient.listGroupPolicies(listGroupPoliciesRequest);
            List<String> policyNames = listGroupPoliciesResult.getPolicyNames();
            marker = listGroupPoliciesResult.getMarker();

            for (String policyName : policyNames)
            {
                // During a fix, names containing USER_GROUP_FIX or SHADOW_ADMIN_FIX are kept;
                // during a revert only SHADOW_ADMIN_FIX names are kept.
                if ((!isRevert && policyName.toLowerCase().contains(USER_GROUP_FIX.toLowerCase())) || policyName.toLowerCase().contains(SHADOW_ADMIN_FIX.toLowerCase()))
                {
                    continue;
                }
                try
                {
                    GetGroupPolicyRequest getGroupPolicyRequest = new GetGroupPolicyRequest().withGroupName(groupName).withPolicyName(policyName);
                    GetGroupPolicyResult getGroupPolicyResult = iamClient.getGroupPolicy(getGroupPolicyRequest);
                    String policyDocument = getGroupPolicyResult.getPolicyDocument();
                    // Decoded before recording so revert can put the document back as plain JSON
                    // text.
                    policyDocument = URLDecoder.decode(policyDocument, "UTF-8");

                    DeleteGroupPolicyRequest deleteGroupPolicyRequest = new DeleteGroupPolicyRequest().withGroupName(groupName).withPolicyName(policyName);
                    iamClient.deleteGroupPolicy(deleteGroupPolicyRequest);

                    policyDocuments.add(new PolicyDocument(policyName, policyDocument));
                } catch (AmazonServiceException e)
                {
                    log.log(Level.INFO, "Error deleting group policy: {0} for group: {1}", new Object[]{policyName, groupName});
                }
            }
        } while (marker != null);

        return policyDocuments;
    }

    private static List<PolicyDocument> deleteRoleInlinePolicies(List< PolicyDocument> policyDocuments, AmazonIdentityManagement iamClient, String roleName, boolean isRevert) throws UnsupportedEncodingException
    {
        // Role version of the paged inline deletion.
        ListRolePoliciesRequest listRolePoliciesRequest = new ListRolePoliciesRequest().withRoleName(roleName);
        String marker = null;

        do
        {
            listRolePoliciesRequest.setMarker(marker);
            ListRolePoliciesResult listRolePoliciesResult = iamClient.listRolePolicies(listRolePoliciesRequest);
            List<String> policyNames = listRolePoliciesResult.getPolicyNames();
            marker = listRolePoliciesResult.getMarker();

            for (String policyName : policyNames)
            {
                // During a fix, names containing ROLE_FIX or SHADOW_ADMIN_FIX are kept; during a
                // revert only SHADOW_ADMIN_FIX names are kept.
                if ((!isRevert && policyName.toLowerCase().contains(ROLE_FIX.toLowerCase())) || policyName.toLowerCase().contains(SHADOW_ADMIN_FIX.toLowerCase()))
                {
                    continue;
                }
                try
                {
                    GetRolePolicyRequest getRolePolicyRequest = new GetRolePolicyRequest().withRoleName(roleName).withPolicyName(policyName);
                    GetRolePolicyResult getRolePolicyResult = iamClient.getRolePolicy(getRolePolicyRequest);
                    String policyDocument = getRolePolicyResult.getPolicyDocument();
                    // Decoded from IAM's URL-encoded form before recording; the policy is recorded
                    // only after its delete succeeds.
                    policyDocument = URLDecoder.decode(policyDocument, "UTF-8");

                    DeleteRolePolicyRequest deleteRolePolicyRequest = new DeleteRolePolicyRequest().withRoleName(roleName).withPolicyName(policyName);
                    iamClient.deleteRolePolicy(deleteRolePolicyRequest);
                    policyDocuments.add(new PolicyDocument(policyName, policyDocument));
                } catch (AmazonServiceException e)
                {
                    log.log(Level.INFO, "Error deleting role policy: {0} for role: {1}", new Object[]{policyName, roleName});
                }
            }
        } while (marker != null);

        return policyDocuments;
    }

    /**
     * Immutable name and document pair for one inline policy. When a list of these is wrapped in a
     * JSONArray, its getter names decide the JSON keys policyName and policyDocument, which
     * convertJsonArrayToPolicyDocumentList reads back; renaming the getters changes the stored
     * record format.
     */
    public static class PolicyDocument
    {
        private final String policyName;
        private final String policyDocument;

        public PolicyDocument(String policyName, String policyDocument)
        {
            this.policyName = policyName;
            this.policyDocument = policyDocument;
        }

        public String getPolicyName()
        {
            return policyName;
        }

        public String getPolicyDocument()
        {
            return policyDocument;
        }
    }

    /**
     * Selects which family of IAM calls (user, group or role) each helper uses.
     */
    enum EntityType
    {
        USER,
        GROUP,
        ROLE
    }
}
