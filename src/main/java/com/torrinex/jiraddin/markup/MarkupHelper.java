package com.torrinex.jiraddin.markup;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javafx.scene.paint.Color;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

/**
 * Converts an HTML mail body into Jira wiki markup. Text is gathered per output line as runs, each
 * with the TextStyle resolved for its position; a line is written when a block or a break ends it.
 * Blank entries in the line list stand for paragraph breaks and are collapsed at the end.
 */
public class MarkupHelper {

	private record Run(String text, TextStyle style) {}

	private final boolean inCell;
	private final List<String> lines = new ArrayList<>();
	private final List<Run> runs = new ArrayList<>();
	/** Prefix of the next written line: list bullet or heading. */
	private String prefix = "";
	/** Bullets of the enclosing lists, e.g. "*#". */
	private String listMarks = "";
	private boolean pre;
	/** A non-breaking space was seen: a browser shows the line even if it holds nothing else. */
	private boolean nbsp;

	private MarkupHelper(boolean inCell) {
		this.inCell = inCell;
	}

	public static String build(String html) {
		MarkupHelper h = new MarkupHelper(false);
		if (html != null) {
			h.walk(Jsoup.parse(html).body());
		}
		return h.result();
	}

	private void walk(Node node) {
		if (node instanceof TextNode) {
			text(((TextNode) node).getWholeText(), node);
		}
		if (!(node instanceof Element)) {
			return;
		}
		Element el = (Element) node;
		String tag = el.normalName();
		boolean nested = inCell || !listMarks.isEmpty();
		switch (tag) {
		case "head": case "style": case "script": case "title": case "template":
			return;
		case "br":
			endLine(true);
			return;
		case "img":
			image(el);
			return;
		case "a":
			link(el);
			return;
		case "hr":
			paragraph();
			lines.add("----");
			return;
		case "ul": case "ol":
			list(el, tag.equals("ul") ? "*" : "#");
			return;
		case "li":
			endLine(false);
			prefix = (listMarks.isEmpty() ? "*" : listMarks) + " ";
			children(el);
			endLine(false);
			prefix = "";
			return;
		case "h1": case "h2": case "h3": case "h4": case "h5": case "h6":
			paragraph();
			prefix = nested ? "" : tag + ". ";
			children(el);
			paragraph();
			prefix = "";
			return;
		case "table":
			if (!inCell) {
				table(el);
				return;
			}
			break;
		case "pre":
			paragraph();
			pre = true;
			children(el);
			pre = false;
			paragraph();
			return;
		case "p":
			// Outlook writes each line as a paragraph without margins and adds empty ones for space.
			if (!el.className().startsWith("Mso")) {
				paragraph();
				children(el);
				paragraph();
				return;
			}
			break;
		}
		boolean block = el.isBlock();
		if (block) endLine(false);
		children(el);
		if (block) endLine(false);
	}

	private void children(Element el) {
		for (Node child : el.childNodes()) {
			walk(child);
		}
	}

