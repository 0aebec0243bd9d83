/*
 * Drives PageBuilder through an anonymous subclass bound to one NeschDataContainer that every test
 * shares, and checks the jQuery scripts, header-plus-rows arrays, HTML tables, CSS and SVG it
 * builds from the container's default database and settings. The tests write settings into that
 * shared container (KillFertBag, plan stages, fertilizer arrays, density values, site id,
 * language). Only the site id, the language and KillFertBag are put back, so the other values stay
 * in place for later tests. fert builds Fertilizer objects for a one-hectare field, and these fill
 * the application plan and the fertilizer arrays.
 */
package obbemex.util;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import app.data.NeschDataContainer;
import obbemex.backend.Fertilizer;

/**
 * The page builders through a caller's subclass on the real container and default database.
 */
public class PageBuildersTest {
	static NeschDataContainer context;
	static PageBuilder r;

	@BeforeClass
	public static void createContainer() {
		context = new NeschDataContainer();
		// An anonymous subclass with no overrides, so every builder method runs as PageBuilder
		// defines it.
		r = new PageBuilder(context) {};
	}

	static Fertilizer fert(String name, float rate) {
		// The field size is set again on each call, so every Fertilizer is created while a 1 ha
		// field is in the container.
		context.put("currentNM_FieldSizeHa", 1f);
		return new Fertilizer(context.unitConverter, context.siteSettings, name, context, rate);
	}

	@Test
	public void fertilizerOptionsFromFertMain() {
		String all = r.buildFertOptionsScript(false, "#inorg", null);
		assertTrue(all, all.contains("'<option value=\"DAP 18-46-0\">Diammonium phosphate (DAP)</option>'"));
		assertTrue(all.contains("value=\"Urea\">Urea<") && all.endsWith("compSetEnabled('#inorg',true);"));
		// With the extra argument 2 the list narrows: MOP and Complex 15-15-15 stay, while Urea
		// and DAP drop out.
		String potash = r.buildFertOptionsScript(false, "#k", null, 2);
		assertTrue(potash.contains("\"MOP\"") && potash.contains("\"Complex 15-15-15\""));
		assertFalse(potash.contains("Urea") || potash.contains("DAP"));
		// When nothing is available, the combo is filled with a single n/a option and then
		// disabled.
		assertEquals("$('#org').html('<option value=\"n/a\">No organic fertilizer is available for this site.</option>');\n"
				+ "compSetEnabled('#org',false);", r.buildFertOptionsScriptDefaultMessage(true, "#org", 3));

		// In the array form, row 0 holds the callback name, an empty field, the enabling script
		// and a flag, and row 1 holds the target selector. Each later row is a label/value pair,
		// so six rows mean four options.
		String[][] options = (String[][]) r.buildFertOptionsArray(false, "#inorg", null);
		assertArrayEquals(new String[] { "JSON_fillComboBox", "", "compSetEnabled('#inorg',true);", "0" }, options[0]);
		assertArrayEquals(new String[] { "#inorg" }, options[1]);
		assertArrayEquals(new String[] { "Complex fertilizer 15-15-15", "Complex 15-15-15" }, options[2]);
		assertEquals(6, options.length);
		String[][] none = (String[][]) r.buildFertOptionsArrayDefaultMessage(true, "#org", 3);
		assertEquals("compSetEnabled('#org',false);", none[0][2]);
		assertArrayEquals(new String[] { "No organic fertilizer is available for this site.", "n/a" }, none[2]);

		String organic = r.buildFertilizerOptionsScript(true, "#o");
		assertTrue(organic.contains("value=\"Cattle manure\">Cattle manure<") && organic.contains("\"Chicken manure\""));
		assertFalse(organic.contains("Urea"));
		assertEquals(4, ((String[][]) r.buildFertilizerComboData(false, "#c")).length - 2);
	}

	@Test
	public void fertilizerDataAndSummaryRows() {
		// Row 1 holds eleven nutrient values (DAP has 18 and 46 in the first two), then 50, 165
		// and a flag. Index 12 depends on the site, since PH-ISA gives Urea 1350.0 below. The flag
		// is false for Sawdust, whose script also disables #fertPrice.
		String[][] dap = (String[][]) r.getFertDataJson("DAP 18-46-0");
		assertArrayEquals(new String[] { "18.0", "46.0", "0.0", "0.0", "0.0", "0.0", "0.0", "0.0", "0.0", "0.0", "0.0",
				"50.0", "165.0", "true" }, dap[1]);
		assertEquals("false", ((String[][]) r.getFertDataJson("Sawdust"))[1][13]);
		String script = r.loadFertDataScript("Urea");
		assertTrue(script, script.contains("var fertData = ['46.0', '0.0', '0.0',"));
		assertTrue(script.contains("$('#fertPrice').val('110.0');") && script.contains("compSetEnabled('#fertPrice', true);"));
		// siteId is changed on the shared settings object and restored from the country setting in
		// finally, so a failed assertion does not leave the other tests on PH-ISA.
		context.siteSettings.siteId = "PH-ISA";
		try {
			assertEquals("1350.0", ((String[][]) r.getFertDataJson("Urea"))[1][12]);
		} finally {
			context.siteSettings.siteId = context.getSetting("country");
		}
		assertTrue(r.loadFertDataScript("Sawdust").contains("compSetEnabled('#fertPrice', false);"));

		// With KillFertBag true, Urea's row has whole numbers and a price of 110.00. The flag is
		// cleared again before the organic table, whose column 12 reads 1,000 with a thousands
		// separator.
		context.put("KillFertBag", true);
		String[][] table = (String[][]) r.buildFertTableData(false, "#ft");
		assertArrayEquals(new String[] { "JSON_settingsFertTable", "", "", "#ft", "1" }, table[0]);
		assertArrayEquals(new String[] { "Urea", "46", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "50", "110.00",
				"Urea" }, table[4]);
		context.put("KillFertBag", false);
		assertEquals("1,000", ((String[][]) r.buildFertTableData(true, "#ft"))[1][12]);
		assertTrue(r.buildFertSummaryScript(true, "#st").contains("Cattle manure"));
	}

