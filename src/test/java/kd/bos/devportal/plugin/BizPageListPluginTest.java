/*
 * Tests the page list plugin of a business app in the scripted driver, and provides the base
 * script and helpers that BizPageListCodeTest reuses. BASE describes one cloud, app A1 with groups
 * U1 and U2, pages F1 and F2, script S1, the user's permissions and design rows that give each
 * form id a model type. Each test overlays its own data, context, parameters and events, then
 * checks the printed actions, dialogs, tips and saved or deleted rows. The covered flows are the
 * guide, header and tabs, group maintenance, page creation and deletion, collecting and
 * previewing, import and export, inheritance, copying, extension, moving, enabling, layouts, print
 * templates and locking. Tests that switch the production, old-print and form-lock modes set a
 * system property and clear it in a finally block, because system properties are shared by the
 * whole JVM.
 */
package kd.bos.devportal.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Driver;
import kd.bos.host.HostView;
import kd.bos.host.Store;

class BizPageListPluginTest {
	/**
	 * Start of one permission row for user 1 on the page list entity; each use closes it with a
	 * permission item id. Replacing perm_userperm with an empty list is how the tests remove all
	 * permissions.
	 */
	private static final String PERM = "{ userid: 1, entitynum: 'bos_devportal_bizpagelist', permitemid: ";
	/** App A1 (groups U1 and its child U2) holds the bill page F1 (in U1) and the card F2; S1 is a script of U1. */
	static final String BASE = "{ form: 'kd.bos.devportal.plugin.BizPageListPlugin', context: { userId: 1, userName: 'dev', isv: 'dev1' },"
			+ " params: { isneedguide: false, bizappid: 'A1', bizcloudid: 'C1', apppageid: 'P0', applistpageid: 'AL0' },"
			+ " sql: [ \"insert into t_meta_formdesign (fid, fentityid, fmodeltype, ftype) values ('F1', 'F1', 'BillFormModel', '0'), ('F3', 'F3', 'PrintModel', '0'),"
			+ "   ('F4', 'F4', 'DynamicFormModel', '0'), ('F5', 'F5', 'BillFormModel', '2'), ('F6', 'F1', 'BillFormModel', '0')\" ],"
			+ " data: { bos_devportal_bizcloud: [ { id: 'C1', number: 'dev1_cloud', name: 'Cloud', description: '', isv: 'dev1' } ],"
			+ "   bos_devportal_bizapp: [ { id: 'A1', number: 'dev1_app', name: 'App', description: '', bizcloud: 'C1', isv: 'dev1', type: '0' } ],"
			+ "   bos_formmeta: [ { id: 'F1', number: 'dev1_page', name: 'Page', modeltype: 'BillFormModel', bizappid: 'A1', isv: 'dev1',"
			+ "     type: '0', masterid: 'F1', isinherit: true, isextended: true, enabled: true },"
			+ "     { id: 'F2', number: 'dev1_card', name: 'Card', modeltype: 'CardModel', bizappid: 'A1', isv: 'dev1', type: '0' } ],"
			+ "   bos_entitymeta: [ { id: 'F1', number: 'dev1_page', enabled: true } ],"
			+ "   bos_devportal_unitrelform: [ { id: 'R1', form: 'F1', bizunit: 'U1', bizapp: 'A1' } ],"
			+ "   ide_pluginscript: [ { id: 'S1', txt_scriptnumber: 'dev1_s1', txt_scriptcontext_tag: 'var v = 2;', bizappid: 'A1', bizunitid: 'U1', isv: 'dev1' } ],"
			+ "   perm_userperm: [ " + PERM + "'47156aff000000ac' }, " + PERM + "'4715e1f1000000ac' }, " + PERM + "'4715a0df000000ac' } ] },"
			+ " metadata: { apps: [ { id: 'A1', number: 'dev1_app', name: 'App', bizCloudID: 'C1', isv: 'dev1', devType: '0',"
			+ "     appFunctionPackets: [ { id: 'U1', number: 'unit1', name: 'Unit one', parentId: '' },"
			+ "       { id: 'U2', number: 'unit2', name: 'Unit two', parentId: 'U1' } ] } ],"
			+ "   forms: [ { id: 'F1', number: 'dev1_page', name: 'Page', modelType: 'BillFormModel', isv: 'dev1' },"
			+ "     { id: 'F2', number: 'dev1_card', name: 'Card', modelType: 'CardModel', rootAp: { language: 'zh_CN', width: '300px' } } ] } }";

	/** Runs the page list on the given base script, with the inputs put over it (data and metadata by entity / kind). */
	static List<String> run(String base, String inputs) {
		JSONObject script = JSON.parseObject(base);
		// Values that are objects on both sides are merged one level deep. An overlay's data
		// therefore replaces only the entities it names, and context { isv: 'other' } keeps userId
		// 1. Anything else, such as events, replaces the base value.
		JSON.parseObject(inputs).forEach((key, value) -> {
			if (value instanceof JSONObject && script.get(key) instanceof JSONObject) {
				script.getJSONObject(key).putAll((JSONObject) value);
			} else {
				script.put(key, value);
			}
		});
		return Driver.run(script);
	}

	private static List<String> run(String inputs) {
		return run(BASE, inputs);
	}

	/** The item click of the operation with its JSON item key. */
	static String click(String op, String key) {
		// The key text goes inside braces, so an empty key sends an empty object. A plain string
		// key has to be written out by hand, as in the listpage event.
		return "{ itemClick: '" + op + "', itemKey: { " + key + " } }";
	}

	private static List<String> events(String... events) {
		return run("{ events: [ " + String.join(", ", events) + " ] }");
	}

