// Stands in for a Jira server, for the add-in's tests and example: the part of JQL that the Jira
// stand-in understands (=, !=, ~, !~, IN, NOT IN, IS [NOT] EMPTY, AND, OR, NOT, parentheses,
// currentUser(), ORDER BY), evaluated on its in-memory issues.
package standin.jira;

import java.util.*;
import java.util.function.Function;
import java.util.function.Predicate;

import org.json.*;

import standin.jira.JiraStore.Fail;
import standin.jira.JiraStore.Issue;

final class Jql {
    final Predicate<Issue> filter;
    final Comparator<Issue> order;
    private final List<String> tokens = new ArrayList<>(); // a quoted string keeps its leading '"'
    private int pos;
    private final JiraStore store;
    private final String user;

    Jql(String jql, JiraStore store, String user) {
        this.store = store;
        this.user = user;
        tokenize(jql == null ? "" : jql);
        Predicate<Issue> f = is -> true;
        if (pos < tokens.size() && !peek("order")) f = or();
        Comparator<Issue> byId = Comparator.comparing((Issue is) -> Long.parseLong(is.id)).reversed(), o = null;
        if (accept("order")) {
            expect("by");
            do {
                Function<Issue, String> key = sortKey(word());
                Comparator<Issue> c = Comparator.comparing(key);
                if (accept("desc")) c = c.reversed();
                else accept("asc");
                o = o == null ? c : o.thenComparing(c);
            } while (accept(","));
        }
        if (pos < tokens.size()) throw error("Unexpected '" + tokens.get(pos) + "' at position " + pos + ".");
        filter = f;
        order = o == null ? byId : o.thenComparing(byId);
    }

    private void tokenize(String q) {
        for (int p = 0; p < q.length();) {
            char c = q.charAt(p);
            if (Character.isWhitespace(c)) {
                p++;
            } else if (c == '"' || c == '\'') {
                StringBuilder b = new StringBuilder("\"");
                for (p++; p < q.length() && q.charAt(p) != c; p++) {
                    if (q.charAt(p) == '\\' && p + 1 < q.length()) p++;
                    b.append(q.charAt(p));
                }
                if (p >= q.length()) throw error("The quoted string " + b + " has not been completed.");
                tokens.add(b.toString());
                p++;
            } else if ("(),".indexOf(c) >= 0) {
                tokens.add(String.valueOf(c));
                p++;
            } else if ("=!~<>".indexOf(c) >= 0) {
                int e = p + 1;
                if (e < q.length() && (q.charAt(e) == '=' || c == '!' && q.charAt(e) == '~')) e++;
                tokens.add(q.substring(p, e));
                p = e;
            } else {
                int e = p;
                while (e < q.length() && !Character.isWhitespace(q.charAt(e)) && "(),=!~<>\"'".indexOf(q.charAt(e)) < 0) e++;
                tokens.add(q.substring(p, e));
                p = e;
            }
        }
    }

    private static Fail error(String message) {
        return new Fail(400, "Error in the JQL Query: " + message);
    }

    private boolean peek(String word) {
        return pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(word);
    }

    private boolean accept(String word) {
        if (!peek(word)) return false;
        pos++;
        return true;
    }

    private void expect(String word) {
        if (!accept(word)) throw error("Expected '" + word + "'" + (pos < tokens.size() ? " but got '" + tokens.get(pos) + "'." : " at the end."));
    }

    private String word() {
        if (pos >= tokens.size()) throw error("Unexpected end of query.");
        String t = tokens.get(pos++);
        return t.startsWith("\"") ? t.substring(1) : t;
    }

    private Predicate<Issue> or() {
        Predicate<Issue> a = and();
        while (accept("or")) a = a.or(and());
        return a;
    }

    private Predicate<Issue> and() {
        Predicate<Issue> a = not();
        while (accept("and")) a = a.and(not());
        return a;
    }

    private Predicate<Issue> not() {
        if (accept("not")) return not().negate();
        if (accept("(")) {
            Predicate<Issue> p = or();
            expect(")");
            return p;
        }
        return clause();
    }

    private Predicate<Issue> clause() {
        Function<Issue, List<String>> vals = values(word());
        if (accept("is")) {
            boolean not = accept("not");
            if (!accept("empty")) expect("null");
            return is -> vals.apply(is).isEmpty() != not;
        }
        boolean not = accept("not");
        if (not || peek("in")) {
            expect("in");
            expect("(");
            List<String> list = new ArrayList<>();
            do list.add(value()); while (accept(","));
            expect(")");
            return is -> vals.apply(is).stream().anyMatch(v -> list.stream().anyMatch(v::equalsIgnoreCase)) != not;
        }
        String op = word();
        if ((op.equals("=") || op.equals("!=")) && (accept("empty") || accept("null"))) return is -> vals.apply(is).isEmpty() == op.equals("=");
        String value = value();
        switch (op) {
        case "=": return is -> vals.apply(is).stream().anyMatch(value::equalsIgnoreCase);
        case "!=": return is -> !vals.apply(is).isEmpty() && vals.apply(is).stream().noneMatch(value::equalsIgnoreCase);
        case "~": case "!~": {
            String v = value.replace("*", "").toLowerCase();
            return is -> vals.apply(is).stream().anyMatch(x -> x.toLowerCase().contains(v)) == op.equals("~");
        }
        default: throw error("The operator '" + op + "' is not supported.");
        }
    }

