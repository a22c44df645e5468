/*
 * Drives the SearchListPlugin form through the host Driver with a fixed scenario of clouds, apps,
 * pages, unit links, scripts and permissions, then checks the lines the Driver records. Each test
 * calls run with a search text and a JSON array of events. run splices both into one scenario
 * string by plain concatenation, so they must be valid JSON fragments. The first output line
 * carries the REFRESHSEARCHLIST payload; later lines show opened forms, actions and refusals in
 * event order.
 */
package kd.bos.devportal.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Driver;

class SearchListPluginTest {
	/**
	 * In the scenario, app A1 belongs to dev1 in cloud C1, and app A2 belongs to dev2 in cloud C9,
	 * which has no bizcloud row. Page F4 has no unit link. Only user 2 has a git permission row on
	 * A2, while the context user is 1.
	 */
	private static List<String> run(String search, String events) {
		return Driver.run(JSON.parseObject("{ form: 'kd.bos.devportal.plugin.SearchListPlugin',"
				+ " context: { userId: 1, isv: 'dev1' }, params: { searchtext: '" + search + "' },"
				+ " data: { bos_devportal_bizcloud: [ { id: 'C1', name: 'Cloud', description: '' } ],"
				+ "   bos_devportal_bizapp: [ { id: 'A1', number: 'dev1_order', name: 'Orders', bizcloud: 'C1', isv: 'dev1', description: '' },"
				+ "     { id: 'A2', number: 'dev1_stock', name: 'Stock', bizcloud: 'C9', isv: 'dev2' } ],"
				+ "   bos_formmeta: [ { id: 'F1', number: 'dev1_order_bill', name: 'Order bill', modeltype: 'BillFormModel', type: '0', basedatafield: 'F1' },"
				+ "     { id: 'F2', number: 'dev1_order_prt', name: '', modeltype: 'PrintModel', type: '0', basedatafield: 'F1' },"
				+ "     { id: 'F3', number: 'dev1_order_lay', name: 'Layout', modeltype: 'BillFormModel', type: '0', basedatafield: 'F1' },"
				+ "     { id: 'F4', number: 'dev1_order_loose', name: 'Loose', modeltype: 'BillFormModel', basedatafield: 'F4' } ],"
				+ "   bos_devportal_unitrelform: [ { form: 'F1', bizapp: 'A1', bizunit: 'U1' }, { form: 'F2', bizapp: 'A1', bizunit: 'U1' },"
				+ "     { form: 'F3', bizapp: 'A1', bizunit: 'U1' } ],"
				+ "   ide_pluginscript: [ { id: 'S1', txt_scriptnumber: 'dev1_order_js', txt_scriptname: 'Script', bizunitid: 'U1', bizappid: 'A1' } ],"
				+ "   bos_devp_gitpermission: [ { resourceid: 'A2', user: 2 } ],"
				+ "   perm_userperm: [ { userid: 1, entitynum: 'bos_devportal_bizpagelist', permitemid: '4715a0df000000ac' } ] },"
				+ " metadata: { apps: [ { id: 'A1', number: 'dev1_order', name: 'Orders', isv: 'dev1', bizCloudID: 'C1', devType: '0',"
				+ "     appFunctionPackets: [ { id: 'U1', name: 'Unit one' } ] },"
				+ "   { id: 'A2', number: 'dev1_stock', isv: 'dev2', bizCloudID: 'C9', appFunctionPackets: [] } ],"
				+ "   forms: [ { id: 'F2', number: 'dev1_order_prt', name: 'Order print', modelType: 'PrintModel' } ] },"
				+ " events: " + events + " }"));
	}

	@Test
	void searchSendsTheAppsPagesAndScriptsThatMatch() {
		List<String> out = run("order", "[]");
		// The refresh action is expected as the first line; its prefix is cut off by length so
		// that the rest parses as a JSON object.
		JSONObject data = JSON.parseObject(out.get(0).substring("[action] REFRESHSEARCHLIST ".length()));
		assertEquals("order", data.getString("value"));
		// A2 ('dev1_stock', 'Stock') does not contain 'order', so A1 is the only app item
		// expected.
		assertEquals("[\"A1\"]", JSON.toJSONString(data.getJSONArray("appitems").stream().map(item -> ((JSONObject) item).get("id")).toList()));
		assertEquals("[\"S1\"]", JSON.toJSONString(data.getJSONArray("scriptitems").stream().map(item -> ((JSONObject) item).get("id")).toList()));
		// pages linked to a unit only, by stored name; a blank name comes from the metadata; a layout page is a PCLayout
		assertEquals("[\"F2 Order print PrintModel\",\"F3 Layout PCLayout\",\"F1 Order bill BillFormModel\"]",
				JSON.toJSONString(data.getJSONArray("pageitems").stream().map(item -> ((JSONObject) item).getString("bizpageid") + " "
						+ ((JSONObject) item).getString("name") + " " + ((JSONObject) item).getString("modeltype")).toList()));
		// The app name matches the stored app row, while 'Unit one' exists only in the metadata's
		// appFunctionPackets entry for U1.
		assertEquals("Orders Unit one", data.getJSONArray("scriptitems").getJSONObject(0).getString("bizappname") + " "
				+ data.getJSONArray("scriptitems").getJSONObject(0).getString("bizunitname"));
	}

