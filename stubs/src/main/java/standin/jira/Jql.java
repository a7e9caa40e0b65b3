// Stands in for a Jira server, for the add-in's tests and example: the part of JQL that the Jira
// stand-in understands (one clause FIELD = "text", FIELD ~ "text" or FIELD is not EMPTY on project,
// issuekey, summary, labels or cf[id], then maybe ORDER BY created DESC), evaluated on its
// in-memory issues.
package standin.jira;

import java.util.*;
import java.util.function.Function;
import java.util.function.Predicate;

import org.json.*;

import standin.jira.JiraStore.Fail;
import standin.jira.JiraStore.Issue;

/**
 * Builds an issue filter and order from the query; unlike Jira, whose summary field allows only
 * "~" and the emptiness tests, this stub also accepts "=" on summary.
 */
final class Jql {
    final Predicate<Issue> filter;
    final Comparator<Issue> order;
    private final List<String> tokens = new ArrayList<>(); // a quoted string keeps its leading '"'
    private int pos;
    private final JiraStore store;

    Jql(String jql, JiraStore store) {
        this.store = store;
        tokenize(jql);
        filter = clause();
        Comparator<Issue> byId = Comparator.comparing((Issue is) -> Long.parseLong(is.id)).reversed();
        if (accept("order")) {
            expect("by");
            expect("created");
            expect("desc");
            order = Comparator.comparing((Issue is) -> is.created).reversed().thenComparing(byId);
        } else {
            order = byId;
        }
        if (pos < tokens.size()) throw error("Unexpected '" + tokens.get(pos) + "' at position " + pos + ".");
    }

    private void tokenize(String q) {
        for (int p = 0; p < q.length();) {
            char c = q.charAt(p);
            if (Character.isWhitespace(c)) {
                p++;
            } else if (c == '"') {
                StringBuilder b = new StringBuilder("\"");
                for (p++; p < q.length() && q.charAt(p) != '"'; p++) {
                    if (q.charAt(p) == '\\' && p + 1 < q.length()) p++;
                    b.append(q.charAt(p));
                }
                if (p >= q.length()) throw error("The quoted string " + b + " has not been completed.");
                tokens.add(b.toString());
                p++;
            } else if (c == '=' || c == '~') {
                tokens.add(String.valueOf(c));
                p++;
            } else {
                int e = p;
                while (e < q.length() && !Character.isWhitespace(q.charAt(e)) && "=~\"".indexOf(q.charAt(e)) < 0) e++;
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

    private String quoted() {
        // Jira also accepts an unquoted value, as in project = ABC, but here the value after "="
        // or "~" must be a quoted string.
        if (pos < tokens.size() && !tokens.get(pos).startsWith("\"")) throw error("Expected a quoted string but got '" + tokens.get(pos) + "'.");
        return word();
    }

    private Predicate<Issue> clause() {
        Function<Issue, List<String>> vals = values(word());
        if (accept("is")) {
            expect("not");
            expect("empty");
            return is -> !vals.apply(is).isEmpty();
        }
        if (accept("=")) {
            String value = quoted();
            return is -> vals.apply(is).stream().anyMatch(value::equalsIgnoreCase);
        }
        if (accept("~")) {
            // In Jira "~" is a text search that matches words, but here it is a case-insensitive
            // substring test with every '*' dropped.
            String v = quoted().replace("*", "").toLowerCase();
            return is -> vals.apply(is).stream().anyMatch(x -> x.toLowerCase().contains(v));
        }
        if (pos >= tokens.size()) throw error("Unexpected end of query.");
        throw error("The operator '" + tokens.get(pos) + "' is not supported.");
    }

    /**
     * The values of a field of an issue as texts that JQL compares: the project's key; the issue's
     * key; the summary; the labels of labels or of a labels custom field cf[id].
     */
    private Function<Issue, List<String>> values(String name) {
        String n = name.toLowerCase();
        switch (n) {
        case "project": return is -> List.of(is.project);
        case "issuekey": return is -> List.of(is.key);
        default:
        }
        String id = n.equals("summary") || n.equals("labels") ? n : n.matches("cf\\[\\d+\\]") ? "customfield_" + n.substring(3, n.length() - 1) : null;
        if (id == null || !store.fields.containsKey(id)) throw error("Field '" + name + "' does not exist or you do not have permission to view it.");
        return is -> {
            Object v = is.f.opt(id);
            return v == null ? List.of() : v instanceof JSONArray ? JiraStore.strings((JSONArray) v) : List.of(v.toString());
        };
    }
}
