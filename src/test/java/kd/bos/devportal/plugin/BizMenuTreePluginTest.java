/*
 * Tests the menu tree plugin by running it in the scripted driver and checking the lines the
 * driver prints. Each run uses the same fixture of three clouds, three apps and one app's menu
 * metadata, then appends a caller-supplied JSON array of UI events. The tests cover how the tree
 * is built when the form opens, what a tree-node click lists in the entry, the tips raised by a
 * row click, and the data returned by the confirm button. Two helpers turn the printed "[model]"
 * and "[returnData]" lines back into JSON, so each test compares only the part it cares about.
 */
package kd.bos.devportal.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Driver;

class BizMenuTreePluginTest {
	/**
	 * Expected tip for a menu that has a page bound to it. In this fixture only M2 carries a
	 * formNumber, so only M2's row can raise it.
	 */
	private static final String UNBIND = "[tip] 请先解绑菜单绑定的页面后再发布轻分析菜单。";

	/** C2 (sequence 1) and C1 hold runtime apps, C3 only a disabled one; A1's metadata has five menus. */
	private static List<String> run(String events) {
		// fastjson accepts this relaxed JSON, with single quotes and unquoted keys. The events
		// text is pasted in unchanged, so callers must pass a JSON array literal such as "[]".
		// A1's visible is a boolean true while the other apps use the string '1'. Menu visibility
		// is given as 'true', '1' or 'false'.
		return Driver.run(JSON.parseObject("{ form: 'kd.bos.devportal.plugin.BizMenuTreePlugin',"
				+ " data: { bos_devportal_bizcloud: [ { id: 'C1', number: 'c1', name: 'One', sequence: 2 },"
				+ "   { id: 'C2', number: 'c2', name: 'Two', sequence: 1 }, { id: 'C3', number: 'c3', name: 'Off', sequence: 0 } ],"
				+ "   bos_devportal_bizapp: [ { id: 'A1', number: 'a1', name: 'App', bizcloud: 'C1', deploystatus: '2', visible: true },"
				+ "     { id: 'A2', number: 'a2', name: 'Bare', bizcloud: 'C2', deploystatus: '2', visible: '1' },"
				+ "     { id: 'A3', number: 'a3', name: 'Off', bizcloud: 'C3', deploystatus: '1', visible: '1' } ] },"
				+ " metadata: { apps: [ { id: 'A1', appMenus: [ { id: 'M1', number: 'm1', name: 'Top', visible: 'true' },"
				+ "   { id: 'M2', number: 'm2', name: 'Bound', parentId: 'A1', visible: '1', formNumber: 'dev1_page' },"
				+ "   { id: 'M3', number: 'm3', name: 'Hidden', visible: 'false' },"
				+ "   { id: 'M4', number: 'm4', parentId: 'M1', visible: 'true' },"
				+ "   { id: 'M5', number: 'm5', name: 'Third', parentId: 'M4', visible: 'true' } ] } ] },"
				+ " events: " + events + " }"));
	}

	/** The entry's rows as "leveltype name" texts, from the model the driver prints last. */
	private static String rows(List<String> out) {
		// Takes the first "[model] " line. substring(8) drops that 8-character prefix before the
		// rest is parsed.
		String model = out.stream().filter(line -> line.startsWith("[model] ")).findFirst().orElse("[model] {}");
		// Each entry row becomes "leveltype name", and the rows are joined with ", ", so an empty
		// entry gives "". For example, clicking A1 yields "appnode App, firmenunode Top,
		// firmenunode Bound".
		return JSON.parseObject(model.substring(8)).getJSONArray("menuentryentity").stream()
				.map(row -> ((JSONObject) row).getString("leveltype") + " "
						+ ((JSONObject) row).getString("name"))
				.collect(Collectors.joining(", "));
	}

	@Test
	void openingBuildsTheTreeOfRuntimeCloudsAppsAndVisibleMenusAndListsTheClouds() {
		List<String> out = run("[]");
		// The expected tree starts at root "allmenus". C2 comes before C1 because its sequence is
		// 1 and C1's is 2. C3 is absent because its only app, A3, has deploystatus '1'. Cloud ids
		// get the suffix "_bizcldid" and app ids "_bizappid", while menu ids are used as they are.
		// M3 (visible 'false') is dropped. M4 has no name and gets placeholder text, and M5, which
		// sits under M4, is not in the tree.
		assertTrue(out.contains("[control] menutreeview.nodes = [{\"id\":\"allmenus\",\"parentid\":\"\",\"text\":\"菜单树\"},"
				+ "{\"id\":\"C2_bizcldid\",\"parentid\":\"allmenus\",\"text\":\"Two\"},{\"id\":\"A2_bizappid\",\"parentid\":\"C2_bizcldid\",\"text\":\"Bare\"},"
				+ "{\"id\":\"C1_bizcldid\",\"parentid\":\"allmenus\",\"text\":\"One\"},{\"id\":\"A1_bizappid\",\"parentid\":\"C1_bizcldid\",\"text\":\"App\"},"
				+ "{\"id\":\"M1\",\"parentid\":\"A1_bizappid\",\"text\":\"Top\"},{\"id\":\"M2\",\"parentid\":\"A1_bizappid\",\"text\":\"Bound\"},"
				+ "{\"id\":\"M4\",\"parentid\":\"M1\",\"text\":\"无名菜单\"}]"), out::toString);
		assertTrue(out.containsAll(List.of("[control] menutreeview.focusNode = allmenus", "[control] menutreeview.showNode = allmenus")), out::toString);
		// On opening, the entry lists only cloud rows, in the same C2, C1 order, each with an
		// empty pagenum.
		assertTrue(out.contains("[model] {\"menuentryentity\":[{\"level\":\"云节点\",\"leveltype\":\"cloudnode\",\"name\":\"Two\",\"treeid\":\"C2_bizcldid\",\"pagenum\":\"\"},"
				+ "{\"level\":\"云节点\",\"leveltype\":\"cloudnode\",\"name\":\"One\",\"treeid\":\"C1_bizcldid\",\"pagenum\":\"\"}]}"), out::toString);
	}