	@Test
	public void fertilizerTablesOfThePlanStages() {
		// reset empties the plan, so only the three fertilizers added here show up: Urea in stage
		// 0, DAP in stage 1 and chicken manure as organic.
		context.applicationPlan.reset();
		context.applicationPlan.addFertilizerToStage(0, fert("Urea", 100));
		context.applicationPlan.addFertilizerToStage(1, fert("DAP 18-46-0", 50));
		context.applicationPlan.addFertilizer(fert("Chicken manure", 2000));
		String nm = r.buildNmFertTableScript();
		assertTrue(nm, nm.startsWith("$('#NMfertTable').html('"));
		for (String s : new String[] { "Inorganic fertilizer - Current nutrient management", "First application application",
				"Second application application", "Days after planting", ">25<", ">46<", "Organic fertilizer - Current",
				">Chicken manure<", ">32<", "Diammonium phosphate (DAP)" }) {
			assertTrue(s, nm.contains(s));
		}
		// Only the two filled stages may appear, and no square bracket may remain, so every
		// bracketed label must have been resolved.
		assertFalse(nm.contains("Third application") || nm.contains("["));

		// currentNM_splits is set to 2 to match the two stages filled above.
		context.put("currentNM_splits", 2f);
		String summary = r.buildFertSummaryHtml();
		assertTrue(summary, summary.contains(">Inorganic fertilizer - Current nutrient management</span>"));
		assertTrue(summary.contains("<strong>Days after planting</strong>") && summary.contains(">25</td>"));
		assertTrue(summary.contains("lockey='b_N'>N</td>") && summary.contains("--kg/ha--"));
		assertFalse(summary.contains("[vl:") || summary.contains("[b_"));

		// Only slot 0 of sourceFerts gets a fertilizer, yet the script has one line per slot, so
		// its line count must equal the array length.
		context.sourceFerts[0].setFertilizers(new Fertilizer[] { fert("Urea", 100) });
		context.put("sas_recommend_in", "rec_kg");
		context.put("sas_amnt", "[x:Amount] ([kg])");
		String sas = r.buildSasRecommendationScript();
		assertTrue(sas, sas.contains("$('#t4tbl1').html('") && sas.contains("Amount (kg)") && sas.contains(">46<"));
		assertEquals(context.sourceFerts.length, sas.split("\n").length);
		assertTrue(r.buildNutrientTablesNoBag().contains("Urea"));
		assertEquals("Urea", r.getStage1Names());

		context.manureFerts = new Fertilizer[] { fert("Chicken manure", 2000) };
		context.put("ssnm_manureN", 12.5f);
		String manure = r.buildSsnmManureTable();
		assertTrue(manure, manure.contains("Organic fertilizer - Site-specific nutrient management"));
		// The id appears with backslash-escaped quotes because the HTML is embedded in a
		// JavaScript string.
		assertTrue(manure.contains("id=\\\"ssnmManurenpk\\\"") && manure.contains("$('#ssnmManurenpk').html(")
				&& manure.contains("12.5"));
		// With an empty manure array, the builder writes an empty #SSNMmanureTable.
		context.manureFerts = new Fertilizer[0];
		assertEquals("$('#SSNMmanureTable').html('');", r.buildSsnmManureTable());

		// Only inorganic previous-crop fertilizers are given, so the organic previous-crop heading
		// must be absent.
		context.prevCropFerts = new Fertilizer[] { fert("MOP", 50) };
		context.prevCropRates = new Fertilizer[0];
		String prev = r.getPrevCropFertTable();
		assertTrue(prev, prev.contains("Inorganic fertilizer - Previous crop") && prev.contains("Muriate of potash"));
		assertFalse(prev.contains("Organic fertilizer - Previous crop"));
	}