	static String shown(List<String> out, String formId) {
		// The optional "parent " prefix also matches dialogs opened through the parent view. Only
		// the first match is returned, and a missing dialog fails with the whole output.
		return out.stream().filter(line -> line.matches("(parent )?\\[showForm] " + formId + " .*")).findFirst()
				.orElseThrow(() -> new AssertionError(formId + " not shown: " + out));
	}

	static void has(List<String> out, String... lines) {
		// Each expected line must equal an output line exactly, in any order.
		assertTrue(out.containsAll(List.of(lines)), out::toString);
	}

	static boolean hasLine(List<String> out, String regex) {
		// String.matches needs the whole line to match, so patterns need leading and trailing
		// ".*", plus "(?s)" for messages that span lines.
		return out.stream().anyMatch(line -> line.matches(regex));
	}

	@Test
	void theGuideIsShownOnceAndOnlyWhenAsked() {
		// On the first visit the guide is the first output line, and a first-login row is saved
		// for this page.
		List<String> out = run("{ params: { isneedguide: true, bizappid: 'A1' } }");
		assertTrue(out.get(0).matches("\\[action] showGuide \\{\"guideItems\":\\[.*\"key\":\"bizUnits\".*\"key\":\"pageCard\".*\"key\":\"collectedPage\".*]}"),
				out::toString);
		assertTrue(hasLine(out, "\\[saved] bos_devp_firstlogin .*\"pageid\":\"bos_devportal_bizpagelist\",\"isfirstlogin\":\"1\"}"), out::toString);
		// An existing first-login row suppresses the guide, and without isneedguide no guide is
		// shown at all.
		assertFalse(hasLine(run("{ params: { isneedguide: true }, data: { bos_devp_firstlogin: [ { userid: 1,"
				+ " pageid: 'bos_devportal_bizpagelist', isfirstlogin: true } ] } }"), ".*showGuide.*"));
		assertFalse(hasLine(run("{}"), ".*showGuide.*"));
	}

	@Test
	void theHeaderShowsTheCloudAndAppGoesBackToTheCloudsAndToTheAppsTab() {
		// The init action carries isowner and the app type, while the refresh action leaves both
		// out. localetocloud switches the page id to the app list page AL0, and changeTab_unit
		// acts on the parent's tabs. listpage given a string instead of an object reports empty
		// parameters.
		List<String> out = events(click("initcloudandapp", ""), click("refreshcloudandapp", "bizappid: 'A1', bizcloudid: 'C1'"),
				click("localetocloud", ""), click("changeTab_unit", ""), "{ itemClick: 'listpage', itemKey: '' }");
		has(out, "[action] initData {\"bizappid\":\"A1\",\"isowner\":true,\"apptype\":\"0\",\"bizcloudid\":\"C1\",\"apppageid\":\"P0\","
				+ "\"bizcloudname\":\"Cloud\",\"bizappname\":\"App\"}",
				"[action] initData {\"bizappid\":\"A1\",\"bizcloudid\":\"C1\",\"apppageid\":\"P0\",\"bizcloudname\":\"Cloud\",\"bizappname\":\"App\"}",
				"[action] apppageid {\"apppageid\":\"AL0\"}", "parent [control] tabap.activeTab(\"tabpageap1\")", "[sendFormAction] parent",
				"[error] 传入参数为空。");
		assertTrue(hasLine(out, "\\[action] RESET_APPPAGE \\{\"bizAppId\":\"A1\",\"appitems\":\\[\\{.*\"number\":\"dev1_app\".*\"bizcloudname\":\"Cloud\"}"), out::toString);
		// A different isv in the context turns isowner false.
		out = run("{ context: { isv: 'other' }, events: [ " + click("initcloudandapp", "") + " ] }");
		assertTrue(hasLine(out, "\\[action] initData .*\"isowner\":false.*"), out::toString);
		// An empty cloud id yields the tip to create an app first.
		has(run("{ params: { bizcloudid: '' }, events: [ " + click("initcloudandapp", "") + " ] }"), "[tip] 请先创建业务应用!");
	}

	@Test
	void listsTheGroupsAndCardsAndRedrawsTheEmbeddedListWithTheFilter() {
		List<String> out = events(click("initcloudandapp", ""), click("listunit", "bizappid: 'A1'"), click("initpagelist", ""), click("listpage", "bizappid: 'A1', bizunitid: 'U1'"),
				click("selectpagefilter", "bizappid: 'A1', bizselectedunitId: 'U1', deviceGroup: 'all', pageGroup: 'AllFormModel', sortBizPageGroup: 'number'"));
		// The unit list is flat: U2 follows U1 and names it as its parent.
		assertTrue(out.get(3).matches("\\[action] REFRESH_UNIT_LIST \\[\\{.*\"id\":\"U1\".*\\{.*\"id\":\"U2\".*\"parentid\":\"U1\"}]"), out::toString);
		// The embedded list's page id is read from the "as" part of its showForm line.
		String page = shown(out, "bos_devp_pagelist").replaceAll(".* as (\\S+) .*", "$1");
		assertTrue(shown(out, "bos_devp_pagelist").contains("InContainer in pagelist"), out::toString);
		// Both listpage and the filter redraw the page list with F1.
		assertEquals(2, out.stream().filter(line -> line.matches("\\[action] REFRESH_PAGE_LIST \\[\\{.*\"id\":\"F1\".*}]")).count(), out::toString);
		has(out, "[updateView] ", "[sendFormAction] " + page);
		HostView list = (HostView) Store.state("pages").get(page);
		// The filter's values are kept in the embedded list's page cache: group U1, app A1, cloud
		// C1, device "all" and sort "number".
		assertEquals("U1 A1 C1 all number", String.join(" ", list.getService(kd.bos.form.IPageCache.class).get("bizunitid"),
				list.getService(kd.bos.form.IPageCache.class).get("bizappid"), list.getService(kd.bos.form.IPageCache.class).get("bizcloudid"),
				list.getService(kd.bos.form.IPageCache.class).get("devicetype"), list.getService(kd.bos.form.IPageCache.class).get("sortrule")));
	}

