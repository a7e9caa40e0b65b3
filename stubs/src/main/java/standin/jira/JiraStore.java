// Stands in for a Jira server, for the add-in's tests and example: the in-memory data of the Jira
// stand-in, loaded from seed.json, its changes, and the Jira REST API v2 JSON shapes built from it.
package standin.jira;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.stream.Collectors;

import org.json.*;

final class JiraStore {
    static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

    /** A request that fails: HTTP status and Jira's error body {"errorMessages":[...],"errors":{...}}. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final JSONObject body = new JSONObject().put("errorMessages", new JSONArray()).put("errors", new JSONObject());

        Fail(int status, String message) {
            super(message);
            this.status = status;
            body.getJSONArray("errorMessages").put(message);
        }

        Fail(Map<String, String> errors) {
            super(errors.toString());
            this.status = 400;
            errors.forEach((k, v) -> body.getJSONObject("errors").put(k, v));
        }

        static Fail field(String field, String message) {
            return new Fail(Map.of(field, message));
        }
    }

    /** One issue. Field values in {@link #f} are references: user names, ids, keys, plain values. */
    static final class Issue {
        String id, key, project, type, status, created, updated;
        JSONObject f = new JSONObject();
        Integer orig, rem;
        final List<JSONObject> comments = new ArrayList<>(), worklogs = new ArrayList<>(), attachments = new ArrayList<>();
    }

    final JSONObject seed;
    final boolean cloud;
    String base = "";
    final Map<String, JSONObject> users = new LinkedHashMap<>(), groups = new LinkedHashMap<>(), projects = new LinkedHashMap<>(),
            fields = new LinkedHashMap<>(), types = new LinkedHashMap<>(), statuses = new LinkedHashMap<>(),
            priorities = new LinkedHashMap<>(), linkTypes = new LinkedHashMap<>();
    final Map<String, Issue> issues = new LinkedHashMap<>();
    final List<JSONObject> links = new ArrayList<>();
    final Map<String, byte[]> files = new HashMap<>();
    private long nextId = 10000;

    JiraStore(JSONObject seed, boolean cloud) {
        this.seed = seed;
        this.cloud = cloud;
        index(users, "users", "name");
        index(groups, "groups", "name");
        index(projects, "projects", "key");
        index(fields, "fields", "id");
        index(types, "issueTypes", "id");
        index(statuses, "statuses", "id");
        index(priorities, "priorities", "id");
        index(linkTypes, "linkTypes", "id");
        for (JSONObject si : objects(seed.getJSONArray("issues"))) {
            Issue is = new Issue();
            is.id = seen(si.getString("id"));
            is.key = si.getString("key");
            is.project = is.key.substring(0, is.key.indexOf('-'));
            is.type = si.getString("type");
            is.status = si.getString("status");
            is.created = si.getString("created");
            is.updated = si.getString("updated");
            is.f = new JSONObject(si.getJSONObject("fields").toString());
            is.orig = si.has("originalEstimateSeconds") ? si.getInt("originalEstimateSeconds") : null;
            is.rem = si.has("remainingEstimateSeconds") ? si.getInt("remainingEstimateSeconds") : null;
            for (JSONObject c : objects(si.optJSONArray("comments"))) is.comments.add(new JSONObject(c.toString()));
            for (JSONObject w : objects(si.optJSONArray("worklogs"))) is.worklogs.add(new JSONObject(w.toString()));
            for (JSONObject a : objects(si.optJSONArray("attachments"))) {
                byte[] data = a.getString("text").getBytes(StandardCharsets.UTF_8);
                files.put(a.getString("id"), data);
                JSONObject meta = new JSONObject(a.toString()).put("size", data.length);
                meta.remove("text");
                is.attachments.add(meta);
            }
            is.comments.forEach(c -> seen(c.getString("id")));
            is.worklogs.forEach(w -> seen(w.getString("id")));
            is.attachments.forEach(a -> seen(a.getString("id")));
            issues.put(is.key, is);
        }
        for (JSONObject l : objects(seed.getJSONArray("links"))) {
            seen(l.getString("id"));
            links.add(new JSONObject(l.toString()));
        }
    }

    private void index(Map<String, JSONObject> map, String array, String key) {
        for (JSONObject o : objects(seed.getJSONArray(array))) map.put(o.get(key).toString(), o);
    }

    static List<JSONObject> objects(JSONArray a) {
        List<JSONObject> ret = new ArrayList<>();
        if (a != null) for (int i = 0; i < a.length(); i++) ret.add(a.getJSONObject(i));
        return ret;
    }

    static List<String> strings(JSONArray a) {
        List<String> ret = new ArrayList<>();
        if (a != null) for (int i = 0; i < a.length(); i++) ret.add(a.get(i).toString());
        return ret;
    }

    private String seen(String id) {
        nextId = Math.max(nextId, Long.parseLong(id) + 1);
        return id;
    }

    String newId() {
        return Long.toString(nextId++);
    }

    static String now() {
        return TS.format(OffsetDateTime.now(ZoneOffset.UTC));
    }

    // ---- JSON shapes --------------------------------------------------------------------------

