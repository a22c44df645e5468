/*
 * Exercises the DevportalUtil delete helpers against the host Store: deletePage for single pages
 * and deleteAppSource for a whole app. Driver.load seeds rows and metadata. Results are read back
 * from Store rows, the recycle bin and, for the app case, the lines that a HostView records into
 * out. The page test runs three deletes in sequence on one load, so each later assertion depends
 * on the state the earlier ones left.
 */
package kd.bos.devportal.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Driver;
import kd.bos.host.HostView;
import kd.bos.host.Store;

class DeleteTest {
	/**
	 * Receives the lines written by the HostView given to deleteAppSource. JUnit makes a new
	 * instance for each test method, so it starts empty every time.
	 */
	private final List<String> out = new ArrayList<>();

	/**
	 * Lists the primary keys of an entity's stored rows as strings, in Store order.
	 */
	private static List<String> ids(String entity) {
		return Store.rows(entity).stream().map(row -> String.valueOf(row.getPkValue())).collect(Collectors.toList());
	}

	@Test
	void deletePageKeepsACopyInTheRecycleBinAndUndoesEverythingWhenTheFormIsNeeded() {
		Driver.load(JSON.parseObject("{ context: { userId: 1, isv: 'dev1' },"
				+ " data: { bos_formmeta: [ { id: 'F1', number: 'dev1_page', isv: 'dev1' }, { id: 'F2', number: 'dev1_ext', type: '2', masterid: 'F9' },"
				+ "     { id: 'F3', number: 'dev1_base' }, { id: 'F4', number: 'dev1_child', parentid: 'F3' } ],"
				+ "   bos_devportal_unitrelform: [ { id: 'R1', bizapp: 'A1', bizunit: 'U1', form: 'F1' }, { id: 'R3', bizapp: 'A1', bizunit: 'U1', form: 'F3' } ],"
				+ "   bos_devportal_shortcut: [ { id: 'SC1', user: 1, bizapp: 'A1', bizpage: 'F1' }, { id: 'SC2', user: 2, bizapp: 'A1', bizpage: 'F1' } ] },"
				+ " metadata: { forms: [ { id: 'F1', number: 'dev1_page', name: '页面', modelType: 'BillFormModel' } ] } }"));
		// Deleting F1 removes its unit link R1 and the context user's shortcut SC1, keeps user 2's
		// SC2, and writes one recycle bin row.
		assertEquals(Map.of("success", true), DevportalUtil.deletePage("F1", "U1", true, "A1", null, "PAGE_TYPE", "bos_formmeta"));
		assertEquals(List.of("R3"), ids("bos_devportal_unitrelform"));
		assertEquals(List.of("SC2"), ids("bos_devportal_shortcut"));
		assertNull(Store.form("F1"));
		DynamicObject bin = Store.rows("bos_devp_recyclebin").get(0);
		assertEquals("F1 dev1_page page 在开发者门户中通过表单删除操作,将表单删除", String.join(" ", bin.getString("delid"),
				bin.getString("delnumber"), bin.getString("type"), bin.getString("operation")));
		// The bin row's deldata keeps the page's zh_CN language file as an escaped JSON string,
		// with the name taken from the metadata.
		assertTrue(bin.getString("deldata").contains("\"dev1_page.zh_CN.dymx\":\"{\\\"number\\\":\\\"dev1_page\\\",\\\"name\\\":\\\"页面\\\""), bin::toString);

		// F3 is the parent of F4, so deletion fails with a dependency message and nothing changes:
		// R3 stays, the bin still holds one row, and F3 is still stored.
		assertEquals(Map.of("success", false, "message", "元数据有依赖，删除失败。"),
				DevportalUtil.deletePage("F3", "U1", false, "A1", null, "PAGE_TYPE", "bos_formmeta"));
		assertEquals(List.of("R3"), ids("bos_devportal_unitrelform"));
		assertEquals(1, Store.rows("bos_devp_recyclebin").size());
		assertTrue(ids("bos_formmeta").contains("F3"));

		// F2 is an extension page of F9, which has no row. The result reports a runtime metadata
		// cache error under 'rebuildruntimemeta', yet F2 is still gone from bos_formmeta.
		Map<String, Object> result = DevportalUtil.deletePage("F2", null, false, "A1", null, "PAGE_TYPE", "bos_formmeta");
		assertEquals("清理运行期元数据缓存存在异常。", result.get("rebuildruntimemeta"));
		assertEquals(List.of("F3", "F4"), ids("bos_formmeta"));
	}