	@Test
	void aGroupIsCreatedUnderTheSelectedGroupsParentOrEditedAndSelectedWhenTheEditorCloses() {
		// Adding with U2 selected makes U2's parent U1 the new group's parent. An app-less add
		// clears the import list and tips that the cloud has no app.
		List<String> out = events(click("addnewunit", "bizappid: 'A1', bizunitid: 'U2', selectedunitid: 'U2'"), click("editunit", "bizappid: 'A1', bizunitid: 'U1'"),
				"{ closedCallBack: 'unitWindowClose', returnData: { selectedUnit: 'U2' } }", click("addnewunit", "bizappid: '', bizunitid: ''"));
		assertTrue(shown(out, "bos_devp_metadataunit").endsWith("status ADDNEW callback unitWindowClose"
				+ " {\"bizappid\":\"A1\",\"parentunitname\":\"Unit one\",\"parentunitid\":\"U1\"}"), out::toString);
		// The edit dialog is the fourth output line and opens in EDIT status on U1.
		assertTrue(out.get(3).endsWith("status EDIT callback unitWindowClose {\"bizappid\":\"A1\",\"thisunitid\":\"U1\"}"), out::toString);
		has(out, "[action] INIT_SELECTEDUNITID {\"selectedUnit\":\"U2\"}", "[action] INIT_SELECTEDUNITNAME {\"selectedUnitName\":\"Unit two\"}",
				"[action] REFRESH_IMPORTPAGE_LIST []", "[tip] 该业务云下没有业务应用。");
	}

	@Test
	void aGroupIsDeletedAfterTheConfirmUnlessItHasChildrenPagesOrScriptsOrIsNotTheDevelopers() {
		String u2 = click("deleteunit", "bizappid: 'A1', bizunitid: 'U2', bizunitname: 'Unit two'");
		// U1 is refused because U2 is its child. U2 is deleted after the confirm, and its parent
		// U1 becomes the selected group.
		List<String> out = events(click("deleteunit", "bizappid: 'A1', bizunitid: 'U1'"), u2, "{ confirmCallBack: 'unitDeleteCallBack', result: 'Yes' }");
		has(out, "[tip] 当前功能分组包含子节点，不能删除。", "[confirm] 确定删除\"Unit two\"? YesNo callback unitDeleteCallBack", "[success] 删除成功。",
				"[action] INIT_SELECTEDUNITID {\"selectedUnit\":\"U1\"}", "[unit deleted] U2 of app A1");
		assertTrue(hasLine(out, "\\[action] DELETE_UNIT \\{\"items\":\\[\\{.*\"id\":\"U1\".*}],\"bizunitid\":\"U2\"}"), out::toString);
		assertTrue(hasLine(out, "\\[saved] bos_log .*\"opdescription\":\"删除功能分组\".*"), out::toString);
		// A page linked to U2, a script in U2, or another isv each stop the deletion before any
		// confirm.
		has(run("{ data: { bos_devportal_unitrelform: [ { form: 'F1', bizunit: 'U2', bizapp: 'A1' } ] }, events: [ " + u2 + " ] }"),
				"[tip] 当前功能分组包含页面，不能删除。");
		has(run("{ data: { ide_pluginscript: [ { id: 'S2', bizunitid: 'U2' } ] }, events: [ " + u2 + " ] }"), "[tip] 当前功能分组包含脚本，不能删除。");
		has(run("{ context: { isv: 'other' }, events: [ " + u2 + " ] }"), "[tip] 当前开发商没有该资源权限。");
	}

	@Test
	void theWizardCreatesAPageThatIsSelectedAndOpenedInTheDesigner() {
		String wizard = click("addnewpage", "bizappid: 'A1', bizunitid: 'U1', bizapptype: '0', SortBizPageGroup: 'number', deviceGroup: 'all',"
				+ " pageItemPageGroup: 'AllFormModel'");
		// A successful wizard result selects the new form and opens it in the designer. A failed
		// one shows its message as an error.
		List<String> out = events(wizard, "{ closedCallBack: 'newPageWindowClose', returnData: { success: true, message: 'made', formid: 'F1' } }",
				"{ closedCallBack: 'newPageWindowClose', returnData: { success: false, message: 'number taken' } }");
		assertTrue(shown(out, "bos_devp_entrance").endsWith("\"创建向导\" Modal as bos_devp_entrance#1 status ADDNEW callback newPageWindowClose"
				+ " {\"bizAppType\":\"0\",\"bizappid\":\"A1\",\"bizunitid\":\"U1\"}"), out::toString);
		has(out, "[success] made", "[action] INIT_LOCATEDTARGET F1", "[error] number taken");
		assertTrue(shown(out, "ide_formdesigner").endsWith("NewWindow as ide_formdesigner#3 {\"id\":\"F1\",\"number\":\"dev1_page\",\"bizappid\":\"A1\"}"),
				out::toString);
		// Without permission rows the wizard does not open.
		has(run("{ data: { perm_userperm: [] }, events: [ " + wizard + " ] }"), "[message] 没有权限，请添加权限后再试。");
	}