	@Test
	void itemClicksOpenTheDesignerTheAppThePageTheScriptAndKde() {
		String unit = "bizappid: 'A1', bizunitid: 'U1'";
		// Each event is one click on a search result; the itemKey objects carry the app, unit and
		// page or script ids that the click handler reads.
		List<String> out = run("order", "[ { itemClick: 'gotopagedesigner', itemKey: { id: 'F1' } },"
				+ " { itemClick: 'goto_bizapp', itemKey: { bizappid: 'A1' } }, { itemClick: 'goto_bizpage', itemKey: { " + unit + ", bizpageid: 'F1' } },"
				+ " { itemClick: 'gotoscriptpos', itemKey: { " + unit + ", bizpageid: 'S1' } }, { itemClick: 'gotokde', itemKey: { " + unit + ", id: 'S1' } } ]");
		assertTrue(out.containsAll(List.of("[showForm] ide_formdesigner \"null\" NewWindow as ide_formdesigner#1 {\"id\":\"F1\",\"number\":\"dev1_order_bill\",\"bizappid\":\"A1\"}",
				"parent [control] tabap.activeTab(\"tabpageap1\")", "[action] INIT_LOCATEDTARGET F1", "[action] CHANGE_DATASOURCETYPE {\"type\":\"script\"}",
				"[showForm] bos_devp_kde \"null\" NewWindow as bos_devp_kde#3 {\"bizappid\":\"A1\",\"bizcloudid\":\"C1\",\"bizscriptid\":\"S1\"}")), out::toString);
		// The RESET_APPPAGE payload is checked only by its start and end, so fields between them
		// can change without failing this assertion.
		assertTrue(out.stream().anyMatch(line -> line.startsWith("[action] RESET_APPPAGE {\"bizappid\":\"A1\"") && line.endsWith("\"bizcloudname\":\"Cloud\"}")), out::toString);
		// The goto_bizpage click opens the page list titled with the app name in the parent's tab
		// container, with the guide turned off.
		assertTrue(out.stream().anyMatch(line -> line.startsWith("parent [showForm] BOS_DEVPORTAL_BIZPAGELIST \"Orders\" NewTabPage in tabap")
				&& line.contains("\"isneedguide\":false")), out::toString);
	}

	@Test
	void clicksWithoutPermissionUnitCloudOrArgumentAreRefused() {
		// The events in order: A2 without permission for user 1; unit U9, which A1 does not have;
		// no unit id; A2 again via goto_bizapp, whose cloud C9 is missing; an empty itemKey; and
		// an empty itemClick.
		List<String> out = run("", "[ { itemClick: 'gotokde', itemKey: { bizappid: 'A2', bizunitid: 'U1' } },"
				+ " { itemClick: 'gotokde', itemKey: { bizappid: 'A1', bizunitid: 'U9' } }, { itemClick: 'gotokde', itemKey: { bizappid: 'A1' } },"
				+ " { itemClick: 'goto_bizapp', itemKey: { bizappid: 'A2' } }, { itemClick: 'gotokde', itemKey: '' }, { itemClick: '', itemKey: { id: 'F1' } } ]");
		// Lines starting with "> " are dropped, leaving one refusal per event: the two unit cases
		// share one message, and the two empty-argument cases share one error.
		assertEquals(List.of("[tip] 当前用户没有该资源的操作权限。",
				"[message] 当前脚本所属功能分组不存在，无法跳转。", "[message] 当前脚本所属功能分组不存在，无法跳转。",
				"[tip] 当前环境应用所在的业务云【C9】不存在。", "[error] 传入参数为空。", "[error] 传入参数为空。"),
				out.stream().filter(line -> !line.startsWith("> ")).toList());
	}
}