    private String value() {
        String v = word();
        if (accept("(")) {
            expect(")");
            if (!v.equalsIgnoreCase("currentUser")) throw error("Unable to find JQL function '" + v + "()'.");
            return user;
        }
        return v;
    }

    private Function<Issue, String> sortKey(String field) {
        switch (field.toLowerCase()) {
        case "key": case "issuekey": case "id": return is -> is.project + String.format("%012d", Long.parseLong(is.key.substring(is.key.indexOf('-') + 1)));
        case "created": return is -> is.created;
        case "updated": return is -> is.updated;
        default: {
            Function<Issue, List<String>> vals = values(field);
            return is -> String.join(",", vals.apply(is));
        }
        }
    }

    private static List<String> named(JSONObject o) {
        return List.of(o.getString("name"), o.getString("id"));
    }

    /** The values of a field of an issue as texts that JQL compares: names, ids, keys. */
    private Function<Issue, List<String>> values(String name) {
        String n = name.toLowerCase();
        switch (n) {
        case "project": return is -> {
            JSONObject p = store.projects.get(is.project);
            return List.of(p.getString("key"), p.getString("id"), p.getString("name"));
        };
        case "key": case "issuekey": case "id": case "issue": return is -> List.of(is.key, is.id);
        case "status": return is -> named(store.statuses.get(is.status));
        case "type": case "issuetype": return is -> named(store.types.get(is.type));
        case "created": return is -> List.of(is.created);
        case "updated": return is -> List.of(is.updated);
        case "comment": return is -> is.comments.stream().map(c -> c.getString("body")).collect(java.util.stream.Collectors.toList());
        case "text": return is -> {
            List<String> ret = new ArrayList<>(List.of(is.f.optString("summary"), is.f.optString("description"), is.f.optString("environment")));
            is.comments.forEach(c -> ret.add(c.getString("body")));
            return ret;
        };
        case "component": n = "components"; break;
        case "fixversion": n = "fixversions"; break;
        case "affectedversion": n = "versions"; break;
        case "attachments": return is -> is.attachments.stream().map(a -> a.getString("filename")).collect(java.util.stream.Collectors.toList());
        case "issuelinks": case "issuelink": return is -> {
            List<String> ret = new ArrayList<>();
            for (JSONObject l : store.links) {
                if (l.getString("source").equals(is.key)) ret.add(l.getString("destination"));
                if (l.getString("destination").equals(is.key)) ret.add(l.getString("source"));
            }
            return ret;
        };
        default:
        }
        String id = n.matches("cf\\[\\d+\\]") ? "customfield_" + n.substring(3, n.length() - 1) : n;
        JSONObject f = store.fields.values().stream().filter(x -> x.getString("id").equalsIgnoreCase(id) || x.getString("name").equalsIgnoreCase(id))
                .findFirst().orElseThrow(() -> error("Field '" + name + "' does not exist or you do not have permission to view it."));
        String fid = f.getString("id");
        if (fid.equals("timetracking")) return is -> is.orig == null ? List.of() : List.of(String.valueOf(is.orig));
        return is -> texts(f, is.f.opt(fid), store.projects.get(is.project));
    }

    private List<String> texts(JSONObject f, Object ref, JSONObject p) {
        List<String> ret = new ArrayList<>();
        if (ref == null) return ret;
        String type = JiraStore.type(f);
        boolean array = type.equals("array");
        if (array) type = f.getJSONObject("schema").getString("items");
        for (Object o : array ? (JSONArray) ref : new JSONArray().put(ref)) {
            Object j = store.out(f, array ? new JSONArray().put(o) : o, p);
            JSONObject v = j instanceof JSONArray ? ((JSONArray) j).optJSONObject(0) : j instanceof JSONObject ? (JSONObject) j : null;
            if (v == null) {
                ret.add(o.toString());
                continue;
            }
            for (String k : new String[] { "name", "displayName", "accountId", "key", "value", "id" }) if (v.has(k)) ret.add(v.get(k).toString());
            if (type.equals("option-with-child") && v.has("child")) ret.addAll(List.of(v.getJSONObject("child").getString("value"), v.getJSONObject("child").getString("id")));
        }
        return ret;
    }
}