    String abs(String url) {
        return url == null || url.matches("^[a-zA-Z][a-zA-Z+.-]*:.*") ? url : base + url;
    }

    String api(String rest) {
        return base + "rest/api/2/" + rest;
    }

    JSONObject avatars(String rel) {
        JSONObject a = new JSONObject();
        for (int size : new int[] { 48, 32, 24, 16 }) a.put(size + "x" + size, abs(rel) + "?size=" + size);
        return a;
    }

    /** A user resource; the cloud form has an accountId and no name. JSON null for no user. */
    Object user(String name) {
        JSONObject u = name == null ? null : users.get(name);
        if (u == null) return JSONObject.NULL;
        JSONObject j = new JSONObject();
        if (cloud) {
            // The account type is always "atlassian" in this stub, unlike Jira Cloud, which also
            // reports app and customer accounts with their own types.
            j.put("self", api("user?accountId=" + u.getString("accountId"))).put("accountId", u.getString("accountId")).put("accountType", "atlassian");
        } else {
            j.put("self", api("user?username=" + name)).put("key", name).put("name", name);
        }
        // Every user comes back with active true and with its email address in this stub, unlike
        // Jira, which marks deactivated users as inactive and, on Cloud, can leave the email
        // address out when the user's profile settings hide it.
        return j.put("emailAddress", u.getString("emailAddress")).put("avatarUrls", avatars(u.getString("avatar")))
                .put("displayName", u.getString("displayName")).put("active", true);
    }

    /** Finds a user by name (Server) or by account id (Cloud). */
    JSONObject findUser(String id) {
        for (JSONObject u : users.values())
            if (cloud ? u.getString("accountId").equals(id) : u.getString("name").equalsIgnoreCase(id)) return u;
        return null;
    }

    JSONObject group(String name) {
        return new JSONObject().put("name", name).put("self", api("group?groupname=" + name));
    }

    JSONObject priority(String id) {
        JSONObject p = priorities.get(id);
        return new JSONObject().put("self", api("priority/" + id)).put("iconUrl", abs(p.getString("iconUrl"))).put("name", p.getString("name")).put("id", id);
    }

    JSONObject status(String id) {
        JSONObject s = statuses.get(id);
        // The description is always an empty string and there is no statusCategory in this stub,
        // unlike Jira, which returns the status's own description and its status category.
        return new JSONObject().put("self", api("status/" + id)).put("description", "").put("iconUrl", abs(s.getString("iconUrl")))
                .put("name", s.getString("name")).put("id", id);
    }

    JSONObject issueType(String id) {
        JSONObject t = types.get(id);
        return new JSONObject().put("self", api("issuetype/" + id)).put("id", id).put("iconUrl", abs(t.getString("iconUrl")))
                .put("name", t.getString("name")).put("subtask", t.getBoolean("subtask"));
    }

    JSONObject linkType(JSONObject t) {
        return new JSONObject(t.toString()).put("self", api("issueLinkType/" + t.getString("id")));
    }

    JSONObject projectRef(JSONObject p) {
        return new JSONObject().put("self", api("project/" + p.getString("id"))).put("id", p.getString("id")).put("key", p.getString("key"))
                .put("name", p.getString("name")).put("avatarUrls", avatars(p.getString("avatar")));
    }

    /** A project as project?expand=description,lead,url lists it. */
    JSONObject project(JSONObject p) {
        JSONObject j = projectRef(p).put("description", p.optString("description")).put("lead", user(p.getString("lead")));
        return p.has("url") ? j.put("url", abs(p.getString("url"))) : j;
    }

    /** Of project/KEY the add-in reads only the roles: role name to role URL. */
    JSONObject projectRoles(JSONObject p) {
        JSONObject roles = new JSONObject();
        for (JSONObject r : objects(seed.getJSONArray("roles")))
            if (strings(p.getJSONArray("roles")).contains(r.getString("name")))
                roles.put(r.getString("name"), api("project/" + p.getString("id") + "/role/" + r.getInt("id")));
        // Only the roles object is returned in this stub, unlike Jira, whose project/KEY resource
        // also carries the project's id, key, name, lead, components, issue types and versions.
        return new JSONObject().put("roles", roles);
    }

    /** A component; project/KEY/components ({@code full}) adds its lead, who is also its assignee. */
    JSONObject component(JSONObject c, boolean full) {
        JSONObject j = new JSONObject().put("self", api("component/" + c.getString("id"))).put("id", c.getString("id"))
                .put("name", c.getString("name")).put("description", c.optString("description"));
        if (full) {
            Object lead = user(c.optString("lead", null));
            j.put("lead", lead).put("assignee", lead);
        }
        return j;
    }

    JSONObject version(JSONObject p, JSONObject v) {
        JSONObject j = new JSONObject(v.toString()).put("self", api("version/" + v.getString("id"))).put("projectId", Long.parseLong(p.getString("id")));
        return j;
    }

    private JSONObject find(Collection<JSONObject> list, String id) {
        for (JSONObject o : list) if (o.getString("id").equals(id)) return o;
        return null;
    }

