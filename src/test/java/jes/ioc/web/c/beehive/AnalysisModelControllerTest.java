/*
 * End-to-end tests of the analysis-model controller under function code AM0001, run after the
 * fill-and-export fixture deploys its data. The tests open the catalog page and the bank, index,
 * date-change and frequency trees. They save a model, find it in the user's tree, query it and
 * delete it, and run sum, average and time-series queries on a JSON config of rows and columns.
 * The export tests read the older binary Excel format back and check cell values, header layout,
 * number formats and embedded pictures. Report cells are named report#row#column, and the tests
 * read them back as JSON keys.
 */
package jes.ioc.web.c.beehive;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import java.io.ByteArrayInputStream;

import jes.WebAppTest;

import org.apache.poi.hssf.usermodel.HSSFPictureData;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Before;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** Analysis models: catalog and trees, define/save/delete, queries, export. */
public class AnalysisModelControllerTest extends WebAppTest {

	/** Banks 1100 and 1200 (rows) by two R01 cells (columns). */
	private static final String CFG = "{\"rows\":[{\"id\":\"1100\",\"rtype\":\"bank\",\"text\":\"a\"},{\"id\":\"1200\",\"rtype\":\"bank\","
			+ "\"text\":\"b\"}],\"cols\":[{\"dataIndex\":\"text\",\"text\":\"机构\"},{\"dataIndex\":\"R01#R1#C2\",\"ctype\":\"index\","
			+ "\"text\":\"年初\"},{\"dataIndex\":\"R01#R3#C2\",\"ctype\":\"index\",\"text\":\"合计\"}]}";

	/**
	 * The signed-in admin session, renewed before each test and attached to every request that am
	 * builds.
	 */
	private MockHttpSession admin;

	@Before
	public void signInAndDeploy() throws Exception {
		admin = signIn("admin");
		// Reuses the deployment of DataFillExportTest; the R01 values that the queries and exports
		// below check come from it.
		DataFillExportTest.deploy(mvc, admin);
	}

	/**
	 * Every request goes out as a GET with function code AM0001, system BEEHIVE and the admin
	 * session; callers add their own parameters.
	 */
	private MockHttpServletRequestBuilder am(String url) {
		return get(url).param("f", "*.AM0001").param("ssId", "BEEHIVE").session(admin);
	}

	@Test
	public void catalogPageAndTrees() throws Exception {
		mvc.perform(am("/analysisModel.do")).andExpect(content().string(containsString("showModel: 'jqzbsjxlgj'")));
		mvc.perform(am("/getBankTree.ajax")).andExpect(content().string(containsString("\"id\":\"lowerLevel\"")));
		mvc.perform(am("/getIndexTree.ajax").param("node", "R01").param("other", "report"))
				.andExpect(content().string(containsString("{\"id\":\"R01#R3#C2\",\"text\":\"资产合计.年初余额\"")));
		mvc.perform(am("/getDateYdTree.ajax")).andExpect(content().string(containsString("{\"id\":\"yd\",\"text\":\"异动\"")));
		// Only the presence of dataIndex entries is checked for the two-month multi-period code.
		mvc.perform(am("/getFreqsByPeriod.ajax").param("extInfo", "multPeriod#M#2"))
				.andExpect(content().string(containsString("\"dataIndex\":")));
	}

	@Test
	public void aSavedModelShowsInTheUsersTreeUntilDeleted() throws Exception {
		mvc.perform(am("/proportionDefine.do")).andExpect(content().string(containsString("beehive/analysis/dateTree")));
		mvc.perform(am("/saveAnalysisModel.ajax").param("modelName", "A8占比").param("modelType", "zb")
				.param("modelRole", "self").param("modelConfig", CFG)).andExpect(content().string(containsString("\"success\":true")));
		// Only success is read from the save reply, so the new model's id is looked up by its name
		// and creator.
		String id = bean(JdbcTemplate.class).queryForObject(
				"select MODEL_ID from beehive_analysis_model where MODEL_NAME='A8占比' and CREATE_USER='admin'", String.class);
		mvc.perform(am("/getAnalysisModelTree.ajax")).andExpect(content().string(containsString("{\"id\":\"" + id + "\"")));
		// Querying the saved model at 2026-06-30 reads R01 R3 C2, formatted with two decimals as
		// 6000.00.
		mvc.perform(am("/proportionQuery.ajax").param("id", id).param("date", "2026-06-30"))
				.andExpect(content().string(containsString("\"R01#R3#C2\":\"6000.00\"")));
		// The delete reply is not checked; the count of zero below is what shows the model is
		// gone.
		mvc.perform(am("/deleteAnalysisModel.ajax").param("modelId", id));
		assertEquals(Integer.valueOf(0), bean(JdbcTemplate.class).queryForObject(
				"select count(*) from beehive_analysis_model where MODEL_ID=?", Integer.class, id));
	}

