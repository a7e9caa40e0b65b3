// Stand-in for the host application's class com.torrinex.itol.db.Suggest (the host is not in this repo).
package com.torrinex.itol.db;

import java.util.Collection;

/**
 * Auto-completion: finds at most max items matching filter, leaving out ignoreHits (may be null).
 */
public interface Suggest<T> {

	Collection<T> find(String filter, int max, Collection<T> ignoreHits);
}