	@Test
	void aPageIsDeletedIntoTheRecycleBinAfterTheConfirmDialog() {
		String delete = click("deletepage", "bizappid: 'A1', formid: 'F1', formname: 'Page', bizunitid: 'U1', iscollection: 'true', svnmsg: 's1'");
		// Only test T1 names dev1_page, so only T1 is deleted after Yes. The page then goes to the
		// recycle bin, its form row is deleted, and a metadata log of type 1 is written.
		List<String> out = run("{ data: { ide_unit_test_detail: [ { id: 'T1', txt_object_id: 'dev1_page' }, { id: 'T2', txt_object_id: 'dev1_card' } ] },"
				+ " events: [ " + delete + ", { confirmCallBack: 'deletepageunittest', result: 'Yes' },"
				+ " { closedCallBack: 'pageDeleteCallBack', returnData: { btn: 'ok', success: 'true', jsessionid: 's1' } } ] }");
		has(out, "[confirm] 页面“dev1_page”有单元测试，是否一并删除？ YesNo callback deletepageunittest");
		assertTrue(hasLine(out, "\\[deleted] ide_unit_test_detail .*\"id\":\"T1\".*") && !hasLine(out, ".*\"id\":\"T2\".*"), out::toString);
		// The source item "F1-true" combines the form id with the collected flag from the click.
		assertTrue(shown(out, "bos_devportal_confirmdel").endsWith("callback pageDeleteCallBack {\"message\":\"确定删除页面\\\" Page \\\" 吗?\","
				+ "\"source\":\"[\\\"F1-true\\\"]\",\"type\":\"page\",\"bizappid\":\"A1\",\"bizunitid\":\"U1\",\"jsessionid\":\"s1\"}"), out::toString);
		has(out, "[action] REFRESH_PAGE_LIST []", "[action] SAVE_JSESSION_ID {\"svnmsg\":\"s1\"}", "[success] 删除成功。");
		assertTrue(hasLine(out, "\\[saved] bos_devp_recyclebin .*\"delid\":\"F1\".*") && hasLine(out, "\\[deleted] bos_formmeta .*\"id\":\"F1\".*")
				&& hasLine(out, "\\[saved] bos_metadata_log \\{\"formid\":\"F1\",\"type\":1,.*"), out::toString);
		// the confirm's own message; a page that others inherit from stays
		out = run("{ data: { bos_formmeta: [ { id: 'F1', number: 'dev1_page', bizappid: 'A1', isv: 'dev1', type: '0' },"
				+ " { id: 'F9', parentid: 'F1' } ] }, events: [ " + delete
				+ ", { closedCallBack: 'pageDeleteCallBack', returnData: { btn: 'ok', msg: 'warned', success: 'true' } } ] }");
		has(out, "[error] warned", "[error] 元数据有依赖，删除失败。");
		assertFalse(hasLine(out, "\\[(saved|deleted)] bos_(devp_recyclebin|formmeta|devportal_unitrelform) .*"), out::toString);
	}

	@Test
	void deletingRefusesAnothersPageAndInProductionAllButPrintTemplates() {
		String delete = click("deletepage", "bizappid: 'A1', formid: 'F1', formname: 'Page', bizunitid: 'U1', iscollection: 'false'");
		has(run("{ data: { bos_formmeta: [ { id: 'F1', number: 'dev1_page', isv: 'other' } ] }, events: [ " + delete + " ] }"),
				"[tip] 资源“dev1_page”不属于当前开发商，不能删除。");
		has(run("{ data: { perm_userperm: [] }, events: [ " + delete + " ] }"), "[message] 没有权限，请添加权限后再试。");
		// In production mode the bill page, the extension, the copy and the new group are refused.
		// The other developer's print template gets the ownership tip instead of the production
		// error. Extending opens the patch guide. Lines starting with ">" are left out of the
		// comparison.
		System.setProperty("devportal.productenv", "true");
		try {
			List<String> out = run("{ data: { bos_formmeta: [ { id: 'F1', modeltype: 'BillFormModel' }, { id: 'F3', number: 'dev1_print',"
					+ " modeltype: 'PrintModel', isv: 'other' } ] }, events: [ " + String.join(", ", delete, click("deletepage",
					"bizappid: 'A1', formid: 'F3', bizunitid: 'U1', iscollection: 'false'"), click("extend_EA", "bizid: 'F1'"),
					click("copypage", "id: 'F1'"), click("addnewunit", "bizappid: 'A1'")) + " ] }");
			assertEquals(List.of("[error] 为保证环境稳定，生产环境暂不允许编辑元数据", "[tip] 资源“dev1_print”不属于当前开发商，不能删除。",
					"[showForm] ide_secdev_patch_guide \"null\" Modal as ide_secdev_patch_guide#1 {}",
					"[error] 为保证环境稳定，生产环境暂不允许编辑元数据", "[error] 为保证环境稳定，生产环境暂不允许编辑元数据"),
					out.stream().filter(line -> !line.startsWith(">")).toList());
		} finally {
			System.clearProperty("devportal.productenv");
		}
	}

