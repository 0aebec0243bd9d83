/*
 * Turns the backend context's fertilizer plans, query results and sheet columns into HTML
 * fragments, jQuery scripts and String[][] arrays for the fertilizer pages. Most script builders
 * fill an HTML resource template with OutputUtil.fillTemplate, expand bracket markup through the
 * context's MarkupHelper, JavaScript-escape the result and wrap it in a $('#id').html('...') call.
 * Array builders return a header row that names a client handler, such as JSON_fillComboBox,
 * followed by data rows. Each instance keeps its own color schemes and a working colors map that
 * getStyleSheet reads; the static deprecated members do the same for getDefaultStyleSheet. The
 * plant density charts write their marker coordinates into the context and read them back.
 */
package obbemex.util;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.commons.lang.StringEscapeUtils;

import obbemex.backend.ApplicationStage;
import obbemex.backend.BackendContext;
import obbemex.backend.Fertilizer;

/**
 * Builds the HTML fragments and jQuery scripts of the fertilizer pages.
 */
public abstract class PageBuilder {

	/**
	 * Shared, mutable preset schemes keyed by scheme name and then color key; the static block
	 * gives wheat and maize the same thirteen keys that the instance schemes use.
	 */
	@Deprecated
	public static HashMap<String, HashMap<String, String>> presetSchemes = new HashMap<String, HashMap<String, String>>();
	static {
		// Each scheme map is created before its keys are put, because every put goes through
		// presetSchemes.get, and that returns null for a missing entry.
		presetSchemes.put("wheat", new HashMap<String, String>());
		presetSchemes.get("wheat").put("clr_stngsfert", "#C3D69B");
		presetSchemes.get("wheat").put("clr_lightest", "#C8E094");
		presetSchemes.get("wheat").put("clr_lighter", "#EBF0DB");
		presetSchemes.get("wheat").put("clr_light", "#97B853");
		presetSchemes.get("wheat").put("clr_normal", "#00920B");
		presetSchemes.get("wheat").put("clr_border", "#77923C");
		presetSchemes.get("wheat").put("clr_darker", "#77933C");
		presetSchemes.get("wheat").put("clr_darkest", "#006400");
		presetSchemes.get("wheat").put("clr_stngs", "#DDD9C3");
		presetSchemes.get("wheat").put("clr_profan", "#F8F6D2");
		presetSchemes.get("wheat").put("clr_blk", "black");
		presetSchemes.get("wheat").put("clr_wht", "#FFFFFF");
		presetSchemes.get("wheat").put("clr_btn", "#7A9339");

		presetSchemes.put("maize", new HashMap<String, String>());
		presetSchemes.get("maize").put("clr_stngsfert", "#8CC6FF");
		presetSchemes.get("maize").put("clr_lightest", "#C6D6E9");
		presetSchemes.get("maize").put("clr_lighter", "#EEECFF");
		presetSchemes.get("maize").put("clr_light", "#81B2DF");
		presetSchemes.get("maize").put("clr_normal", "#386295");
		presetSchemes.get("maize").put("clr_border", "#4F81BD");
		presetSchemes.get("maize").put("clr_darker", "#4E80BC");
		presetSchemes.get("maize").put("clr_darkest", "#0D509F");
		presetSchemes.get("maize").put("clr_stngs", "#E6EDF5");
		presetSchemes.get("maize").put("clr_profan", "#D2DEED");
		presetSchemes.get("maize").put("clr_blk", "black");
		presetSchemes.get("maize").put("clr_wht", "#FFFFFF");
		presetSchemes.get("maize").put("clr_btn", "#2460A8");
	}

	/**
	 * An unknown scheme throws NullPointerException because the outer get returns null; an unknown
	 * color key gives null.
	 */
	@Deprecated
	public static String lookupDefaultColor(String scheme, String color) {
		return presetSchemes.get(scheme).get(color);
	}

	/**
	 * Static working colors that getDefaultStyleSheet reads.
	 */
	@Deprecated
	public static HashMap<String, String> defaultColors = new HashMap<String, String>();
	static {
		// Static initializers run in text order, so the wheat preset is already filled when it is
		// copied here.
		defaultColors.putAll(presetSchemes.get("wheat"));
	}

	public BackendContext context;
	public boolean dirty = false;
	/**
	 * Per-instance schemes, so putColor on one builder leaves other builders and the static
	 * presets unchanged.
	 */
	public HashMap<String, HashMap<String, String>> schemes = new HashMap<String, HashMap<String, String>>();
	/**
	 * Working colors that getStyleSheet reads, filled from a scheme by useColorScheme.
	 */
	public HashMap<String, String> colors = new HashMap<String, String>();

	public PageBuilder(BackendContext context) {
		this.context = context;

		schemes.put("wheat", new HashMap<String, String>());
		schemes.get("wheat").put("clr_stngsfert", "#C3D69B");
		schemes.get("wheat").put("clr_lightest", "#C8E094");
		schemes.get("wheat").put("clr_lighter", "#EBF0DB");
		schemes.get("wheat").put("clr_light", "#97B853");
		schemes.get("wheat").put("clr_normal", "#00920B");
		schemes.get("wheat").put("clr_border", "#77923C");
		schemes.get("wheat").put("clr_darker", "#77933C");
		schemes.get("wheat").put("clr_darkest", "#006400");
		schemes.get("wheat").put("clr_stngs", "#DDD9C3");
		schemes.get("wheat").put("clr_profan", "#F8F6D2");
		schemes.get("wheat").put("clr_blk", "black");
		schemes.get("wheat").put("clr_wht", "#FFFFFF");
		schemes.get("wheat").put("clr_btn", "#7A9339");

		schemes.put("maize", new HashMap<String, String>());
		schemes.get("maize").put("clr_stngsfert", "#8CC6FF");
		schemes.get("maize").put("clr_lightest", "#C6D6E9");
		schemes.get("maize").put("clr_lighter", "#EEECFF");
		schemes.get("maize").put("clr_light", "#81B2DF");
		schemes.get("maize").put("clr_normal", "#386295");
		schemes.get("maize").put("clr_border", "#4F81BD");
		schemes.get("maize").put("clr_darker", "#4E80BC");
		schemes.get("maize").put("clr_darkest", "#0D509F");
		schemes.get("maize").put("clr_stngs", "#E6EDF5");
		schemes.get("maize").put("clr_profan", "#D2DEED");
		schemes.get("maize").put("clr_blk", "black");
		schemes.get("maize").put("clr_wht", "#FFFFFF");
		schemes.get("maize").put("clr_btn", "#2460A8");

		// putAll copies the entries, so later putColor calls on the maize scheme reach colors only
		// after useColorScheme runs again.
		useColorScheme("maize");
	}

	/**
	 * Builds the same CSS as getStyleSheet from the static defaultColors; a missing key shows up
	 * in the CSS as the text null, as string concatenation does with null.
	 */
	@Deprecated
	public static String getDefaultStyleSheet(boolean... moreColors) {
		return
				" <style>table  {border-spacing:1px;}td{padding:2px;}.greenDiv{border:1px solid " +
						defaultColors.get("clr_border") +
						"; background-color:" +
						defaultColors.get("clr_lighter") +
						"; padding:3px;text-align:center;}.darkgreenDiv{border:1px solid " +
						defaultColors.get("clr_border") +
						"; background-color:" +
						defaultColors.get("clr_border") +
						"; padding:3px;text-align:center;}.center{text-align:center;}.right{text-align:right;}.left{text-align:left;}.red{color:red;}.clr_darkgreen{color:" +
						defaultColors.get("clr_darkest") +
						";}.repHeader{color:" +
						defaultColors.get("clr_darkest") +
						";font-weight:700;font-size:12px;}.ferttable{width:100%;background-color:" +
						defaultColors.get("clr_border") +
						";}.ferttable td, .SSNM td{text-align:center;background-color:" +
						defaultColors.get("clr_wht") +
						";}.SSNM td{padding:3px;}.SSNM .lg{background-color:" +
						defaultColors.get("clr_light") +
						";font-weight:700;color:" +
						defaultColors.get("clr_wht") +
						";}.SSNM .bgf{background-color:" +
						defaultColors.get("clr_profan") +
						";}.ferttable .head, .SSNM .head{background-color:" +
						defaultColors.get("clr_border") +
						";color:" +
						defaultColors.get("clr_wht") +
						";}.SSNM{background-color:" +
						defaultColors.get("clr_border") +
						";}.ferttable .trhead{background-color:" +
						defaultColors.get("clr_wht") +
						";}.bud table{font-size:11px;font-family:'Tahoma';}svg{border:1px solid " +
						defaultColors.get("clr_border") +
						";}.clr_stngsfertBG{background-color:" +
						defaultColors.get("clr_stngsfert") +
						";}a{color:black;}.divSplay{border:1px solid " +
						defaultColors.get("clr_border") +
						"; background-color:" +
						defaultColors.get("clr_lighter") +
						"; padding:3px;text-align:center; display:inline-block;}</style>";
	}

