/*
 * Stand-in for AWS IAM, which cannot be reached here. A small HTTP server on 127.0.0.1 that
 * answers the IAM Query API (form-encoded POST, XML answers shaped as IAM's) for the actions the
 * library calls, plus CreateUser, CreateGroup and CreateRole to set entities up. State is kept in
 * memory. Point the ciem.aws.iam.endpoint setting at getUrl(). main starts one on the port given
 * as its argument (none or 0: a free one) and prints its URL.
 */
package iam;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;
import java.util.NavigableSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IAMStandIn
{
    private static final String ACCOUNT_ID = "123456789012";
    private static final String NAMESPACE = "https://iam.amazonaws.com/doc/2010-05-08/";
    private static final Pattern ENTITY_ACTION = Pattern.compile("(Create|Put|Get|Delete|List|Attach|Detach|ListAttached)(User|Group|Role)(Policy|Policies|)");
    /**
     * IAM's quota on the inline policies of one entity, in characters without whitespace.
     */
    private static final Map<String, Integer> INLINE_QUOTA = Map.of("User", 2048, "Group", 5120, "Role", 10240);

    private final Map<String, Entity> entities = new HashMap<>();
    private final HttpServer server;
    private int nextId = 1;

    private IAMStandIn(int port) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static IAMStandIn start(int port) throws IOException
    {
        IAMStandIn standIn = new IAMStandIn(port);
        standIn.server.start();
        return standIn;
    }

    public String getUrl()
    {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop()
    {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException
    {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0).getUrl());
    }

    private static final class Entity
    {
        private final String kind;
        private final String name;
        private final String path;
        private final String id;
        private final String created = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
        private final TreeMap<String, String> inlinePolicies = new TreeMap<>();
        private final TreeSet<String> attachedPolicies = new TreeSet<>();
        private final TreeSet<String> groups = new TreeSet<>();

        private Entity(String kind, String name, String path, String id)
        {
            this.kind = kind;
            this.name = name;
            this.path = path;
            this.id = id;
        }

        private String toXml()
        {
            return "<Path>" + escape(path) + "</Path><" + kind + "Name>" + escape(name) + "</" + kind + "Name><" + kind + "Id>" + id + "</" + kind + "Id>"
                    + "<Arn>arn:aws:iam::" + ACCOUNT_ID + ":" + kind.toLowerCase() + escape(path + name) + "</Arn><CreateDate>" + created + "</CreateDate>";
        }
    }

    private static final class IAMError extends Exception
    {
        private final int status;
        private final String code;

        private IAMError(int status, String code, String message)
        {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    /**
     * Requests are answered without checking any AWS Signature Version 4 signing, unlike IAM,
     * which rejects unsigned or wrongly signed calls; parameters are read only from the form body,
     * so a GET with a query string ends in InvalidAction here.
     */
    private void handle(HttpExchange exchange) throws IOException
    {
        Map<String, String> params = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&"))
        {
            String[] keyValue = pair.split("=", 2);
            params.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        String action = params.getOrDefault("Action", "");
        String requestId = "<RequestId>" + UUID.randomUUID() + "</RequestId>";
        int status = 200;
        String body;
        try
        {
            StringBuilder result = new StringBuilder();
            synchronized (this)
            {
                answer(action, params, result);
            }
            String resultXml = result.length() == 0 ? "" : "<" + action + "Result>" + result + "</" + action + "Result>";
            body = "<" + action + "Response xmlns=\"" + NAMESPACE + "\">" + resultXml + "<ResponseMetadata>" + requestId + "</ResponseMetadata></" + action + "Response>";
        } catch (IAMError e)
        {
            status = e.status;
            body = "<ErrorResponse xmlns=\"" + NAMESPACE + "\"><Error><Type>Sender</Type><Code>" + e.code + "</Code><Message>" + escape(e.getMessage()) + "</Message></Error>" + requestId + "</ErrorResponse>";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }

    private void answer(String action, Map<String, String> params, StringBuilder result) throws IAMError
    {
        switch (action)
        {
            case "ListGroupsForUser":
                Entity member = entity("User", params.get("UserName"));
                page(member.groups, params, result, "Groups", group -> entities.get("Group:" + group).toXml());
                return;
            case "AddUserToGroup":
                entity("Group", params.get("GroupName"));
                entity("User", params.get("UserName")).groups.add(params.get("GroupName"));
                return;
            case "RemoveUserFromGroup":
                entity("Group", params.get("GroupName"));
                entity("User", params.get("UserName")).groups.remove(params.get("GroupName"));
                return;
            default:
                break;
        }
        Matcher matcher = ENTITY_ACTION.matcher(action);
        if (!matcher.matches())
        {
            throw new IAMError(400, "InvalidAction", "Unknown action " + action);
        }
        String kind = matcher.group(2);
        String name = params.get(kind + "Name");
        String policyName = params.get("PolicyName");
        String policyArn = params.get("PolicyArn");
        switch (matcher.group(1) + matcher.group(3))
        {
            case "Create":
                // The key is case-sensitive, so "Alice" and "alice" can both exist here, unlike
                // IAM, where user, group and role names are unique regardless of case.
                if (entities.containsKey(kind + ":" + name))
                {
                    throw new IAMError(409, "EntityAlreadyExists", kind + " with name " + name + " already exists.");
                }
                // A role is created even without AssumeRolePolicyDocument, which IAM requires. Ids
                // here are the kind's first letter plus a 17-digit counter, for example
                // U00000000000000001, unlike IAM's random ids.
                Entity created = new Entity(kind, name, params.getOrDefault("Path", "/"), String.format("%s%017d", kind.substring(0, 1), nextId++));
                entities.put(kind + ":" + name, created);
                result.append('<').append(kind).append('>').append(created.toXml()).append("</").append(kind).append('>');
                break;
            case "PutPolicy":
                Entity target = entity(kind, name);
                String document = params.get("PolicyDocument");
                int size = document.replaceAll("\\s", "").length();
                for (Map.Entry<String, String> other : target.inlinePolicies.entrySet())
                {
                    size += other.getKey().equals(policyName) ? 0 : other.getValue().replaceAll("\\s", "").length();
                }
                if (size > INLINE_QUOTA.get(kind))
                {
                    throw new IAMError(409, "LimitExceeded", "Maximum policy size of " + INLINE_QUOTA.get(kind) + " bytes exceeded for " + kind.toLowerCase() + " " + name);
                }
                target.inlinePolicies.put(policyName, document);
                break;
            case "GetPolicy":
                // IAM gives the document URL-encoded as in RFC 3986.
                String stored = inlinePolicy(entity(kind, name), policyName);
                result.append('<').append(kind).append("Name>").append(escape(name)).append("</").append(kind).append("Name><PolicyName>").append(escape(policyName))
                        .append("</PolicyName><PolicyDocument>").append(URLEncoder.encode(stored, StandardCharsets.UTF_8).replace("+", "%20")).append("</PolicyDocument>");
                break;
            case "DeletePolicy":
                inlinePolicy(entity(kind, name), policyName);
                entity(kind, name).inlinePolicies.remove(policyName);
                break;
            case "ListPolicies":
                page(entity(kind, name).inlinePolicies.navigableKeySet(), params, result, "PolicyNames", IAMStandIn::escape);
                break;
            case "AttachPolicy":
                // Any ARN is accepted, even one naming no managed policy, unlike IAM, which
                // answers NoSuchEntity.
                entity(kind, name).attachedPolicies.add(policyArn);
                break;
            case "DetachPolicy":
                if (!entity(kind, name).attachedPolicies.remove(policyArn))
                {
                    throw new IAMError(404, "NoSuchEntity", "Policy " + policyArn + " was not found.");
                }
                break;
            case "ListAttachedPolicies":
                page(entity(kind, name).attachedPolicies, params, result, "AttachedPolicies",
                        arn -> "<PolicyName>" + escape(arn.substring(arn.lastIndexOf('/') + 1)) + "</PolicyName><PolicyArn>" + escape(arn) + "</PolicyArn>");
                break;
            // Plain Delete, Get and List of a user, group or role land here as InvalidAction,
            // though IAM supports them.
            default:
                throw new IAMError(400, "InvalidAction", "Unknown action " + action);
        }
    }

    private Entity entity(String kind, String name) throws IAMError
    {
        Entity entity = entities.get(kind + ":" + name);
        if (entity == null)
        {
            throw new IAMError(404, "NoSuchEntity", "The " + kind.toLowerCase() + " with name " + name + " cannot be found.");
        }
        return entity;
    }

    private static String inlinePolicy(Entity entity, String policyName) throws IAMError
    {
        String document = entity.inlinePolicies.get(policyName);
        if (document == null)
        {
            throw new IAMError(404, "NoSuchEntity", "The " + entity.kind.toLowerCase() + " policy with name " + policyName + " cannot be found.");
        }
        return document;
    }

    /**
     * Writes one page of the sorted keys, MaxItems long (default 100), starting after Marker. The
     * marker is the last key given, so entries removed between pages shift nothing.
     */
    private static void page(NavigableSet<String> keys, Map<String, String> params, StringBuilder result, String listElement, Function<String, String> memberXml)
    {
        // The marker is the last key sent, in plain text, unlike IAM's opaque token; PathPrefix on
        // attached-policy lists is ignored.
        String marker = params.get("Marker");
        // MaxItems is not checked against IAM's range of 1 to 1000: zero gives empty pages, and a
        // non-number throws instead of giving a ValidationError.
        int maxItems = Integer.parseInt(params.getOrDefault("MaxItems", "100"));
        NavigableSet<String> rest = marker == null ? keys : keys.tailSet(marker, false);
        result.append('<').append(listElement).append('>');
        String last = null;
        int count = 0;
        for (String key : rest)
        {
            if (count == maxItems)
            {
                break;
            }
            result.append("<member>").append(memberXml.apply(key)).append("</member>");
            last = key;
            count++;
        }
        result.append("</").append(listElement).append('>');
        boolean truncated = rest.size() > count;
        result.append("<IsTruncated>").append(truncated).append("</IsTruncated>");
        if (truncated)
        {
            result.append("<Marker>").append(escape(last)).append("</Marker>");
        }
    }

    private static String escape(String text)
    {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }
}