    JSONObject option(JSONObject f, String id, String parentId) {
        List<JSONObject> opts = objects(f.getJSONArray("options"));
        if (parentId != null) opts = objects(find(opts, parentId).getJSONArray("children"));
        JSONObject o = find(opts, id);
        // Options always come back with disabled false in this stub, unlike Jira, which reports
        // disabled options as true.
        return new JSONObject().put("self", api("customFieldOption/" + id)).put("value", o.getString("value")).put("id", id).put("disabled", false);
    }

    /** An issue as it appears inside another one: parent, subtasks, links. */
    JSONObject issueRef(Issue is) {
        JSONObject fo = new JSONObject().put("summary", is.f.optString("summary")).put("status", status(is.status))
                .put("priority", is.f.has("priority") ? priority(is.f.getString("priority")) : JSONObject.NULL).put("issuetype", issueType(is.type));
        return new JSONObject().put("id", is.id).put("key", is.key).put("self", api("issue/" + is.id)).put("fields", fo);
    }

    static String type(JSONObject f) {
        return f.getJSONObject("schema").getString("type");
    }

    static String custom(JSONObject f) {
        return f.getJSONObject("schema").optString("custom");
    }

    /** The fields of an issue type, in seed order. */
    List<JSONObject> fieldsOf(String typeId) {
        return fields.values().stream()
                .filter(f -> (!f.has("only") || strings(f.getJSONArray("only")).contains(typeId)) && !strings(f.optJSONArray("not")).contains(typeId))
                .collect(Collectors.toList());
    }

    boolean isEpic(Issue is) {
        return fieldsOf(is.type).stream().anyMatch(f -> custom(f).endsWith(":gh-epic-label"));
    }

    /** A stored reference rendered as Jira returns the field value. */
    Object out(JSONObject f, Object ref, JSONObject p) {
        if (ref == null || ref == JSONObject.NULL) return JSONObject.NULL;
        if (type(f).equals("array")) {
            JSONArray a = new JSONArray();
            for (Object o : (JSONArray) ref) a.put(outItem(f, f.getJSONObject("schema").getString("items"), o, p));
            return a;
        }
        return outItem(f, type(f), ref, p);
    }

    private Object outItem(JSONObject f, String type, Object ref, JSONObject p) {
        String s = ref.toString();
        switch (type) {
        case "user": return user(s);
        case "group": return group(s);
        case "priority": return priority(s);
        case "component": return component(find(objects(p.getJSONArray("components")), s), false);
        case "version": return version(p, find(objects(p.getJSONArray("versions")), s));
        case "option": return option(f, s, null);
        case "option-with-child": {
            JSONObject o = (JSONObject) ref, j = option(f, o.getString("id"), null);
            return o.has("child") ? j.put("child", option(f, o.getString("child"), o.getString("id"))) : j;
        }
        case "issuelink": return issueRef(issues.get(s));
        case "project": return projectRef(find(projects.values(), s));
        default: return ref;
        }
    }

    JSONArray allowedValues(JSONObject f, JSONObject p, String typeId) {
        String t = type(f).equals("array") ? f.getJSONObject("schema").getString("items") : type(f);
        JSONArray a = new JSONArray();
        switch (t) {
        case "priority": priorities.keySet().forEach(id -> a.put(priority(id))); break;
        case "component": objects(p.getJSONArray("components")).forEach(c -> a.put(component(c, false))); break;
        case "version": objects(p.getJSONArray("versions")).stream().filter(v -> !v.getBoolean("archived")).forEach(v -> a.put(version(p, v))); break;
        case "option": case "option-with-child":
            for (JSONObject o : objects(f.getJSONArray("options"))) {
                JSONObject j = option(f, o.getString("id"), null);
                if (o.has("children")) {
                    JSONArray ch = new JSONArray();
                    objects(o.getJSONArray("children")).forEach(c -> ch.put(option(f, c.getString("id"), o.getString("id"))));
                    j.put("children", ch);
                }
                a.put(j);
            }
            break;
        case "issuetype": a.put(issueType(typeId)); break;
        case "project": (custom(f).isEmpty() ? List.of(p) : projects.values()).forEach(x -> a.put(projectRef(x))); break;
        default: return null;
        }
        return a;
    }

    /** A field as issue/createmeta describes it. */
    JSONObject fieldMeta(JSONObject f, JSONObject p, String typeId) {
        JSONObject m = new JSONObject().put("required", f.optBoolean("required")).put("schema", f.getJSONObject("schema"))
                .put("name", f.getString("name"));
        if (f.has("default")) m.put("defaultValue", out(f, f.get("default"), p));
        JSONArray allowed = allowedValues(f, p, typeId);
        if (allowed != null) m.put("allowedValues", allowed);
        if (f.has("autoComplete")) m.put("autoCompleteUrl", abs(f.getString("autoComplete")));
        return m;
    }

    JSONObject createMeta() {
        JSONArray ps = new JSONArray();
        for (JSONObject p : projects.values()) {
            JSONArray its = new JSONArray();
            for (String t : strings(p.getJSONArray("issueTypes"))) {
                JSONObject fs = new JSONObject();
                fieldsOf(t).forEach(f -> fs.put(f.getString("id"), fieldMeta(f, p, t)));
                its.put(issueType(t).put("expand", "fields").put("fields", fs));
            }
            ps.put(projectRef(p).put("expand", "issuetypes").put("issuetypes", its));
        }
        return new JSONObject().put("expand", "projects").put("projects", ps);
    }

