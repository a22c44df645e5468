/*
 * Tests the page import form by building zip uploads in a temporary directory, replaying upload,
 * remove, click and callback events through the host driver, and then reading the printed lines
 * and the store. Every run starts from app A1 of developer dev1 with page F1 in unit U0, and the
 * form's params target unit U1. Successful imports return the page, app and old and new unit ids,
 * rebuild the runtime form and log metadata rows; refused uploads return a tip or an error and
 * save nothing. One test instead opens the import form from the page list and checks the list's
 * callback.
 */
package kd.bos.devportal.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;

import kd.bos.host.Driver;
import kd.bos.host.Store;

class BizImportPagePluginTest {
	/**
	 * Page file template whose only placeholder is the developer id; it holds a single closing
	 * brace, which the extension test relies on.
	 */
	private static final String PAGE = "{\"id\":\"F1\",\"number\":\"dev1_page\",\"name\":\"Page\",\"isv\":\"%s\"}";
	private static final String NAME = "{\"id\":\"F1\",\"number\":\"dev1_page\",\"lang\":\"%s\",\"name\":\"%s\"}";

	/**
	 * JUnit supplies a fresh directory for each test and removes it afterwards, so uploads never
	 * leak between tests.
	 */
	@TempDir
	Path dir;

	/** A zip of the entries, given as name, content, name, content, ... */
	private String zip(String... entries) throws IOException {
		Path file = Files.createTempFile(dir, "upload", ".zip");
		try (OutputStream out = Files.newOutputStream(file); ZipOutputStream zip = new ZipOutputStream(out)) {
			for (int i = 0; i < entries.length; i += 2) {
				zip.putNextEntry(new ZipEntry(entries[i]));
				zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		// Backslashes become forward slashes so the path can sit inside a JSON string without
		// being read as escapes.
		return file.toString().replace('\\', '/');
	}

	private String page(String isv) throws IOException {
		// The page file plus two per-language name files, and a readme the import must skip.
		return zip("dev1_page.dym", String.format(PAGE, isv), "readme.txt", "-", "dev1_page.zh_CN.dymx", String.format(NAME, "zh_CN", "页面"),
				"dev1_page.en_US.dymx", String.format(NAME, "en_US", "Page en"));
	}

	private static String upload(String name, String path) {
		return "{ upload: [ { name: '" + name + "', url: '" + path + "' } ] }";
	}

	private static List<String> run(String events) {
		// The unit relation row puts F1 in U0, which the import reports as oldunitid.
		return Driver.run(JSON.parseObject("{ form: 'kd.bos.devportal.plugin.BizImportPagePlugin',"
				+ " context: { userId: 1, isv: 'dev1' }, params: { bizappid: 'A1', bizunitid: 'U1' },"
				+ " data: { bos_devportal_bizapp: [ { id: 'A1', number: 'dev1_app', isv: 'dev1' } ], bos_formmeta: [ { id: 'F1', number: 'dev1_page' } ],"
				+ "   bos_devportal_unitrelform: [ { form: 'F1', bizapp: 'A1', bizunit: 'U0' } ] },"
				+ " metadata: { apps: [ { id: 'A1', appFunctionPackets: [ { id: 'U1', name: 'Unit one' }, { id: 'U2', name: 'Unit two' } ] } ] },"
				+ " events: " + events + " }"));
	}

	@Test
	void importDeploysEachPageFileOfTheZipIntoTheUnitAndLogsIt() throws IOException {
		List<String> out = run("[ " + upload("page.zip", page("dev1")) + ", { click: 'importbizpage' } ]");
		// The return data carries the old unit U0 and the target unit U1 given in the params.
		assertTrue(out.containsAll(List.of("[returnData] {\"bizpageid\":\"F1\",\"bizpagenumber\":\"dev1_page\",\"SUCCESS\":\"导入成功。\","
				+ "\"bizappid\":\"A1\",\"oldunitid\":\"U0\",\"bizunitid\":\"U1\"}", "[close] ", "[runtime rebuilt] F1")), out::toString);
		assertEquals("页面", Store.form("F1").getJSONObject("name").getString("zh_CN"));
		// The stored name merges both language files into one map.
		assertEquals(List.of(Map.of("zh_CN", "页面", "en_US", "Page en")), Store.rows("bos_formmeta").stream().map(row -> row.get("name")).toList());
		assertEquals("U1", Store.form("F1").getString("bizunitid"));
		// Three metadata log rows are written for F1 by one import.
		assertEquals(3, Store.rows("bos_metadata_log").stream().filter(row -> "F1".equals(row.getString("formid"))
				&& "dev1_page".equals(row.getString("number"))).count());

		// an extension page (dev type 2) rebuilds its master form
		String extension = zip("dev1_page.dym", String.format(PAGE, "dev1").replace("}", ",\"devType\":\"2\",\"masterId\":\"F1\"}").replace("F1\",\"n", "F2\",\"n"));
		out = run("[ " + upload("page.zip", page("dev1")) + ", " + upload("ext.zip", extension) + ", { click: 'importbizpage' } ]");
		// The plain page and the extension both rebuild F1, the extension through its master.
		assertEquals(List.of("[runtime rebuilt] F1", "[runtime rebuilt] F1"), out.stream().filter(line -> line.startsWith("[runtime")).toList());
		assertTrue(out.stream().anyMatch(line -> line.contains("\"bizpageid\":\"F2\"")), out::toString);
	}

	@Test
	void thePageListIsCalledBackOnceAfterTheImportWithTheLastPage() throws IOException {
		// Renames the page to F7 and dev1_refund and marks it as a bill form.
		String refund = zip("dev1_refund.dym", String.format(PAGE, "dev1").replace("F1", "F7").replace("dev1_page", "dev1_refund")
				.replace("}", ",\"modelType\":\"BillFormModel\"}"));
		List<String> out = BizPageListPluginTest.run(BizPageListPluginTest.BASE, "{ events: [ "
				+ BizPageListPluginTest.click("importpage", "appid: 'A1', bizappid: 'A1', selectedunitid: 'U1'") + ", { upload: [ { name: 'receipt.zip', url: 'examples/bizimportpage.zip' },"
				+ " { name: 'refund.zip', url: '" + refund + "' } ], page: 'bos_devp_importpage#1' },"
				+ " { click: 'importbizpage', page: 'bos_devp_importpage#1' } ] }");
		// Two zips are imported but the list is told to locate only once, with the last page F7.
		assertEquals(List.of("[action] INIT_LOCATEDTARGET F7"), out.stream().filter(line -> line.contains("INIT_LOCATEDTARGET")).toList(), out::toString);
		assertEquals(List.of("F1", "F7"), Store.rows("bos_devportal_unitrelform").stream().map(row -> row.getString("form")).toList());
	}

	@Test
	void uploadKeepsOneFilePerNameAndRemoveDropsIt() throws IOException {
		String app = zip("kdpkgs.xml", "<app/>");
		// The second upload under the same name replaces the app package, so the page zip is what
		// gets imported.
		List<String> out = run("[ " + upload("a.zip", app) + ", " + upload("a.zip", page("dev1")) + ", { click: 'importbizpage' } ]");
		assertTrue(out.stream().anyMatch(line -> line.contains("\"SUCCESS\":\"导入成功。\"")), out::toString);

		out = run("[ " + upload("a.zip", app) + ", { remove: [ { name: 'a.zip' } ] }, { click: 'importbizpage' } ]");
		assertTrue(out.contains("[tip] 请先上传需要安装的部署包。"), out::toString);

		// A null upload list is reported as a failed file upload.
		out = run("[ { upload: null } ]");
		assertTrue(out.contains("[error] 文件上传失败，请确认文件服务器zk配置是否正确。"), out::toString);
	}

	@Test
	void theUnitPickedInThePickerIsTheOneImportedInto() throws IOException {
		// Picking U2 in the unit picker overrides the U1 param for the import.
		List<String> out = run("[ { click: 'importposition' }, { closedCallBack: 'chooseunitcallback', returnData: { id: 'U2', name: 'Unit two' } }, "
				+ upload("page.zip", page("dev1")) + ", { click: 'importbizpage' } ]");
		assertTrue(out.contains("[showForm] bos_devp_chosebizunit \"选择功能分组\" Modal as bos_devp_chosebizunit#1 callback chooseunitcallback"
				+ " {\"bizappid\":\"A1\",\"thisunitid\":\"U1\"}"), out::toString);
		assertTrue(out.contains("[model] {\"importposition\":\"Unit two\",\"bizunitid\":\"U2\"}"), out::toString);
		assertEquals("U2", Store.form("F1").getString("bizunitid"));
		// The relation row is moved rather than added: one row now places F1 in U2.
		assertEquals(List.of("F1 A1 U2"), Store.rows("bos_devportal_unitrelform").stream()
				.map(row -> String.join(" ", row.getString("form"), row.getString("bizapp"), row.getString("bizunit"))).toList());
	}

	@Test
	void appPackagesUnreadableZipsAndForeignPagesAreRefusedAndNothingIsKept() throws IOException {
		// A zip holding an app package is refused, and an empty zip yields no import information.
		List<String> out = run("[ " + upload("a.zip", zip("dm_app.zip", "-")) + ", { click: 'importbizpage' } ]");
		assertTrue(out.contains("[tip] 请勿安装应用。"), out::toString);
		out = run("[ " + upload("a.zip", zip()) + ", { click: 'importbizpage' } ]");
		assertTrue(out.contains("[error] 导入信息获取失败。"), out::toString);

		out = run("[ " + upload("a.zip", page("other")) + ", { click: 'importbizpage' } ]");
		assertTrue(out.stream().anyMatch(line -> line.startsWith("[returnData] ") && line.contains("\"ERROR\":\"表单\\\"dev1_page\\\"导入失败。原因为："
				+ "当前导入页面\\\"dev1_page\\\"的开发商标识为\\\"other\\\"，与当前应用的开发商标识\\\"dev1\\\"不一致，无法导入。\"")), out::toString);
		// A page from another developer is rejected with the reason in the return data, and
		// nothing is saved or rebuilt.
		assertFalse(out.stream().anyMatch(line -> line.startsWith("[saved]") || line.startsWith("[runtime rebuilt]") || line.contains("SUCCESS")),
				out::toString);

		// A page file with broken JSON is reported as a wrong page file.
		out = run("[ " + upload("a.zip", zip("dev1_page.dym", "{\"id\":")) + ", { click: 'importbizpage' } ]");
		assertTrue(out.stream().anyMatch(line -> line.contains("\"ERROR\":\"请上传正确的页面文件。\"")), out::toString);
	}
}