	@Test
	void selectedPagesOrScriptsAreDeletedAndTheTableViewRedrawn() {
		// Declares an open page table1 with an entry grid, so the redraw after the deletion can be
		// read back.
		String table = "pages: { table1: { formId: 'bos_devp_pagelist', layout: { entries: { entryentity: [ 'pageid', 'pagenumber',"
				+ " 'pagename', 'pagetype', 'modifier', 'modifydate', 'sourcepage', 'iscollected', 'pageentityid' ] } } } }";
		List<String> out = run("{ " + table + ", data: { bos_devportal_unitrelform: [ { id: 'R1', form: 'F1', bizunit: 'U1', bizapp: 'A1' },"
				+ " { id: 'R2', form: 'F2', bizunit: 'U1', bizapp: 'A1' } ] }, events: [ "
				+ click("deleteappsource", "bizappid: 'A1', source: '[\"F2-false\"]', type: 'page', pageid: 'table1', bizunitid: 'U1', svnmsg: 's1'")
				+ ", { closedCallBack: 'sourceDeleteCallBack', returnData: { btn: 'ok', success: 'true', jsessionid: 's1' } },"
				+ click("deleteappsource", "bizappid: 'A1', source: '[\"S1\"]', type: 'script', pageid: 'table1', bizunitid: 'U1'")
				+ ", { closedCallBack: 'sourceDeleteCallBack', returnData: { btn: 'ok', success: 'true' } } ] }");
		// "F2-false" is the page with its collected flag. Pages go through the confirm dialog with
		// the session id, and the script deletion uses the same callback.
		assertTrue(shown(out, "bos_devportal_confirmdel").matches(".*\"删除资源\" Modal .* callback sourceDeleteCallBack \\{\"message\":\"确定删除当前选中资源吗\\?\","
				+ "\"source\":\"\\[\\\\\"F2-false\\\\\"]\",\"type\":\"page\",\"bizappid\":\"A1\",\"jsessionid\":\"s1\"}"), out::toString);
		has(out, "[action] SAVE_JSESSION_ID {\"svnmsg\":\"s1\"}", "[success] 删除成功。", "[sendFormAction] table1");
		assertTrue(hasLine(out, "\\[saved] bos_devp_recyclebin .*\"delid\":\"F2\".*") && hasLine(out, "\\[deleted] ide_pluginscript .*\"id\":\"S1\".*"),
				out::toString);
		// After F2 and S1 are deleted, the redrawn grid's first row has pageid F1. The number in
		// the expected text is the literal joined on.
		assertEquals("F1 dev1_page", String.join(" ", Store.state("pages").values().stream().map(page -> (HostView) page)
				.filter(page -> page.getPageId().equals("table1")).findFirst().orElseThrow().getModel().getDataEntity()
				.getDynamicObjectCollection("entryentity").get(0).getString("pageid"), "dev1_page"));
		// Resources owned by another isv are refused by number, both for a page and for a script.
		has(run("{ data: { bos_formmeta: [ { id: 'F2', number: 'dev1_card', isv: 'other' } ], ide_pluginscript: [ { id: 'S1', txt_scriptnumber: 'x_s1',"
				+ " isv: 'other' } ] }, events: [ " + click("deleteappsource", "bizappid: 'A1', source: '[\"F2-false\"]', type: 'page'") + ", "
				+ click("deleteappsource", "bizappid: 'A1', source: '[\"S1\"]', type: 'script'") + " ] }"),
				"[tip] 资源“dev1_card”不属于当前开发商，不能删除。", "[tip] 资源“x_s1”不属于当前开发商，不能删除。");
	}

	@Test
	void aPageOpensInTheDesignerIsCollectedAndUncollectedAndPreviewed() {
		// The second collect click uncollects, which deletes the shortcut and logs the cancel. A
		// card preview is sent as an action with the width and language from F2's rootAp. An
		// extension preview keeps formid F5 but shows the name and number of its master F1.
		List<String> out = events(click("gotopagedesigner", "id: 'F1'"), click("collectpage", "bizappid: 'A1', bizpageid: 'F1'"),
				click("collectpage", "bizappid: 'A1', bizpageid: 'F1'"),
				click("previewpage", "devtype: '0', modeltype: 'CardModel', number: 'dev1_card', formid: 'F2'"),
				click("previewpage", "devtype: '2', modeltype: 'BillFormModel', masterid: 'F1', formid: 'F5', name: 'Ext', number: 'dev1_ext'"),
				click("previewpage", "devtype: '0', modeltype: 'BillFormModel', formid: 'F1', name: 'Page', number: 'dev1_page'"));
		assertTrue(shown(out, "ide_formdesigner").endsWith("{\"id\":\"F1\",\"number\":\"dev1_page\",\"bizappid\":\"A1\"}"), out::toString);
		has(out, "[action] isCollected {\"isCollection\":true}", "[action] isCollected {\"isCollection\":false}",
				"[action] showForm {\"formId\":\"dev1_card\",\"appId\":\"A1\",\"width\":\"300px\",\"language\":\"zh_CN\",\"type\":\"cardform\","
						+ "\"pageId\":\"BizPageListPlugin\"}",
				"[showForm] bos_devp_pagepreview \"预览与调试\" Modal as bos_devp_pagepreview#2 {\"formid\":\"F5\",\"devtype\":\"2\",\"modeltype\":\"BillFormModel\","
						+ "\"formname\":\"Page\",\"formnumber\":\"dev1_page\"}",
				"[showForm] bos_devp_pagepreview \"预览与调试\" Modal as bos_devp_pagepreview#3 {\"formid\":\"F1\",\"devtype\":\"0\",\"modeltype\":\"BillFormModel\","
						+ "\"formname\":\"Page\",\"formnumber\":\"dev1_page\"}");
		assertTrue(hasLine(out, "\\[saved] bos_devportal_shortcut \\{\"user\":1,\"bizapp\":\"A1\",\"bizpage\":\"F1\",.*")
				&& hasLine(out, "\\[deleted] bos_devportal_shortcut .*") && hasLine(out, "\\[saved] bos_log .*\"opname\":\"取消收藏\".*"), out::toString);
		has(run("{ data: { perm_userperm: [] }, events: [ " + click("gotopagedesigner", "id: 'F1'") + " ] }"), "[message] 没有权限，请添加权限后再试。");
		// A page with no group link cannot be opened in the designer.
		has(run("{ data: { bos_devportal_unitrelform: [] }, events: [ " + click("gotopagedesigner", "id: 'F1'") + " ] }"),
				"[tip] 页面跳转失败，编码为【dev1_page】的页面不属于任何功能分组。");
	}

