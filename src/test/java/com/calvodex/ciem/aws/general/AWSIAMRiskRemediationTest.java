/*
 * Runs the fix and revert methods of AWSIAMRiskRemediation for users, groups and roles against a
 * local IAMStandIn server and the CIEM database, then compares IAM state and the risk, history and
 * audit tables with what they held before. One server, IAM client and authorisation are set up
 * once for the class. Every test makes fresh entities through target, so tests share the server
 * and database, but each reads back only rows of its own entities. The Job interface lets the same
 * helpers drive both fix and revert method references, and assertFixed and assertReverted hold the
 * checks that all three entity types share.
 */
package com.calvodex.ciem.aws.general;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.Row;
import com.amazonaws.services.identitymanagement.AmazonIdentityManagement;
import com.amazonaws.services.identitymanagement.model.AddUserToGroupRequest;
import com.amazonaws.services.identitymanagement.model.AttachGroupPolicyRequest;
import com.amazonaws.services.identitymanagement.model.AttachRolePolicyRequest;
import com.amazonaws.services.identitymanagement.model.AttachUserPolicyRequest;
import com.amazonaws.services.identitymanagement.model.AttachedPolicy;
import com.amazonaws.services.identitymanagement.model.CreateGroupRequest;
import com.amazonaws.services.identitymanagement.model.CreateRoleRequest;
import com.amazonaws.services.identitymanagement.model.CreateUserRequest;
import com.amazonaws.services.identitymanagement.model.GetGroupPolicyRequest;
import com.amazonaws.services.identitymanagement.model.GetRolePolicyRequest;
import com.amazonaws.services.identitymanagement.model.GetUserPolicyRequest;
import com.amazonaws.services.identitymanagement.model.Group;
import com.amazonaws.services.identitymanagement.model.ListAttachedGroupPoliciesRequest;
import com.amazonaws.services.identitymanagement.model.ListAttachedRolePoliciesRequest;
import com.amazonaws.services.identitymanagement.model.ListAttachedUserPoliciesRequest;
import com.amazonaws.services.identitymanagement.model.ListGroupPoliciesRequest;
import com.amazonaws.services.identitymanagement.model.ListGroupsForUserRequest;
import com.amazonaws.services.identitymanagement.model.ListRolePoliciesRequest;
import com.amazonaws.services.identitymanagement.model.ListUserPoliciesRequest;
import com.amazonaws.services.identitymanagement.model.PutGroupPolicyRequest;
import com.amazonaws.services.identitymanagement.model.PutRolePolicyRequest;
import com.amazonaws.services.identitymanagement.model.PutUserPolicyRequest;
import com.calvodex.ciem.aws.utils.AWSAPIUtils;
import com.calvodex.ciem.util.CIEMLookupUtil;
import iam.IAMStandIn;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import static example.RemediationExample.insert;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class AWSIAMRiskRemediationTest
{
    private static final String ACCOUNT = "test-account";
    /**
     * The fix policy that most targets get; assertFixed expects it to be the only inline policy
     * left, character for character after URL decoding.
     */
    private static final String NEW_POLICY = "{\"Statement\":[{\"Effect\":\"Allow\",\"Action\":\"s3:Get*\",\"Resource\":\"*\"}]}";
    /**
     * Managed policy attached to every target, so each fix has a managed policy to remove and each
     * revert one to put back.
     */
    private static final String ATTACHED = "arn:aws:iam::aws:policy/AdministratorAccess";

    /**
     * Server, client and authorisation are shared by all tests in the class and are set once in
     * startIam.
     */
    private static IAMStandIn standIn;
    private static AmazonIdentityManagement iam;
    private static long authId;
    /**
     * Counts targets across all tests, so every entity name on the shared server is new.
     */
    private static int entityCount;

    /**
     * The signature shared by the fix and revert calls, which take the active or the resolved
     * risk row's UID first.
     */
    interface Job
    {
        JSONArray run(Long riskRowUid, String accountName, String entityName, Long authId, Long entityUid, Long riskUid, Long userId, String loginUser, Boolean mailCheckbox, String reason) throws Exception;
    }

    /**
     * An entity set up on IAM and in the database, with one active risk.
     */
    record Target(String type, String name, long entityUid, long activeRiskUid, long riskUid)
    {
        /**
         * Fills in the arguments every test shares: user ID 7, login user admin, no mail, reason
         * test. Fix calls are given "ignored" as the entity name and are still expected to
         * succeed, while a revert given a name other than the target's is expected to be refused.
         */
        JSONArray run(Job job, long riskRowUid, String entityName) throws Exception
        {
            return job.run(riskRowUid, ACCOUNT, entityName, authId, entityUid, riskUid, 7L, "admin", false, "test");
        }

        /**
         * Filters on entity type as well as UID because each entity table numbers its own UIDs;
         * getObjects orders by UID, so rows come back in insertion order.
         */
        List<Row> rows(String table) throws Exception
        {
            Criteria criteria = new Criteria(Column.getColumn(table, "AWS_AUTH_UID"), authId, 0)
                    .and(new Criteria(Column.getColumn(table, "ENTITY_UID"), entityUid, 0))
                    .and(new Criteria(Column.getColumn(table, "ENTITY_TYPE"), type, 0));
            List<Row> rows = new ArrayList<>();
            CIEMLookupUtil.getObjects(table, criteria).getRows(table).forEachRemaining(row -> rows.add((Row) row));
            return rows;
        }

        List<Object> history() throws Exception
        {
            // Each history row becomes "ACTION RISK_NAME", for example "FIX risk 5", in the order
            // the actions were recorded.
            return rows("CIEM_AWS_RISK_HISTORY").stream().map(row -> row.get("ACTION") + " " + row.get("RISK_NAME")).collect(Collectors.toList());
        }
    }

    @BeforeAll
    static void startIam() throws Exception
    {
        standIn = IAMStandIn.start(0);
        // Set before getAWSIAMClient builds the shared client, which would otherwise use the
        // default IAM endpoint.
        System.setProperty("ciem.aws.iam.endpoint", standIn.getUrl());
        long accountUid = insert("CIEM_CLOUD_ACCOUNTS", "ACCOUNT_NAME", ACCOUNT);
        authId = insert("CIEM_AWS_AUTH", "CLOUD_ACCOUNTS_UID, ACCESS_KEY, SECRET_KEY", accountUid, "TESTKEY", "test-secret");
        iam = AWSAPIUtils.getAWSIAMClient(authId);
    }

    @AfterAll
    static void stopIam()
    {
        standIn.stop();
    }

    /**
     * Creates an entity with two inline policies and one managed policy (and, for a user, one
     * group) on IAM, its row, and an active risk of riskUid with newPolicy as the fix.
     */
    private static Target target(String type, long riskUid, String newPolicy) throws Exception
    {
        // Pre-increment on one counter shared by all types: a USER made as the third target is
        // named user3, so names never repeat on the shared server.
        String name = type.toLowerCase() + ++entityCount;
        String arn;
        switch (type)
        {
            case "USER":
                arn = iam.createUser(new CreateUserRequest(name).withPath("/dev/")).getUser().getArn();
                // Each user gets its own group named after it, because group names must be unique
                // on the shared server.
                iam.createGroup(new CreateGroupRequest("group-of-" + name));
                iam.addUserToGroup(new AddUserToGroupRequest("group-of-" + name, name));
                iam.putUserPolicy(new PutUserPolicyRequest(name, "iam-all", policy("iam:*")));
                iam.putUserPolicy(new PutUserPolicyRequest(name, "ec2-all", policy("ec2:*")));
                iam.attachUserPolicy(new AttachUserPolicyRequest().withUserName(name).withPolicyArn(ATTACHED));
                break;
            case "GROUP":
                arn = iam.createGroup(new CreateGroupRequest(name)).getGroup().getArn();
                iam.putGroupPolicy(new PutGroupPolicyRequest(name, "iam-all", policy("iam:*")));
                iam.putGroupPolicy(new PutGroupPolicyRequest(name, "ec2-all", policy("ec2:*")));
                iam.attachGroupPolicy(new AttachGroupPolicyRequest().withGroupName(name).withPolicyArn(ATTACHED));
                break;
            default:
                // Every type other than USER and GROUP is made a role, and a role also needs a
                // trust policy, here one allowing sts:AssumeRole.
                arn = iam.createRole(new CreateRoleRequest().withRoleName(name).withAssumeRolePolicyDocument(policy("sts:AssumeRole"))).getRole().getArn();
                iam.putRolePolicy(new PutRolePolicyRequest().withRoleName(name).withPolicyName("iam-all").withPolicyDocument(policy("iam:*")));
                iam.putRolePolicy(new PutRolePolicyRequest().withRoleName(name).withPolicyName("ec2-all").withPolicyDocument(policy("ec2:*")));
                iam.attachRolePolicy(new AttachRolePolicyRequest().withRoleName(name).withPolicyArn(ATTACHED));
                break;
        }
        // The entity table name is built from the type, such as CIEM_AWS_IAM_ROLE.
        long entityUid = insert("CIEM_AWS_IAM_" + type, "AWS_AUTH_UID, ARN", authId, arn);
        // RISK_NAME "risk " + riskUid is what history() later reads back, for example "risk 9" for
        // a role.
        long activeRiskUid = insert("CIEM_AWS_RISK_ACTIVE", "AWS_AUTH_UID, ENTITY_UID, ENTITY_TYPE, RISK_UID, RISK_NAME, NEW_POLICY_DOCUMENT",
                authId, entityUid, type, riskUid, "risk " + riskUid, newPolicy);
        return new Target(type, name, entityUid, activeRiskUid, riskUid);
    }

    private static String policy(String action)
    {
        // No Version field; documents are compared as strings with what IAM returns, so the text
        // must stay exactly as built here.
        return "{\"Statement\":[{\"Effect\":\"Allow\",\"Action\":\"" + action + "\",\"Resource\":\"*\"}]}";
    }

    /**
     * The entity's inline policies by name, decoded, as IAM lists them.
     */
    private static Map<String, String> inlinePolicies(Target target)
    {
        // A TreeMap orders policies by name, so the comparisons and the fragment-name check do not
        // depend on the order in which IAM lists them.
        Map<String, String> policies = new TreeMap<>();
        String name = target.name();
        switch (target.type())
        {
            case "USER":
                iam.listUserPolicies(new ListUserPoliciesRequest(name)).getPolicyNames().forEach(policy -> policies.put(policy, iam.getUserPolicy(new GetUserPolicyRequest(name, policy)).getPolicyDocument()));
                break;
            case "GROUP":
                iam.listGroupPolicies(new ListGroupPoliciesRequest(name)).getPolicyNames().forEach(policy -> policies.put(policy, iam.getGroupPolicy(new GetGroupPolicyRequest(name, policy)).getPolicyDocument()));
                break;
            default:
                iam.listRolePolicies(new ListRolePoliciesRequest().withRoleName(name)).getPolicyNames().forEach(policy -> policies.put(policy, iam.getRolePolicy(new GetRolePolicyRequest().withRoleName(name).withPolicyName(policy)).getPolicyDocument()));
                break;
        }
        // IAM returns inline policy documents URL-encoded; decoding makes them equal to the
        // strings the test put.
        policies.replaceAll((policy, document) -> URLDecoder.decode(document, StandardCharsets.UTF_8));
        return policies;
    }

    /**
     * The entity's inline policies, its managed policy ARNs and, for a user, its groups.
     */
    private static List<Object> iamState(Target target)
    {
        // Index 0 is the inline map, index 1 the managed ARNs and, for users only, index 2 the
        // group names; assertFixed and the shadow-admin test rely on this order.
        String name = target.name();
        switch (target.type())
        {
            case "USER":
                return List.of(inlinePolicies(target), iam.listAttachedUserPolicies(new ListAttachedUserPoliciesRequest().withUserName(name)).getAttachedPolicies().stream().map(AttachedPolicy::getPolicyArn).collect(Collectors.toList()),
                        iam.listGroupsForUser(new ListGroupsForUserRequest(name)).getGroups().stream().map(Group::getGroupName).collect(Collectors.toList()));
            case "GROUP":
                return List.of(inlinePolicies(target), iam.listAttachedGroupPolicies(new ListAttachedGroupPoliciesRequest().withGroupName(name)).getAttachedPolicies().stream().map(AttachedPolicy::getPolicyArn).collect(Collectors.toList()));
            default:
                return List.of(inlinePolicies(target), iam.listAttachedRolePolicies(new ListAttachedRolePoliciesRequest().withRoleName(name)).getAttachedPolicies().stream().map(AttachedPolicy::getPolicyArn).collect(Collectors.toList()));
        }
    }

    /**
     * Fixes the target and checks that only the fix policy is left, that the risk moved to the
     * resolved table with the removed state as its undo record, and that one FIX is recorded.
     */
    private static void assertFixed(Target target, Job fix) throws Exception
    {
        List<Object> before = iamState(target);
        target.run(fix, target.activeRiskUid(), "ignored");

        // Only the fix policy remains among the inline policies, whatever name it was put under.
        assertEquals(List.of(NEW_POLICY), new ArrayList<>(inlinePolicies(target).values()));
        // Every other part of the state, the managed policies and for a user its groups, must now
        // be empty.
        iamState(target).stream().skip(1).forEach(removed -> assertEquals(List.of(), removed));
        assertEquals(List.of(), target.rows("CIEM_AWS_RISK_ACTIVE"));
        // The undo record is JSON with inlinePolicyDetails and policyList; only its inline and
        // managed parts are checked, not the groups.
        JSONObject undo = new JSONObject((String) target.rows("CIEM_AWS_RISK_RESOLVED").get(0).get("ASSOCIATED_LINKS"));
        Map<String, String> recorded = new TreeMap<>();
        AWSIAMRiskRemediation.convertJsonArrayToPolicyDocumentList(undo.getJSONArray("inlinePolicyDetails")).forEach(policy -> recorded.put(policy.getPolicyName(), policy.getPolicyDocument()));
        // The recorded inline documents must equal those IAM held before the fix, name by name.
        assertEquals(before.get(0), recorded);
        assertEquals(before.get(1), undo.getJSONArray("policyList").toList());
        assertEquals(List.of("FIX risk " + target.riskUid()), target.history());
    }

    /**
     * Fixes and then reverts the target, and checks that IAM and the risk tables are as before,
     * with a FIX and a REVERT recorded.
     */
    private static void assertReverted(Target target, Job fix, Job revert) throws Exception
    {
        List<Object> before = iamState(target);
        // Read before the fix because the fix moves the row out of the active table.
        Object newPolicy = target.rows("CIEM_AWS_RISK_ACTIVE").get(0).get("NEW_POLICY_DOCUMENT");
        target.run(fix, target.activeRiskUid(), "ignored");
        // The resolved row has its own UID, which the revert needs instead of activeRiskUid.
        Long resolvedUid = (Long) target.rows("CIEM_AWS_RISK_RESOLVED").get(0).get("UID");
        target.run(revert, resolvedUid, target.name());

        // The whole IAM state, groups included, must match what it was before the fix.
        assertEquals(before, iamState(target));
        assertEquals(List.of(), target.rows("CIEM_AWS_RISK_RESOLVED"));
        // The fix policy must survive the round trip, so the risk can be fixed again.
        assertEquals(newPolicy, target.rows("CIEM_AWS_RISK_ACTIVE").get(0).get("NEW_POLICY_DOCUMENT"));
        assertEquals(List.of("FIX risk " + target.riskUid(), "REVERT risk " + target.riskUid()), target.history());
    }

    @Test
    void fixUser() throws Exception
    {
        // Each entity type uses its own risk UID: 5 for users, 7 for groups and 9 for roles, the
        // same as in the revert tests below.
        assertFixed(target("USER", 5, NEW_POLICY), AWSIAMRiskRemediation::fixUser);
    }

    @Test
    void fixGroup() throws Exception
    {
        assertFixed(target("GROUP", 7, NEW_POLICY), AWSIAMRiskRemediation::fixGroup);
    }

    @Test
    void fixRole() throws Exception
    {
        assertFixed(target("ROLE", 9, NEW_POLICY), AWSIAMRiskRemediation::fixRole);
    }

    @Test
    void revertUser() throws Exception
    {
        assertReverted(target("USER", 5, NEW_POLICY), AWSIAMRiskRemediation::fixUser, AWSIAMRiskRemediation::revertUser);
    }

    @Test
    void revertGroup() throws Exception
    {
        assertReverted(target("GROUP", 7, NEW_POLICY), AWSIAMRiskRemediation::fixGroup, AWSIAMRiskRemediation::revertGroup);
    }

    @Test
    void revertRole() throws Exception
    {
        assertReverted(target("ROLE", 9, NEW_POLICY), AWSIAMRiskRemediation::fixRole, AWSIAMRiskRemediation::revertRole);
    }

    @Test
    void shadowAdminFixOnlyAddsItsPolicyAndItsRevertOnlyRemovesIt() throws Exception
    {
        Target target = target("USER", 4, NEW_POLICY);
        List<Object> before = iamState(target);
        target.run(AWSIAMRiskRemediation::fixUser, target.activeRiskUid(), "ignored");

        // Removing the names that existed before leaves only what the fix added, which must be the
        // fix policy alone.
        Map<String, String> added = inlinePolicies(target);
        added.keySet().removeAll(((Map<?, ?>) before.get(0)).keySet());
        assertEquals(List.of(NEW_POLICY), new ArrayList<>(added.values()));
        // Managed policies and groups must be untouched by this fix, unlike a fix under risk 5,
        // which assertFixed expects to empty them.
        assertEquals(before.subList(1, 3), iamState(target).subList(1, 3));

        // A fresh target is needed, since this one is already fixed and its risk is no longer
        // active.
        assertReverted(target("USER", 4, NEW_POLICY), AWSIAMRiskRemediation::fixUser, AWSIAMRiskRemediation::revertUser);
        // Every fragment of a shadow-admin fix goes on revert.
        assertReverted(target("GROUP", 6, NEW_POLICY + "<POLICY_DELIMITER>" + policy("s3:List*")), AWSIAMRiskRemediation::fixGroup, AWSIAMRiskRemediation::revertGroup);
    }

    @Test
    void revertOfAFullFixKeepsAnotherRisksShadowAdminFix() throws Exception
    {
        // A first fix, under risk 4, adds an iam:PassRole policy to the user.
        Target shadowAdmin = target("USER", 4, policy("iam:PassRole"));
        shadowAdmin.run(AWSIAMRiskRemediation::fixUser, shadowAdmin.activeRiskUid(), "ignored");
        List<Object> shadowAdminFixed = iamState(shadowAdmin);
        // A second active risk, 5, on the same user entity, inserted directly rather than through
        // target.
        long activeRiskUid = insert("CIEM_AWS_RISK_ACTIVE", "AWS_AUTH_UID, ENTITY_UID, ENTITY_TYPE, RISK_UID, RISK_NAME, NEW_POLICY_DOCUMENT", authId, shadowAdmin.entityUid(), "USER", 5L, "risk 5", NEW_POLICY);
        Target full = new Target("USER", shadowAdmin.name(), shadowAdmin.entityUid(), activeRiskUid, 5);
        full.run(AWSIAMRiskRemediation::fixUser, activeRiskUid, "ignored");
        // The resolved table now holds rows for both risk 4 and risk 5 on this entity, so the risk
        // 5 row is picked by RISK_UID.
        Object resolvedUid = full.rows("CIEM_AWS_RISK_RESOLVED").stream().filter(row -> Long.valueOf(5).equals(row.get("RISK_UID"))).findFirst().get().get("UID");
        full.run(AWSIAMRiskRemediation::revertUser, (Long) resolvedUid, full.name());

        // Reverting risk 5 must bring back the state left by the risk 4 fix, including its
        // PassRole policy, not the state from before both fixes.
        assertEquals(shadowAdminFixed, iamState(shadowAdmin));
    }

    @Test
    void policyFragmentsArePutUnderSuffixedNames() throws Exception
    {
        String delimiter = "<POLICY_DELIMITER>";
        // Three fragments joined by the delimiter, fixed under risk 7 on a role.
        Target target = target("ROLE", 7, policy("s3:Get*") + delimiter + policy("s3:List*") + delimiter + policy("ec2:Describe*"));
        target.run(AWSIAMRiskRemediation::fixRole, target.activeRiskUid(), "ignored");

        Map<String, String> policies = inlinePolicies(target);
        String base = policies.keySet().iterator().next();
        // Each suffix is added to the previous fragment's name, giving base, base_1 and base_1_2,
        // which the TreeMap also sorts in that sequence.
        assertEquals(List.of(base, base + "_1", base + "_1_2"), new ArrayList<>(policies.keySet()));
        // Each fragment is put as its own policy with its document unchanged, and the role's
        // original inline policies are expected to be gone.
        assertEquals(List.of(policy("s3:Get*"), policy("s3:List*"), policy("ec2:Describe*")), new ArrayList<>(policies.values()));
    }

    @Test
    void revertOfAnotherEntityNameIsRefusedAndAudited() throws Exception
    {
        Target target = target("USER", 5, NEW_POLICY);
        target.run(AWSIAMRiskRemediation::fixUser, target.activeRiskUid(), "ignored");
        List<Object> fixed = iamState(target);
        Object resolvedUid = target.rows("CIEM_AWS_RISK_RESOLVED").get(0).get("UID");

        // The resolved UID is genuine, but the entity name differs from the target's.
        Exception error = assertThrows(Exception.class, () -> target.run(AWSIAMRiskRemediation::revertUser, (Long) resolvedUid, "someone-else"));
        // The caller gets the localised ciem.revert.error message rather than the underlying
        // error.
        assertEquals(I18N.getMsg("ciem.revert.error", new Object[0]), error.getMessage());
        // Exactly one audit row is expected under the given entity name, with the action
        // PermissionRevertFailed.
        assertEquals(List.of("PermissionRevertFailed"), audit("someone-else"));
        // A refused revert leaves IAM, both risk tables and the history unchanged.
        assertEquals(fixed, iamState(target));
        assertEquals(resolvedUid, target.rows("CIEM_AWS_RISK_RESOLVED").get(0).get("UID"));
        assertEquals(List.of(), target.rows("CIEM_AWS_RISK_ACTIVE"));
        assertEquals(List.of("FIX risk 5"), target.history());
    }

    @Test
    void fixWithoutAuthorisationIsRefusedAndAudited() throws Exception
    {
        // An authorisation UID expected to have no CIEM_AWS_AUTH row, so no IAM client can be
        // built for it.
        long missingAuthId = authId + 1000;
        // No IAM group or entity row is made for this risk.
        long activeRiskUid = insert("CIEM_AWS_RISK_ACTIVE", "AWS_AUTH_UID, ENTITY_UID, ENTITY_TYPE, RISK_UID, RISK_NAME, NEW_POLICY_DOCUMENT", missingAuthId, 1L, "GROUP", 5L, "risk 5", NEW_POLICY);

        Exception error = assertThrows(Exception.class, () -> AWSIAMRiskRemediation.fixGroup(activeRiskUid, ACCOUNT, "unknown-group", missingAuthId, 1L, 5L, 7L, "admin", false, "test"));
        // The failure reaches the caller as the localised ciem.remidiate.error message.
        assertEquals(I18N.getMsg("ciem.remidiate.error", new Object[0]), error.getMessage());
        assertEquals(List.of("RemediationFailed"), audit("unknown-group"));
    }

    private static List<Object> audit(String entityName) throws Exception
    {
        List<Object> actions = new ArrayList<>();
        // Collects the ACTION values of all audit rows for this entity name, in UID order.
        CIEMLookupUtil.getObjects("CIEM_AUDIT", new Criteria(Column.getColumn("CIEM_AUDIT", "ENTITY_NAME"), entityName, 0)).getRows("CIEM_AUDIT").forEachRemaining(row -> actions.add(((Row) row).get("ACTION")));
        return actions;
    }
}