	/**
	 * putAll adds and overwrites keys but keeps any other key already in newColors; newColors is
	 * returned to the caller.
	 */
	@Deprecated
	public static HashMap<String, String> copyDefaultScheme(String scheme, HashMap<String, String> newColors) {
		newColors.putAll(presetSchemes.get(scheme));
		return newColors;
	}

	/**
	 * Overwrites defaultColors with the preset, and later getDefaultStyleSheet calls use it.
	 */
	@Deprecated
	public static void useDefaultScheme(String scheme) {
		copyDefaultScheme(scheme, defaultColors);
	}

	/**
	 * Changes the shared preset; defaultColors sees the change only after useDefaultScheme copies
	 * the scheme again.
	 */
	@Deprecated
	public static void putDefaultColor(String scheme, String color, String value) {
		presetSchemes.get(scheme).put(color, value);
	}

	/**
	 * Builds the inline style element of the fragments from the working colors; clr_border, for
	 * example, gives the borders of greenDiv, darkgreenDiv, svg and divSplay and the backgrounds
	 * of darkgreenDiv, ferttable, its head cells and SSNM.
	 */
	public String getStyleSheet(boolean... moreColors) {
		return
				" <style>table  {border-spacing:1px;}td{padding:2px;}.greenDiv{border:1px solid " +
						colors.get("clr_border") +
						"; background-color:" +
						colors.get("clr_lighter") +
						"; padding:3px;text-align:center;}.darkgreenDiv{border:1px solid " +
						colors.get("clr_border") +
						"; background-color:" +
						colors.get("clr_border") +
						"; padding:3px;text-align:center;}.center{text-align:center;}.right{text-align:right;}.left{text-align:left;}.red{color:red;}.clr_darkgreen{color:" +
						colors.get("clr_darkest") +
						";}.repHeader{color:" +
						colors.get("clr_darkest") +
						";font-weight:700;font-size:12px;}.ferttable{width:100%;background-color:" +
						colors.get("clr_border") +
						";}.ferttable td, .SSNM td{text-align:center;background-color:" +
						colors.get("clr_wht") +
						";}.SSNM td{padding:3px;}.SSNM .lg{background-color:" +
						colors.get("clr_light") +
						";font-weight:700;color:" +
						colors.get("clr_wht") +
						";}.SSNM .bgf{background-color:" +
						colors.get("clr_profan") +
						";}.ferttable .head, .SSNM .head{background-color:" +
						colors.get("clr_border") +
						";color:" +
						colors.get("clr_wht") +
						";}.SSNM{background-color:" +
						colors.get("clr_border") +
						";}.ferttable .trhead{background-color:" +
						colors.get("clr_wht") +
						";}.bud table{font-size:11px;font-family:'Tahoma';}svg{border:1px solid " +
						colors.get("clr_border") +
						";}.clr_stngsfertBG{background-color:" +
						colors.get("clr_stngsfert") +
						";}a{color:black;}.divSplay{border:1px solid " +
						colors.get("clr_border") +
						";background-color:" +
						colors.get("clr_lighter") +
						"; padding:3px;text-align:center; display:inline-block;}</style>";
	}

	/**
	 * An unknown scheme throws NullPointerException; an unknown color gives null.
	 */
	public String getColor(String scheme, String color) {
		return schemes.get(scheme).get(color);
	}

	public HashMap<String, String> copyColorScheme(String scheme, HashMap<String, String> newColors) {
		newColors.putAll(schemes.get(scheme));
		return newColors;
	}

	/**
	 * colors is not cleared first, so a key that only the earlier scheme had stays in it.
	 */
	public void useColorScheme(String scheme) {
		copyColorScheme(scheme, colors);
	}

	/**
	 * Changes only the stored scheme, not the working colors.
	 */
	public void putColor(String scheme, String color, String value) {
		schemes.get(scheme).put(color, value);
	}

	/**
	 * method is a named query, or a SQL statement when it contains a space (see
	 * MarkupHelper.queryColumn); the first column of its rows becomes the options, and argsLocs
	 * decides whether each option is paired with its translation.
	 */
	public String[][] buildOptionArray(String inId, String method, boolean argsLocs, String[] args) {
		return buildFillComboBoxArray(inId, null, context.helper.queryColumn(method, (Object[]) args), argsLocs);
	}

	/**
	 * Passes the fertilizer_names rows as ready option rows, so locations is null and no
	 * translation lookup happens here.
	 */
	public Object buildFertilizerComboData(boolean organic, String inId) {
		return buildFillComboBoxArray(
				inId,
				context.registry.queryDefaultAlternate("fertilizer_names",
						new Object[] { organic ? "Organic" : "Inorganic" }),
				null);
	}

	/**
	 * Returns the header row JSON_loadFertData and fourteen values: columns 0 to 11 of the first
	 * fertilizer_full row for the current site, then column 14 (or column 12 when 14 is null),
	 * then the found flag as text.
	 */
	public Object getFertDataJson(String fertilizerName) {
		// The fertilizer_full row is queried and read only when fertilizerExists reports the name;
		// otherwise the fixed default row is sent, and its last value is false.
		boolean found = context.helper.fertilizerExists(fertilizerName);
		String[][] basicData = null;
		if (found) {
			basicData = context.registry.queryDefaultAlternate("fertilizer_full",
					new Object[] { fertilizerName, context.siteSettings.getSiteId() });
		}
		return
				new String[][] { { "JSON_loadFertData" },
						found ? new String[] { basicData[0][0], basicData[0][1],
								basicData[0][2], basicData[0][3],
								basicData[0][4], basicData[0][5],
								basicData[0][6], basicData[0][7],
								basicData[0][8], basicData[0][9],
								basicData[0][10],
								basicData[0][11],
								basicData[0][14] != null ? basicData[0][14]
										: basicData[0][12],
								"" + found } : new String[] { "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0",
										"1", "0", "" + found } };
	}

