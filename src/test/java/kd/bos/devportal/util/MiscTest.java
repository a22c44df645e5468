/*
 * Covers the remaining DevportalUtil helpers: version SQL, JSON file writing and file name
 * cleaning, tree building, the first-login flag, listing a unit's pages, and refusing to jump to a
 * designer. Tests that touch the Store call Driver.load first. File tests write into a JUnit
 * temporary directory.
 */
package kd.bos.devportal.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.SqlParameter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Driver;
import kd.bos.host.HostView;
import kd.bos.host.Store;

class MiscTest {
	@TempDir
	Path dir;

	@Test
	void devVersionsAreWrittenAndReadWithTheGivenSql() {
		Driver.load(new JSONObject());
		DevportalUtil.insertDevVersion(List.of("insert into T_BAS_APPVERSION values ('dev1_app', '1.0.2')"));
		String sql = "select fdbversion from T_BAS_APPVERSION where fappid = ?";
		// The ':fappid' parameter binds the '?', and the matching row returns its version.
		assertEquals("1.0.2", DevportalUtil.selectSourceVersion(sql, new SqlParameter[]{new SqlParameter(":fappid", Types.VARCHAR, "dev1_app")}, "0"));
		// No matching row gives the given default "0".
		assertEquals("0", DevportalUtil.selectSourceVersion(sql, new SqlParameter[]{new SqlParameter(":fappid", Types.VARCHAR, "none")}, "0"));
		KDException e = assertThrows(KDException.class, () -> DevportalUtil.insertDevVersion(List.of("insert into NO_TABLE values (1)")));
		// A failing insert raises a KDException whose message ends with the sql tag.
		assertTrue(e.getMessage().endsWith(". sql:insertAppVersion"), e::getMessage);
	}

	@Test
	void jsonFilesAreWrittenIndentedAndFileNamesCleaned() throws IOException {
		// The 'sub' folder does not exist yet; the call creates it and returns true.
		assertTrue(DevportalUtil.createJsonFile("{\"a\":[1,{\"b\":2}],\"c\":3}", dir.resolve("sub").toString(), "x"));
		// Each level is indented by three spaces, an array opens on its own line, and a blank line
		// precedes its closing bracket.
		assertEquals("{\n   \"a\":\n   [\n      1,{\n         \"b\":2\n      }\n\n   ],\"c\":3\n}", Files.readString(dir.resolve("sub/x.json")));
		Files.writeString(dir.resolve("file"), "");
		// The target path is an existing file, so the write fails and returns false.
		assertFalse(DevportalUtil.createJsonFile("{}", dir.resolve("file").toString(), "x"));
		// The ':' and '?' characters are removed from the name.
		assertEquals("ab.zip", DevportalUtil.filenameFilter("a:b?.zip"));
		// The '../' segment becomes '#'.
		assertEquals("a/#b", DevportalUtil.checkFilePath("a/../b"));
		// devType '2' counts as an extension app; '0' does not.
		assertTrue(DevportalUtil.isExtendApp("2"));
		assertFalse(DevportalUtil.isExtendApp("0"));
	}

	@Test
	void buildNodeHangsEachChildOnTheLeafItNames() {
		TreeNode root = new TreeNode("", "root", "Root");
		root.addChild(0, new TreeNode("root", "g1", "Group"));
		TreeNode page = new TreeNode("g1", "p1", "Page");
		// p1 and p2 name g1, a leaf, and hang under it in list order. 'lost' names root, which
		// already has a child, so it is dropped and root keeps one child.
		DevportalUtil.buildNode(root, List.of(page, new TreeNode("root", "lost", "Lost"), new TreeNode("g1", "p2", "Page 2")));
		assertEquals(List.of("p1", "p2"), root.getChildren().get(0).getChildren().stream().map(TreeNode::getId).collect(java.util.stream.Collectors.toList()));
		assertEquals(1, root.getChildren().size());
	}

	@Test
	void firstLoginHoldsUntilTheFlagIsSet() {
		// User 2 has a row with flag '0' and user 1 has none; both count as first login.
		Driver.load(JSON.parseObject("{ data: { bos_devp_firstlogin: [ { id: 'L1', userid: 2, pageid: 'list', isfirstlogin: '0' } ] } }"));
		assertTrue(DevportalUtil.isFirstLogin(1L, "list"));
		assertTrue(DevportalUtil.isFirstLogin(2L, "list"));
		// Updating adds a row for user 1 and sets the flag on user 2's existing row, leaving two
		// rows.
		DevportalUtil.updateFirstLoginFlag(1L, "list");
		DevportalUtil.updateFirstLoginFlag(2L, "list");
		assertFalse(DevportalUtil.isFirstLogin(1L, "list"));
		assertFalse(DevportalUtil.isFirstLogin(2L, "list"));
		assertEquals(2, Store.rows("bos_devp_firstlogin").size());
	}

