package com.torrinex.jiraddin.data;

import com.torrinex.itol.db.IdName;
import com.torrinex.itol.db.Issue;
import com.torrinex.itol.db.ProgressCallback;
import com.torrinex.itol.db.ProgressCallbackImpl;
import com.torrinex.itol.db.Suggest;
import com.torrinex.jiraddin.IdNameUrl;
import com.torrinex.jiraddin.IssueServiceImpl;
import com.torrinex.jiraddin.connect.JSObject;
import com.torrinex.jiraddin.connect.JiraConnection;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

/**
 * Runs an auto-completion query and drops hits listed in ignoreHits. It then loads images, adds
 * field defaults for new issues, and adds the unassigned entry for optional single-value fields.
 */
public abstract class SuggestBase implements Suggest<IdName> {

	protected IssueServiceImpl srv;
	protected JiraConnection conn;
	protected Issue issue;
	protected FieldClass pclass;

	protected SuggestBase(IssueServiceImpl srv, FieldClass pclass, Issue issue) {
		this.srv = srv;
		this.conn = srv.getConnection();
		this.issue = issue;
		this.pclass = pclass;
	}

	@Override
	public List<IdName> find(String filter, int max, Collection<IdName> ignoreHitsOrNull) {
		ProgressCallback cb = new ProgressCallbackImpl();
		
		List<IdName> ret = new ArrayList<>(0);
		String encodedFilter = filter;
		try {
			// The URL-encoded form goes into the search URL; matches() compares the filter itself
			// with names. UTF-8 is always supported, so the catch never runs.
			encodedFilter = URLEncoder.encode(filter, "UTF-8");
		} catch (UnsupportedEncodingException ignored) {}
		
		Collection<IdName> ignoreHits = ignoreHitsOrNull != null ? ignoreHitsOrNull : new ArrayList<>(0);
		
		// Query more because hits contained in ignoreHits are filtered out
		String cmd = makeSearchUrl(encodedFilter, max + ignoreHits.size());

		// Progress is split 80% to the query and 20% to loading images.
		CompletableFuture<List<IdNameUrl>> fhits = conn.get(cmd, cb.createChild(0.8)).thenApply(jsHits -> {
			
			List<IdNameUrl> rawList = collectResults(jsHits);
			
			List<IdNameUrl> list = new ArrayList<>(max);
			for (IdNameUrl hit : rawList) {
				if (ignoreHits.contains(hit)) continue;
				list.add(hit);
			}
			
			// Cut to max only after filtering, because the query asked for max plus the number of
			// ignored hits.
			if (list.size() > max) {
				list = list.subList(0, max);
			}

			return list;
		});
		
		fhits = fhits.thenCompose(hits -> conn.readImagesAndReturn(hits, hits, cb.createChild(0.2)));
		
		// Blocks until the query and image loading finish. Any failure is rethrown unchecked.
		try {
			ret = fhits.get()
					.stream()
					.collect(Collectors.toList());
		} catch (Exception e) {
			throwAsUnchecked(e);
		}
		
		// If this is a new issue then add the default values of the field.
		if (issue.isNew()) {
			if (pclass.isArray()) {
				@SuppressWarnings("unchecked")
				List<IdNameUrl> defaultValues = (List<IdNameUrl>) pclass.getDefaultValue();
				if (defaultValues != null) {
					for (IdNameUrl defaultValue : defaultValues) {
						if (matches(filter, defaultValue)) {
							ret.add(defaultValue);
						}
					}
				}
			} else {
				IdNameUrl defaultValue = (IdNameUrl) pclass.getDefaultValue();
				if (defaultValue != null && matches(filter, defaultValue)) {
					ret.add(defaultValue);
				}
			}
		}
		
		// Only optional single-value fields offer the unassigned choice.
		if (!pclass.isArray()) {
			boolean required = pclass.isRequired();
			if (!required && matches(filter, getUNASSIGNED())) {
				ret.add(getUNASSIGNED());
			}
		}

		return ret;
	}

	/**
	 * An empty filter matches any non-null value. Otherwise the match is a case-insensitive prefix
	 * on the name, so "ab" matches "Abc".
	 */
	private boolean matches(String filter, IdNameUrl idn) {
		boolean ret = false;
		if (filter.isEmpty()) {
			ret = idn != null;
		} else if (idn != null) {
			ret = idn.getName().regionMatches(true, 0, filter, 0, filter.length());
		}
		return ret;
	}
	
	protected abstract String makeSearchUrl(String filter, int max);

	protected abstract List<IdNameUrl> collectResults(JSObject jsResult);

	protected abstract IdNameUrl getUNASSIGNED();
	 
	
	protected enum QueryParam {
		query, searchQuery, currentJQL, currentIssueKey, currentProjectId, showSubTasks, showSubTaskParent, issueKey, projectKey, maxResults, username, project
	}

	/**
	 * Replace or append a query parameter in the auto completion url.
	 * @param url URL 
	 * @param paramName Name of query parameter
	 * @param paramValue Value of query parameter
	 * @return resulting URL
	 */
	protected static String insertParamIntoAutoCompletionUrl(String url, QueryParam paramName, String paramValue) {
		StringBuilder sbuf = new StringBuilder(url);
		insertParamIntoAutoCompletionUrl(sbuf, paramName, paramValue);
		return sbuf.toString();
	}

	/**
	 * Replace or append a query parameter in the auto completion url.
	 * @param sbuf Mutable URL 
	 * @param paramName Name of query parameter
	 * @param paramValue Value of query parameter
	 */
	protected static void insertParamIntoAutoCompletionUrl(StringBuilder sbuf, QueryParam paramName, String paramValue) {

		// Replace the value of parameter paramName if it exists
		boolean found = false;

		try {
			paramValue = URLEncoder.encode(paramValue, "UTF-8");
		} catch (UnsupportedEncodingException e) {}

		// Only the first "name=" is replaced, up to the next '&' or the end. For example, setting
		// query to "y" turns "a?query=x&n=5" into "a?query=y&n=5". Appending always uses '&'.
		String paramNameEq = paramName + "=";
		int p = sbuf.indexOf(paramNameEq);
		if (p >= 0) {
			int b = p + paramNameEq.length();
			int e = sbuf.indexOf("&", b);
			if (e < 0)
				e = sbuf.length();
			sbuf.replace(b, e, paramValue);
			found = true;
		}

		// Append parameter
		if (!found) {
			sbuf.append("&").append(paramName.toString()).append("=").append(paramValue);
		}
	}

	/**
	 * An IllegalStateException is rethrown as is; any other exception is wrapped in one.
	 */
	protected void throwAsUnchecked(Exception e) {
		if (e instanceof IllegalStateException)
			throw (IllegalStateException) e;
		throw new IllegalStateException(e);
	}

}
