/*
 * Holds a text style (color, bold, italic, strike-through, underline) together with a bitmask of
 * which of these attributes have been set. Each setter stores its value and ORs its own mb flag
 * into changedMembers, so an attribute set to false still counts as set. fromHtml builds a style
 * from a CSS style string by passing each recognised key/value pair through put to the setters.
 * isValid and isComplete then query the mask.
 */
package com.torrinex.jiraddin.markup;

import java.util.StringTokenizer;

public class TextStyle {
	
	private String color;
	private boolean bold;
	private boolean italic;
	private boolean strikeThrough;
	private boolean underline;
	/**
	 * Bitmask of mb* flags. It starts at 0, so a new instance reports no attribute as set until a
	 * setter or setChangedMembers runs.
	 */
	private long changedMembers;
	
	public static final long mbColor = 0x0001;
	public static final long mbBold = 0x0002;
	public static final long mbItalic = 0x0004;
	public static final long mbStrikeThrough = 0x0008;
	public static final long mbUnderline = 0x0010;
	/**
	 * OR of the five single flags: 0x01|0x02|0x04|0x08|0x10 = 0x1F.
	 */
	public static final long mbAll = 0x001F;
	
	public TextStyle() {
	}
	
	public String getColor() {
		return color;
	}
	
	public void setColor(String color) {
		this.color = color;
		this.changedMembers |= mbColor;
	}
	
	public boolean isBold() {
		return bold;
	}
	
	public void setBold(boolean bold) {
		this.bold = bold;
		this.changedMembers |= mbBold;
	}
	
	public boolean isItalic() {
		return italic;
	}
	
	public void setItalic(boolean italic) {
		this.italic = italic;
		this.changedMembers |= mbItalic;
	}
	
	public boolean isStrikeThrough() {
		return strikeThrough;
	}
	
	public void setStrikeThrough(boolean strikeThrough) {
		this.strikeThrough = strikeThrough;
		this.changedMembers |= mbStrikeThrough;
	}
	
	public boolean isUnderline() {
		return underline;
	}
	
	public void setUnderline(boolean underline) {
		this.underline = underline;
		this.changedMembers |= mbUnderline;
	}

	/**
	 * Parses "key:value;key:value". Tokens without ':' are skipped. The token is trimmed
	 * and lowercased and the value trimmed, so "color : red" gives the key "color ", which put ignores.
	 */
	public static TextStyle fromHtml(String htmlStyle) {
		TextStyle ret = new TextStyle();
		StringTokenizer stok = new StringTokenizer(htmlStyle, ";");
		while (stok.hasMoreTokens()) {
			String tok = stok.nextToken().trim().toLowerCase();
			int eq = tok.indexOf(':');
			if (eq >= 0) {
				String key = tok.substring(0, eq);
				String value = tok.substring(eq + 1).trim();
				ret.put(key, value);
			}
		}
		return ret;
	}

	private void put(String key, String value) {
		// Keys not listed fall through the switch, leaving both the values and the mask unchanged.
		switch (key) {
		case "color":
			setColor(value);
			break;
		case "font-weight":
			// "bold" and "bolder" give true, as do the numeric weights 600 to 900. "normal" or
			// "500" give false but still mark bold as changed.
			setBold(value.startsWith("bold") || value.matches("[6-9]00"));
			break;
		case "font-style":
			setItalic(value.equals("italic") || value.equals("oblique"));
			break;
		case "text-decoration":
		case "text-decoration-line":
			// One value drives both flags: "underline line-through" sets both true, while "none"
			// sets both false and marks both as changed.
			setUnderline(value.contains("underline"));
			setStrikeThrough(value.contains("line-through"));
			break;
		}
	}

	public long getChangedMembers() {
		return changedMembers;
	}

	public void setChangedMembers(long changedMembers) {
		this.changedMembers = changedMembers;
	}
	
	/**
	 * True if any bit of mb is set in the mask, so passing several flags ORed together tests "any
	 * of them", not "all of them".
	 */
	public boolean isValid(long mb) {
		return (changedMembers & mb) != 0;
	}

	/**
	 * True only when all five attribute flags are set.
	 */
	public boolean isComplete() {
		return (changedMembers & mbAll) == mbAll;
	}
}
