/*
 * Builds IAM clients from the keys stored in CIEM_AWS_AUTH, optionally aimed at another endpoint,
 * and takes entity names from ARNs.
 */
package com.calvodex.ciem.aws.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.identitymanagement.AmazonIdentityManagement;
import com.amazonaws.services.identitymanagement.AmazonIdentityManagementClientBuilder;
import com.calvodex.ciem.util.CIEMLookupUtil;

public class AWSAPIUtils
{
    /**
     * IAM client signed with the keys stored for this authorisation. The ciem.aws.iam.endpoint
     * setting, when given, replaces the SDK's own IAM endpoint.
     */
    public static AmazonIdentityManagement getAWSIAMClient(Long authId) throws Exception
    {
        // A missing authorisation row comes back as a null row here, which the check below turns
        // into an IllegalArgumentException before any client is built.
        Row authRow = CIEMLookupUtil.getObjects("CIEM_AWS_AUTH", new Criteria(Column.getColumn("CIEM_AWS_AUTH", "UID"), authId, 0)).getRow("CIEM_AWS_AUTH");
        if (authRow == null)
        {
            throw new IllegalArgumentException("AWS account authorization record not found");
        }
        AmazonIdentityManagementClientBuilder builder = AmazonIdentityManagementClientBuilder.standard()
                .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials((String) authRow.get("ACCESS_KEY"), (String) authRow.get("SECRET_KEY"))));
        // An SDK v1 builder cannot take both an endpoint configuration and a region, so when an
        // endpoint is given, the region goes into the endpoint configuration as its signing
        // region.
        String endpoint = System.getProperty("ciem.aws.iam.endpoint");
        if (endpoint != null)
        {
            builder.withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(endpoint, Regions.US_EAST_1.getName()));
        } else
        {
            builder.withRegion(Regions.US_EAST_1);
        }
        return builder.build();
    }

    /**
     * The name at the end of the ARN's resource path: arn:aws:iam::123456789012:user/dev/alice
     * gives alice.
     */
    public static String extractEntityNameFromARN(String arn)
    {
        // With no slash, lastIndexOf gives -1 and the whole string comes back; a trailing slash
        // gives an empty name.
        return arn.substring(arn.lastIndexOf('/') + 1);
    }
}
