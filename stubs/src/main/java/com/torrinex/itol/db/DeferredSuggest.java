// Stand-in for the host application's class com.torrinex.itol.db.DeferredSuggest (the host is not in this repo).
package com.torrinex.itol.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Runs a Suggest asynchronously after a delay. A newer request cancels the future of the older
 * one, so only the newest request's result is delivered (typing fast runs one search).
 */
public class DeferredSuggest<T> {

	private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "DeferredSuggest");
		t.setDaemon(true);
		return t;
	});

	private final Suggest<T> suggest;
	private final Executor delayed;
	private CompletableFuture<List<T>> latest;

	public DeferredSuggest(Suggest<T> suggest, long delayMillis) {
		this.suggest = suggest;
		this.delayed = CompletableFuture.delayedExecutor(delayMillis, TimeUnit.MILLISECONDS, POOL);
	}

	public synchronized CompletableFuture<List<T>> find(String filter, int max, Collection<T> ignoreHits) {
		if (latest != null) {
			latest.cancel(false);
		}
		CompletableFuture<List<T>> ret = latest = new CompletableFuture<>();
		delayed.execute(() -> {
			if (ret.isDone()) {
				return; // superseded by a newer request
			}
			try {
				Collection<T> hits = suggest.find(filter, max, ignoreHits);
				ret.complete(hits != null ? new ArrayList<>(hits) : new ArrayList<>());
			}
			catch (Throwable e) {
				ret.completeExceptionally(e);
			}
		});
		return ret;
	}
}
