package com.torrinex.jiraddin.data;

import com.torrinex.itol.db.IdName;

/**
 * A label; its name is also its id. The count is the number of issues carrying it, -1 for a label
 * that is new, typed by the user.
 */
public class Label extends IdName {

	private static final long serialVersionUID = 3012316549374316270L;

	private int count;
	private boolean isNew;

	public Label(String name) {
		super(name, name);
	}

	public int getCount() {
		return isNew ? -1 : count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public boolean isNew() {
		return isNew;
	}

	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}
}