	/** A department model of another user of admin's department D01 shows in admin's tree. */
	@Test
	public void aDepartmentModelShowsToTheOtherUsersOfTheDepartment() throws Exception {
		JdbcTemplate jdbc = bean(JdbcTemplate.class);
		// Removing any peer user and model left by an earlier run keeps the inserts below from
		// colliding with them.
		jdbc.update("delete from jes_user where USER_ID='a8peer'");
		jdbc.update("delete from beehive_analysis_model where MODEL_ID='A8DEPT'");
		jdbc.update("insert into jes_user (USER_ID, USER_CNAME, INST_ID, DEPART_ID) values ('a8peer', 'a8', '1000', 'D01')");
		// The model is inserted directly with role dept and creator a8peer, so admin does not own
		// it and it can only reach admin's tree through the shared department.
		jdbc.update("insert into beehive_analysis_model (MODEL_ID, MODEL_NAME, MODEL_TYPE, SS_ID, MODEL_CONFIG, CREATE_USER, MODEL_ROLE)"
				+ " values ('A8DEPT', 'A8部门', 'zb', 'BEEHIVE', ?, 'a8peer', 'dept')", CFG);
		mvc.perform(am("/getAnalysisModelTree.ajax")).andExpect(content().string(containsString("{\"id\":\"A8DEPT\"")));
	}

	@Test
	public void queriesByConfigSumOverTheRowsAndSeriesOverTheDates() throws Exception {
		// With queryType sum the reply carries an extra row with id sum, and some row shows R1 C2
		// as 2000.00.
		mvc.perform(am("/advancedQuery.ajax").param("cfg", CFG).param("date", "2026-06-30").param("queryType", "sum"))
				.andExpect(content().string(containsString("\"id\":\"sum\"")))
				.andExpect(content().string(containsString("\"R01#R1#C2\":\"2000.00\"")));
		// Swaps bank 1100 for the lowerLevel node with extInfo SUM01, so the average query runs
		// over a row of lower-level banks.
		String lower = CFG.replace("{\"id\":\"1100\",\"rtype\":\"bank\",\"text\":\"a\"}",
				"{\"id\":\"lowerLevel\",\"rtype\":\"bank\",\"text\":\"下级行\",\"extInfo\":\"SUM01\"}");
		mvc.perform(am("/advancedQuery.ajax").param("cfg", lower).param("date", "2026-06-30").param("queryType", "avg"))
				.andExpect(content().string(containsString("\"id\":\"avg\"")));
		String ts = "{\"cols\":[{\"dataIndex\":\"text\",\"text\":\"日期\"},{\"dataIndex\":\"R01#R2#C2\",\"ctype\":\"index\"}]}";
		// A time series from 2026-05-31 to 2026-06-30 for bank 1000 gives rows whose id is a date;
		// the checked row shows R2 C2 as 5000.00.
		mvc.perform(am("/timeSeriesQuery.ajax").param("cfg", ts).param("date", "2026-05-31").param("endDate", "2026-06-30")
				.param("bank", "1000")).andExpect(content().string(containsString("\"id\":\"2026-06-30\"")))
				.andExpect(content().string(containsString("\"R01#R2#C2\":\"5000.00\"")));
		// The page form of the same query is checked only for its bank series type.
		mvc.perform(am("/timeSeriesQPage.do").param("cfg", ts).param("date", "2026-05-31").param("endDate", "2026-06-30")
				.param("bank", "1000")).andExpect(content().string(containsString("ttype: 'bank'")));
	}

	/** A ledger item without a currency part reads the default currency RMB. */
	@Test
	public void aLedgerItemWithoutCurrencyReadsTheDefaultCurrency() throws Exception {
		JdbcTemplate jdbc = bean(JdbcTemplate.class);
		// Clearing any RMB rows of subject 1001 first makes the single inserted row, 12.5, the
		// only value the query can read.
		jdbc.update("delete from data_km_data where CURR_ID='RMB' and KM='1001'");
		jdbc.update("insert into data_km_data (BANK_ID, DATA_DATE, CURR_ID, KM, JFYE) values ('1100', '2026-06-30', 'RMB', '1001', 12.5)");
		// The km column 1001#M has no currency segment, so a reply of 12.50 can only come from the
		// RMB row inserted above.
		String cfg = "{\"rows\":[{\"id\":\"1100\",\"rtype\":\"bank\",\"text\":\"a\"}],\"cols\":[{\"dataIndex\":\"text\","
				+ "\"text\":\"机构\"},{\"dataIndex\":\"1001#M\",\"ctype\":\"km\",\"text\":\"现金\"}]}";
		mvc.perform(am("/advancedQuery.ajax").param("cfg", cfg).param("date", "2026-06-30"))
				.andExpect(content().string(containsString("\"1001#M\":\"12.50\"")));
	}

