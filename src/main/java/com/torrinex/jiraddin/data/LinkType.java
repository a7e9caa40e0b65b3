/*
 * Issue link type, carrying the label of one direction as its id and name, the host link type's id
 * and name, and a direction (Semantic). EPIC_LINK, PARENT_LINK and SUBTASK_LINK are fixed pseudo
 * types for epic, parent and subtask relations.
 */
package com.torrinex.jiraddin.data;

import com.torrinex.itol.db.IdName;
import com.torrinex.jiraddin.connect.JSObject;

import java.util.HashMap;
import java.util.Map;

public class LinkType extends IdName {
	private static final long serialVersionUID = 1210438808502847314L;
	
	public static enum Semantic {
		INWARD,
		OUTWARD,
		EPIC,
		PARENT,
		SUBTASK
	};

	public static final LinkType EPIC_LINK = new LinkType("epic", "Epic", "epic", "Epic", Semantic.EPIC);

	public static final LinkType PARENT_LINK = new LinkType("parent", "Parent", "parent", "Parent", Semantic.PARENT);
	
	public static final LinkType SUBTASK_LINK = new LinkType("subtask", "Subtask", "subtask", "Subtask", Semantic.SUBTASK);

	private String linkId;
	private String linkName;
	private Semantic semantic;
	
	public LinkType(String id, String name, String linkId, String linkName, Semantic semantic) {
		super(id, name);
		this.linkId = linkId;
		this.linkName = linkName;
		this.semantic = semantic;
	}

	/**
	 * Splits one host link type into per-direction entries: INWARD always, OUTWARD only when its
	 * label differs. For example inward "is blocked by" with outward "blocks" gives two entries,
	 * while "relates to" on both sides gives INWARD only. Both entries share the host link type's
	 * id and name, and a null input gives null.
	 */
	public static Map<Semantic,LinkType> fromJS(JSObject js) {
		Map<Semantic,LinkType> ret = null;
		if (js != null) {
			ret = new HashMap<>(2);
			String linkId = js.getString(".id");
			String linkName = js.getString(".name");
			String inwardLabel = js.getString(".inward");
			String outwardLabel = js.getString(".outward");
			ret.put(Semantic.INWARD, new LinkType(inwardLabel, inwardLabel, linkId, linkName, Semantic.INWARD));
			if (!inwardLabel.equals(outwardLabel)) {
				ret.put(Semantic.OUTWARD, new LinkType(outwardLabel, outwardLabel, linkId, linkName, Semantic.OUTWARD));
			}
		}
		return ret;
	}

	public Semantic getSemantic() {
		return semantic;
	}

	public String getLinkId() {
		return linkId;
	}
	
	public String getLinkName() {
		return linkName;
	}

	
}
