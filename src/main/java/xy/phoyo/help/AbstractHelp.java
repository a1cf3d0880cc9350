/*
 * Builds a filterable, HTML-formatted view over a tree of help data. The data tree comes from the
 * subclass's createData on first use and is then kept. Each getParts call wraps the top-level
 * entries in fresh Chapter or Section objects, copies the current filter into them, and keeps only
 * those that match. Chapters repeat this for their children, so a chapter survives when its title,
 * its description or any descendant matches. The formatting methods wrap matched text in orange
 * bold-italic markup.
 */
package xy.phoyo.help;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.annotation.XmlTransient;

import xy.phoyo.help.AbstractHelpData.AbstractPartData;
import xy.phoyo.help.AbstractHelpData.ChapterData;
import xy.phoyo.help.AbstractHelpData.SectionData;
import xy.reflect.ui.util.MiscUtils;

public abstract class AbstractHelp {

	private String filter = "";
	/**
	 * Created once by getData and reused; changing the filter later does not rebuild it.
	 */
	private AbstractHelpData data;

	protected abstract AbstractHelpData createData();

	protected AbstractHelpData getData() {
		if (data == null) {
			data = createData();
		}
		return data;
	}

	/**
	 * The wrappers are rebuilt on every call, so the returned list reflects the filter in force at
	 * that moment; a filter of only spaces keeps every part.
	 */
	public List<AbstractPart> getParts() {
		List<AbstractPart> result = new ArrayList<AbstractPart>();
		for (AbstractPartData partData : getData().getPartDatas()) {
			AbstractPart part = getPart(partData);
			part.setFilter(filter);
			if (!part.matchesFilter()) {
				continue;
			}
			result.add(part);
		}
		return result;
	}

	/**
	 * Only the two data subclasses are handled; any other AbstractPartData subtype fails with
	 * AssertionError.
	 */
	protected static AbstractPart getPart(AbstractPartData partData) {
		if (partData instanceof ChapterData) {
			return new Chapter((ChapterData) partData);
		} else if (partData instanceof SectionData) {
			return new Section((SectionData) partData);
		} else {
			throw new AssertionError();
		}
	}

	@XmlTransient
	public String getFilter() {
		return filter;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

	/**
	 * Case-insensitive substring test on the trimmed filter: for example, filter " Tab " matches
	 * "Tables" because "tab" occurs in "tables". A blank filter matches everything.
	 */
	private static boolean matchesFilter(String text, String filter) {
		if (filter.trim().length() == 0) {
			return true;
		}
		return text.toLowerCase().contains(filter.trim().toLowerCase());
	}

	/**
	 * The filter goes through MiscUtils.escapeHTML before matching, so it is compared with the
	 * HTML text in that form, and Pattern.quote makes its regex characters literal. Matching here
	 * is case-sensitive, and each hit is replaced by the escaped filter wrapped in highlighting
	 * tags.
	 */
	private static String markWithFilter(String text, String filter) {
		if(filter.length() == 0) {
			return text;
		}
		filter = MiscUtils.escapeHTML(filter, false);
		// the lookahead skips occurrences located inside HTML tags
		text = text.replaceAll(Pattern.quote(filter) + "(?!([^<]+)?>)",
				Matcher.quoteReplacement("<b><i><font color=\"orange\">" + filter + "</font></i></b>"));
		return text;
	}

	public static abstract class AbstractPart {

		private String filter = "";
		private AbstractPartData data;

		public AbstractPart(AbstractPartData data) {
			this.data = data;
		}

		protected AbstractPartData getData() {
			return data;
		}

		@XmlTransient
		public String getFilter() {
			return filter;
		}

		public void setFilter(String filter) {
			this.filter = filter;
		}

		public String getFormattedTitle() {
			return "<h1>" + AbstractHelp.markWithFilter(data.getTitle(), filter) + "</h1>";
		}

		public boolean matchesFilter() {
			if (AbstractHelp.matchesFilter(data.getTitle(), getFilter())) {
				return true;
			}
			return false;
		}

		@Override
		public String toString() {
			return data.getTitle();
		}
	}

	public static class Chapter extends AbstractPart {

		public Chapter(ChapterData data) {
			super(data);
		}

		@Override
		protected ChapterData getData() {
			return (ChapterData) super.getData();
		}

		/**
		 * The section list is built from all child data, not from the filtered parts, and the
		 * whole result, including those titles, is then highlighted.
		 */
		public String getFormattedDescription() {
			StringBuilder result = new StringBuilder(getData().getDescription());
			if (getData().getPartDatas().size() > 0) {
				result.append("<h2>Sections in this chapter</h2>");
				result.append("<ul>");
				for (AbstractPartData partData : getData().getPartDatas()) {
					result.append("<li>" + partData.getTitle() + "</li>");
				}
				result.append("</ul>");
			}
			return AbstractHelp.markWithFilter(result.toString(), getFilter());
		}

		public List<AbstractPart> getParts() {
			List<AbstractPart> result = new ArrayList<AbstractPart>();
			for (AbstractPartData partData : getData().getPartDatas()) {
				AbstractPart part = AbstractHelp.getPart(partData);
				part.setFilter(getFilter());
				if (!part.matchesFilter()) {
					continue;
				}
				result.add(part);
			}
			return result;
		}

		/**
		 * getParts recurses through all descendants, so it is reached only when the title alone
		 * does not match.
		 */
		@Override
		public boolean matchesFilter() {
			if (super.matchesFilter()) {
				return true;
			}
			if (getParts().size() > 0) {
				return true;
			}
			if (AbstractHelp.matchesFilter(getData().getDescription(), getFilter())) {
				return true;
			}
			return false;
		}

	}

	public static class Section extends AbstractPart {

		public Section(SectionData data) {
			super(data);
		}

		@Override
		protected SectionData getData() {
			return (SectionData) super.getData();
		}

		public String getFormattedContent() {
			return AbstractHelp.markWithFilter(getData().getContent(), getFilter());
		}

		@Override
		public boolean matchesFilter() {
			if (super.matchesFilter()) {
				return true;
			}
			if (AbstractHelp.matchesFilter(getData().getContent(), getFilter())) {
				return true;
			}
			return false;
		}
	}

}
