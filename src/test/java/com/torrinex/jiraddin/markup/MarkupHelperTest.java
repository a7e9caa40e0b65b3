/*
 * Checks that MarkupHelper.build turns HTML into wiki markup. Lists nest by repeating * or #, and
 * paragraphs become lines. Table cells become pipe-delimited rows. Bold, italic, underline and
 * strike come from tags or CSS, colors become lowercase six-digit hex macros, and links become
 * [url] or [text|url].
 */
package com.torrinex.jiraddin.markup;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The rules convertHtmlBodyToMarkup rests on. */
class MarkupHelperTest {

	@Test
	void blocks() {
		// Nesting depth repeats the marker ("** sub", "## b"), a br inside an item becomes a
		// double backslash, and a blank line separates blocks.
		assertEquals("* one\n** sub\n* two \\\\ more\n\n# a\n## b\n\nafter",
				MarkupHelper.build("<ul><li>one<ul><li>sub</li></ul></li><li>two<br>more</li></ul><ol><li>a<ol><li>b</li></ol></li></ol><p>after</p>"));
		// Outlook: one paragraph a line, an empty one (&nbsp;) for space.
		assertEquals("Line 1\nLine 2\n\nLine 4", MarkupHelper.build(
				"<p class=MsoNormal>Line 1</p><p class=MsoNormal>Line 2</p><p class=MsoNormal>&nbsp;</p><p class=MsoNormal>Line 4</p>"));
		// Inside a cell a pipe is escaped, two paragraphs join with a double backslash, and an
		// empty cell gives a space.
		assertEquals("|a\\|b|x \\\\ y| |", MarkupHelper.build("<table><tr><td>a|b</td><td><p>x</p><p>y</p></td><td></td></tr></table>"));
		// A pipe in link text inside a cell is escaped too.
		assertEquals("|[a \\| b|http://x]|", MarkupHelper.build("<table><tr><td><a href='http://x'>a | b</a></td></tr></table>"));
	}

	@Test
	void inline() {
		// An inner font-weight:normal ends an outer bold, and a b with that style stays plain.
		// Underline plus line-through nests + and -.
		assertEquals("*bold* plain x _it_ +-both-+", MarkupHelper.build("<span style='font-weight:bold'>bold <span style='font-weight:normal'>plain</span></span> "
				+ "<b style='font-weight:normal'>x</b> <span style='font-style:italic'>it</span> <span style='text-decoration:underline line-through'>both</span>"));
		// Literal [ and { are escaped. #F00 and rgb(0,0,255) both become #rrggbb, black adds no
		// macro, and the color macro wraps the bold.
		assertEquals("\\[b] \\{c} {color:#ff0000}red{color} {color:#0000ff}*blue*{color} black",
				MarkupHelper.build("[b] {c} <font color=#F00>red</font> <b style='color:rgb(0,0,255)'>blue</b> <span style='color:black'>black</span>"));
		// When the link text is the address (mailto: dropped), only [url] is written. A linked
		// image gives only the image.
		assertEquals("[mailto:a@x.org] [http://x] [a \\| b|http://x] !http://i/p.png!", MarkupHelper.build(
				"<a href='mailto:a@x.org'>a@x.org</a> <a href='http://x'>http://x</a> <a href='http://x'>a | b</a> <a href='http://x'><img src='http://i/p.png'></a>"));
	}
}