	/**
	 * Puts the same fourteen values as getFertDataJson into [vl:1] to [vl:14] of the
	 * loadFertData.js resource, which is read again on each call.
	 */
	public String loadFertDataScript(String fertName) {
		boolean found = context.helper.fertilizerExists(fertName);
		String[][] basicData = null;
		String current;
		if (found) {
			basicData = context.registry.queryDefaultAlternate("fertilizer_full",
					new Object[] { fertName, context.siteSettings.getSiteId() });
			current =
					OutputUtil.fillTemplate(new String[] { basicData[0][0], basicData[0][1], basicData[0][2], basicData[0][3],
							basicData[0][4], basicData[0][5], basicData[0][6],
							basicData[0][7], basicData[0][8], basicData[0][9],
							basicData[0][10],basicData[0][11], basicData[0][14] != null ? basicData[0][14] : basicData[0][12], "" + found },
							AppHelper.readTextResource("/obbemex/HTML5/loadFertData.js"));
		} else {
			current =
					OutputUtil.fillTemplate(new String[] { "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "1", "0", "" + found },
							AppHelper.readTextResource("/obbemex/HTML5/loadFertData.js"));
		}
		return current;
	}

	/**
	 * The two header rows are {JSON_fillComboBox, "", ""} and {objectID}, followed by the data
	 * rows as given or one row per location. With lookup, which is the default when no flag is
	 * passed, a location x becomes {translate(x), x}; without it, x becomes {x}. For example,
	 * locations {a, b} without lookup give four rows: the two headers, {a} and {b}. data takes
	 * priority, and one of data and locations must be non-null.
	 */
	public String[][] buildFillComboBoxArray(String objectID, String[][] data,
			String[] locations, boolean... LOOKUP) {
		boolean lookup = LOOKUP.length == 0 ? true : LOOKUP[0];
		ArrayList<String[]> options = new ArrayList<String[]>();
		options.add(new String[] { "JSON_fillComboBox", "", "" });
		options.add(new String[] { objectID });
		if (data != null) {
			int n = data.length;
			for (int i = 0; i < n; i++) {
				options.add(data[i]);
			}
		} else {
			for (String location : locations) {
				options.add(lookup ? new String[] { context.translate(location), location }
				: new String[] { location });
			}
		}
		return options.toArray(new String[options.size()][]);
	}

	/**
	 * Writes one jQuery call that replaces the element's content with the options joined by +, one
	 * per line; when there are no rows the argument is the literal ''. A data row gives [1] as
	 * value and [0] as text, and a one-column row uses its text as both. A location gives itself
	 * as value and, with lookup, its translation as text and itself as lockey.
	 */
	public String buildFillComboBoxScript(String objectID, String[][] data,
			String[] locations, boolean... LOOKUP) {
		boolean lookup = LOOKUP.length == 0 ? true : LOOKUP[0];
		String script = "$('" + objectID + "').html(\n";
		if (data != null) {
			for (int i = 0; i < data.length; i++) {
				// single-column rows use their text as value
				String value = data[i].length != 1 ? data[i][1] : data[i][0];
				// The value is JavaScript-escaped inside the double-quoted attribute. The text is
				// HTML-escaped with its apostrophes backslashed, because the whole option sits
				// inside a single-quoted JavaScript string.
				script += " '<option value=\"" +
						StringEscapeUtils.escapeJavaScript(value) +
						"\" lockey=\"" +
						StringEscapeUtils.escapeJavaScript(value) +
						"\">" +
						org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(data[i][0]).replace("'", "\\'") +
						"</option>'";
				// The + and line break go only between options, never after the last one.
				if (i != data.length - 1) {
					script += "+\n";
				}
			}
			if (data.length == 0) {
				script += "''";
			}
		} else {
			for (int i = 0; i < locations.length; i++) {
				script += " '<option value=\"" +
						StringEscapeUtils.escapeJavaScript(locations[i]) +
						"\"" +
						(lookup ? " lockey=\"" + StringEscapeUtils.escapeJavaScript(locations[i]) + "\"" : "") +
						">" +
						org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(
								(lookup ? context.translate(locations[i]) : locations[i]).replace("'", "\\'")) +
						"</option>'";
				if (i != locations.length - 1) {
					script += "+\n";
				}
			}
			if (locations.length == 0) {
				script += "''";
			}
		}
		return script + ");\n";
	}

	/**
	 * flatten over a one-row array turns a null column from readColumn into an empty array, so the
	 * script gets an empty option list instead of failing.
	 */
	public String buildSheetComboScript(String objectID, String rowKey, String columnKey, int index,
			boolean lookup) {
		String[] locations = OutputUtil.flatten(new String[][] { context.excel.readColumn(rowKey, columnKey, index) });
		return buildFillComboBoxScript(objectID, null, locations, new boolean[] { lookup });
	}

	/**
	 * A null sheetName reads context.excel; any other name is looked up in excelByName.
	 */
	public String[][] buildSheetComboArray(String objectID, String rowKey, String columnKey, int index,
			boolean lookup, String sheetName) {
		String[] locations = OutputUtil.flatten(new String[][] {
				(sheetName == null ? context.excel : context.excelByName.get(sheetName))
						.readColumn(rowKey, columnKey, index) });
		return buildFillComboBoxArray(objectID, null, locations, new boolean[] { lookup });
	}

	public String[][] buildDefaultSheetComboArray(String objectID, String rowKey, String columnKey, int index,
			boolean lookup) {
		return buildSheetComboArray(objectID, rowKey, columnKey, index, lookup, null);
	}

	/**
	 * Keeps the default lookup, so each query value is shown translated; the NoLookup variant
	 * below shows the raw values.
	 */
	public String buildQueryComboScript(String objectID, String query) {
		return buildFillComboBoxScript(objectID, null, context.helper.queryColumn(query, new Object[0]));
	}

	public String buildQueryComboScriptNoLookup(String objectID, String query) {
		return buildFillComboBoxScript(objectID, null, context.helper.queryColumn(query, new Object[0]),
				new boolean[] { false });
	}

	/**
	 * A fertilizer_names row gives [1] as value, passed through scriptAttribute, and [0] as the
	 * shown text, which is not translated here.
	 */
	public String buildFertilizerOptionsScript(boolean organic, String elementID) {
		String script = "$('" + elementID + "').html(\n";
		String[][] names = context.registry.queryDefaultAlternate("fertilizer_names",
				new Object[] { organic ? "Organic" : "Inorganic" });
		for (int i = 0; i < names.length; i++) {
			script += " '<option value=\"" + scriptAttribute(names[i][1]) + "\">" +
					org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(names[i][0]).replace("'", "\\'") +
					"</option>'";
			if (i != names.length - 1) {
				script += "+\n";
			}
		}
		return script + ");\n";
	}

	/**
	 * filters are column indexes of fertilizer_full that must hold a positive number for a
	 * fertilizer to be listed (see MarkupHelper.findFertilizers); with no filters, every
	 * fertilizer of the type is kept. A non-empty list fills the element and enables it.
	 */
	public String buildFertOptionsScript(boolean organic, String elementID, String emptyMessage, int... filters) {
		// A null message falls back to the key msgOrg or msgInorg, depending on the type.
		if (emptyMessage == null) {
			emptyMessage = organic ? "msgOrg" : "msgInorg";
		}
		String[][] options = context.helper.findFertilizers(context.siteSettings, organic ? "Organic" : "Inorganic",
				context.siteSettings.getSiteId(), filters, context.registry);
		String script;
		if (options != null && options.length != 0) {
			String html = "$('" + elementID + "').html(\n";
			for (int i = 0; i < options.length; i++) {
				html += " '<option value=\"" + scriptAttribute(options[i][1]) + "\">" +
						org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(options[i][0]).replace("'", "\\'") +
						"</option>'";
				if (i != options.length - 1) {
					html += "+\n";
				}
			}
			script = html + ");\ncompSetEnabled('" + elementID + "',true);";
		} else {
			// With no matches the element gets one translated message option with value n/a and is
			// disabled.
			script = "$('" + elementID + "').html('<option value=\"n/a\">" + StringEscapeUtils.escapeJavaScript(context.translate(emptyMessage)) +
					"</option>');\ncompSetEnabled('" + elementID + "',false);";
		}
		return script;
	}

	public String buildFertOptionsScriptDefaultMessage(boolean organic, String elementID, int... filters) {
		return buildFertOptionsScript(organic, elementID, null, filters);
	}

	/**
	 * Array counterpart of buildFertOptionsScript, with the enable script carried in the header
	 * instead of run directly.
	 */
	public Object buildFertOptionsArray(boolean organic, String elementID, String emptyMessage, int... filters) {
		String message = emptyMessage == null ? organic ? "msgOrg" : "msgInorg" : emptyMessage;
		String[][] options = context.helper.findFertilizers(context.siteSettings, organic ? "Organic" : "Inorganic",
				context.siteSettings.getSiteId(), filters, context.registry);
		boolean found = options != null && options.length != 0;
		String enableScript = "compSetEnabled('" + elementID + "'," + found + ");";
		// The empty case still goes through buildFillComboBoxArray, as the single data row
		// {message, n/a}, so the client fills the element the same way.
		String[][] result = buildFillComboBoxArray(elementID,
				found ? options : new String[][] { { context.translate(message), "n/a" } }, null);
		// the header row carries the enable script and a trailing flag
		result[0][2] = enableScript;
		// The header is rebuilt because the array above has only three entries; the result looks
		// like {JSON_fillComboBox, "", "compSetEnabled('#x',false);", "0"}.
		result[0] = new String[] { result[0][0], result[0][1], result[0][2], "0" };
		return result;
	}

	public Object buildFertOptionsArrayDefaultMessage(boolean organic, String elementID, int... filters) {
		return buildFertOptionsArray(organic, elementID, null, filters);
	}

	/**
	 * Joins one field of each fertilizer, separated by <br/>. The codes for what are: 0 the
	 * translated, HTML-escaped name; 1 the unit factor; 2 the quantity; 3 quantity times unit
	 * factor; 4 to 6 the first to third nutrient amounts; 7 to 9 those amounts times
	 * currentNM_FieldSizeHa. Any other code adds no text. For example, amounts 20 and 12.5 with
	 * code 4 give 20<br/>12.5.
	 */
	public String formatFertColumn(Fertilizer[] col, int what) {
		String formated = "";
		for (int i = 0; i < col.length; i++) {
			if (what == 0) {
				formated += org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(context.translate(col[i].getName()));
			} else
				if (what == 1) {
					formated += OutputUtil.numberFormat.format(col[i].unitFactor);
				} else
					if (what == 2) {
						formated += OutputUtil.numberFormat.format(col[i].getQuantity());
					} else
						if (what == 3) {
							formated += OutputUtil.numberFormat.format(col[i].getQuantity() * col[i].unitFactor);
						} else
							if (what == 4) {
								formated += OutputUtil.numberFormat.format(col[i].firstNutrientAmount);
							} else
								if (what == 5) {
									formated += OutputUtil.numberFormat.format(col[i].secondNutrientAmount);
								} else
									if (what == 6) {
										formated += OutputUtil.numberFormat.format(col[i].thirdNutrientAmount);
									} else
										if (what == 7) {
											formated += OutputUtil.numberFormat.format(context.getValue("currentNM_FieldSizeHa")
													* col[i].firstNutrientAmount);
										} else
											if (what == 8) {
												formated += OutputUtil.numberFormat.format(context.getValue("currentNM_FieldSizeHa")
														* col[i].secondNutrientAmount);
											} else
												if (what == 9) {
													formated += OutputUtil.numberFormat.format(context.getValue("currentNM_FieldSizeHa")
															* col[i].thirdNutrientAmount);
												}
			// The separator is skipped after every entry that equals the last one, and that
			// includes the last entry itself.
			if (!col[i].equals(col[col.length - 1])) {
				formated += "<br/>";
			}
		}
		return formated;
	}

	/**
	 * Each getStageN getter reads source stage N-1 of context.sourceFerts and passes the what code
	 * of formatFertColumn for its column, so these getters need at least three source stages.
	 */
	public String getStage1Names() {
		return formatFertColumn(context.sourceFerts[0].getFertilizers(), 0);
	}

	public String getStage2Names() {
		return formatFertColumn(context.sourceFerts[1].getFertilizers(), 0);
	}

	public String getStage3Names() {
		return formatFertColumn(context.sourceFerts[2].getFertilizers(), 0);
	}

	public String getStage1UnitFactors() {
		return formatFertColumn(context.sourceFerts[0].getFertilizers(), 1);
	}

	public String getStage2UnitFactors() {
		return formatFertColumn(context.sourceFerts[1].getFertilizers(), 1);
	}

	public String getStage3UnitFactors() {
		return formatFertColumn(context.sourceFerts[2].getFertilizers(), 1);
	}

	public String getStage1Quantities() {
		return formatFertColumn(context.sourceFerts[0].getFertilizers(), 2);
	}

	public String getStage2Quantities() {
		return formatFertColumn(context.sourceFerts[1].getFertilizers(), 2);
	}

	public String getStage3Quantities() {
		return formatFertColumn(context.sourceFerts[2].getFertilizers(), 2);
	}

	public String getStage1TotalQuantities() {
		return formatFertColumn(context.sourceFerts[0].getFertilizers(), 3);
	}

	public String getStage2TotalQuantities() {
		return formatFertColumn(context.sourceFerts[1].getFertilizers(), 3);
	}

	public String getStage3TotalQuantities() {
		return formatFertColumn(context.sourceFerts[2].getFertilizers(), 3);
	}

	public String getStage1FirstNutrients() {
		return formatFertColumn(context.sourceFerts[0].getFertilizers(), 4);
	}

	public String getStage2FirstNutrients() {
		return formatFertColumn(context.sourceFerts[1].getFertilizers(), 4);
	}

	public String getStage3FirstNutrients() {
		return formatFertColumn(context.sourceFerts[2].getFertilizers(), 4);
	}

	public String getStage1SecondNutrients() {
		return formatFertColumn(context.sourceFerts[0].getFertilizers(), 5);
	}

	public String getStage2SecondNutrients() {
		return formatFertColumn(context.sourceFerts[1].getFertilizers(), 5);
	}

	public String getStage3SecondNutrients() {
		return formatFertColumn(context.sourceFerts[2].getFertilizers(), 5);
	}

	public String getStage1ThirdNutrients() {
		return formatFertColumn(context.sourceFerts[0].getFertilizers(), 6);
	}

	public String getStage2ThirdNutrients() {
		return formatFertColumn(context.sourceFerts[1].getFertilizers(), 6);
	}

	public String getStage3ThirdNutrients() {
		return formatFertColumn(context.sourceFerts[2].getFertilizers(), 6);
	}

	public String getStage1FirstNutrientsPerField() {
		return formatFertColumn(context.sourceFerts[0].getFertilizers(), 7);
	}

	public String getStage2FirstNutrientsPerField() {
		return formatFertColumn(context.sourceFerts[1].getFertilizers(), 7);
	}

	public String getStage3FirstNutrientsPerField() {
		return formatFertColumn(context.sourceFerts[2].getFertilizers(), 7);
	}

	public String getStage1SecondNutrientsPerField() {
		return formatFertColumn(context.sourceFerts[0].getFertilizers(), 8);
	}

	public String getStage2SecondNutrientsPerField() {
		return formatFertColumn(context.sourceFerts[1].getFertilizers(), 8);
	}

	public String getStage3SecondNutrientsPerField() {
		return formatFertColumn(context.sourceFerts[2].getFertilizers(), 8);
	}

	public String getStage1ThirdNutrientsPerField() {
		return formatFertColumn(context.sourceFerts[0].getFertilizers(), 9);
	}

	public String getStage2ThirdNutrientsPerField() {
		return formatFertColumn(context.sourceFerts[1].getFertilizers(), 9);
	}

	public String getStage3ThirdNutrientsPerField() {
		return formatFertColumn(context.sourceFerts[2].getFertilizers(), 9);
	}

	/**
	 * The options come from the first column of a named query or SQL text and are shown
	 * translated.
	 */
	public String[][] getFertOptionArray(String controlID, String
			element) {
		return
				buildFillComboBoxArray(
						controlID,
						null,
						context.helper.queryColumn(element, new Object[0]));
	}

	/**
	 * Same rows as getFertOptionArray but without lookup, so each option row holds only the raw
	 * value.
	 */
	public String[][] getFertOptionArrayNoBag(String controlID, String
			element) {
		String[] query = context.helper.queryColumn(element, new Object[0]);
		return
				buildFillComboBoxArray(
						controlID,
						null,
						query,
						false);
	}

	/**
	 * Builds one table row per fertilizer: a clickable name that copies the untranslated name into
	 * the numberInput element and fires its change event, and the quantity in quantityFormat, so 3
	 * shows as 3.00.
	 */
	public String buildFertRows(Fertilizer[] rows, String numberInput) {
		String html = "";
		for (Fertilizer row : rows) {
			html += "<tr> <td style='text-align:left; text-decoration:underline;' lockey='" +
					scriptAttribute(row.getName()) +
					"' onclick=\"$('" +
					numberInput +
					"').val('" +
					scriptAttribute(row.getName()) +
					"');$('" +
					numberInput +
					"').change();\">" +
					org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(context.translate(row.getName())) +
					"</td> <td>" +
					OutputUtil.quantityFormat.format(row.getQuantity()) +
					"</td></tr>";
		}
		return html;
	}

	/**
	 * Prepares a value for a JavaScript string inside a single-quoted HTML attribute: JavaScript
	 * escaping first, then HTML escaping, then apostrophes as &#39;. The browser decodes the
	 * entities when it reads the attribute, which leaves the JavaScript-escaped text for the
	 * script parser.
	 */
	private static String scriptAttribute(String value) {
		return org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(StringEscapeUtils.escapeJavaScript(value))
				.replace("'", "&#39;");
	}

	/**
	 * Builds rows that, when clicked, open a tab and select the fertilizer; quantities are shown
	 * as stored and nutrient amounts unscaled.
	 */
	public String buildFertRowsWithClick(Fertilizer[] rows, String numberInput, String fertIDinput,
			String fertID, String tabClick) {
		return buildFertRowsDetailed(rows, numberInput, fertIDinput, fertID, tabClick, true, false, true);
	}

	/**
	 * Builds rows without click handlers; the empty id and input strings are never written.
	 */
	public String buildFertRowsSimple(Fertilizer[] rows, boolean sasMode, boolean unitFactor) {
		return buildFertRowsDetailed(rows, "", "", "", "", false, sasMode, unitFactor);
	}

	/**
	 * Builds one row per fertilizer with name, quantity and three nutrient cells. unitFactor true
	 * shows the quantity as stored; false shows quantity times unit factor. sasMode multiplies
	 * each nutrient amount by currentNM_FieldSizeHa, so 20 on a 2.5 ha field shows as 50.
	 */
	public String buildFertRowsDetailed(Fertilizer[] rows, String numberInput, String fertIDinput,
			String fertID, String tabClick, boolean onclick, boolean sasMode, boolean unitFactor) {
		String html = "";
		for (Fertilizer row : rows) {
			// The click opens the tab first, then sets both inputs while initiated is false. It
			// fires their change events, id input first, only after initiated is true again.
			html +=
					"<tr>\n<td style='text-align:left;' lockey='" +
							scriptAttribute(row.getName()) +
							"'" +
							(onclick ?
									"onclick=\"initiated=false;\n$('" +
											tabClick +
											"').click();\n$('" +
											fertIDinput +
											"').val('" +
											fertID +
											"');\n$('" +
											numberInput +
											"').val('" +
											scriptAttribute(row.getName()) +
											"');\ninitiated=true;\n$('" +
											fertIDinput +
											"').change();\n$('" +
											numberInput +
											"').change();\"" : "") +
							" >" + (onclick ? "<u class='hand'>" : "") +
							org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(context.translate(row.getName()))
							+ (onclick ? "</u>" : "") + "</td>\n<td>" +
							(unitFactor ? OutputUtil.numberFormat.format(row.getQuantity()) : OutputUtil.numberFormat.format(row.getQuantity() * row.getUnitFactor()))
							+ "</td>\n" +
							"<td>" +
							(!sasMode ? OutputUtil.numberFormat.format(row.getFirstNutrientAmount()) :
									OutputUtil.numberFormat.format(row
											.getFirstNutrientAmount() *
											context
													.getValue("currentNM_FieldSizeHa")))
							+ "</td>\n" +
							"<td>" + (!sasMode ? OutputUtil.numberFormat.format(row.getSecondNutrientAmount()) : OutputUtil.numberFormat.format(row
									.getSecondNutrientAmount() *
									context.getValue("currentNM_FieldSizeHa")))
							+ "</td>\n" +
							"<td>" + (!sasMode ? OutputUtil.numberFormat.format(row.getThirdNutrientAmount()) : OutputUtil.numberFormat.format(row
									.getThirdNutrientAmount() *
									context.getValue("currentNM_FieldSizeHa")))
							+ "</td>\n" +
							"</tr>";
		}
		return html;
	}

	/**
	 * Fills [vl:1] to [vl:4] of the ferttable.html resource with the heading, the base label, the
	 * unit label and the rows; callers then pass the result through expandMarkup.
	 */
	public String buildFertTableHtml(String scheduled, String
			base, String unit, String
					extra) {

		String[] data =
				{
						scheduled,
						base,
						unit,
						extra };
		return OutputUtil.fillTemplate(data, AppHelper.readTextResource("/obbemex/util/HTML5res/ferttable.html"));
	}

	/**
	 * Expands the markup before filling: expandMarkup keeps [vl:1] as it is, and fillTemplate does
	 * not search inserted text again, so the fertilizer rows are inserted untouched. base and unit
	 * appear twice. As [x:...] they stay literal in lockey, and as [...] they are translated, so
	 * NoBag gives lockey='NoBag' and the translated NoBag as text. Empty rows give no table at
	 * all.
	 */
	public String buildFertTableWrapper(String base, String unit, String
			extra) {
		return extra.equals("") ? "" : OutputUtil
				.fillTemplate(new String[] { extra },
						context.helper.expandMarkup(
								"<table cellpadding=\"0\" class=\"ferttable\">\n" +
										"<tbody><tr>\n" +
										" <td style=\"width:60%;\" rowspan=\"2\" class=\"head\" lockey='source'>[source]</td>\n" +
										" <td style=\"width:10%;\" rowspan=\"2\" class=\"head\" lockey='[x:"
										+ base + "]'>["
										+ base + "]</td>" +
										"\n <td style=\"width:10%;\" class=\"head\" lockey='b_N'>[b_N]</td>" +
										"  <td style=\"width:10%;\" class=\"head\" lockey='b_P'>[b_P]</td>\n" +
										" <td style=\"width:10%;\" class=\"head\" " +
										"lockey='b_K'>[b_K]</td>\n" +
										"</tr>\n<tr>\n" +
										" <td colspan=\"3\" class=\"head\" lockey='[x:"
										+ unit + "]'>--["
										+ unit +
										"]--</td>\n</tr>" +
										"[vl:1]" +
										"</tbody></table><br/>"));
	}

	/**
	 * Without a map argument, the named scheme is copied into a new map; with one, selectedColors
	 * is only the caption. The keys are sorted, so the rows come in alphabetical order, and each
	 * color is shown behind black text, behind white text, and as its value.
	 */
	public String buildColorTableHtml(String selectedColors, HashMap<String, String>... theColors) {
		HashMap<String, String> dcolors = theColors.length == 0 ? new HashMap<String, String>() : theColors[0];
		if (theColors.length == 0) {
			copyColorScheme(selectedColors, dcolors);
		}
		String table = "<table style='display:inline;'>\n"
				+ "<tr><td>" + selectedColors + "</td><td></td><td></td></tr>\n";
		String[] keys = dcolors.keySet().toArray(new String[dcolors.keySet().size()]);
		Arrays.sort(keys);
		for (String color : keys) {
			table += "<tr>\n"
					+ " <td style='background-color:" + dcolors.get(color) + "; color:black;'>" + color + "</td>\n"
					+ " <td style='background-color:" + dcolors.get(color) + "; color:white;'>" + color + "</td>\n"
					+ " <td>" + dcolors.get(color) + "</td></tr>\n";
		}
		table += "</table>";
		return table;
	}

	/**
	 * Fills [vl:1] to [vl:4] of the manuretab.html resource with the heading, base label, rows and
	 * the fourth value.
	 */
	public String buildManureTableHtml(String scheduled, String
			base, String fertsTr, String
					extra) {
		return OutputUtil.fillTemplate(new String[] { scheduled, base, fertsTr, extra },
				AppHelper.readTextResource("/obbemex/util/HTML5res/manuretab.html"));
	}

	/**
	 * Builds a left-aligned block: n as a label span when it is given, and a one-row table of p, k
	 * and labelN only when all three are given. Each label goes through splitLabel, so x:25 shows
	 * as 25 and mk: labels are expanded, while lockey keeps the raw label.
	 */
	public String buildNpkSummaryHtml(String n, String p, String k, String
			labelN) {
		String html = "<div class='left'>";
		// The assignment writes the opening div again instead of appending, so the block opens
		// only once.
		if (n != null) {
			html = "<div class='left'>" + "<span lockey='" + n + "'>" + context.helper.splitLabel(n)[1] + "</span>";
		}
		if (p != null && k != null && labelN != null) {
			html += "<table class=\"clr_darkgreen\">"
					+ "<tbody><tr><td lockey='" + p + "'>" + context.helper.splitLabel(p)[1] + "</td>"
					+ "<td lockey='" + k + "' class=\"greenDiv\" style=\"color:#000000; min-width:30px;\">" + context.helper.splitLabel(k)[1]
					+ "</td><td lockey='" + labelN + "'>" + context.helper.splitLabel(labelN)[1] + "</td></tr>"
					+ "</tbody></table>";

		}
		html += "</div>";
		return html;
	}

	/**
	 * Fills npksummary.html with n, p, k, labelN and outlet as [vl:1] to [vl:5] and expands markup
	 * after filling, so markup that the template forms around an inserted value, or that a value
	 * holds, is expanded as well. The HTML is then JavaScript-escaped for the single-quoted html()
	 * argument.
	 */
	public String buildNpkSummaryScript(String n, String p, String k, String
			labelN, String
					outlet) {
		return "$('" + outlet + "').html('" +
				StringEscapeUtils.escapeJavaScript(context.helper.expandMarkup(OutputUtil.fillTemplate(new String[] { n, p, k, labelN, outlet },
						AppHelper.readTextResource("/obbemex/util/HTML5res/npksummary.html"))))
				+ "');";
	}

	/**
	 * Removes the three elements after outletPrevious and inserts the filled npk_othersummary.html
	 * in their place. The farthest element goes first: removing next() first would shift the later
	 * siblings forward, and the three calls would then remove the first, third and fifth siblings.
	 */
	public String buildOtherNpkSummaryScript(String outletPrevious, String firstNutrientAmount, String secondNutrientAmount, String thirdNutrientAmount,
			String firstN, String firstP, String firstK, String
					firstKey) {
		return "$('" + outletPrevious +
				"').next().next().next().remove();" +
				"$('" + outletPrevious +
				"').next().next().remove();" +
				"$('" + outletPrevious +
				"').next().remove();" +
				"$('" + outletPrevious +
				"').after('" + StringEscapeUtils.escapeJavaScript(context.helper.expandMarkup(
						OutputUtil.fillTemplate(
								new String[] { firstNutrientAmount, secondNutrientAmount, thirdNutrientAmount, firstN, firstP, firstK,
										firstKey}, AppHelper
														.readTextResource("/obbemex/util/HTML5res/npk_othersummary.html"))))
				+ "');";
	}

	/**
	 * readonlyVal is true unless the sas_recommend_in setting is rec_kg. It picks the base label,
	 * NoBag or the sas_amnt setting as markup, and it is passed as unitFactor, so rec_kg shows
	 * quantity times unit factor and any other setting shows the stored quantity. Each source
	 * stage i fills #t4tbl(i+1), with nutrient amounts scaled by field size.
	 */
	public String buildSasRecommendationScript() {
		boolean readonlyVal = !context.getSetting("sas_recommend_in").equals("rec_kg");
		String tStr = "";
		for (int i = 0; i < context.sourceFerts.length; i++) {
			tStr +=
					"$('#t4tbl" + (i + 1) + "').html('" +
							StringEscapeUtils.escapeJavaScript(
									context.helper.expandMarkup(buildFertTableHtml("", readonlyVal ? "NoBag" : "mk_gm:sas_amnt", "kg",
											buildFertRowsSimple(context.sourceFerts[i].getFertilizers(), true, readonlyVal))))
							+
							"');\n";
		}
		return tStr;
	}

	/**
	 * Places the title in [vl:1] of ferttablestitle.html; callers pass markup such as mk:[inorg] -
	 * [NM] and expand it later.
	 */
	public String buildFertTitle(String title) {
		return OutputUtil.fillTemplate(new String[] { title }, AppHelper.readTextResource("/obbemex/util/HTML5res/ferttablestitle.html"));
	}

	/**
	 * Places the title, day and unit in [vl:1] to [vl:3] of daptitle.html.
	 */
	public String buildDapTitle(String title, String day, String unit) {
		return OutputUtil.fillTemplate(new String[] { title, day, unit },
				AppHelper.readTextResource("/obbemex/util/HTML5res/daptitle.html"));
	}

	/**
	 * Builds the previous-crop section: an inorganic table from prevCropFerts and an organic one
	 * from prevCropRates, each with its title and only when its list is non-empty, plus two
	 * summary containers that are always added. Clicks put the name into dd3 or dd4 and open tab
	 * a1 or a2.
	 */
	public String buildPrevCropFertScript(String dd3, String a1,
			String dd4,
			String a2) {

		String html = "";
		if (context.prevCropFerts.length != 0) {
			html +=
					buildFertTitle("mk:[inorg] - [prevcrp]");
			html += buildNoBagFertTable("", buildFertRowsWithClick(context.prevCropFerts, dd3, "", "", a1));
		}
		if (context.prevCropRates.length != 0) {
			html +=
					buildFertTitle("mk:[org] - [prevcrp]");
			html += buildFertTableHtml("", context.isEnabled("organicUnit") ? "NoBagOrg" : "NoBag", "kg/ha",
					buildFertRowsWithClick(context.prevCropRates, dd4, "", "", a2));
		}

		String scripts = "$('#PrevCropFert').html('" +
				StringEscapeUtils.escapeJavaScript(context.helper.expandMarkup(html +
						"<div id='prevCropNPKsum1' class='col-xs-12 col-sm-6 col-md-6 col-lg-6'></div>" +
						"<div id='prevCropNPKsum2' class='col-xs-12 col-sm-6 col-md-6 col-lg-6'></div>"))
				+ "');";
		// These summary scripts come after the html() call that creates #prevCropNPKsum1 and
		// #prevCropNPKsum2, so their targets exist when they are filled.
		scripts = scripts + buildNpkSummaryScript("inorg", "num_propPoint:prevCrop_inorgN",
				"num_propPoint:prevCrop_inorgP", "num_propPoint:prevCrop_inorgK", "#prevCropNPKsum1");
		scripts = scripts + buildNpkSummaryScript("org", "num_propPoint:prevCrop_orgN", "num_propPoint:prevCrop_orgP",
				"num_propPoint:prevCrop_orgK", "#prevCropNPKsum2");
		return scripts;
	}

	/**
	 * Inorganic table with the fixed NoBag base and kg/ha unit.
	 */
	public String buildNoBagFertTable(String scheduled, String
			fertsTr) {
		return buildFertTableHtml(scheduled, "NoBag", "kg/ha", fertsTr);
	}

	/**
	 * With no manure fertilizers the container is emptied and no summary is written. Otherwise the
	 * table gets ssnmManurenpk as its fourth template value, clicks on names feed #t3dd1, and the
	 * NPK summary is written into #ssnmManurenpk right after the table.
	 */
	public String buildSsnmManureTable() {
		if (context.manureFerts.length == 0) {
			return "$('#SSNMmanureTable').html('');";
		}

		return "$('#SSNMmanureTable').html('" +
				StringEscapeUtils
						.escapeJavaScript(context.helper.expandMarkup(buildManureTableHtml("[org] - [SSNM]",
								context.isEnabled("organicUnit") ? "NoBagOrg" : "NoBag",
								buildFertRows(context.manureFerts, "#t3dd1"), "ssnmManurenpk"))) +
				"');" +
				buildNpkSummaryScript("",
						"num_propPoint:ssnm_manureN",
						"num_propPoint:ssnm_manureP",
						"num_propPoint:ssnm_manureK",
						"#ssnmManurenpk");
	}

	/**
	 * Builds the report form of the NM plan. When currentNM_splits is nonzero, each stage with
	 * fertilizers gets a summary block and a table, and then the organic fertilizers get one. Only
	 * stage 0 carries the inorganic heading, so the heading is absent when stage 0 is empty. For
	 * stage index 1 on day 30, the block shows the expanded [nth2] [app], then 30, then [DAP].
	 */
	public String buildFertSummaryHtml() {
		String html = "";
		// The cast drops any fraction, so a value such as 0.5 counts as no splits.
		if ((int) context.getValue("currentNM_splits") != 0) {
			for (int i = 0; i < context.applicationPlan.stages.length; i++) {
				if (context.applicationPlan.stages[i].getFertilizers().length != 0) {
					html +=
							buildNpkSummaryHtml(i == 0 ? "mk:[inorg] - [NM]" : null, "mk:<strong>[nth" + (i + 1) + "] [app]</strong>",
									"x:" + context.applicationPlan.stages[i].day,
									"mk:<strong>[DAP]</strong>");
					html += buildFertTableWrapper(
							"NoBag",
							"kg/ha",
							buildFertRowsRepeat(
									context.applicationPlan.getStages()[i].getFertilizers(),
									false,
									true));
				}
			}
		}
		if (context.applicationPlan.fertilizers.length != 0) {
			html +=
					buildNpkSummaryHtml("mk:[org] - [NM]", null, null, null);
			html +=
					buildFertTableWrapper(
							context.isEnabled("organicUnit") ? "NoBagOrg" : "NoBag",
							"kg/ha",
							buildFertRowsRepeat(context.applicationPlan.getFertilizers(), false, true));
		}
		return html;

	}

	/**
	 * Rebuilds the fertilizer summary table from the fertilizer_summary rows for the type and site
	 * key. Each row shows the translated name and columns 1 to 11. Column 12, or
	 * organicUnitConversion for organic fertilizers when organicUnit is on, is hidden under
	 * KillFertBag. The price comes from column 14, or from 13 when 14 is null. Columns 1 to 12 and
	 * the chosen price must parse as floats, or parseFloat throws.
	 */
	public String buildFertSummaryScript(boolean organic, String tableID) {

		String[][] data = context.registry.queryDefaultAlternate("fertilizer_summary",
				new Object[] { organic ? "Organic" : "Inorganic",
						context.siteSettings.siteKey });
		String rowsHtml = "";
		// row is the table index of each new row, used by its script to put the untranslated name
		// into the tfert attribute of that row's first cell.
		int row = 0;
		for (String[] r : data) {
			String trr = "";
			// Under KillFertBag the price uses noBagFormat, so 1234.56 shows as 1,234.56;
			// otherwise bagFormat shows it as 1,235.
			trr += "<tr>" +
					"   <td><u class='hand'>" + org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(context.translate(r[0])) +
					"</u></td>" +
					"   <td>" + OutputUtil.numberFormat.format(Float.parseFloat(r[1])) + "</td>" +
					"   <td>" + OutputUtil.numberFormat.format(Float.parseFloat(r[2])) + "</td>" +
					"   <td>" + OutputUtil.numberFormat.format(Float.parseFloat(r[3])) + "</td>" +
					"   <td>" + OutputUtil.numberFormat.format(Float.parseFloat(r[4])) + "</td>" +
					"   <td>" + OutputUtil.numberFormat.format(Float.parseFloat(r[5])) + "</td>" +
					"   <td>" + OutputUtil.numberFormat.format(Float.parseFloat(r[6])) + "</td>" +
					"   <td>" + OutputUtil.numberFormat.format(Float.parseFloat(r[7])) + "</td>" +
					"   <td>" + OutputUtil.numberFormat.format(Float.parseFloat(r[8])) + "</td>" +
					"   <td>" + OutputUtil.numberFormat.format(Float.parseFloat(r[9])) + "</td>" +
					"   <td>" + OutputUtil.numberFormat.format(Float.parseFloat(r[10])) + "</td>" +
					"   <td>" + OutputUtil.numberFormat.format(Float.parseFloat(r[11])) + "</td>" +
					"   <td " + (context.isEnabled("KillFertBag") ? "style='display:none;'" : "") + ">" +
					OutputUtil.numberFormat.format(organic && context.isEnabled("organicUnit") ? context.getValue("organicUnitConversion") : Float
							.parseFloat(r[12]))
					+ "</td>" +
					"   <td>"
					+
					(context.isEnabled("KillFertBag") ? OutputUtil.noBagFormat.format(r[14] == null ? Float.parseFloat(r[13])
							: Float.parseFloat(r[14])) : (OutputUtil.bagFormat
							.format(r[14] == null ?
									Float.parseFloat(r[13]) : Float.parseFloat(r[14]))))
					+ "</td></tr>" +
					"<script>" +
					"$('" + tableID + " tr').slice(" + row + "," + (row + 1) + ").find('td:first').attr('tfert','" +
					StringEscapeUtils.escapeJavaScript(r[0]) + "');</script>";

			rowsHtml += trr;
			row++;
		}
		// Removes every row but the last and inserts the new rows before the remaining one; under
		// KillFertBag, four fixed elements are hidden or set to full width.
		return "$('" + tableID + " tr:not(:last-child)').remove();" +
				"$('" + tableID + "').children('tr').before('" + StringEscapeUtils.escapeJavaScript(rowsHtml) + "');" + (context.isEnabled("KillFertBag")
						? "$('#m1t3p16').parent().hide();"
								+ "$('#addfsp12').parent().parent().hide();"
								+
								"$('#m1t3p4').parent().css('width','100%');"
								+
								"$('#addfdd1').parent().parent().parent().css('width','100%');"
						: "");
	}

	/**
	 * Uses OutputUtil.numberFormat for every number.
	 */
	public String buildFertRowsRepeat(Fertilizer[] rows, boolean sasMode, boolean unitFactor) {
		return buildFertRowsFormatted(rows, sasMode, unitFactor, null);
	}

	/**
	 * pattern applies only to the three nutrient cells; the quantity always uses
	 * OutputUtil.numberFormat. A pattern builds a DecimalFormat with the default locale's symbols,
	 * unlike the fixed US symbols of OutputUtil's formats.
	 */
	public String buildFertRowsFormatted(Fertilizer[] rows, boolean sasMode, boolean unitFactor, String pattern) {
		DecimalFormat format;
		if (pattern == null) {
			format = OutputUtil.numberFormat;
		} else {
			format = new DecimalFormat(pattern);
		}
		String html = "";
		for (Fertilizer row : rows) {
			html += "<tr>\n" +
					"<td style='text-align:left; padding:2px;' lockey='" +
					scriptAttribute(row.getName()) +
					"'>" + org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(context.translate(row.getName())) + "</td>\n" +
					"<td>" +
					(unitFactor ? OutputUtil.numberFormat.format(row.getQuantity()) : OutputUtil.numberFormat.format(row.getQuantity() * row.getUnitFactor()))
					+ "</td>\n" +
					"<td>" +
					format.format(!sasMode ? row.getFirstNutrientAmount() :
							row
									.getFirstNutrientAmount() *
									context
											.getValue("currentNM_FieldSizeHa"))
					+ "</td>\n" +
					"<td>" + format.format(!sasMode ? row.getSecondNutrientAmount() : row
							.getSecondNutrientAmount() *
							context.getValue("currentNM_FieldSizeHa"))
					+ "</td>\n" +
					"<td>" + format.format(!sasMode ? row.getThirdNutrientAmount() : row
							.getThirdNutrientAmount() *
							context.getValue("currentNM_FieldSizeHa"))
					+ "</td>\n" +
					"</tr>";
		}
		return html;
	}

	/**
	 * Fills the fixed tables #t4tbl1 to #t4tbl3 from the first three source stages with stored
	 * quantities and field-scaled nutrients, so it needs at least three stages.
	 */
	public String buildNutrientTablesNoBag() {
		return "$('#t4tbl1').html('" +
				StringEscapeUtils
						.escapeJavaScript(
								context.helper
										.expandMarkup(buildFertTableHtml("", "NoBag", "kg",
												buildFertRowsSimple(context.sourceFerts[0].getFertilizers(), true, true)))) +
				"');\n" +
				"$('#t4tbl2').html('" + StringEscapeUtils.escapeJavaScript(context.helper.expandMarkup(
						buildFertTableHtml("", "NoBag", "kg", buildFertRowsSimple(context.sourceFerts[1].getFertilizers(), true, true)))) +
				"');\n" +
				"$('#t4tbl3').html('" + StringEscapeUtils.escapeJavaScript(context.helper.expandMarkup(
						buildFertTableHtml("", "NoBag", "kg", buildFertRowsSimple(context.sourceFerts[2].getFertilizers(), true, true)))) +
				"');\n";
	}

	/**
	 * Same three tables, with the sas_amnt setting as base label and quantity times unit factor.
	 */
	public String buildNutrientTablesAmount() {
		return "$('#t4tbl1').html('" +
				StringEscapeUtils
						.escapeJavaScript(
								context.helper
										.expandMarkup(buildFertTableHtml("", "mk_gm:sas_amnt", "kg",
												buildFertRowsSimple(context.sourceFerts[0].getFertilizers(), true, false)))) +
				"');\n" +
				"$('#t4tbl2').html('" + StringEscapeUtils.escapeJavaScript(context.helper.expandMarkup(
						buildFertTableHtml("", "mk_gm:sas_amnt", "kg", buildFertRowsSimple(context.sourceFerts[1].getFertilizers(), true, false)))) +
				"');\n" +
				"$('#t4tbl3').html('" + StringEscapeUtils.escapeJavaScript(context.helper.expandMarkup(
						buildFertTableHtml("", "mk_gm:sas_amnt", "kg", buildFertRowsSimple(context.sourceFerts[2].getFertilizers(), true, false)))) +
				"');\n";
	}

	/**
	 * Adds the inorganic title once when any stage has fertilizers. Each non-empty stage then gets
	 * a DAP title with its day, and a table whose clicks open #t1a1, put the stage number (index
	 * plus one) into #t1sp5 and the name into #t1dd1. Organic rows click through #t1a2 into
	 * #t1dd2, with an empty id input.
	 */
	public String buildNmFertTableScript() {
		String toRet = "";
		boolean anymore = false;
		for (ApplicationStage stage : context.applicationPlan.stages) {
			if (stage.getFertilizers().length != 0) {
				anymore = true;
				break;
			}
		}

		if (anymore) {
			toRet += buildFertTitle("mk:[inorg] - [NM]");
			for (int i = 0; i < context.applicationPlan.stages.length; i++) {
				if (context.applicationPlan.stages[i].getFertilizers().length == 0) {
					continue;
				}
				String inner = buildDapTitle("mk:[nth" + (i + 1) + "] [app]",
						context.applicationPlan.stages[i].day + "", "DAP");
				toRet += buildNoBagFertTable(inner,
						buildFertRowsWithClick(context.applicationPlan.stages[i].getFertilizers(),
								"#t1dd1", "#t1sp5", (i + 1) + "",
								"#t1a1"));
			}
		}

		if (context.applicationPlan.getFertilizers().length != 0) {
			toRet +=
					buildFertTitle("mk:[org] - [NM]");
			toRet += buildFertTableHtml("", context.isEnabled("organicUnit") ? "NoBagOrg" : "NoBag", "kg/ha",
					buildFertRowsWithClick(context.applicationPlan.getFertilizers(),
							"#t1dd2", "", "", "#t1a2"));
		}

		String rep = "$('#NMfertTable').html('" +
				StringEscapeUtils.escapeJavaScript(context.helper.expandMarkup(toRet)) + "');";
		return rep;
	}

	/**
	 * Binds the previous-crop section to its fixed input and tab ids.
	 */
	public String getPrevCropFertTable() {
		return buildPrevCropFertScript("#prevCropdd3", "#prevCropa1", "#prevCropdd4",
				"#prevCropa2");
	}

	/**
	 * Converts spacing values into chart coordinates: x grows with plant spacing from left, and y
	 * falls from bottom as row spacing grows. With the bounds of getPlantDensitySvg, xScale = 228
	 * / 12 = 19, so a plant spacing of 24 lands at (24 - 18) * 19 + 48 = 162. yScale = 228 / 35,
	 * so a row spacing of 60 lands at about 264 - 15 * 6.51 = 166.3. Context values are cast to
	 * int first, so fractions are dropped.
	 */
	public String buildPlantDensitySvg(float left, float right, float top, float bottom, float rowsMax,
			float rowsMin, float plantsMin, float plantsMax, String svgPath) {
		float[] spacing = { (int) context.getValue("PDcurBetweenRows"), (int) context.getValue("PDcurBetweenPlants"),
				(int) context.getValue("PDrecBetweenRows_"), (int) context.getValue("PDrecBetweenPlants") };
		float xScale = (right - left) / (plantsMax - plantsMin);
		float yScale = (bottom - top) / (rowsMax - rowsMin);
		float curPlants = spacing[1];
		float curRows = spacing[0];
		float recPlants = spacing[3];
		float recRows = spacing[2];
		float curX = (curPlants - plantsMin) * xScale + left;
		float curY = bottom - (curRows - rowsMin) * yScale;
		float recX = xScale * (recPlants - plantsMin) + left;
		float recY = bottom - yScale * (recRows - rowsMin);
		// out-of-range markers are moved off the chart
		if (!((int) context.getValue("PDcurBetweenPlants") >= plantsMin) || !((int) context.getValue("PDcurBetweenPlants") <= plantsMax)
				|| !((int) context.getValue("PDcurBetweenRows") >= rowsMin) || !((int) context.getValue("PDcurBetweenRows") <= rowsMax)
				|| (int) context.getValue("PDcurPlantPerHill") != 1) {
			// The current marker is also moved off the chart when PDcurPlantPerHill is not 1.
			curX = -9001.0F;
		}
		if (!((int) context.getValue("PDrecBetweenPlants") >= plantsMin) || !((int) context.getValue("PDrecBetweenPlants") <= plantsMax)
				|| !((int) context.getValue("PDrecBetweenRows_") >= rowsMin) || !((int) context.getValue("PDrecBetweenRows_") <= rowsMax)) {
			recX = -9001.0F;
		}
		// The coordinates are stored in the context under these keys and read back below; each
		// label sits 12 units to the right of its circle.
		context.putAll("svgCFrmX", Float.valueOf(curX), "svgTFrmX", Float.valueOf(curX + 12.0F), "svgCFrmY",
				Float.valueOf(curY), "svgCRecX", Float.valueOf(recX), "svgTRecX", Float.valueOf(recX + 12.0F),
				"svgCRecY", Float.valueOf(recY));
		String svg = AppHelper.readTextResource(svgPath);
		String current = "<circle id='svgCFrm' cx='" + context.getValue("svgCFrmX") + "' cy='" + context.getValue("svgCFrmY")
				+ "' r='10' stroke='red' stroke-width='3' fill='none'/> <text id='svgTFrm' x='" + context.getValue("svgTFrmX")
				+ "' y='" + context.getValue("svgCFrmY") + "' fill='red' font-weight='900' lockey='lblPDfrm'>"
				+ context.translate("lblPDfrm") + "</text>";
		String recommended = "<circle id='svgCFRec' cx='" + context.getValue("svgCRecX") + "' cy='" + context.getValue("svgCRecY")
				+ "' r='10' stroke='blue' stroke-width='3' fill='none' /> <text id='svgTFRec' x='" + context.getValue("svgTRecX")
				+ "' y='" + context.getValue("svgCRecY") + "' fill='blue' font-weight='900' lockey='lblPDnutx'>"
				+ context.translate("lblPDnutx") + "</text>";
		// Both markers go before every closing svg tag. The current marker comes after the
		// recommended one, so it is painted on top where they overlap.
		return svg.replace("</svg>", recommended + current + "</svg>");
	}

	/**
	 * Draws the same chart from sheet cells without the int cast, so fractional spacings keep
	 * their position.
	 */
	public String buildSheetPlantDensitySvg(float left, float right, float top, float bottom, float rowsMax,
			float rowsMin, float plantsMin, float plantsMax, String svgSource, String curRowsKey,
			String curPlantsKey, String plantsPerHillKey, String recRowsKey, String recPlantsKey, ExcelSim sheet) {
		float[] spacing = { sheet.getFloat(curRowsKey), sheet.getFloat(curPlantsKey), sheet.getFloat(recRowsKey),
				sheet.getFloat(recPlantsKey) };
		float plantsPerHill = sheet.getFloat(plantsPerHillKey);
		float xScale = (right - left) / (plantsMax - plantsMin);
		float yScale = (bottom - top) / (rowsMax - rowsMin);
		float curPlants = spacing[1];
		float curRows = spacing[0];
		float recPlants = spacing[3];
		float recRows = spacing[2];
		float curX = (curPlants - plantsMin) * xScale + left;
		float curY = bottom - (curRows - rowsMin) * yScale;
		float recX = xScale * (recPlants - plantsMin) + left;
		float recY = bottom - yScale * (recRows - rowsMin);
		// out-of-range markers are moved off the chart
		if (!(spacing[1] >= plantsMin) || !(spacing[1] <= plantsMax) || !(spacing[0] >= rowsMin)
				|| !(spacing[0] <= rowsMax) || plantsPerHill != 1.0F) {
			curX = -9001.0F;
		}
		if (!(spacing[3] >= plantsMin) || !(spacing[3] <= plantsMax) || !(spacing[2] >= rowsMin)
				|| !(spacing[2] <= rowsMax)) {
			recX = -9001.0F;
		}
		context.putAll("svgCFrmX", Float.valueOf(curX), "svgTFrmX", Float.valueOf(curX + 12.0F), "svgCFrmY",
				Float.valueOf(curY), "svgCRecX", Float.valueOf(recX), "svgTRecX", Float.valueOf(recX + 12.0F),
				"svgCRecY", Float.valueOf(recY));
		// A svgSource starting with / is a resource path; any other value names a setting whose
		// text is expanded as markup.
		String svg = svgSource.startsWith("/") ? AppHelper.readTextResource(svgSource)
				: context.helper.expandMarkup("[mk_gm:" + svgSource + "]");
		String current = "<circle id='svgCFrm' cx='" + context.getValue("svgCFrmX") + "' cy='" + context.getValue("svgCFrmY")
				+ "' r='10' stroke='red' stroke-width='3' fill='none'/> <text id='svgTFrm' x='" + context.getValue("svgTFrmX")
				+ "' y='" + context.getValue("svgCFrmY") + "' fill='red' font-weight='900' lockey='lblPDfrm'>"
				+ context.translate("lblPDfrm") + "</text>";
		String recommended = "<circle id='svgCFRec' cx='" + context.getValue("svgCRecX") + "' cy='" + context.getValue("svgCRecY")
				+ "' r='10' stroke='blue' stroke-width='3' fill='none' /> <text id='svgTFRec' x='" + context.getValue("svgTRecX")
				+ "' y='" + context.getValue("svgCRecY") + "' fill='blue' font-weight='900' lockey='lblPDnutx'>"
				+ context.translate("lblPDnutx") + "</text>";
		return svg.replace("</svg>", recommended + current + "</svg>");
	}

	/**
	 * Fixed chart bounds for the plantden.svg resource; these are the numbers traced in
	 * buildPlantDensitySvg.
	 */
	public String getPlantDensitySvg() {
		return buildPlantDensitySvg(48.0F, 276.0F, 36.0F, 264.0F, 80.0F, 45.0F, 18.0F, 30.0F, "/plantden.svg");
	}

	/**
	 * Array form of buildFertSummaryScript. The header is {JSON_settingsFertTable, "", "",
	 * tableID, 1 or 0 for KillFertBag}; each row then holds the raw name, the same formatted
	 * numbers and price, and the translated name last.
	 */
	public Object buildFertTableData(boolean organic,
			String tableID) {

		String[][] data = context.registry.queryDefaultAlternate("fertilizer_summary",
				new Object[] { organic ? "Organic" : "Inorganic",
						context.siteSettings.siteKey });
		ArrayList<String[]> toR = new ArrayList<String[]>();
		toR.add(new String[] { "JSON_settingsFertTable", "", "", tableID, context.isEnabled("KillFertBag") ? "1" : "0" });
		for (String[] r : data) {
			toR.add(new String[] {
					r[0],
					OutputUtil.numberFormat.format(Float.parseFloat(r[1])),
					OutputUtil.numberFormat.format(Float.parseFloat(r[2])),
					OutputUtil.numberFormat.format(Float.parseFloat(r[3])),
					OutputUtil.numberFormat.format(Float.parseFloat(r[4])),
					OutputUtil.numberFormat.format(Float.parseFloat(r[5])),
					OutputUtil.numberFormat.format(Float.parseFloat(r[6])),
					OutputUtil.numberFormat.format(Float.parseFloat(r[7])),
					OutputUtil.numberFormat.format(Float.parseFloat(r[8])),
					OutputUtil.numberFormat.format(Float.parseFloat(r[9])),
					OutputUtil.numberFormat.format(Float.parseFloat(r[10])),
					OutputUtil.numberFormat.format(Float.parseFloat(r[11])),
					OutputUtil.numberFormat.format(
							organic && context.isEnabled("organicUnit") ? context.getValue("organicUnitConversion") : Float.parseFloat(r[12])),
					context.isEnabled("KillFertBag") ? OutputUtil.noBagFormat.format(
							r[14] == null ? Float.parseFloat(r[13]) : Float.parseFloat(r[14]))
							: OutputUtil.bagFormat.format(
									r[14] == null ? Float.parseFloat(r[13]) : Float.parseFloat(r[14])),
					context.translate(r[0]) });
		}
		return toR.toArray(new String[toR.size()][]);
	}

}