	@Test
	void anExistingPageIsInsertedIntoTheSelectedGroup() {
		List<String> out = events(click("insertpage", "bizappid: 'A1', bizunitid: 'U1'"), "{ closedCallBack: 'insert_page' }",
				click("insertpage", "bizappid: 'A1', bizunitid: 'U9'"));
		// The back-reference \1 requires the pageId parameter to equal the dialog's own page id. A
		// group id that is not in the app, such as U9, gets the tip instead.
		assertTrue(shown(out, "bos_devportal_insertpage").matches(".* Modal as (\\S+) callback insert_page \\{\"bizappid\":\"A1\",\"bizunitid\":\"U1\",\"pageId\":\"\\1\"}"),
				out::toString);
		assertTrue(hasLine(out, "\\[action] REFRESH_IMPORTPAGE_LIST \\[\\{.*\"id\":\"F1\".*}]"), out::toString);
		has(out, "[tip] 请先选中一个功能分组，在功能分组下引入页面。");
	}

	@Test
	void pagesAreImportedAndExportedThroughTheirDialogs() {
		// The upload and click events address the import dialog by its page id. The export result
		// EXPORT_SUCCESS gives the success tip. An empty selected group asks for a group first.
		List<String> out = events(click("importpage", "appid: 'A1', bizappid: 'A1', selectedunitid: 'U1'"),
				"{ upload: [ { name: 'page.zip', url: 'examples/bizimportpage.zip' } ], page: 'bos_devp_importpage#1' }",
				"{ click: 'importbizpage', page: 'bos_devp_importpage#1' }",
				click("exportpage", "bizappid: 'A1', bizid: 'F1', biznumber: 'dev1_page', bizunitid: 'U1'"),
				"{ closedCallBack: 'exportsourcecallback', returnData: 'EXPORT_SUCCESS' }", click("importpage", "appid: 'A1', selectedunitid: ''"));
		assertTrue(shown(out, "bos_devp_importpage").endsWith("callback importpagecallback {\"bizunitid\":\"U1\",\"bizappid\":\"A1\"}"), out::toString);
		assertTrue(shown(out, "bos_devp_exportsource").endsWith("\"导出页面\" Modal as bos_devp_exportsource#3 callback exportsourcecallback"
				+ " {\"bizappid\":\"A1\",\"bizunitid\":\"U1\",\"bizid\":\"F1\",\"bizformnumber\":\"dev1_page\",\"type\":\"PAGE_TYPE\"}"), out::toString);
		has(out, "[success] 导入成功。", "[action] INIT_LOCATEDTARGET F1", "[success] 导出成功。", "[tip] 请先创建功能分组。");
		// A Git permission row granted only to user 2 denies the import to user 1.
		has(run("{ data: { bos_devp_gitpermission: [ { resourceid: 'A1', user: 2 } ] }, events: [ "
				+ click("importpage", "appid: 'A1', selectedunitid: 'U1'") + " ] }"), "[tip] 当前用户没有该资源的操作权限。");
		assertTrue(hasLine(out, "\\[saved] bos_log .*\"opname\":\"导入\".*") && hasLine(out, "\\[saved] bos_log .*\"opname\":\"导出\".*"), out::toString);
	}

	@Test
	void aPageIsInheritedThroughTheDialogOrPickedFromTheListOfInheritablePages() {
		String done = "{ closedCallBack: 'inheritPageWindowClose', returnData: { success: true, bizcloudid: 'C1', bizappid: 'A1', bizunitid: 'U1', bizpageid: 'F1' } }";
		// The dialog receives BillFormModel although the click said PCLayout. The fast-inherit
		// pick list returns F1, which opens the fast-inherit dialog. Card F2 is refused.
		List<String> out = events(click("inherit", "bizappid: 'A1', bizunitid: 'U1', modeltype: 'PCLayout', bizid: 'F1', bizname: 'Page', biznumber: 'dev1_page'"),
				done, click("fastinherit", "appid: 'A1', unitid: 'U1'"),
				"{ closedCallBack: 'fastInheritCallBack', returnData: [ { primaryKeyValue: 'F1', name: 'Page', number: 'dev1_page' } ] }",
				"{ closedCallBack: 'inheritPageWindowClose', returnData: { success: false, message: 'failed' } }",
				click("inherit", "bizappid: 'A1', bizid: 'F2'"));
		assertTrue(shown(out, "bos_devp_pageinherit").endsWith("callback inheritPageWindowClose {\"bizAppId\":\"A1\",\"bizunitid\":\"U1\","
				+ "\"modeltype\":\"BillFormModel\",\"parentId\":\"F1\",\"parentName\":\"Page\",\"parentNumber\":\"dev1_page\"}"), out::toString);
		assertTrue(shown(out, "bos_devp_formtreelistf7").endsWith("callback fastInheritCallBack"
				+ " {\"bizappids\":[\"A1\"],\"runtime\":false}"), out::toString);
		assertTrue(shown(out, "bos_devp_fastinheritpage").endsWith("callback inheritPageWindowClose"
				+ " {\"formid\":\"F1\",\"name\":\"Page\",\"number\":\"dev1_page\",\"appid\":[\"A1\"],\"unitid\":\"U1\",\"currentappid\":\"A1\"}"), out::toString);
		has(out, "[action] INIT_LOCATEDTARGET F1", "[success] 页面继承成功。", "[error] failed", "[tip] 本页面不允许被继承。");
	}

