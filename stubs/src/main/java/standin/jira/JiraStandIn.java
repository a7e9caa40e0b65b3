// Stands in for a Jira server, for the add-in's tests and example: a small HTTP server on
// 127.0.0.1 that answers the REST requests the add-in sends, on in-memory data seeded from
// standin/jira/seed.json. Start it with `java standin.jira.JiraStandIn PORT [cloud]` or, from a
// test, with JiraStandIn.start(0).
package standin.jira;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.*;
import org.jsoup.nodes.Entities;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import standin.jira.JiraStore.Fail;
import standin.jira.JiraStore.Issue;

public final class JiraStandIn {
    private final HttpServer server;
    private final ExecutorService pool;
    private final JiraStore store;
    private final byte[] png;

    /** A request: method, path below the base URL (decoded), query parameters, body, user. */
    private static final class Req {
        String method, path, user;
        Map<String, String> q = new HashMap<>();
        byte[] body;
        HttpExchange ex;

        JSONObject json() {
            String s = new String(body, StandardCharsets.UTF_8).trim();
            try {
                return new JSONObject(s.isEmpty() ? "{}" : s);
            } catch (RuntimeException e) {
                throw new Fail(400, "Unexpected character in the request body: " + e.getMessage());
            }
        }

        int num(String name, int dflt) {
            try {
                return q.containsKey(name) && !q.get(name).isEmpty() ? Integer.parseInt(q.get(name)) : dflt;
            } catch (NumberFormatException e) {
                return dflt;
            }
        }
    }

    /** A response: status, content type and body (null: no body). */
    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply json(int status, Object json) {
            return new Reply(status, "application/json;charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Reply json(Object json) {
            return json(200, json);
        }

        static Reply empty(int status) {
            return new Reply(status, null, null);
        }
    }