    JSONObject timeTracking(Issue is) {
        JSONObject j = new JSONObject();
        int spent = timeSpent(is);
        if (is.orig != null) j.put("originalEstimate", format(is.orig)).put("originalEstimateSeconds", is.orig);
        if (is.rem != null) j.put("remainingEstimate", format(is.rem)).put("remainingEstimateSeconds", is.rem);
        if (spent > 0) j.put("timeSpent", format(spent)).put("timeSpentSeconds", spent);
        return j;
    }

    int timeSpent(Issue is) {
        return is.worklogs.stream().mapToInt(w -> w.getInt("timeSpentSeconds")).sum();
    }

    JSONArray linksOf(Issue is) {
        JSONArray a = new JSONArray();
        for (JSONObject l : links) {
            boolean src = l.getString("source").equals(is.key), dst = l.getString("destination").equals(is.key);
            if (!src && !dst) continue;
            JSONObject j = new JSONObject().put("id", l.getString("id")).put("self", api("issueLink/" + l.getString("id")))
                    .put("type", linkType(linkTypes.get(l.getString("type"))));
            a.put(src ? j.put("outwardIssue", issueRef(issues.get(l.getString("destination"))))
                    : j.put("inwardIssue", issueRef(issues.get(l.getString("source")))));
        }
        return a;
    }

    JSONObject comment(Issue is, JSONObject c) {
        JSONObject j = new JSONObject().put("self", api("issue/" + is.id + "/comment/" + c.getString("id"))).put("id", c.getString("id"))
                .put("author", user(c.getString("author"))).put("body", c.getString("body")).put("updateAuthor", user(c.getString("author")))
                .put("created", c.getString("created")).put("updated", c.getString("created"));
        if (c.has("visibility")) j.put("visibility", c.getJSONObject("visibility"));
        if (c.has("properties")) j.put("properties", c.getJSONArray("properties"));
        return j;
    }

    JSONObject worklog(Issue is, JSONObject w) {
        JSONObject j = new JSONObject().put("self", api("issue/" + is.id + "/worklog/" + w.getString("id"))).put("author", user(w.getString("author")))
                .put("updateAuthor", user(w.getString("author"))).put("comment", w.optString("comment")).put("created", w.getString("created"))
                .put("updated", w.getString("created")).put("started", w.getString("started")).put("timeSpent", format(w.getInt("timeSpentSeconds")))
                .put("timeSpentSeconds", w.getInt("timeSpentSeconds")).put("id", w.getString("id")).put("issueId", is.id);
        if (w.has("visibility")) j.put("visibility", w.getJSONObject("visibility"));
        return j;
    }

