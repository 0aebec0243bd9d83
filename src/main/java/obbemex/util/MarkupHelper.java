package obbemex.util;

import java.util.ArrayList;

import obbemex.backend.BackendContext;
import obbemex.backend.NamedQueries;
import obbemex.backend.SiteSettings;

/**
 * Queries and label markup of the page builders (PageBuilder).
 * <p>
 * Markup: {@code [key]} is the key translated, {@code [x:text]} the text as it is,
 * {@code [mk:markup]} the markup expanded, {@code [mk_gm:name]} the context value {@code name}
 * expanded as markup, {@code [num_propPoint:name]} the context number {@code name} formatted, and
 * {@code [vl:N]} stays for {@link OutputUtil#fillTemplate}. Brackets nest.
 */
public class MarkupHelper {

	private final BackendContext context;

	public MarkupHelper(BackendContext context) {
		this.context = context;
	}

	/**
	 * The first column of the rows of a named query, or of a SQL statement (any text with a space)
	 * run on the selected data source.
	 */
	public String[] queryColumn(String queryOrName, Object[] params) {
		String[][] rows = queryOrName.trim().indexOf(' ') < 0
				? context.registry.queryDefaultAlternate(queryOrName, params)
				: context.dataSources.query(queryOrName, params);
		String[] column = new String[rows.length];
		for (int i = 0; i < rows.length; i++) {
			column[i] = rows[i][0];
		}
		return column;
	}

	public boolean fertilizerExists(String name) {
		return context.registry.queryDefaultAlternate("fertilizer_data", new Object[] { name }).length != 0;
	}

	/**
	 * Option rows (translated name, name) of the fertilizers of a type. Each filter is a column of
	 * {@code fertilizer_full} (0 = N, 1 = P, 2 = K, ...) that must be above zero; the site is the
	 * profile's when no site id is given.
	 */
	public String[][] findFertilizers(SiteSettings profile, String type, String siteId, int[] filters,
			NamedQueries db) {
		String site = siteId != null ? siteId : profile.getSiteId();
		ArrayList<String[]> found = new ArrayList<String[]>();
		for (String[] row : db.queryDefaultAlternate("fertilizer_names", new Object[] { type })) {
			String name = row[row.length - 1];
			if (filters != null && filters.length != 0
					&& !hasNutrients(db.queryDefaultAlternate("fertilizer_full", new Object[] { name, site }), filters)) {
				continue;
			}
			found.add(new String[] { context.translate(row[0]), name });
		}
		return found.toArray(new String[found.size()][]);
	}

	private static boolean hasNutrients(String[][] full, int[] filters) {
		if (full.length == 0) {
			return false;
		}
		for (int column : filters) {
			String cell = column >= 0 && column < full[0].length ? full[0][column] : null;
			try {
				if (cell == null || Float.parseFloat(cell) <= 0) {
					return false;
				}
			} catch (NumberFormatException e) {
				return false;
			}
		}
		return true;
	}

	public String expandMarkup(String markup) {
		StringBuilder out = new StringBuilder();
		int i = 0;
		while (i < markup.length()) {
			int open = markup.indexOf('[', i);
			int close = open < 0 ? -1 : matchingBracket(markup, open);
			if (close < 0) {
				out.append(markup.substring(i));
				break;
			}
			out.append(markup, i, open);
			String token = markup.substring(open + 1, close);
			out.append(token.startsWith("vl:") ? "[" + token + "]" : display(token));
			i = close + 1;
		}
		return out.toString();
	}

	/**
	 * {prefix, display text} of a label such as {@code mk:[org] - [NM]}, {@code x:25} or a plain key
	 * (empty prefix).
	 */
	public String[] splitLabel(String label) {
		int colon = label.indexOf(':');
		String prefix = colon < 0 ? "" : label.substring(0, colon);
		if (!prefix.equals("x") && !prefix.equals("mk") && !prefix.equals("mk_gm") && !prefix.equals("num_propPoint")) {
			prefix = "";
		}
		return new String[] { prefix, display(label) };
	}

	private String display(String label) {
		if (label.startsWith("x:")) {
			return label.substring(2);
		}
		if (label.startsWith("mk:")) {
			return expandMarkup(label.substring(3));
		}
		if (label.startsWith("mk_gm:")) {
			return expandMarkup(context.getSetting(label.substring(6)));
		}
		if (label.startsWith("num_propPoint:")) {
			return OutputUtil.numberFormat.format(context.getValue(label.substring(14)));
		}
		return label.isEmpty() ? "" : context.translate(label);
	}

	private static int matchingBracket(String text, int open) {
		int depth = 0;
		for (int j = open; j < text.length(); j++) {
			char c = text.charAt(j);
			if (c == '[') {
				depth++;
			} else if (c == ']' && --depth == 0) {
				return j;
			}
		}
		return -1;
	}
}