    private JiraStandIn(int port, Boolean cloud) throws IOException {
        JSONObject seed;
        try (InputStream in = JiraStandIn.class.getResourceAsStream("/standin/jira/seed.json")) {
            if (in == null) throw new IOException("standin/jira/seed.json is not on the class path");
            seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        store = new JiraStore(seed, cloud != null ? cloud : seed.getJSONObject("serverInfo").optBoolean("cloud"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "png", out);
        png = out.toByteArray();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        pool = Executors.newFixedThreadPool(24, r -> {
            Thread t = new Thread(r, "jira-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        store.base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        server.start();
    }

    /** Starts a stand-in on 127.0.0.1 with the seed's deployment type; port 0 takes a free port. */
    public static JiraStandIn start(int port) {
        return start(port, null);
    }

    /** Starts a stand-in that answers as Jira Server (cloud false) or as Jira Cloud (cloud true). */
    public static JiraStandIn start(int port, Boolean cloud) {
        try {
            return new JiraStandIn(port, cloud);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The service URL to give the add-in, e.g. http://127.0.0.1:41234/ */
    public String getBaseUrl() {
        return store.base;
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        JiraStandIn s = start(port, args.length > 1 ? Boolean.valueOf(args[1].equalsIgnoreCase("cloud")) : null);
        System.out.println("Jira stand-in listening on " + s.getBaseUrl());
    }

    // ---- HTTP ---------------------------------------------------------------------------------

    private void handle(HttpExchange ex) {
        Reply reply;
        try {
            Req r = new Req();
            r.ex = ex;
            r.method = ex.getRequestMethod();
            r.path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
            String rawQuery = ex.getRequestURI().getRawQuery();
            if (rawQuery != null) for (String kv : rawQuery.split("&")) {
                int eq = kv.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), StandardCharsets.UTF_8);
                r.q.putIfAbsent(k, eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
            }
            r.body = ex.getRequestBody().readAllBytes();
            boolean image = r.method.equals("GET") && r.path.matches("(images|secure/thumbnail)/.*");
            r.user = authenticate(ex, image);
            synchronized (store) {
                // Every image and thumbnail path gets the same blank 16×16 PNG built in the
                // constructor, whatever avatar, icon or attachment thumbnail was asked for, while
                // Jira returns the actual image.
                reply = image ? new Reply(200, "image/png", png) : route(r);
            }
        } catch (Fail f) {
            reply = Reply.json(f.status, f.body);
        } catch (RuntimeException | IOException e) {
            reply = Reply.json(500, new JSONObject().put("errorMessages", new JSONArray().put(e.toString())).put("errors", new JSONObject()));
        }
        try {
            if (reply.status == 401) {
                ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"Jira stand-in\"");
            }
            if (reply.type != null) ex.getResponseHeaders().add("Content-Type", reply.type);
            ex.sendResponseHeaders(reply.status, reply.body == null ? -1 : reply.body.length);
            if (reply.body != null) ex.getResponseBody().write(reply.body);
        } catch (IOException ignored) {
            // the client went away
        } finally {
            ex.close();
        }
    }

    /** HTTP Basic against the seed's users. Images may be fetched without credentials, as Jira's avatars. */
    private String authenticate(HttpExchange ex, boolean anonymousAllowed) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h == null && anonymousAllowed) return null;
        if (h != null && h.regionMatches(true, 0, "Basic ", 0, 6)) {
            String[] up = new String(Base64.getDecoder().decode(h.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
            JSONObject u = store.users.get(up[0]);
            if (u != null && up.length == 2 && u.getString("password").equals(up[1])) return up[0];
        }
        throw new Fail(401, "You are not authenticated. Authentication required to perform this operation.");
    }

    private static String[] match(String s, String regex) {
        Matcher m = Pattern.compile(regex).matcher(s);
        if (!m.matches()) return null;
        String[] g = new String[m.groupCount()];
        for (int i = 0; i < g.length; i++) g[i] = m.group(i + 1);
        return g;
    }

    private Reply route(Req r) {
        String mp = r.method + " " + r.path;
        String[] g;
        if ((g = match(mp, "(GET|POST|PUT|DELETE) rest/api/(?:2|latest|3)/(.*)")) != null) return api(g[0], g[1], r);
        if ((g = match(mp, "GET secure/attachment/(\\d+)(?:/.*)?")) != null) {
            JSONObject a = store.findAttachment(g[0]);
            return new Reply(200, a.getString("mimeType"), store.files.get(g[0]));
        }
        // Only on Jira Server does the add-in read the session, whose self it then reads.
        if (match(mp, "GET rest/auth/latest/session") != null)
            return Reply.json(new JSONObject().put("self", store.base + "rest/api/latest/user?username=" + r.user));
        if (match(mp, "POST rest/api/1\\.0/render") != null)
            return new Reply(200, "text/html;charset=UTF-8", render(r.json().optString("unrenderedMarkup")).getBytes(StandardCharsets.UTF_8));
        if (match(mp, "GET rest/api/1\\.0/labels/suggest") != null) {
            String query = r.q.getOrDefault("query", "");
            JSONArray a = new JSONArray();
            for (String l : store.labels(r.q.get("customFieldId")))
                if (l.toLowerCase().startsWith(query.toLowerCase())) a.put(new JSONObject().put("label", l));
            return Reply.json(new JSONObject().put("suggestions", a));
        }
        if (match(mp, "GET rest/api/1\\.0/users/picker") != null) {
            JSONArray a = new JSONArray();
            store.usersMatching(r.q.getOrDefault("query", "")).stream().limit(r.num("maxResults", 10)).forEach(n -> a.put(store.user(n)));
            return Reply.json(new JSONObject().put("users", a));
        }
        if (match(mp, "GET rest/greenhopper/1\\.0/epics") != null) return epics(r);
        if ((g = match(mp, "GET rest/servicedeskapi/servicedesk/projectKey:([^/]+)")) != null) {
            // The add-in only asks whether the project is a service desk: 200 or 404.
            JSONObject p = store.projects.get(g[0]);
            if (p == null || !p.has("serviceDeskId")) throw new Fail(404, "The service desk with id 'projectKey:" + g[0] + "' does not exist.");
            return Reply.json(new JSONObject().put("id", p.getString("serviceDeskId")));
        }
        throw new Fail(404, "No resource at " + r.path);
    }

    private Reply api(String method, String p, Req r) {
        String mp = method + " " + p;
        String[] g;
        JSONObject si = store.seed.getJSONObject("serverInfo");
        if (mp.equals("GET serverInfo"))
            return Reply.json(new JSONObject().put("version", store.cloud ? "1001.0.0-SNAPSHOT" : si.getString("version"))
                    .put("deploymentType", store.cloud ? "Cloud" : "Server").put("serverTitle", si.getString("serverTitle")));
        if (mp.equals("GET myself")) return Reply.json(store.user(r.user));
        if (mp.equals("GET user")) {
            String name = r.q.getOrDefault("username", "");
            if (!store.users.containsKey(name)) throw new Fail(404, "The user named '" + name + "' does not exist");
            return Reply.json(store.user(name));
        }
        if (match(mp, "GET user/(?:search|assignable/search|viewissue/search)") != null) {
            List<String> names = store.usersMatching(r.q.getOrDefault("username", r.q.getOrDefault("query", "")));
            JSONArray a = new JSONArray();
            names.stream().limit(r.num("maxResults", 50)).forEach(n -> a.put(store.user(n)));
            return Reply.json(a);
        }
        if (mp.equals("GET groups/picker")) {
            String query = r.q.getOrDefault("query", "").toLowerCase();
            JSONArray a = new JSONArray();
            store.groups.keySet().stream().filter(n -> n.toLowerCase().contains(query)).limit(r.num("maxResults", 20)).forEach(n -> a.put(new JSONObject().put("name", n)));
            return Reply.json(new JSONObject().put("groups", a));
        }
        if (mp.equals("GET project")) {
            JSONArray a = new JSONArray();
            store.projects.values().forEach(x -> a.put(store.project(x)));
            return Reply.json(a);
        }
        if ((g = match(mp, "GET project/([^/]+)(?:/(components|versions))?")) != null) {
            JSONObject x = store.projects.get(g[0]);
            if (x == null) throw new Fail(404, "No project could be found with key '" + g[0] + "'.");
            JSONArray a = new JSONArray();
            if (g[1] == null) return Reply.json(store.projectRoles(x));
            if (g[1].equals("components")) JiraStore.objects(x.getJSONArray("components")).forEach(c -> a.put(store.component(c, true)));
            else JiraStore.objects(x.getJSONArray("versions")).forEach(v -> a.put(store.version(x, v)));
            return Reply.json(a);
        }
        if (mp.equals("GET issue/createmeta"))
            return Reply.json(store.createMeta());
        if (mp.equals("GET priority")) {
            JSONArray a = new JSONArray();
            store.priorities.keySet().forEach(id -> a.put(store.priority(id)));
            return Reply.json(a);
        }
        if (mp.equals("GET issueLinkType")) {
            JSONArray a = new JSONArray();
            store.linkTypes.values().forEach(t -> a.put(store.linkType(t)));
            return Reply.json(new JSONObject().put("issueLinkTypes", a));
        }
        if (mp.equals("GET configuration"))
            return Reply.json(new JSONObject().put("timeTrackingConfiguration", store.seed.getJSONObject("timeTrackingConfiguration")));
        if (mp.equals("POST issue") || mp.equals("POST issue/")) {
            Issue is = store.create(r.json(), r.user);
            return Reply.json(201, new JSONObject().put("id", is.id).put("key", is.key).put("self", store.api("issue/" + is.id)));
        }
        if (mp.equals("GET issue/picker")) return issuePicker(r);
        if ((g = match(mp, "(GET|PUT) issue/([^/]+)")) != null) {
            Issue is = store.issueByKeyOrId(g[1]);
            if (g[0].equals("GET")) return Reply.json(store.issue(is, null));
            store.update(is, r.json(), r.user);
            return Reply.empty(204);
        }
        if ((g = match(mp, "(GET|POST) issue/([^/]+)/(comment|worklog|transitions|attachments)")) != null) {
            Issue is = store.issueByKeyOrId(g[1]);
            switch (g[0] + " " + g[2]) {
            case "GET comment": {
                JSONArray a = new JSONArray();
                is.comments.forEach(c -> a.put(store.comment(is, c)));
                // All comments come back in one page with startAt 0 and the query's startAt and
                // maxResults ignored, unlike Jira, which honours those parameters and pages long
                // comment lists.
                return Reply.json(new JSONObject().put("startAt", 0).put("maxResults", a.length()).put("total", a.length()).put("comments", a));
            }
            case "POST comment": return Reply.json(201, store.addComment(is, r.json(), r.user));
            case "GET worklog": {
                JSONArray a = new JSONArray();
                is.worklogs.forEach(w -> a.put(store.worklog(is, w)));
                // Worklogs likewise come back all at once; Jira pages them by startAt and
                // maxResults.
                return Reply.json(new JSONObject().put("startAt", 0).put("maxResults", a.length()).put("total", a.length()).put("worklogs", a));
            }
            case "POST worklog": return Reply.json(201, store.addWorklog(is, r.json(), r.q, r.user));
            case "GET transitions": {
                JSONArray a = new JSONArray();
                store.transitions(is).forEach(t -> a.put(store.transition(t)));
                return Reply.json(new JSONObject().put("expand", "transitions").put("transitions", a));
            }
            case "POST transitions":
                store.doTransition(is, r.json(), r.user);
                return Reply.empty(204);
            case "POST attachments": return Reply.json(attach(is, r));
            default: throw new Fail(405, "Method not allowed: " + mp);
            }
        }
        if (mp.equals("POST issueLink")) {
            store.addLink(r.json());
            return Reply.empty(201);
        }
        if ((g = match(mp, "DELETE issueLink/(\\d+)")) != null) {
            store.deleteLink(g[0]);
            return Reply.empty(204);
        }
        if (mp.equals("POST search")) {
            JSONObject b = r.json();
            Set<String> fields = b.has("fields") ? new HashSet<>(JiraStore.strings(b.getJSONArray("fields"))) : null;
            // Here maxResults must be in the request body, or getInt throws and the request ends
            // in a 500 reply, whereas Jira's search takes a default of 50 when it is left out.
            return Reply.json(store.search(b.getString("jql"), b.optInt("startAt"), b.getInt("maxResults"), fields));
        }
        throw new Fail(404, "Null: no resource at rest/api/2/" + p);
    }

    /** POST issue/KEY/attachments: multipart/form-data with one part, the file, as JiraConnection sends it. */
    private JSONArray attach(Issue is, Req r) {
        if (!"no-check".equalsIgnoreCase(r.ex.getRequestHeaders().getFirst("X-Atlassian-Token"))) throw new Fail(403, "XSRF check failed");
        String ct = String.valueOf(r.ex.getRequestHeaders().getFirst("Content-Type"));
        Matcher m = Pattern.compile("multipart/form-data; boundary=(.+)").matcher(ct);
        if (!m.matches()) throw new Fail(415, "Expected multipart/form-data, got " + ct);
        // ISO-8859-1 turns each byte into one char, so indexes in the text are indexes in the body.
        String body = new String(r.body, StandardCharsets.ISO_8859_1), delim = "--" + m.group(1);
        // Only the first part after the boundary is read and stored as one attachment, whereas
        // Jira makes an attachment of each file part in the request.
        int start = body.indexOf(delim), headEnd = body.indexOf("\r\n\r\n", start), end = body.indexOf("\r\n" + delim, headEnd);
        String head = start < 0 || headEnd < 0 ? "" : new String(r.body, start, headEnd - start, StandardCharsets.UTF_8);
        Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head), type = Pattern.compile("Content-Type: (.+)").matcher(head);
        if (end < 0 || !file.find() || !type.find()) throw new Fail(400, "Malformed multipart body");
        return new JSONArray().put(store.addAttachment(is, file.group(1), type.group(1).trim(), Arrays.copyOfRange(r.body, headEnd + 4, end), r.user));
    }

    /** issue/picker: issues whose key or summary matches the query, as Jira's picker sections. */
    private Reply issuePicker(Req r) {
        String query = r.q.getOrDefault("query", "").trim(), current = r.q.getOrDefault("currentIssueKey", "");
        String projectId = r.q.getOrDefault("currentProjectId", "");
        JSONArray hits = new JSONArray(), others = new JSONArray();
        for (Issue is : store.issues.values()) {
            if (is.key.equals(current)) continue;
            String summary = is.f.optString("summary");
            if (!query.isEmpty() && !is.key.toLowerCase().startsWith(query.toLowerCase()) && !summary.toLowerCase().contains(query.toLowerCase())) continue;
            JSONObject j = new JSONObject().put("key", is.key).put("img", "/" + store.types.get(is.type).getString("iconUrl")).put("summaryText", summary);
            (projectId.isEmpty() || store.projects.get(is.project).getString("id").equals(projectId) ? hits : others).put(j);
        }
        JSONArray sections = new JSONArray().put(new JSONObject().put("issues", hits));
        if (!others.isEmpty()) sections.put(new JSONObject().put("issues", others));
        return Reply.json(new JSONObject().put("sections", sections));
    }

    /** Jira Software's epic picker: epics matching key, epic name or summary; the project's own first. */
    private Reply epics(Req r) {
        String query = r.q.getOrDefault("searchQuery", "").toLowerCase(), project = r.q.getOrDefault("projectKey", "");
        List<Issue> epics = new ArrayList<>();
        for (Issue is : store.issues.values()) {
            if (!store.isEpic(is)) continue;
            if (query.isEmpty() || is.key.toLowerCase().contains(query) || store.epicName(is).toLowerCase().contains(query) || is.f.optString("summary").toLowerCase().contains(query))
                epics.add(is);
        }
        epics.sort((a, b) -> Boolean.compare(!a.project.equals(project), !b.project.equals(project)));
        JSONArray names = new JSONArray();
        epics.stream().limit(r.num("maxResults", 100)).forEach(is -> names.put(new JSONObject().put("key", is.key).put("name", store.epicName(is))));
        return Reply.json(new JSONObject().put("epicNames", names));
    }

    /** A plain stand-in for Jira's wiki renderer: escaped text, paragraphs, line breaks, *bold*, _italic_. */
    static String render(String markup) {
        StringBuilder out = new StringBuilder();
        for (String para : markup.replace("\r\n", "\n").split("\n\\s*\n")) {
            if (para.isBlank()) continue;
            String h = Entities.escape(para.strip());
            // Jira's wiki renderer also turns headings, lists, links, tables and other markup into
            // HTML; in this stub anything beyond paragraphs, line breaks, bold and italic stays as
            // escaped literal text.
            h = h.replaceAll("(?<![\\w*])\\*([^*\\s](?:[^*\\n]*[^*\\s])?)\\*(?![\\w*])", "<b>$1</b>");
            h = h.replaceAll("(?<![\\w_])_([^_\\s](?:[^_\\n]*[^_\\s])?)_(?![\\w_])", "<em>$1</em>");
            out.append("<p>").append(h.replace("\n", "<br/>\n")).append("</p>\n");
        }
        return out.toString();
    }
}