	@Test
	public void npkSummariesWithTranslatedLabels() {
		// Each value argument has a prefix and a colon: num_propPoint: reads a container number
		// and formats it (1234.5 → 1,234.5, 0 → 0), while x: gives literal text, whose slash is
		// escaped as \/ in the script.
		context.put("prevCrop_inorgN", 1234.5f);
		context.put("prevCrop_inorgP", 0f);
		String npk = r.buildNpkSummaryScript("inorg", "num_propPoint:prevCrop_inorgN", "num_propPoint:prevCrop_inorgP",
				"x:n/a", "#sum");
		assertTrue(npk, npk.startsWith("$('#sum').html('") && npk.contains(">Inorganic fertilizer<"));
		assertTrue(npk.contains(">1,234.5<") && npk.contains(">0<") && npk.contains(">n\\/a<") && npk.contains("O<sub>5"));
		String other = r.buildOtherNpkSummaryScript("#prev", "num_propPoint:prevCrop_inorgN", "3", "x:4", "b_N", "b_P",
				"b_K", "org");
		assertTrue(other, other.contains("$('#prev').after('") && other.contains(">Organic fertilizer<")
				&& other.contains(">1,234.5<") && other.contains("K<sub>2"));

		// splitLabel separates the prefix from the text and replaces bracketed keys such as
		// [inorg] and [NM] with phrases in the loaded language.
		String[] label = context.helper.splitLabel("mk:[inorg] - [NM]");
		assertArrayEquals(new String[] { "mk", "Inorganic fertilizer - Current nutrient management" }, label);
		assertArrayEquals(new String[] { "x", "25" }, context.helper.splitLabel("x:25"));
		// Loading Chinese changes the labels of later builds; English is loaded back in finally
		// because the container is shared.
		context.localization.loadLanguage("Chinese");
		try {
			String html = r.buildNpkSummaryHtml("mk:[inorg] - [NM]", "mk:<strong>[nth1]</strong>", "x:0", "DAP");
			assertTrue(html, html.contains(">无机肥 - 当前养分管理</span>") && html.contains("<strong>第一次施肥</strong>")
					&& html.contains(">播后天数</td>"));
		} finally {
			context.localization.loadLanguage("English");
		}
	}

	@Test
	public void styleSheetInEachColourScheme() {
		// Every listed colour key's value must appear in each scheme's stylesheet, and every value
		// of the scheme must appear as a cell of its colour table.
		for (String scheme : new String[] { "wheat", "maize" }) {
			r.useColorScheme(scheme);
			String css = r.getStyleSheet();
			for (String color : new String[] { "clr_border", "clr_lighter", "clr_darkest", "clr_light", "clr_profan",
					"clr_stngsfert", "clr_wht" }) {
				assertTrue(scheme + color, css.contains(r.getColor(scheme, color)));
			}
			// No colour lookup may come out as the text null.
			assertFalse(css.contains("null"));
			String table = r.buildColorTableHtml(scheme);
			for (String value : r.schemes.get(scheme).values()) {
				assertTrue(table.contains("<td>" + value + "</td>"));
			}
		}
		// maize, the last scheme set in the loop, is still in use for this check.
		assertTrue(r.getStyleSheet().contains("#4F81BD") && !r.getStyleSheet().contains("#77923C"));
	}

	@Test
	public void plantDensityChartMarkers() {
		// A farmer spacing of 60 × 24 cm with one plant per hill and a recommended 70 × 20 cm put
		// the markers at cx 162.0 and 86.0 inside the 228-pixel square drawn at 48,36.
		context.putAll("PDcurBetweenRows", 60f, "PDcurBetweenPlants", 24f, "PDcurPlantPerHill", 1f,
				"PDrecBetweenRows_", 70f, "PDrecBetweenPlants", 20f);
		String svg = r.getPlantDensitySvg();
		assertTrue(svg, svg.startsWith("<svg") && svg.trim().endsWith("</svg>"));
		assertTrue(svg.contains("<rect x=\"48\" y=\"36\" width=\"228\" height=\"228\""));
		assertTrue(svg.contains("<circle id='svgCFrm' cx='162.0'") && svg.contains("<text id='svgTFrm' x='174.0'"));
		assertTrue(svg.contains("<circle id='svgCFRec' cx='86.0' cy='101.14"));
		assertTrue(svg.contains(">Farmer's plant density</text>") && svg.contains(">Recommended plant density</text>"));

		// With farmer plant spacing 35 and recommended rows 90, both markers get cx -9001.0;
		// below, two plants per hill at the old spacing do the same for the farmer marker alone.
		context.put("PDcurBetweenPlants", 35f);
		context.put("PDrecBetweenRows_", 90f);
		svg = r.getPlantDensitySvg();
		assertTrue(svg.contains("cx='-9001.0'") && !svg.contains("cx='162.0'") && !svg.contains("cx='86.0'"));
		context.putAll("PDcurBetweenPlants", 24f, "PDcurPlantPerHill", 2f, "PDrecBetweenRows_", 70f);
		svg = r.getPlantDensitySvg();
		assertTrue(svg.contains("<circle id='svgCFrm' cx='-9001.0'") && svg.contains("cx='86.0'"));
	}
}