	@Test
	void aTreeNodeClickListsItsChildrenAndAnAppOrMenuItselfFirst() {
		// An app click lists the app itself first, then its visible first-level menus M1 and M2.
		// The hidden M3 is left out.
		assertEquals("appnode App, firmenunode Top, firmenunode Bound", rows(run("[ { treeNodeClick: 'A1_bizappid' } ]")));
		// A menu click lists M1 as firmenunode, then its child M4 as secmenunode with the
		// placeholder name.
		assertEquals("firmenunode Top, secmenunode 无名菜单", rows(run("[ { treeNodeClick: 'M1' } ]")));
		// A cloud click lists only its apps, with no row for the cloud itself.
		assertEquals("appnode App", rows(run("[ { treeNodeClick: 'C1_bizcldid' } ]")));
		// A click on an id that is not in the tree clears the entry left by the earlier M1 click.
		assertEquals("", rows(run("[ { treeNodeClick: 'M1' }, { treeNodeClick: 'nosuch' } ]")));
	}

	@Test
	void aRowClickWarnsOnACloudRowAndOnAMenuBoundToAPage() {
		// With no click first, row 0 is the cloud row "Two", which cannot be chosen.
		List<String> out = run("[ { entryRowClick: 0 } ]");
		assertTrue(out.contains("[tip] 请选择应用或菜单节点。"), out::toString);

		// After the A1 click the rows are App, Top and Bound. Only row 2 (M2, bound to dev1_page)
		// yields a tip, and it yields it exactly once.
		out = run("[ { treeNodeClick: 'A1_bizappid' }, { entryRowClick: 0 }, { entryRowClick: 1 }, { entryRowClick: 2 } ]");
		assertEquals(List.of(UNBIND), out.stream().filter(line -> line.startsWith("[tip]")).toList(), out::toString);
	}

	@Test
	void okWithNoRowAsksForOneAndOnAnAppReturnsItsDataAndCloses() {
		// With no row selected, confirm only tips and the form stays open.
		List<String> out = run("[ { click: 'confirm' } ]");
		assertTrue(out.contains("[tip] 请选择一行。"), out::toString);
		assertFalse(out.contains("[close] "), out::toString);

		out = run("[ { treeNodeClick: 'A1_bizappid' }, { entryRowClick: 0 }, { click: 'confirm' } ]");
		// An app row returns its cloud's and its own id, number and name, with level appnode.
		assertEquals(JSON.parseObject("{level: 'appnode', cloudid: 'C1', cloudnumber: 'c1', cloudname: 'One', appid: 'A1',"
				+ " appnumber: 'a1', appname: 'App'}"), returned(out));
		assertTrue(out.contains("[close] "), out::toString);
	}

	@Test
	void okOnASecondLevelMenuReturnsItsParentAsTheFirstMenuAndABoundMenuStays() {
		// After the M1 click, row 1 is M4. The confirm returns M1 in the menuid fields and M4 in
		// the menuid2 fields, as its parent and itself.
		List<String> out = run("[ { treeNodeClick: 'M1' }, { entryRowClick: 1 }, { click: 'confirm' } ]");
		assertEquals(JSON.parseObject("{level: 'secmenunode', cloudid: 'C1', cloudnumber: 'c1', cloudname: 'One', appid: 'A1',"
				+ " appnumber: 'a1', appname: 'App', menuid: 'M1', menunumber: 'm1', menuname: 'Top', menuid2: 'M4',"
				+ " menunumber2: 'm4', menuname2: '无名菜单'}"), returned(out));

		out = run("[ { treeNodeClick: 'A1_bizappid' }, { entryRowClick: 2 }, { click: 'confirm' } ]");
		// The bound row M2 gives the tip twice, once on the row click and once on confirm, and
		// nothing is returned or closed.
		assertEquals(List.of(UNBIND, UNBIND), out.stream().filter(line -> line.startsWith("[tip]")).toList(), out::toString);
		assertFalse(out.stream().anyMatch(line -> line.startsWith("[returnData]") || line.startsWith("[close]")), out::toString);
	}

	private static Object returned(List<String> out) {
		// substring(13) drops the 13-character "[returnData] " prefix. The result is null when no
		// such line was printed, so a comparison with expected data then fails.
		return out.stream().filter(line -> line.startsWith("[returnData] ")).map(line -> JSON.parseObject(line.substring(13)))
				.findFirst().orElse(null);
	}
}