	private void text(String s, Node node) {
		String[] parts = pre ? s.split("\n", -1) : new String[] { s };
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) endLine(true);
			nbsp |= parts[i].indexOf('\u00a0') >= 0;
			String t = parts[i].replaceAll("[\\s\\u00a0]+", " ");
			// Collapse the space between runs as a browser does, and drop it at the line start.
			if (t.startsWith(" ") && (runs.isEmpty() || runs.get(runs.size() - 1).text.endsWith(" "))) {
				t = t.substring(1);
			}
			if (!t.isEmpty()) {
				runs.add(new Run(escape(t), styleOf(node.parent())));
			}
		}
	}

	private String escape(String s) {
		s = s.replace("{", "\\{").replace("[", "\\[");
		return inCell ? s.replace("|", "\\|") : s;
	}

	private void link(Element a) {
		String href = a.attr("href").trim();
		Element img = a.selectFirst("img");
		String text = a.text().trim();
		if (href.isEmpty() || href.startsWith("#")) {
			children(a);
		}
		else if (text.isEmpty() && img != null) {
			image(img);
		}
		else {
			boolean plain = text.isEmpty() || text.equals(href) || href.equals("mailto:" + text);
			String s = plain ? "[" + href + "]" : "[" + (inCell ? escape(text) : escape(text).replace("|", "\\|")).replace("]", "\\]") + "|" + href + "]";
			// The link's own colour and underline are the browser's link look, so its parent's style applies.
			runs.add(new Run(s, styleOf(a.parent())));
		}
	}

	private void image(Element img) {
		String src = img.attr("src").trim();
		if (src.startsWith("cid:")) {
			// Inline mail image, e.g. cid:image001.png@01D3A5C1.2F6B1E40, attached under its file name.
			src = src.substring(4);
			int at = src.indexOf('@');
			src = at > 0 ? src.substring(0, at) : src;
		}
		if (!src.isEmpty() && !src.startsWith("data:")) {
			runs.add(new Run("!" + src + "!", new TextStyle()));
		}
	}

	private void list(Element el, String mark) {
		endLine(false);
		String outer = listMarks;
		listMarks += mark;
		children(el);
		endLine(false);
		listMarks = outer;
		if (outer.isEmpty() && !inCell) {
			lines.add("");
		}
	}

	private void table(Element table) {
		paragraph();
		for (Element tr : table.select("> tr, > thead > tr, > tbody > tr, > tfoot > tr")) {
			StringBuilder row = new StringBuilder();
			String delim = "|";
			for (Element cell : tr.children()) {
				if (cell.normalName().equals("td") || cell.normalName().equals("th")) {
					delim = cell.normalName().equals("th") ? "||" : "|";
					MarkupHelper sub = new MarkupHelper(true);
					sub.children(cell);
					String text = sub.result().replaceAll("\n+", " \\\\\\\\ ");
					row.append(delim).append(text.isEmpty() ? " " : text);
				}
			}
			if (row.length() > 0) {
				lines.add(row + delim);
			}
		}
		paragraph();
	}

	/** Ends the current line and asks for a blank line, except inside lists and table cells. */
	private void paragraph() {
		endLine(false);
		if (!inCell && listMarks.isEmpty()) {
			lines.add("");
		}
	}

	/** Writes the runs as a line. A forced break (br) also writes an empty line. */
	private void endLine(boolean forced) {
		String s = render().strip();
		runs.clear();
		forced |= nbsp;
		nbsp = false;
		if (!s.isEmpty() && prefix.isEmpty() && !listMarks.isEmpty() && !lines.isEmpty() && !lines.get(lines.size() - 1).isEmpty()) {
			// A further line of a list item: Jira's forced line break keeps it in the item.
			lines.set(lines.size() - 1, lines.get(lines.size() - 1) + " \\\\ " + s);
		}
		else if (!s.isEmpty()) {
			lines.add(prefix + s);
			prefix = "";
		}
		else if (forced && listMarks.isEmpty()) {
			lines.add("");
		}
	}

	private String render() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < runs.size();) {
			TextStyle st = runs.get(i).style;
			StringBuilder text = new StringBuilder();
			while (i < runs.size() && same(st, runs.get(i).style)) {
				text.append(runs.get(i++).text);
			}
			sb.append(wrap(text.toString(), st));
		}
		return sb.toString();
	}

	/** Puts the markers around the text without its outer spaces, which Jira needs next to them. */
	private static String wrap(String s, TextStyle st) {
		String core = s.strip();
		if (core.isEmpty()) {
			return s;
		}
		String open = st.getColor() != null ? "{color:" + st.getColor() + "}" : "";
		String close = st.getColor() != null ? "{color}" : "";
		String[] marks = { st.isBold() ? "*" : "", st.isItalic() ? "_" : "", st.isUnderline() ? "+" : "", st.isStrikeThrough() ? "-" : "" };
		for (String m : marks) {
			open += m;
			close = m + close;
		}
		int b = s.indexOf(core);
		return s.substring(0, b) + open + core + close + s.substring(b + core.length());
	}

	private static boolean same(TextStyle a, TextStyle b) {
		return a.isBold() == b.isBold() && a.isItalic() == b.isItalic() && a.isUnderline() == b.isUnderline()
				&& a.isStrikeThrough() == b.isStrikeThrough() && Objects.equals(a.getColor(), b.getColor());
	}

	/**
	 * Resolves the style at a node: walking up, each member is taken from the nearest element that
	 * sets it, until every member is known.
	 */
	private static TextStyle styleOf(Node node) {
		TextStyle ret = new TextStyle();
		for (Node n = node; n instanceof Element && !ret.isComplete(); n = n.parent()) {
			TextStyle own = ownStyle((Element) n);
			long mb = own.getChangedMembers() & ~ret.getChangedMembers();
			if ((mb & TextStyle.mbColor) != 0) ret.setColor(own.getColor());
			if ((mb & TextStyle.mbBold) != 0) ret.setBold(own.isBold());
			if ((mb & TextStyle.mbItalic) != 0) ret.setItalic(own.isItalic());
			if ((mb & TextStyle.mbUnderline) != 0) ret.setUnderline(own.isUnderline());
			if ((mb & TextStyle.mbStrikeThrough) != 0) ret.setStrikeThrough(own.isStrikeThrough());
		}
		return ret;
	}

	/** Style an element sets itself: its style attribute first, then what its tag implies. */
	private static TextStyle ownStyle(Element el) {
		TextStyle st = TextStyle.fromHtml(el.attr("style"));
		if (!st.isValid(TextStyle.mbColor) && el.hasAttr("color")) {
			st.setColor(el.attr("color"));
		}
		if (st.isValid(TextStyle.mbColor)) {
			// Black and unknown values count as the default colour: explicitly none.
			st.setColor(color(st.getColor()));
		}
		switch (el.normalName()) {
		case "b": case "strong":
			if (!st.isValid(TextStyle.mbBold)) st.setBold(true);
			break;
		case "i": case "em": case "cite":
			if (!st.isValid(TextStyle.mbItalic)) st.setItalic(true);
			break;
		case "u": case "ins":
			if (!st.isValid(TextStyle.mbUnderline)) st.setUnderline(true);
			break;
		case "s": case "strike": case "del":
			if (!st.isValid(TextStyle.mbStrikeThrough)) st.setStrikeThrough(true);
			break;
		}
		return st;
	}

	/** "#F00", "rgb(255,0,0)" or "red" gives "#ff0000"; black or an unknown value gives null. */
	static String color(String c) {
		try {
			Color fx = Color.web(c == null ? "" : c.trim());
			c = String.format("#%02x%02x%02x", Math.round(fx.getRed() * 255), Math.round(fx.getGreen() * 255), Math.round(fx.getBlue() * 255));
			return c.equals("#000000") ? null : c;
		}
		catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** Joins the lines, one blank line at most between them and none at the ends. */
	private String result() {
		endLine(false);
		StringBuilder sb = new StringBuilder();
		boolean blank = false;
		for (String line : lines) {
			if (line.isEmpty()) {
				blank = sb.length() > 0;
				continue;
			}
			if (sb.length() > 0) {
				sb.append(blank ? "\n\n" : "\n");
			}
			sb.append(line);
			blank = false;
		}
		return sb.toString();
	}
}
