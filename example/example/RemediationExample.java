/*
 * Example: fixes risk 5 on an IAM user, then reverts the fix. It plays the host's part: starts
 * the IAM stand-in on a free loopback port, sets the user up there, and stores the account, its
 * authorisation, the user and the active risk in the database.
 */
package example;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.amazonaws.services.identitymanagement.AmazonIdentityManagement;
import com.amazonaws.services.identitymanagement.model.AddUserToGroupRequest;
import com.amazonaws.services.identitymanagement.model.AttachUserPolicyRequest;
import com.amazonaws.services.identitymanagement.model.AttachedPolicy;
import com.amazonaws.services.identitymanagement.model.CreateGroupRequest;
import com.amazonaws.services.identitymanagement.model.CreateUserRequest;
import com.amazonaws.services.identitymanagement.model.Group;
import com.amazonaws.services.identitymanagement.model.ListAttachedUserPoliciesRequest;
import com.amazonaws.services.identitymanagement.model.ListGroupsForUserRequest;
import com.amazonaws.services.identitymanagement.model.ListUserPoliciesRequest;
import com.amazonaws.services.identitymanagement.model.PutUserPolicyRequest;
import com.calvodex.ciem.aws.general.AWSIAMRiskRemediation;
import com.calvodex.ciem.aws.utils.AWSAPIUtils;
import com.calvodex.ciem.util.CIEMLookupUtil;
import iam.IAMStandIn;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collections;
import java.util.stream.Collectors;

/**
 * Everything runs inside main in a fixed order: the endpoint property is set before any IAM client
 * exists, the account and authorisation rows exist before the client is built from them, and the
 * risk rows exist before fixUser and revertUser look them up.
 */
public class RemediationExample
{
    /**
     * Stored as the risk's NEW_POLICY_DOCUMENT; it allows only s3:Get* on every resource, far less
     * than the iam:* and s3:* policies the user is given below.
     */
    private static final String READ_ONLY = "{\"Version\":\"2012-10-17\",\"Statement\":[{\"Effect\":\"Allow\",\"Action\":\"s3:Get*\",\"Resource\":\"*\"}]}";