	@Test
	void aBillOrBaseFormOrAPrintTemplateIsCopiedButNotALayoutAnExtensionOrAnotherModel() {
		String copy = click("copypage", "bizappid: 'A1', id: 'F1', name: 'Page', number: 'dev1_page', bizunitid: 'U1'");
		// F1 (bill) opens the form copy dialog and F3 (print) the page copy dialog. F4, F5 and F6
		// are refused as an unsupported type, an extension and a layout, as their design rows say.
		List<String> out = events(copy, "{ closedCallBack: 'copypagecallback', returnData: { success: true, bizcloudid: 'C1', bizappid: 'A1',"
				+ " bizunitid: 'U1', bizpageid: 'F1' } }", click("copypage", "appId: 'A1', id: 'F3', name: 'Print', number: 'dev1_print'"),
				click("copypage", "appId: 'A1', id: 'F4'"), click("copypage", "appId: 'A1', id: 'F5'"), click("copypage", "appId: 'A1', id: 'F6'"));
		assertTrue(shown(out, "bos_devportal_formcopy").endsWith("callback copypagecallback {\"pagename\":\"Page\",\"pagenumber\":\"dev1_page\","
				+ "\"bizappid\":\"A1\",\"bizunitid\":\"U1\",\"bizformid\":\"F1\"}"), out::toString);
		assertTrue(shown(out, "bos_devportal_copypage").endsWith("{\"pagename\":\"Print\",\"pagenumber\":\"dev1_print\",\"bizappid\":\"A1\",\"bizformid\":\"F3\"}"),
				out::toString);
		has(out, "[success] 页面复制成功。", "[tip] 该单据类型不支持复制。", "[tip] 扩展单据不支持复制。", "[tip] 布局不支持复制。");
		// With old print templates closed, both copying F3 and creating a print template are
		// refused.
		System.setProperty("devportal.oldprintclose", "true");
		try {
			has(events(click("copypage", "appId: 'A1', id: 'F3'"), click("printtemplate", "bizappid: 'A1'")), "[tip] 旧打印模版已不再支持复制，请使用新打印。",
					"[tip] 旧打印模版已不再支持新建，请使用新打印。");
		} finally {
			System.clearProperty("devportal.oldprintclose");
		}
	}

	@Test
	void aPageIsExtendedOnceMovedAndItsHierarchyJumpsToAPage() {
		String extend = click("extend_EA", "bizappid: 'A1', bizunitid: 'U1', bizid: 'F1', bizname: 'Page', biznumber: 'dev1_page', modeltype: 'PCLayout', entityid: 'F1'");
		// The move and the hierarchy view each select F1, which gives two INIT_LOCATEDTARGET
		// lines.
		List<String> out = events(extend, "{ closedCallBack: 'extendPageWindowClose', returnData: { success: false, message: 'no' } }",
				click("movepage", "bizappid: 'A1', bizunitid: 'U1', bizid: 'F1', entityid: 'F1'"),
				"{ closedCallBack: 'movepagecallback', returnData: { bizappid: 'A1', bizunitid: 'U1', bizpageid: 'F1' } }",
				click("view", "bizid: 'F1'"), "{ closedCallBack: 'viewcallback', returnData: { bizcloudid: 'C1', bizappid: 'A1', bizunitid: 'U1', bizpageid: 'F1' } }",
				click("extend_EA", "bizid: 'F2'"));
		assertTrue(shown(out, "bos_devp_extappextpage").endsWith("\"扩展页面\" Modal as bos_devp_extappextpage#1 callback extendPageWindowClose"
				+ " {\"extBizAppId\":\"A1\",\"oriBizunitId\":\"U1\",\"oriFormId\":\"F1\",\"oriBizPageName\":\"Page\",\"oriBizPageNumber\":\"dev1_page\","
				+ "\"modelType\":\"BillFormModel\",\"entityid\":\"F1\"}"), out::toString);
		assertTrue(shown(out, "bos_devportal_movepage").endsWith("callback movepagecallback {\"bizappid\":\"A1\",\"bizunitid\":\"U1\",\"bizformid\":\"F1\","
				+ "\"bizentityid\":\"F1\"}") && shown(out, "bos_devportal_hierarchy").endsWith("callback viewcallback {\"formid\":\"F1\"}"), out::toString);
		has(out, "[error] no", "[success] 移动成功。", "[tip] 本页面不允许被扩展。");
		assertEquals(2, out.stream().filter("[action] INIT_LOCATEDTARGET F1"::equals).count(), out::toString);
		// F1 already has extension F7 (type '2'), so a second extension is refused.
		has(run("{ data: { bos_formmeta: [ { id: 'F1', isextended: true }, { id: 'F7', parentid: 'F1', type: '2', isv: 'dev1' } ] }, events: [ " + extend + " ] }"),
				"[tip] 该页面只允许扩展1次。");
	}

	@Test
	void aFormIsDisabledOrEnabledAfterTheConfirm() {
		String form = "bizid: 'F1', entityid: 'F1', bizappid: 'A1', bizunitid: 'U1', masterid: 'F1', bizname: 'Page', devicefilter: 'all',"
				+ " modeltypefilter: 'AllFormModel', pageattributefilter: 'number', enabled: ";
		// The disable is confirmed and the enable is cancelled. Only the disable saves enabled
		// false in both metadata rows, writes a metadata log of type 2, rebuilds the runtime and
		// shows a message.
		List<String> out = events(click("publishform", form + "true"), "{ confirmCallBack: 'forbiddenFormCallBack', result: 'Yes' }",
				click("publishform", form + "false"), "{ confirmCallBack: 'enableFormCallBack', result: 'No' }");
		has(out, "[confirm] 确认禁用表单【Page】？ OKCancel callback forbiddenFormCallBack", "[message] 表单禁用成功。", "[runtime rebuilt] F1",
				"[confirm] 确认启用表单【Page】？ OKCancel callback enableFormCallBack");
		assertTrue(hasLine(out, "\\[saved] bos_formmeta .*\"enabled\":false.*") && hasLine(out, "\\[saved] bos_entitymeta .*\"enabled\":false.*")
				&& hasLine(out, "\\[saved] bos_metadata_log .*\"type\":2,.*") && hasLine(out, "\\[action] REFRESH_PAGE_LIST \\[\\{.*\"enabled\":false.*"), out::toString);
		assertEquals(1, out.stream().filter(line -> line.startsWith("[message]")).count(), out::toString);
	}