	@Test
	public void exportWithTheChartPicturesAboveTheTable() throws Exception {
		// A small SVG, sent twice joined by @ in chartSVG; each copy becomes one picture in the
		// workbook.
		String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"40\" height=\"20\"><rect width=\"9\" height=\"9\"/></svg>";
		byte[] xls = mvc.perform(am("/exportAnalysisModelPic.do").param("cfg", CFG).param("title", "A8").param("date", "2026-06-30")
				.param("precisionNum", "2").param("unitName", "元").param("chartSVG", svg + "@" + svg))
				.andReturn().getResponse().getContentAsByteArray();
		// HSSFWorkbook reads only the older binary Excel format, so this line also shows which
		// format the export writes.
		HSSFWorkbook wb = new HSSFWorkbook(new ByteArrayInputStream(xls));
		assertEquals(2, wb.getAllPictures().size());
		// With the charts placed above the table, the checked bank row sits at row 13: bank 1200,
		// with its R3 C2 value 6000 in column 2.
		assertEquals("[1200]示例银行西城分行", wb.getSheetAt(0).getRow(13).getCell(0).getStringCellValue());
		assertEquals(6000, wb.getSheetAt(0).getRow(13).getCell(2).getNumericCellValue(), 0);
	}

	/** The first sheet of the export of cfg at date (two decimals, in 元), with more parameters as name, value pairs. */
	private Sheet exportSheet(String cfg, String date, String... more) throws Exception {
		MockHttpServletRequestBuilder export = am("/exportAnalysisModel.do").param("cfg", cfg).param("title", "A8")
				.param("date", date).param("precisionNum", "2").param("unitName", "元");
		// more must have an even length: each pair is a name followed by its value.
		for (int i = 0; i < more.length; i += 2) {
			export.param(more[i], more[i + 1]);
		}
		byte[] xls = mvc.perform(export).andReturn().getResponse().getContentAsByteArray();
		// Only the first sheet is handed back to the caller.
		return new HSSFWorkbook(new ByteArrayInputStream(xls)).getSheetAt(0);
	}

	/** A grouped column whose date child spans the two months before the date gives one sub-column a month, with its values. */
	@Test
	public void exportOfAGroupedColumnWithAMultiPeriodDateChild() throws Exception {
		String cfg = "{\"rows\":[{\"id\":\"1200\",\"rtype\":\"bank\",\"text\":\"b\"}],\"cols\":[{\"dataIndex\":\"text\",\"text\":\"机构\"},"
				+ "{\"dataIndex\":\"R01#R3#C2\",\"ctype\":\"index\",\"text\":\"合计\",\"columns\":[{\"dataIndex\":\"multPeriod#M#2\","
				+ "\"ctype\":\"date\",\"extInfo\":\"multPeriod#M#2\",\"text\":\"近两月\"}]}]}";
		// At 2026-07-31 the two-month child expands to 2026-05-31 and 2026-06-30. They head
		// columns 1 and 2 of row 2, and row 3 holds bank 1200's values 1500 and 6000 under them.
		Sheet sheet = exportSheet(cfg, "2026-07-31");
		assertEquals("2026-05-31", sheet.getRow(2).getCell(1).getStringCellValue());
		assertEquals("2026-06-30", sheet.getRow(2).getCell(2).getStringCellValue());
		assertEquals(1500, sheet.getRow(3).getCell(1).getNumericCellValue(), 0);
		assertEquals(6000, sheet.getRow(3).getCell(2).getNumericCellValue(), 0);
	}

	/** A plain column before a grouped one: the group's sub-headers stand under the group, which is merged over them. */
	@Test
	public void exportPutsTheSubHeadersUnderTheirGroup() throws Exception {
		String cfg = "{\"rows\":[{\"id\":\"1200\",\"rtype\":\"bank\",\"text\":\"b\"}],\"cols\":[{\"dataIndex\":\"text\",\"text\":\"机构\"},"
				+ "{\"dataIndex\":\"R01#R1#C2\",\"ctype\":\"index\",\"text\":\"年初\"},{\"dataIndex\":\"R01#R3#C2\",\"ctype\":\"index\","
				+ "\"text\":\"合计\",\"columns\":[{\"dataIndex\":\"2026-05-31\",\"ctype\":\"date\",\"text\":\"上月\"},"
				+ "{\"dataIndex\":\"2026-06-30\",\"ctype\":\"date\",\"text\":\"本月\"}]}]}";
		Sheet sheet = exportSheet(cfg, "2026-06-30");
		assertEquals("上月", sheet.getRow(2).getCell(2).getStringCellValue());
		assertEquals("本月", sheet.getRow(2).getCell(3).getStringCellValue());
		// The first merged region, C2:D2, is the group header in sheet row 2; its two date
		// sub-headers sit one row below it in columns C and D.
		assertEquals("C2:D2", sheet.getMergedRegion(0).formatAsString());
	}

