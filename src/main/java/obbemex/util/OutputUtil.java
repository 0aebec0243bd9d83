package obbemex.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Number formats of the fertilizer pages and the filling of their templates.
 */
public class OutputUtil {

	private static final DecimalFormatSymbols SYMBOLS = DecimalFormatSymbols.getInstance(Locale.US);
	private static final Pattern VALUE_PLACE = Pattern.compile("\\[vl:(\\d{1,6})\\]");

	/** Nutrient amounts and contents. */
	public static DecimalFormat numberFormat = new DecimalFormat("#,##0.##", SYMBOLS);
	/** Fertilizer quantities (bags or kg). */
	public static DecimalFormat quantityFormat = new DecimalFormat("#,##0.00", SYMBOLS);
	/** Prices per kg, used when bags are switched off (KillFertBag). */
	public static DecimalFormat noBagFormat = new DecimalFormat("#,##0.00", SYMBOLS);
	/** Prices per bag. */
	public static DecimalFormat bagFormat = new DecimalFormat("#,##0", SYMBOLS);

	/**
	 * The rows' elements one after another; null rows are skipped.
	 */
	public static String[] flatten(String[][] rows) {
		ArrayList<String> all = new ArrayList<String>();
		for (String[] row : rows) {
			if (row != null) {
				for (String s : row) {
					all.add(s);
				}
			}
		}
		return all.toArray(new String[all.size()]);
	}

	/**
	 * Replaces each {@code [vl:N]} of the template by the N-th value (1-based; null gives "").
	 * Inserted values are not searched again; places past the values stay as they are.
	 */
	public static String fillTemplate(String[] values, String template) {
		Matcher m = VALUE_PLACE.matcher(template);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			int n = Integer.parseInt(m.group(1));
			String value = n >= 1 && n <= values.length ? (values[n - 1] == null ? "" : values[n - 1]) : m.group();
			m.appendReplacement(sb, Matcher.quoteReplacement(value));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