	@Test
	void theLayoutAndPrintTemplateDialogsRedrawTheCardsWhenTheyClose() {
		String page = "bizappid: 'A1', bizunitid: 'U1', modeltype: 'BillFormModel', entityid: 'F1', bizname: 'Page', biznumber: 'dev1_page'";
		// The layout dialog gets entity F9, which has no form, so its OK fails. The print template
		// on F1 is created, and the redraw lists its number dev1_page_prt.
		List<String> out = events(click("layout", page.replace("F1", "F9")), "{ click: 'btnok', page: 'bos_devp_pagelayout#1' }",
				click("printtemplate", page), "{ click: 'btnok', page: 'bos_devp_pageprint#2' }");
		assertTrue(shown(out, "bos_devp_pagelayout").endsWith("\"页面布局\" Modal as bos_devp_pagelayout#1 callback layoutPageWindowClose {\"bizappid\":\"A1\","
				+ "\"bizunitid\":\"U1\",\"modeltype\":\"BillFormModel\",\"entityid\":\"F9\",\"pagename\":\"Page\",\"pagenumber\":\"dev1_page\"}"), out::toString);
		assertTrue(shown(out, "bos_devp_pageprint").endsWith("\"打印页面\" Modal as bos_devp_pageprint#2 callback pringPageWindowClose {\"bizappid\":\"A1\","
				+ "\"bizunitid\":\"U1\",\"entityid\":\"F1\",\"pagename\":\"Page\",\"pagenumber\":\"dev1_page\"}"), out::toString);
		has(out, "[error] 创建失败。", "[success] 创建成功.");
		assertEquals(2, out.stream().filter(line -> line.matches("\\[action] REFRESH_PAGE_LIST \\[\\{.*\"id\":\"F1\".*")).count(), out::toString);
		assertTrue(hasLine(out, "\\[action] REFRESH_PAGE_LIST .*\"number\":\"dev1_page_prt\".*"), out::toString);
	}

	@Test
	void aPageIsLockedOrUnlockedButNotWhileAnotherHoldsItsLockOrWithoutPermission() {
		String lock = click("lockform", "bizappid: 'A1', bizid: 'F1', bizunitid: 'U1', SortBizPageGroup: 'number', deviceGroup: 'all', pageItemPageGroup: 'AllFormModel'");
		// Locking only works with this property set. The lock saves a bos_app_locking row for dev,
		// and the redrawn list shows dev as the lock account.
		System.setProperty("dev_form_lock", "true");
		List<String> out;
		try {
			out = events(lock, "{ click: 'btnok', page: 'bos_devportal_lockapp#1' }");
		} finally {
			System.clearProperty("dev_form_lock");
		}
		assertTrue(shown(out, "bos_devportal_lockapp").endsWith("\"锁定页面\" Modal as bos_devportal_lockapp#1 callback refreshpagelistcallback"
				+ " {\"bizAppId\":\"A1\",\"bizId\":\"F1\",\"bizUnitId\":\"U1\",\"type\":\"sys\",\"flag\":false,\"message\":\"确定锁定dev1_page?\"}"), out::toString);
		has(out, "[message] 锁定成功", "[close] ");
		assertTrue(hasLine(out, "\\[action] REFRESH_PAGE_LIST \\[\\{.*\"lockaccount\":\"dev\".*")
				&& hasLine(out, "\\[saved] bos_app_locking \\{\"formnumber\":\"dev1_page\",.*\"account\":\"dev\".*"), out::toString);
		String locked = "{ data: { bos_app_locking: [ { formnumber: 'dev1_page', account: '%s' } ] }, events: [ " + lock + ", "
				+ click("layout", "bizappid: 'A1', bizid: 'F1'") + " ] }";
		// When the lock is held by the current account, the same click opens the unlock dialog.
		assertTrue(shown(run(String.format(locked, "dev")), "bos_devportal_lockapp").contains("\"解锁页面\" Modal"));
		// When the lock is held by another account, both the lock and the layout click give the
		// lock tip.
		has(run(String.format(locked, "bob")), "[tip] 页面已被bob锁定。", "[tip] 页面已被bob锁定。");
		// With Git permission granted only to user 2, both locking and code management are denied.
		has(run("{ data: { bos_devp_gitpermission: [ { resourceid: 'A1', user: 2 } ] }, events: [ " + lock + ", "
				+ click("codemanage", "bizappid: 'A1'") + " ] }"), "[tip] 当前用户没有该资源的操作权限。", "[tip] 当前用户没有该资源的操作权限。");
		assertTrue(shown(events(click("codemanage", "bizappid: 'A1', bizunitid: 'U1', svnmsg: 's1'")), "bos_devp_svnmanage")
				.endsWith("callback svnmanagecallback {\"bizappid\":\"A1\",\"bizappnumber\":\"dev1_app\",\"svnmsg\":\"s1\"}"));
	}
}
