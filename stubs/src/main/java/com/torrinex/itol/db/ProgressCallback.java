// Stand-in for the host application's class com.torrinex.itol.db.ProgressCallback (the host is not in this repo).
package com.torrinex.itol.db;

/**
 * Progress of a task, counted in units up to a total (1.0 unless set). A child takes a share of
 * its parent: its progress fraction times the share is added to the parent's fraction.
 */
public interface ProgressCallback {

	void setTotal(double total);

	void incrProgress(double amount);

	/** Sets the progress to complete. */
	void setFinished();

	ProgressCallback createChild(String name, double share);

	default ProgressCallback createChild(double share) {
		return createChild("", share);
	}

	/** One of n children that split the share equally. */
	default ProgressCallback createChild(double share, int n) {
		return createChild("", n > 0 ? share / n : share);
	}
}