    public static void main(String[] args) throws Exception
    {
        // Keeps the AWS SDK for Java v1 from printing its deprecation notice, so the output shows
        // only the policy listings.
        System.setProperty("aws.java.v1.disableDeprecationAnnouncement", "true");
        IAMStandIn standIn = IAMStandIn.start(0);
        // getAWSIAMClient reads this property on every call, so it must be set before the client
        // below is built; without it the client would go to the default IAM endpoint in us-east-1.
        System.setProperty("ciem.aws.iam.endpoint", standIn.getUrl());
        try
        {
            long accountUid = insert("CIEM_CLOUD_ACCOUNTS", "ACCOUNT_NAME", "example-account");
            // The authorisation row points at the account through its generated UID, and its own
            // UID is the authId that every later call passes.
            long authId = insert("CIEM_AWS_AUTH", "CLOUD_ACCOUNTS_UID, ACCESS_KEY, SECRET_KEY", accountUid, "EXAMPLEACCESSKEY", "example-secret");
            AmazonIdentityManagement iam = AWSAPIUtils.getAWSIAMClient(authId);
            // The /dev/ path makes the ARN end in dev/alice rather than just alice after the
            // resource type.
            String arn = iam.createUser(new CreateUserRequest("alice").withPath("/dev/")).getUser().getArn();
            iam.createGroup(new CreateGroupRequest("developers"));
            iam.addUserToGroup(new AddUserToGroupRequest("developers", "alice"));
            iam.putUserPolicy(new PutUserPolicyRequest("alice", "iam-admin", "{\"Version\":\"2012-10-17\",\"Statement\":[{\"Effect\":\"Allow\",\"Action\":\"iam:*\",\"Resource\":\"*\"}]}"));
            iam.putUserPolicy(new PutUserPolicyRequest("alice", "s3-all", "{\"Version\":\"2012-10-17\",\"Statement\":[{\"Effect\":\"Allow\",\"Action\":\"s3:*\",\"Resource\":\"*\"}]}"));
            iam.attachUserPolicy(new AttachUserPolicyRequest().withUserName("alice").withPolicyArn("arn:aws:iam::aws:policy/AdministratorAccess"));
            // ENTITY_UID and ENTITY_TYPE on the risk row below must match this row's UID and the
            // USER type, because RiskAnalyser finds risks by authorisation, entity UID, entity
            // type and risk UID together.
            long userUid = insert("CIEM_AWS_IAM_USER", "AWS_AUTH_UID, ARN", authId, arn);
            long activeRiskUid = insert("CIEM_AWS_RISK_ACTIVE", "AWS_AUTH_UID, ENTITY_UID, ENTITY_TYPE, RISK_UID, RISK_NAME, NEW_POLICY_DOCUMENT",
                    authId, userUid, "USER", 5L, "Privilege escalation", READ_ONLY);
            System.out.println("Before the fix:");
            printUser(iam);

            // The arguments are the active risk row's UID, the account name, the entity name,
            // authId, the user row's UID, risk 5, user ID 1, the login user, no mail, and the
            // reason kept in history.
            AWSIAMRiskRemediation.fixUser(activeRiskUid, "example-account", "alice", authId, userUid, 5L, 1L, "admin", false, "Too broad");
            System.out.println("After the fix:");
            printUser(iam);
            // Moving the risk into the resolved table inserts a new row, so its UID is not
            // activeRiskUid and has to be read back here before the revert.
            Row resolved = CIEMLookupUtil.getObjects("CIEM_AWS_RISK_RESOLVED", new Criteria(Column.getColumn("CIEM_AWS_RISK_RESOLVED", "ENTITY_UID"), userUid, 0)).getRow("CIEM_AWS_RISK_RESOLVED");
            System.out.println("  resolved risk " + resolved.get("UID") + ", ASSOCIATED_LINKS: " + resolved.get("ASSOCIATED_LINKS"));

            // The revert takes the resolved row's UID, not the active one, and the entity name
            // must be the user's own name.
            AWSIAMRiskRemediation.revertUser((Long) resolved.get("UID"), "example-account", "alice", authId, userUid, 5L, 1L, "admin", false, "Needed again");
            System.out.println("After the revert:");
            printUser(iam);
        } finally
        {
            standIn.stop();
        }
    }

    /**
     * Reads alice's state back from IAM rather than from the database, so the output shows what
     * the calls did on IAM itself.
     */
    private static void printUser(AmazonIdentityManagement iam)
    {
        System.out.println("  inline policies: " + iam.listUserPolicies(new ListUserPoliciesRequest("alice")).getPolicyNames());
        System.out.println("  attached policies: " + iam.listAttachedUserPolicies(new ListAttachedUserPoliciesRequest().withUserName("alice")).getAttachedPolicies().stream().map(AttachedPolicy::getPolicyArn).collect(Collectors.toList()));
        System.out.println("  groups: " + iam.listGroupsForUser(new ListGroupsForUserRequest("alice")).getGroups().stream().map(Group::getGroupName).collect(Collectors.toList()));
    }

    /**
     * Inserts one row into the database the library uses and returns its generated UID.
     */
    public static long insert(String table, String columns, Object... values) throws Exception
    {
        // One placeholder per value: three values give "?, ?, ?", matching three names in columns.
        String placeholders = String.join(", ", Collections.nCopies(values.length, "?"));
        // Table and column names go into the SQL text as given; only the values are bound as
        // parameters.
        try (Connection connection = CIEMLookupUtil.getConnection();
                PreparedStatement statement = connection.prepareStatement("INSERT INTO " + table + " (" + columns + ") VALUES (" + placeholders + ")", Statement.RETURN_GENERATED_KEYS))
        {
            CIEMLookupUtil.setValues(statement, 1, values);
            statement.executeUpdate();
            try (ResultSet keys = statement.getGeneratedKeys())
            {
                // The one generated key row holds the new UID in its first column.
                keys.next();
                return keys.getLong(1);
            }
        }
    }
}