	/**
	 * Loads app A1 with two pages, one script, one unit test and one shortcut; the caller picks
	 * the isv of the second page. It then deletes A1 through a HostView named applist.
	 */
	private void deleteApp(String otherIsv) {
		Driver.load(JSON.parseObject("{ context: { userId: 1, isv: 'dev1' },"
				+ " data: { bos_formmeta: [ { id: 'P1', number: 'dev1_p1', name: 'One', bizappid: 'A1', isv: 'dev1' },"
				+ "     { id: 'P2', number: 'x_p2', name: 'Two', bizappid: 'A1', isv: '" + otherIsv + "' } ],"
				+ "   ide_pluginscript: [ { id: 'S1', bizappid: 'A1', isv: 'dev1', txt_scriptnumber: 'dev1_s1', txt_scriptname: 'Script' } ],"
				+ "   ide_unit_test_detail: [ { id: 'T1', bizappid: 'A1', multi_txt_name: 'Test' } ],"
				+ "   bos_devportal_shortcut: [ { id: 'SC1', user: 1, bizapp: 'A1', bizpage: ' ' } ],"
				+ "   bos_devportal_bizapp: [ { id: 'A1', number: 'dev1_app', isv: 'dev1' } ] },"
				+ " metadata: { apps: [ { id: 'A1', number: 'dev1_app', name: '应用', isv: 'dev1' } ] } }"));
		FormShowParameter parameter = new FormShowParameter();
		DevportalUtil.deleteAppSource("A1", "dev1_app", "page1", "0", "C1", new HostView("applist", parameter, null, out));
	}

	@Test
	void deleteAppSourceDeletesACleanAppWithItsContent() {
		// With every page owned by dev1, the app and all its content go, and a success line is the
		// only output.
		deleteApp("dev1");
		assertEquals(List.of("applist [success] 删除成功。"), out);
		assertEquals(List.of(), ids("bos_formmeta"));
		assertEquals(List.of(), ids("ide_pluginscript"));
		assertEquals(List.of(), ids("ide_unit_test_detail"));
		assertEquals(List.of(), ids("bos_devportal_bizapp"));
		assertEquals(List.of(), ids("bos_devportal_shortcut"));
		assertNull(Store.app("A1"));
		// The bin holds the two pages, the script and the app; the unit test gets no bin row. Two
		// metadata log rows are written.
		assertEquals("page page script app", Store.rows("bos_devp_recyclebin").stream().map(row -> row.getString("type"))
				.collect(Collectors.joining(" ")));
		assertEquals(2, Store.rows("bos_metadata_log").size());
	}

	@Test
	void deleteAppSourceKeepsTheAppWhileAnotherDevelopersPageIsLeft() {
		// P2 belongs to developer 'x', so a tip names it and a result dialog lists its name under
		// page. P1 and the script are deleted, but P2 and the app remain.
		deleteApp("x");
		assertEquals("applist [tip] 资源“x_p2”不属于当前开发商，不能删除。", out.get(0));
		assertEquals("applist [showForm] bos_devp_deleteappmsg \"应用删除结果\" Modal as bos_devp_deleteappmsg#1"
				+ " {\"bizcloudid\":\"C1\",\"deletemsg\":{\"unittest\":[],\"page\":[\"Two\"],\"script\":[]}}", out.get(1));
		assertEquals(List.of("P2"), ids("bos_formmeta"));
		assertNotNull(Store.app("A1"));
	}
}