    JSONObject attachment(JSONObject a) {
        String id = a.getString("id"), name = a.getString("filename");
        JSONObject j = new JSONObject().put("self", api("attachment/" + id)).put("id", id).put("filename", name).put("author", user(a.getString("author")))
                .put("created", a.getString("created")).put("size", a.getInt("size")).put("mimeType", a.getString("mimeType"))
                .put("content", base + "secure/attachment/" + id + "/" + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20"));
        if (a.getString("mimeType").startsWith("image/")) j.put("thumbnail", base + "secure/thumbnail/" + id + "/_thumb_" + id + ".png");
        return j;
    }

    JSONObject issue(Issue is, Set<String> only) {
        JSONObject p = projects.get(is.project), fo = new JSONObject();
        for (JSONObject f : fieldsOf(is.type)) fo.put(f.getString("id"), out(f, is.f.opt(f.getString("id")), p));
        JSONArray atts = new JSONArray(), comments = new JSONArray(), worklogs = new JSONArray();
        is.attachments.forEach(a -> atts.put(attachment(a)));
        is.comments.forEach(c -> comments.put(comment(is, c)));
        is.worklogs.forEach(w -> worklogs.put(worklog(is, w)));
        fo.put("project", projectRef(p)).put("issuetype", issueType(is.type)).put("status", status(is.status))
                .put("created", is.created).put("updated", is.updated)
                .put("issuelinks", linksOf(is)).put("attachment", atts).put("timetracking", timeTracking(is))
                .put("comment", new JSONObject().put("comments", comments).put("maxResults", comments.length()).put("total", comments.length()).put("startAt", 0))
                .put("worklog", new JSONObject().put("startAt", 0).put("maxResults", 20).put("total", worklogs.length()).put("worklogs", worklogs));
        if (only != null) for (String k : new ArrayList<>(fo.keySet())) if (!only.contains(k)) fo.remove(k);
        return new JSONObject().put("expand", "renderedFields,names,schema,operations,editmeta,changelog,versionedRepresentations")
                .put("id", is.id).put("self", api("issue/" + is.id)).put("key", is.key).put("fields", fo);
    }

    // ---- changes ------------------------------------------------------------------------------

    Issue issueByKeyOrId(String k) {
        return issueIn(null, k);
    }

    /** The issue that {key}, {id} (the numeric id, as in Jira) or a key or id string names. */
    Issue issueIn(String field, Object v) {
        JSONObject o = v instanceof JSONObject ? (JSONObject) v : null;
        String k = o == null ? v.toString() : o.optString("key", o.optString("id"));
        Issue is = issues.get(o == null || o.has("key") ? k.toUpperCase() : "");
        if (is == null && (o == null || !o.has("key"))) is = issues.values().stream().filter(i -> i.id.equals(k)).findFirst().orElse(null);
        if (is == null) throw field == null ? new Fail(404, "Issue Does Not Exist") : Fail.field(field, "Issue '" + k + "' does not exist.");
        return is;
    }

    /** The user name that {name} (Server) or {accountId} (Cloud) names; null for unassigned, {name:""}. */
    private String userIn(String field, Object v) {
        String id = ((JSONObject) v).optString(cloud ? "accountId" : "name");
        if (id.isEmpty()) return null;
        JSONObject u = findUser(id);
        if (u == null) throw Fail.field(field, "User '" + id + "' does not exist.");
        return u.getString("name");
    }

    /** The id of the entry of {@code list} that {id} names. */
    private String pick(String field, List<JSONObject> list, Object v) {
        String id = ((JSONObject) v).optString("id");
        for (JSONObject o : list) if (o.getString("id").equals(id)) return id;
        throw Fail.field(field, "Value '" + id + "' is not valid for field '" + field + "'.");
    }

    /** A value sent for field f (Jira's input shapes) turned into the stored reference; null clears. */
    Object in(JSONObject f, JSONObject p, Object v) {
        if (v == null || v == JSONObject.NULL) return null;
        String id = f.getString("id");
        if (!type(f).equals("array")) return inItem(f, p, type(f), v);
        if (!(v instanceof JSONArray)) throw Fail.field(id, "data was not an array");
        JSONArray a = new JSONArray();
        for (Object o : (JSONArray) v) {
            Object r = inItem(f, p, f.getJSONObject("schema").getString("items"), o);
            if (r != null && !strings(a).contains(r.toString())) a.put(r);
        }
        return a.length() == 0 ? null : a;
    }

    private Object inItem(JSONObject f, JSONObject p, String type, Object v) {
        String id = f.getString("id");
        if (v == null || v == JSONObject.NULL) return null;
        switch (type) {
        case "user": return userIn(id, v);
        case "group": {
            String g = ((JSONObject) v).optString("name");
            if (g.isEmpty()) return null;
            if (!groups.containsKey(g)) throw Fail.field(id, "Group '" + g + "' does not exist.");
            return g;
        }
        case "priority": return pick(id, new ArrayList<>(priorities.values()), v);
        case "component": return pick(id, objects(p.getJSONArray("components")), v);
        case "version": return pick(id, objects(p.getJSONArray("versions")), v);
        case "project": return pick(id, new ArrayList<>(projects.values()), v);
        case "option": return pick(id, objects(f.getJSONArray("options")), v);
        case "option-with-child": {
            String parent = pick(id, objects(f.getJSONArray("options")), v);
            JSONObject r = new JSONObject().put("id", parent), child = ((JSONObject) v).optJSONObject("child");
            if (child != null) r.put("child", pick(id, objects(find(objects(f.getJSONArray("options")), parent).getJSONArray("children")), child));
            return r;
        }
        case "issuelink": {
            Issue parent = issueIn(id, v);
            if (types.get(parent.type).getBoolean("subtask")) throw Fail.field(id, "Issue '" + parent.key + "' is a sub-task and cannot be a parent.");
            return parent.key;
        }
        case "number":
            if (v instanceof Number) return v;
            try {
                return v.toString().isEmpty() ? null : Double.valueOf(v.toString());
            } catch (NumberFormatException e) {
                throw Fail.field(id, "'" + v + "' is an invalid number");
            }
        case "date":
            if (v.toString().isEmpty()) return null;
            try {
                return LocalDate.parse(v.toString()).toString();
            } catch (RuntimeException e) {
                throw Fail.field(id, "Error parsing date string: " + v);
            }
        case "any":
            if (custom(f).endsWith(":gh-epic-link")) {
                if (v.toString().isEmpty()) return null;
                Issue epic = issueIn(id, v);
                if (!isEpic(epic)) throw Fail.field(id, "Issue '" + epic.key + "' is not an epic.");
                return epic.key;
            }
            return v;
        default:
            if (!(v instanceof String)) throw Fail.field(id, "Operation value must be a string");
            if (id.equals("labels") || custom(f).endsWith(":labels")) {
                if (v.toString().matches(".*\\s.*")) throw Fail.field(id, "The label '" + v + "' contains spaces which is invalid.");
            }
            return v.toString().isEmpty() ? null : v;
        }
    }

    /** Validates {fields, update} against the issue type's fields and applies them (all or nothing). */
    private void apply(Issue is, JSONObject p, JSONObject in, JSONObject update, boolean creating, String user) {
        Map<String, JSONObject> allowed = new LinkedHashMap<>();
        fieldsOf(is.type).forEach(f -> allowed.put(f.getString("id"), f));
        Map<String, String> errors = new LinkedHashMap<>();
        Map<String, Object> changes = new LinkedHashMap<>();
        JSONObject tt = null;
        List<JSONObject> newComments = new ArrayList<>();
        for (String k : in.keySet()) {
            Object v = in.get(k);
            if (creating && (k.equals("project") || k.equals("issuetype"))) continue;
            boolean empty = v == JSONObject.NULL || v instanceof JSONArray && ((JSONArray) v).isEmpty();
            if ((k.equals("attachment") || k.equals("issuelinks")) && empty) continue;
            JSONObject f = allowed.get(k);
            if (f == null || k.equals("attachment") || k.equals("issuelinks") || k.equals("project") || k.equals("issuetype")) {
                errors.put(k, "Field '" + k + "' cannot be set. It is not on the appropriate screen, or unknown.");
                continue;
            }
            try {
                if (k.equals("timetracking")) tt = v instanceof JSONObject ? (JSONObject) v : new JSONObject();
                else changes.put(k, in(f, p, v));
            } catch (Fail e) {
                e.body.getJSONObject("errors").toMap().forEach((ek, ev) -> errors.put(ek, ev.toString()));
            }
        }
        for (String k : update == null ? Set.<String>of() : update.keySet()) {
            for (JSONObject op : objects(update.getJSONArray(k))) {
                String verb = op.keys().next();
                try {
                    // The add-in only adds comments this way.
                    if (!k.equals("comment") || !verb.equals("add")) throw Fail.field(k, "Operation '" + verb + "' is not supported for field '" + k + "'.");
                    newComments.add(newComment(is, p, op.getJSONObject("add"), user));
                } catch (Fail e) {
                    e.body.getJSONObject("errors").toMap().forEach((ek, ev) -> errors.put(ek, ev.toString()));
                    e.body.getJSONArray("errorMessages").forEach(m -> errors.put(k, m.toString()));
                }
            }
        }
        for (JSONObject f : allowed.values()) {
            String k = f.getString("id");
            if (!f.optBoolean("required") || k.equals("project") || k.equals("issuetype") || errors.containsKey(k)) continue;
            boolean missing = changes.containsKey(k) ? changes.get(k) == null || changes.get(k).toString().isBlank() : creating && !is.f.has(k);
            if (!missing) continue;
            errors.put(k, k.equals("summary") ? "You must specify a summary of the issue."
                    : k.equals("parent") ? "Issue type is a sub-task but parent issue key or id not specified." : f.getString("name") + " is required.");
        }
        Integer orig = is.orig, rem = is.rem;
        if (tt != null) {
            try {
                Integer o = seconds(tt, "originalEstimate"), r = seconds(tt, "remainingEstimate");
                if (o != null) orig = o;
                if (r != null) rem = r;
                else if (o != null && (creating || is.worklogs.isEmpty())) rem = o;
            } catch (Fail e) {
                errors.put("timetracking", e.body.getJSONObject("errors").getString("timetracking"));
            }
        }
        if (!errors.isEmpty()) throw new Fail(errors);
        changes.forEach((k, v) -> {
            if (v == null) is.f.remove(k);
            else is.f.put(k, v);
        });
        is.orig = orig;
        is.rem = rem;
        is.comments.addAll(newComments);
        is.updated = now();
    }

    private Integer seconds(JSONObject tt, String k) {
        if (!tt.optString(k).isEmpty()) return parseDuration(tt.getString(k), "timetracking");
        return tt.has(k + "Seconds") ? tt.getInt(k + "Seconds") : null;
    }

    Issue create(JSONObject body, String user) {
        JSONObject in = body.optJSONObject("fields");
        if (in == null) throw new Fail(400, "Issue must be created with fields.");
        // The add-in names the project by {key} and the issue type by {id}.
        JSONObject p = projects.get(in.getJSONObject("project").getString("key"));
        if (p == null) throw Fail.field("project", "project is required");
        String type = in.getJSONObject("issuetype").getString("id");
        if (!strings(p.getJSONArray("issueTypes")).contains(type)) throw Fail.field("issuetype", "valid issue type is required");
        Issue is = new Issue();
        is.project = p.getString("key");
        is.type = type;
        // New issues start in the first status named in the from list of the seed's first
        // transition, unlike Jira, which uses the initial status of the workflow for the project
        // and issue type.
        is.status = strings(seed.getJSONArray("transitions").getJSONObject(0).getJSONArray("from")).get(0);
        is.created = now();
        for (JSONObject f : fieldsOf(type)) if (f.has("default") && !in.has(f.getString("id"))) is.f.put(f.getString("id"), f.get("default"));
        if (!in.has("reporter")) is.f.put("reporter", user);
        apply(is, p, in, body.optJSONObject("update"), true, user);
        // The number in the new key is one more than the highest number among the project's stored
        // issues, unlike Jira, which keeps a counter for each project and does not reuse a number
        // once it has been given out.
        int n = issues.values().stream().filter(i -> i.project.equals(is.project))
                .mapToInt(i -> Integer.parseInt(i.key.substring(i.key.indexOf('-') + 1))).max().orElse(0) + 1;
        is.id = newId();
        is.key = is.project + "-" + n;
        issues.put(is.key, is);
        return is;
    }

    void update(Issue is, JSONObject body, String user) {
        apply(is, projects.get(is.project), body.optJSONObject("fields") == null ? new JSONObject() : body.getJSONObject("fields"),
                body.optJSONObject("update"), false, user);
    }

    private void checkVisibility(JSONObject p, JSONObject vis) {
        if (vis == null) return;
        String type = vis.optString("type"), value = vis.optString("value");
        if (type.equals("role") && !strings(p.getJSONArray("roles")).contains(value))
            throw Fail.field("commentLevel", "You are currently not a member of the project role: " + value + ".");
        if (!type.equals("role")) throw Fail.field("commentLevel", "Visibility type '" + type + "' is invalid.");
    }

    JSONObject newComment(Issue is, JSONObject p, JSONObject in, String user) {
        if (in.optString("body").isBlank()) throw Fail.field("comment", "Comment body can not be empty!");
        checkVisibility(p, in.optJSONObject("visibility"));
        JSONObject c = new JSONObject().put("id", newId()).put("author", user).put("body", in.getString("body")).put("created", now());
        if (in.has("visibility")) c.put("visibility", in.getJSONObject("visibility"));
        if (in.has("properties")) c.put("properties", in.getJSONArray("properties"));
        return c;
    }

    JSONObject addComment(Issue is, JSONObject in, String user) {
        JSONObject c = newComment(is, projects.get(is.project), in, user);
        is.comments.add(c);
        is.updated = now();
        return comment(is, c);
    }

    List<JSONObject> transitions(Issue is) {
        return objects(seed.getJSONArray("transitions")).stream().filter(t -> strings(t.getJSONArray("from")).contains(is.status)).collect(Collectors.toList());
    }

    JSONObject transition(JSONObject t) {
        JSONObject j = new JSONObject().put("id", t.getString("id")).put("name", t.getString("name")).put("to", status(t.getString("to")))
                .put("hasScreen", t.optBoolean("hasScreen")).put("isGlobal", false).put("isInitial", false).put("isConditional", false);
        return j;
    }

    void doTransition(Issue is, JSONObject body, String user) {
        // Only the transition id is read from the body; any fields or update sent along with it
        // are ignored in this stub, unlike Jira, which validates and applies them as part of the
        // transition.
        String id = body.optJSONObject("transition") == null ? "" : body.getJSONObject("transition").optString("id");
        JSONObject t = transitions(is).stream().filter(x -> x.getString("id").equals(id)).findFirst().orElse(null);
        if (t == null) throw new Fail(400, "Transition id '" + id + "' is not valid for this issue.");
        is.status = t.getString("to");
        is.updated = now();
    }

    JSONObject addWorklog(Issue is, JSONObject in, Map<String, String> q, String user) {
        Integer spent = in.optString("timeSpent").isEmpty() ? null : Integer.valueOf(parseDuration(in.getString("timeSpent"), "timeLogged"));
        if (spent == null || spent <= 0) throw Fail.field("timeLogged", "You must indicate the time spent working.");
        int rem = is.rem == null ? 0 : is.rem;
        String mode = q.getOrDefault("adjustEstimate", "auto");
        switch (mode) {
        case "auto": rem = Math.max(0, rem - spent); break;
        case "leave": break;
        case "new":
            if (q.getOrDefault("newEstimate", "").isEmpty()) throw Fail.field("newEstimate", "You must supply a valid new estimate.");
            rem = parseDuration(q.get("newEstimate"), "newEstimate");
            break;
        case "manual":
            if (q.getOrDefault("reduceBy", "").isEmpty()) throw Fail.field("reduceBy", "You must supply a valid amount of time to adjust the estimate by.");
            rem = Math.max(0, rem - parseDuration(q.get("reduceBy"), "reduceBy"));
            break;
        default: throw Fail.field("adjustEstimate", "Invalid value for adjustEstimate: " + mode);
        }
        String started = in.optString("started", now());
        try {
            OffsetDateTime.parse(started, TS);
        } catch (RuntimeException e) {
            throw Fail.field("started", "Invalid start date: " + started);
        }
        checkVisibility(projects.get(is.project), in.optJSONObject("visibility"));
        JSONObject w = new JSONObject().put("id", newId()).put("author", user).put("comment", in.optString("comment")).put("started", started)
                .put("created", now()).put("timeSpentSeconds", spent);
        if (in.has("visibility")) w.put("visibility", in.getJSONObject("visibility"));
        is.worklogs.add(w);
        if (!mode.equals("leave")) is.rem = rem;
        is.updated = now();
        return worklog(is, w);
    }

    JSONObject addAttachment(Issue is, String filename, String mimeType, byte[] data, String user) {
        String id = newId();
        files.put(id, data);
        JSONObject a = new JSONObject().put("id", id).put("filename", filename).put("mimeType", mimeType).put("author", user)
                .put("created", now()).put("size", data.length);
        is.attachments.add(a);
        is.updated = now();
        return attachment(a);
    }

    JSONObject findAttachment(String id) {
        for (Issue is : issues.values()) for (JSONObject a : is.attachments) if (a.getString("id").equals(id)) return a;
        throw new Fail(404, "The attachment with id '" + id + "' does not exist");
    }

    void addLink(JSONObject in) {
        JSONObject tin = in.optJSONObject("type") == null ? new JSONObject() : in.getJSONObject("type");
        JSONObject t = linkTypes.values().stream().filter(x -> x.getString("id").equals(tin.optString("id")) || x.getString("name").equalsIgnoreCase(tin.optString("name")))
                .findFirst().orElseThrow(() -> new Fail(404, "No issue link type with name '" + tin.optString("name") + "' found."));
        if (in.optJSONObject("inwardIssue") == null || in.optJSONObject("outwardIssue") == null) throw new Fail(400, "Both inwardIssue and outwardIssue are required.");
        Issue source = issueIn(null, in.getJSONObject("inwardIssue")), dest = issueIn(null, in.getJSONObject("outwardIssue"));
        if (source == dest) throw new Fail(400, "You cannot link an issue to itself.");
        boolean exists = links.stream().anyMatch(l -> l.getString("type").equals(t.getString("id")) && l.getString("source").equals(source.key)
                && l.getString("destination").equals(dest.key));
        if (!exists) links.add(new JSONObject().put("id", newId()).put("type", t.getString("id")).put("source", source.key).put("destination", dest.key));
        source.updated = dest.updated = now();
    }

    void deleteLink(String id) {
        if (!links.removeIf(l -> l.getString("id").equals(id))) throw new Fail(404, "No issue link with id '" + id + "' exists.");
    }

    JSONObject search(String jql, int startAt, int max, Set<String> only) {
        Jql q = new Jql(jql, this);
        List<Issue> hits = issues.values().stream().filter(q.filter).sorted(q.order).collect(Collectors.toList());
        JSONArray a = new JSONArray();
        for (int i = Math.max(0, startAt); i < Math.min(hits.size(), startAt + max); i++) a.put(issue(hits.get(i), only));
        return new JSONObject().put("expand", "schema,names").put("startAt", startAt).put("maxResults", max).put("total", hits.size()).put("issues", a);
    }

    // ---- suggestions --------------------------------------------------------------------------

    static boolean matches(String query, String... texts) {
        String q = query.toLowerCase();
        for (String t : texts) {
            if (t == null) continue;
            for (String word : (t + " " + t.replaceAll("[^\\p{L}\\p{N}]+", " ")).toLowerCase().split("\\s+"))
                if (word.startsWith(q)) return true;
        }
        return q.isEmpty();
    }

    List<String> usersMatching(String query) {
        return users.values().stream().filter(u -> matches(query, u.getString("name"), u.getString("displayName"), u.getString("emailAddress")))
                .map(u -> u.getString("name")).collect(Collectors.toList());
    }

    Set<String> labels(String customFieldId) {
        String k = customFieldId == null || customFieldId.isEmpty() ? "labels" : "customfield_" + customFieldId;
        Set<String> ret = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        issues.values().forEach(is -> ret.addAll(strings(is.f.optJSONArray(k))));
        return ret;
    }

    String epicName(Issue is) {
        return fieldsOf(is.type).stream().filter(f -> custom(f).endsWith(":gh-epic-label")).map(f -> is.f.optString(f.getString("id"))).findFirst().orElse("");
    }

    /** Seconds of a working day and week, as the seed's time tracking configuration sets them. */
    private int[] dayWeek() {
        JSONObject c = seed.getJSONObject("timeTrackingConfiguration");
        int day = (int) Math.round(c.getDouble("workingHoursPerDay") * 3600);
        return new int[] { day, (int) Math.round(day * c.getDouble("workingDaysPerWeek")) };
    }

    String format(int seconds) {
        if (seconds == 0) return "0m";
        int[] units = { dayWeek()[1], dayWeek()[0], 3600, 60 };
        String[] names = { "w", "d", "h", "m" };
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < units.length; i++) {
            if (seconds >= units[i]) b.append(b.length() > 0 ? " " : "").append(seconds / units[i]).append(names[i]);
            seconds %= units[i];
        }
        return b.length() == 0 ? "0m" : b.toString();
    }

    /** "1w 2d 3h 30m" (working days and weeks); a bare number counts minutes, the default unit. */
    int parseDuration(String s, String field) {
        double total = 0;
        String t = s.trim().toLowerCase();
        if (t.isEmpty() || !t.matches("(\\d+([.,]\\d+)?\\s*[wdhm]?\\s*)+")) throw Fail.field(field, "Invalid time duration entered: '" + s + "'.");
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d+(?:[.,]\\d+)?)\\s*([wdhm]?)").matcher(t);
        while (m.find()) {
            double v = Double.parseDouble(m.group(1).replace(',', '.'));
            switch (m.group(2)) {
            case "w": total += v * dayWeek()[1]; break;
            case "d": total += v * dayWeek()[0]; break;
            case "h": total += v * 3600; break;
            default: total += v * 60;
            }
        }
        return (int) Math.round(total);
    }
}