	@Test
	void selectedUnitPagesListTheGroupsPagesWithTheGroupsType() {
		// U2 (type '3') holds F1 and F2, and F2 is a mobile child of F1. User 1 has a shortcut to
		// F2, F1's modifier 7 is Ann, and F1's number has a lock row for bob.
		Driver.load(JSON.parseObject("{ context: { userId: 1, isv: 'dev1' },"
				+ " data: { bos_devportal_unitrelform: [ { id: 'R1', bizapp: 'A1', bizunit: 'U2', form: 'F1' },"
				+ "     { id: 'R2', bizapp: 'A1', bizunit: 'U2', form: 'F2' }, { id: 'R3', bizapp: 'A1', bizunit: 'U1', form: 'F3' } ],"
				+ "   bos_formmeta: [ { id: 'F1', number: 'dev1_b', name: 'B', modeltype: 'BillFormModel', basedatafield: 'F1', bizappid: 'A1',"
				+ "       createdate: '2024-01-02 10:00:00', modifierid: '7', enabled: true },"
				+ "     { id: 'F2', number: 'dev1_a', name: 'A', modeltype: 'MobileFormModel', basedatafield: 'F2', parentid: 'F1', bizappid: 'A1',"
				+ "       createdate: '2024-01-01 10:00:00', modifydate: '2024-01-03 10:00:00', modifierid: '9' },"
				+ "     { id: 'F3', number: 'dev1_c', name: 'C', modeltype: 'BillFormModel', basedatafield: 'F3', bizappid: 'A1' } ],"
				+ "   bos_user: [ { id: 7, name: 'Ann' } ], bos_devportal_shortcut: [ { id: 'S1', user: 1, bizapp: 'A1', bizpage: 'F2' } ],"
				+ "   bos_app_locking: [ { id: 'K1', formnumber: 'dev1_b', account: 'bob' } ] },"
				+ " metadata: { apps: [ { id: 'A1', number: 'dev1_app', devType: '0', appFunctionPackets: ["
				+ "   { id: 'U1', number: 'g1', name: 'G1', type: '1' }, { id: 'U2', number: 'g2', name: 'G2', type: '3' } ] } ] } }"));
		// With the three filters null, every page linked to U2 is returned.
		JSONArray pages = DevportalUtil.getSelectedUnitPages("A1", "U2", null, null, null);
		// F2 without 'enabled' gets false, its shortcut gives isCollection true, and it takes
		// parentnumber from F1. Modifier 9 has no bos_user row and shows the administrator name.
		// F1 without a modify date repeats its create date.
		assertEquals(JSON.parseArray("[ { id: 'F2', number: 'dev1_a', name: 'A', bizunitid: 'U2', ismobile: true, enabled: false, parentid: 'F1',"
				+ " parentnumber: 'dev1_b', entityid: 'F2', isLayout: false, modeltype: 'MobileFormModel', isextended: false, isinherit: false,"
				+ " devtype: '0', unitType: '3', createdate: '2024-01-01 10:00:00', modifydate: '2024-01-03 10:00:00', isCollection: true,"
				+ " codemanage: 'none', isindustry: false, modifiername: '管理员' },"
				+ " { id: 'F1', number: 'dev1_b', name: 'B', bizunitid: 'U2', ismobile: false, enabled: true, entityid: 'F1', isLayout: false,"
				+ " modeltype: 'BillFormModel', isextended: false, isinherit: false, devtype: '0', unitType: '3', createdate: '2024-01-02 10:00:00',"
				+ " modifydate: '2024-01-02 10:00:00', isCollection: false, codemanage: 'none', isindustry: false, modifiername: 'Ann' } ]"),
				JSON.parseArray(pages.toJSONString()));

		// The property turns on lock lookup; clearing it in finally keeps it from reaching other
		// tests.
		System.setProperty("dev_form_lock", "true");
		try {
			pages = DevportalUtil.getSelectedUnitPages("A1", "U2", "web", "AllFormModel", "createdate");
		} finally {
			System.clearProperty("dev_form_lock");
		}
		assertEquals(1, pages.size());
		// The one page left carries bob, the account of the lock row for dev1_b, which is F1's
		// number.
		assertEquals("bob", pages.getJSONObject(0).getString("lockaccount"));
	}

	@Test
	void jumpingToTheDesignerOfAPageOutsideAnyGroupNamesThePage() {
		// User 1 holds the permission row for bos_devn_appdetail, and F1 has no unit link.
		Driver.load(JSON.parseObject("{ context: { userId: 1 },"
				+ " data: { perm_userperm: [ { userid: 1, entitynum: 'bos_devn_appdetail', permitemid: '4715a0df000000ac' } ],"
				+ "   bos_formmeta: [ { id: 'F1', number: 'dev1_bill', modeltype: 'BillFormModel' } ] } }"));
		List<String> out = new ArrayList<>();
		DevportalUtil.gotoEntityDesigner(new HostView("list", new FormShowParameter(), null, out), "F1");
		// The jump is refused with a tip naming the page number, and no form is opened.
		assertEquals(List.of("list [tip] 页面跳转失败，编码为【dev1_bill】的页面不属于任何功能分组。"), out);
	}
}
