// Stand-in for the host application's class com.torrinex.itol.db.DefaultSuggest (the host is not in this repo).
package com.torrinex.itol.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

/**
 * Suggests the items of a list whose text contains the filter, ignoring case. An empty filter
 * matches every item; max <= 0 means no limit.
 */
public class DefaultSuggest<T> implements Suggest<T> {

	private final Collection<T> items;
	private final Function<T, String> text;

	public DefaultSuggest(Collection<T> items, Function<T, String> text) {
		this.items = items;
		this.text = text;
	}

	@Override
	public List<T> find(String filter, int max, Collection<T> ignoreHits) {
		String f = Default.value(filter).toLowerCase(Locale.ROOT);
		List<T> ret = new ArrayList<>();
		for (T item : items) {
			if (max > 0 && ret.size() >= max) {
				break;
			}
			if ((ignoreHits == null || !ignoreHits.contains(item))
					&& Default.value(text.apply(item)).toLowerCase(Locale.ROOT).contains(f)) {
				ret.add(item);
			}
		}
		return ret;
	}
}
