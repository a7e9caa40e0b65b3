// Stand-in for the host application's class com.torrinex.itol.db.ProgressCallbackImpl (the host is not in this repo).
package com.torrinex.itol.db;

/**
 * Thread-safe progress tree. The fraction of a callback is its own progress / total plus the
 * share-weighted fractions of its children, at most 1.
 */
public class ProgressCallbackImpl implements ProgressCallback {

	private final ProgressCallbackImpl parent;
	private final String name;
	private final double share;
	private double total = 1.0;
	private double progress;
	private double childProgress;
	private boolean finished;

	public ProgressCallbackImpl() {
		this("");
	}

	public ProgressCallbackImpl(String name) {
		this(null, name, 0);
	}

	private ProgressCallbackImpl(ProgressCallbackImpl parent, String name, double share) {
		this.parent = parent;
		this.name = Default.value(name);
		this.share = share;
	}

	@Override
	public void setTotal(double total) {
		update(() -> this.total = total);
	}

	@Override
	public void incrProgress(double amount) {
		update(() -> progress += amount);
	}

	@Override
	public void setFinished() {
		update(() -> finished = true);
	}

	@Override
	public ProgressCallback createChild(String name, double share) {
		return new ProgressCallbackImpl(this, name, share);
	}

	/** The fraction done, 0 to 1. */
	public synchronized double getProgress() {
		if (finished) {
			return 1;
		}
		double own = total > 0 ? progress / total : 0;
		return Math.max(0, Math.min(1, own + childProgress));
	}

	public String getName() {
		return name;
	}

	/**
	 * Called after the fraction changed, on the thread that changed it.
	 */
	protected void progressChanged(double fraction) {
	}

	private void update(Runnable change) {
		double before, after;
		synchronized (this) {
			before = getProgress();
			change.run();
			after = getProgress();
		}
		if (after != before) {
			if (parent != null) {
				parent.update(() -> parent.childProgress += share * (after - before));
			}
			progressChanged(after);
		}
	}

	@Override
	public String toString() {
		return "[" + name + " " + Math.round(getProgress() * 100) + "%]";
	}
}