	/** 1000 monthly rows by five values: more numbers than the old format has cell styles, all of them formatted. */
	@Test
	public void exportFormatsEveryNumberOfALargeSheet() throws Exception {
		// The rows here are dates rather than banks, so the bank is passed as an extra parameter.
		String cfg = "{\"rows\":[{\"id\":\"d\",\"rtype\":\"date\",\"text\":\"d\",\"extInfo\":\"multPeriod#M#1000\"}],\"cols\":["
				+ "{\"dataIndex\":\"text\",\"text\":\"日期\"},{\"dataIndex\":\"R01#R1#C1\",\"ctype\":\"index\"},{\"dataIndex\":\"R01#R1#C2\","
				+ "\"ctype\":\"index\"},{\"dataIndex\":\"R01#R2#C1\",\"ctype\":\"index\"},{\"dataIndex\":\"R01#R2#C2\",\"ctype\":\"index\"},"
				+ "{\"dataIndex\":\"R01#R3#C2\",\"ctype\":\"index\"}]}";
		Sheet sheet = exportSheet(cfg, "2026-06-30", "bank", "1000");
		// The cell in column 5 of the last row still carries the two-decimal format 0.00 that
		// precisionNum 2 asks for.
		assertEquals("0.00", sheet.getRow(sheet.getLastRowNum()).getCell(5).getCellStyle().getDataFormatString());
	}

	/** A dynamic model: the change rate of 7700 against 7600 (1.32%) over the threshold 1 marks its cell with the red icon. */
	@Test
	public void dynamicModelGivesTheChangeRateAndExportsItsIcon() throws Exception {
		JdbcTemplate jdbc = bean(JdbcTemplate.class);
		// Old R02 rows and any model of the same name are removed first, so the inserts succeed
		// and the lookup by name finds exactly one row.
		jdbc.update("delete from rd_r02 where BANKID='1110' and RID='R2' and DDATE in ('2025-08-31', '2025-09-30')");
		jdbc.update("delete from beehive_analysis_model where MODEL_NAME='A8变动'");
		jdbc.update("insert into rd_r02 (DDATE, BANKID, RID, C1) values ('2025-08-31', '1110', 'R2', '7600.00'),"
				+ " ('2025-09-30', '1110', 'R2', '7700.00')");
		// The yd column compares 2025-09-30 with 2025-08-31 using op d: (7700 − 7600) / 7600 × 100
		// = 1.3158, which shows as 1.32.
		String cfg = "{\"rows\":[{\"id\":\"R02#R2#C1\",\"rtype\":\"index\",\"text\":\"关注类\"}],\"cols\":[{\"dataIndex\":\"text\","
				+ "\"text\":\"指标\"},{\"dataIndex\":\"2025-08-31\",\"ctype\":\"date\"},{\"dataIndex\":\"2025-09-30\",\"ctype\":\"date\"},"
				+ "{\"dataIndex\":\"yd#2025-09-30#yd#2025-08-31\",\"ctype\":\"yd\",\"v1\":\"2025-09-30\",\"v2\":\"2025-08-31\",\"op\":\"d\"}]}";
		mvc.perform(am("/saveAnalysisModel.ajax").param("modelName", "A8变动").param("modelType", "jq")
				.param("modelRole", "self").param("modelConfig", cfg)).andExpect(content().string(containsString("\"success\":true")));
		String id = jdbc.queryForObject("select MODEL_ID from beehive_analysis_model where MODEL_NAME='A8变动'", String.class);
		mvc.perform(am("/dynamicQuery.ajax").param("id", id).param("date", "2025-09-30").param("bank", "1110"))
				.andExpect(content().string(containsString("\"yd#2025-09-30#yd#2025-08-31\":\"1.32\"")));
		// The parameter named after the yd column sets its threshold to 1; the rate of 1.32 is
		// above it, so the export embeds an icon picture.
		byte[] xls = mvc.perform(am("/exportAnalysisModel.do").param("id", id).param("date", "2025-09-30").param("bank", "1110")
				.param("precisionNum", "2").param("unitName", "元").param("yd#2025-09-30#yd#2025-08-31", "1"))
				.andReturn().getResponse().getContentAsByteArray();
		// Only the first picture is read, and a non-empty data array is all that is checked.
		HSSFPictureData icon = new HSSFWorkbook(new ByteArrayInputStream(xls)).getAllPictures().get(0);
		assertEquals(true, icon.getData().length > 0);
	}
}
