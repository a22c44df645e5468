/*
 * Drives the business app list plugin through the shared page-list test harness and checks the
 * lines it prints and the rows it leaves in the store. Each test overlays data, metadata, context
 * or params on one base script, then replays a list of events. These are item clicks, confirm
 * results and closed-form callbacks. The run returns an echo line for each event followed by what
 * that event produced. When an event yields one line, its result sits at the odd index after its
 * echo, so out.get(1), out.get(3) and so on are the first, second and later events' results.
 */
package kd.bos.devportal.plugin;

import static kd.bos.devportal.plugin.BizPageListPluginTest.has;
import static kd.bos.devportal.plugin.BizPageListPluginTest.shown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Store;

class BizAppListPluginTest {
	/**
	 * Body of the one app row, written without braces so tests can wrap it in a row and append
	 * fields such as masterid or visible; the invisible-app test appends a visible key already
	 * present here and expects the appended value to take effect.
	 */
	static final String APP = "id: 'A1', number: 'dev1_app', name: 'App', description: '', bizcloud: 'C1', bizcloud_id: 'C1', isv: 'dev1',"
			+ " type: '0', deploystatus: '1', visible: '1', svnpath: '${svn}', giturl: '${git}', gitrepository: 'app.git'";
	/**
	 * Base world: user 1 of developer dev1, cloud C1 whose base app is A1, app A1 in C1, page F1
	 * in A1, five permission rows on the list page, and a first-login row that keeps the guide
	 * from opening.
	 */
	private static final String BASE = "{ form: 'kd.bos.devportal.plugin.BizAppListPlugin', context: { userId: 1, userName: 'dev', isv: 'dev1' },"
			+ " data: { bos_devp_firstlogin: [ { userid: 1, pageid: 'bos_devportal_bizapplist', isfirstlogin: true } ],"
			+ "   bos_devportal_bizcloud: [ { id: 'C1', number: 'dev1_cloud', name: 'Cloud', description: '', isv: 'dev1', baseapp_id: 'A1' } ],"
			+ "   bos_devportal_bizapp: [ { " + APP + " } ],"
			+ "   bos_formmeta: [ { id: 'F1', number: 'dev1_page', isv: 'dev1', bizappid: 'A1' } ],"
			+ "   perm_userperm: [ { userid: 1, entitynum: 'bos_devportal_bizapplist', permitemid: '4715a0df000000ac' },"
			+ "     { userid: 1, entitynum: 'bos_devportal_bizapplist', permitemid: '47156aff000000ac' },"
			+ "     { userid: 1, entitynum: 'bos_devportal_bizapplist', permitemid: '4715e1f1000000ac' },"
			+ "     { userid: 1, entitynum: 'bos_devportal_bizapplist', permitemid: '4730fc9f000003ae' },"
			+ "     { userid: 1, entitynum: 'bos_devportal_bizapplist', permitemid: '4730fc9f000004ae' } ] },"
			+ " metadata: { apps: [ { id: 'A1', number: 'dev1_app', name: 'App', bizCloudID: 'C1', isv: 'dev1', devType: '0' } ],"
			+ "   forms: [ { id: 'F1', number: 'dev1_page', name: 'Page', modelType: 'BillFormModel' } ] } }";

	/** Runs the app list on the base script, with the given inputs put over it (data and metadata by entity / kind). */
	static List<String> run(String inputs) {
		// Inputs replace the base entries entity by entity, so a list given here is the whole
		// table for that entity, not an addition to it.
		return BizPageListPluginTest.run(BASE, inputs);
	}

	@Test
	void openingShowsTheGuideUntilTheUserHasSeenIt() {
		// With the first-login rows emptied, the guide opens on load and is told both the list
		// scene and the page it was opened from.
		assertTrue(shown(run("{ data: { bos_devp_firstlogin: [] } }"), "bos_devp_useguide")
				.endsWith("{\"scene\":\"bos_devportal_bizapplist\",\"dompageid\":\"BizAppListPlugin\"}"));
		// With the base row present, opening with no events shows no form at all.
		assertFalse(run("{}").stream().anyMatch(line -> line.contains("[showForm]")));
	}

	@Test
	void listsTheCloudsAndTheAppsOfACloud() {
		List<String> out = run("{ data: { bos_devportal_bizcloud: [ { id: 'C1', number: 'dev1_cloud', name: 'Cloud', isv: 'dev1' } ],"
				+ "   bos_devportal_bizapp: [ { id: 'A1', number: 'dev1_app', name: 'App', bizcloud: 'C1', isv: 'dev1', type: '0' } ] },"
				+ " events: [ { itemClick: 'listcloud', itemKey: {} }, { itemClick: 'listapp', itemKey: { bizcloudid: 'C1' } },"
				+ " { itemClick: 'listapp', itemKey: '' } ] }");
		// Events alternate with their echoes, so index 1 is the cloud list, 3 the apps of C1 and 5
		// the call with an empty item key, which reports empty input.
		assertTrue(out.get(1).startsWith("[action] bizCloudItemsList {\"clouds\":[{") && out.get(1).endsWith("\"defaultcloudid\":\"C1\",\"acctisv\":\"dev1\"}"),
				out::toString);
		assertTrue(out.get(3).matches("\\[action] bizAppItemsList \\[\\{.*\"number\":\"dev1_app\".*\"bizcloudid\":\"C1\".*}]"), out::toString);
		assertEquals("[error] 传入参数为空。", out.get(5));
	}

	@Test
	void theAppEditorOpensForTheGrantedStatusesAndTheListIsRefreshedOnClose() {
		// Only the first of the five permission rows is kept, so adding is refused while modifying
		// and viewing still open.
		List<String> out = run("{ data: { perm_userperm: [ { userid: 1, entitynum: 'bos_devportal_bizapplist', permitemid: '4715a0df000000ac' } ] },"
				+ " events: [ { itemClick: 'addnewapp', itemKey: { bizcloudid: 'C1' } },"
				+ "   { itemClick: 'modifyapp', itemKey: { bizcloudid: 'C1', bizappid: 'A1', bizcloudnumber: 'dev1_cloud' } },"
				+ "   { itemClick: 'viewapp', itemKey: { bizcloudid: 'C1', bizappid: 'A1' } }, { closedCallBack: 'appWindowClose' } ] }");
		assertEquals("[message] 没有权限，请添加权限后再试。", out.get(1));
		// Modify opens the app layout in EDIT with the app id passed as pkid, and each layout
		// opened gets the next instance number (#1, then #2 for view).
		assertTrue(out.get(3).startsWith("[showForm] bos_devportal_app_layout \"修改应用\" Modal as bos_devportal_app_layout#1 status EDIT callback appWindowClose")
				&& out.get(3).endsWith("\"pkid\":\"A1\"}"), out::toString);
		assertTrue(out.get(5).contains("\"查看应用\" Modal as bos_devportal_app_layout#2 status VIEW callback appWindowClose"), out::toString);
		// The fourth event closes the app window, and its callback refreshes the list with the
		// apps of the cloud.
		assertTrue(out.get(7).matches("\\[action] ASYNC_LIST \\{\"appdata\":\\[\\{.*\"id\":\"A1\".*}]}"), out::toString);
	}

	@Test
	void theCloudEditorOpensAndTheCloudListIsRefreshedOnClose() {
		List<String> out = run("{ events: [ { itemClick: 'addnewcloud', itemKey: {} }, { itemClick: 'viewcloud', itemKey: { bizcloudid: 'C1' } },"
				+ " { closedCallBack: 'cloudWindowClose' } ] }");
		// New cloud opens in ADDNEW; the view that follows passes C1 as pkid, and closing
		// refreshes the cloud list.
		assertTrue(shown(out, "bos_devp_bizcloud_layout").contains("\"新建业务云\" Modal as bos_devp_bizcloud_layout#1 status ADDNEW callback cloudWindowClose"));
		assertTrue(out.get(3).endsWith("status VIEW callback cloudWindowClose {\"pkid\":\"C1\"}"), out::toString);
		assertTrue(out.get(5).startsWith("[action] ASYNC_CLOUD_LIST {\"clouddata\":[{"), out::toString);
		// Opening the new-cloud editor is also what writes the first operation-log row.
		assertEquals("新增业务云", Store.rows("bos_log").get(0).getString("opdescription"));
	}

	@Test
	void anAppIsExtendedOnlyOnce() {
		// Shared event text, reused so both runs differ only in their data.
		String extend = "events: [ { itemClick: 'extendapp', itemKey: { bizcloudid: 'C1', bizappid: 'A1', bizcloudnumber: 'dev1_cloud' } } ]";
		assertTrue(shown(run("{ " + extend + " }"), "bos_devportal_app_layout").endsWith("\"扩展应用\" Modal as bos_devportal_app_layout#1 status ADDNEW"
				+ " callback appWindowClose {\"bizcloudid\":\"C1\",\"bizcloudnumber\":\"dev1_cloud\",\"apptype\":\"EXTEND_APP\",\"bizappid\":\"A1\"}"));
		// A second app whose parentid is A1 and type '2' already extends A1, so the second extend
		// is refused with the one-extension tip.
		has(run("{ data: { bos_devportal_bizapp: [ { " + APP + " }, { id: 'A2', number: 'dev1_ext', parentid: 'A1', type: '2', isv: 'dev1' } ] }, "
				+ extend + " }"), "[tip] 该应用只允许扩展1次。");
	}

	@Test
	void deletingAnAppTakesItsPagesScriptsAndUnitTestsAfterTheConfirmForm() {
		// The devpageid param is echoed as the refreshed list's pageId, and the masterid shows up
		// in the cache clean line.
		List<String> out = run("{ params: { devpageid: 'home' },"
				+ " data: { bos_devportal_bizapp: [ { " + APP + ", masterid: 'M1' } ],"
				+ "   ide_pluginscript: [ { id: 'S1', bizappid: 'A1', isv: 'dev1', txt_scriptnumber: 'dev1_s1' } ],"
				+ "   ide_unit_test_detail: [ { id: 'T1', bizappid: 'A1', multi_txt_name: 'Test' } ] },"
				+ " events: [ { itemClick: 'deleteapp', itemKey: { bizappid: 'A1', bizappnumber: 'dev1_app', index: '0', pageId: 'p1', bizcloudid: 'C1',"
				+ "   name: 'App', svnmsg: 's1' } }, { closedCallBack: 'deleteAllAPPCallBack', returnData: '{\"delapp\":\"true\"}' } ] }");
		// The confirm form receives the app name in its message, and svnmsg is passed on as
		// jsessionid; only after it closes with delapp true does deletion run.
		assertTrue(shown(out, "bos_devp_delbizapp").endsWith("callback deleteAllAPPCallBack {\"message\":\"确定删除应用\\\"App\\\"的全部内容?\","
				+ "\"bizappid\":\"A1\",\"jsessionid\":\"s1\"}"), out::toString);
		has(out, "[success] 删除成功。", "[action] DELETE_APP {\"index\":0,\"pageId\":\"p1\"}", "[action] ASYNC_LIST {\"pageId\":\"home\",\"appdata\":[]}",
				"[cache cleaned] app A1 master M1");
		// Recycle-bin rows are written in the order page, script, app, one each for F1, S1 and A1.
		assertEquals("page script app", Store.rows("bos_devp_recyclebin").stream().map(row -> row.getString("type")).collect(Collectors.joining(" ")));
		// Each related table, unit tests included, is left empty after the delete.
		for (String entity : List.of("bos_devportal_bizapp", "bos_formmeta", "ide_pluginscript", "ide_unit_test_detail")) {
			assertEquals(List.of(), Store.rows(entity), entity);
		}
	}

	@Test
	void aCloudIsDeletedAfterTheConfirmOnlyWhenItHoldsNoApps() {
		// The confirm callback is replayed after the click in both runs, which only succeeds when
		// a confirm was actually opened.
		String delete = "events: [ { itemClick: 'deletecloud', itemKey: { bizcloudid: 'C1', name: 'Cloud' } },"
				+ " { confirmCallBack: 'cloudDeleteCallBack', result: 'Yes' } ]";
		List<String> out = run("{ " + delete + " }");
		// With A1 still in C1 the delete is refused, so no confirm is open and replaying its
		// callback raises the harness's exception line.
		has(out, "[message] 当前业务云下存在应用，不允许删除。", "[exception] java.lang.IllegalArgumentException: no confirm is open with the callback cloudDeleteCallBack");
		// With the app table emptied the confirm opens, the Yes result deletes C1, and the cloud
		// list refresh comes back empty.
		out = run("{ data: { bos_devportal_bizapp: [] }, " + delete + " }");
		has(out, "[confirm] 确定删除\"Cloud\"? YesNo callback cloudDeleteCallBack", "[message] 删除成功。", "[action] ASYNC_CLOUD_LIST {\"clouddata\":[]}");
		assertEquals(List.of(), Store.rows("bos_devportal_bizcloud"));
	}

	@Test
	void enablingOpensTheStatusFormForVisibleAppsAndRefreshesTheListAfterIt() {
		// Closing the enable form with any return data triggers the list refresh at index 3.
		String enable = "events: [ { itemClick: 'uploadapp', itemKey: { bizappid: 'A1' } }, { closedCallBack: 'refreshapplistcallback', returnData: 'ok' } ]";
		List<String> out = run("{ " + enable + " }");
		// The enable form gets the target deploy status, the app id and a confirm message built
		// from the app name.
		assertTrue(shown(out, "bos_devportal_uploadapp").endsWith("\"启用应用\" Modal as bos_devportal_uploadapp#1 callback refreshapplistcallback"
				+ " {\"deploystatus\":\"1\",\"appid\":\"A1\",\"message\":\"确定启用\\\"App\\\"?\"}"), out::toString);
		assertTrue(out.get(3).startsWith("[action] ASYNC_LIST {\"appdata\":[{"), out::toString);
		// An invisible app is refused before any form opens.
		has(run("{ data: { bos_devportal_bizapp: [ { " + APP + ", visible: '0' } ] }, events: [ { itemClick: 'uploadapp', itemKey: { bizappid: 'A1' } } ] }"),
				"[message] 不可见的应用，不能启用。");
	}

	@Test
	void previewOpensTheMainFormOrTheHomeUrlOfAnEnabledApp() {
		// Each element set is paired by index with its expected line: a main form opens in a new
		// window with the app number, a home URL is opened directly, the yzj home URL is refused,
		// and open type 0 without a main form asks for a home page.
		String[] elements = {"mainFormID: 'F1'", "openType: '1', homeURL: 'https://example.com/app'", "openType: '1', homeURL: 'yzj'", "openType: '0'"};
		String[] expected = {"[showForm] dev1_page \"null\" NewWindow as dev1_page#1 {\"appid\":\"dev1_app\"}", "[openUrl] https://example.com/app",
				"[tip] 云之家应用暂不支持预览。", "[tip] 请先配置应用首页。"};
		for (int i = 0; i < elements.length; i++) {
			// The app's metadata is replaced so it is enabled (deploy status 2) and visible, with
			// the element set varied per run.
			has(run("{ metadata: { apps: [ { id: 'A1', number: 'dev1_app', appElement: { deployStatus: '2', visible: '1', " + elements[i] + " } } ] },"
					+ " events: [ { itemClick: 'previewapp', itemKey: { bizappid: 'A1', bizappnumber: 'dev1_app' } } ] }"), expected[i]);
		}
		// The base metadata app has no app element, so preview is refused as invisible or not
		// enabled.
		has(run("{ events: [ { itemClick: 'previewapp', itemKey: { bizappid: 'A1', bizappnumber: 'dev1_app' } } ] }"), "[tip] 不可见或未启用的应用不可预览");
	}

	@Test
	void theExtensionViewOpensForAnAppWithExtensionsAndJumpsToTheChosenApp() {
		// The closed callback returns A2 in C1, the app the view form is expected to hand back.
		String view = "events: [ { itemClick: 'view', itemKey: { bizappid: 'A1' } }, { closedCallBack: 'viewcallback', returnData: { bizcloudid: 'C1', bizappid: 'A2' } } ]";
		// Without a child app the view form is not opened and a message says there are no
		// extensions.
		has(run("{ " + view + " }"), "[message] 当前应用暂无扩展应用。");
		List<String> out = run("{ data: { bos_devportal_bizapp: [ { " + APP + " }, { id: 'A2', number: 'dev1_ext', name: 'Ext', description: '',"
				+ " bizcloud: 'C1', parentid: 'A1', type: '2', isv: 'dev1' } ] }, " + view + " }");
		assertTrue(shown(out, "bos_devp_bizappview").endsWith("callback viewcallback {\"bizappid\":\"A1\"}"), out::toString);
		// The reset action's JSON is parsed after stripping its prefix; app items list A1 then A2,
		// so index 1 is the extension.
		JSONObject reset = JSON.parseObject(out.get(3).replace("[action] RESET_APPPAGE ", ""));
		assertEquals(List.of("A2", "C1", "Cloud", "dev1_ext", "dev1_cloud"), List.of(reset.getString("bizappid"), reset.getString("bizcloudid"),
				reset.getString("bizcloudname"), reset.getJSONArray("appitems").getJSONObject(1).getString("number"),
				reset.getJSONArray("clouditems").getJSONObject(0).getString("number")));
	}

	@Test
	void detailsOpenForTheApp() {
		// Details only need the app id and open modally.
		assertTrue(shown(run("{ events: [ { itemClick: 'detailsapp', itemKey: { bizappid: 'A1' } } ] }"), "bos_devp_bizappdetails")
				.endsWith("Modal as bos_devp_bizappdetails#1 {\"appid\":\"A1\"}"));
	}

	@Test
	void collectingTogglesTheAppsShortcut() {
		String collect = "{ itemClick: 'collect_app', itemKey: { appid: 'A1' } }";
		// Two identical clicks flip the collected flag from 1 to 0, deleting the shortcut row on
		// the second.
		List<String> out = run("{ events: [ " + collect + ", " + collect + " ] }");
		has(out, "[action] isCollected {\"isCollected\":1}", "[action] isCollected {\"isCollected\":0}");
		assertTrue(out.stream().anyMatch(line -> line.startsWith("[deleted] bos_devportal_shortcut")), out::toString);
		assertEquals(List.of(), Store.rows("bos_devportal_shortcut"));
	}

	@Test
	void anAppOpensInTheParentsTabOnceAndIsBroughtToTheFrontAfter() {
		String open = "{ itemClick: 'changeTab_app', itemKey: { bizappid: 'A1' } }";
		List<String> out = run("{ events: [ " + open + ", " + open + " ] }");
		// The first click opens the page list in the parent's tab, with page id dev1_appparent
		// (the app number followed by parent).
		assertTrue(shown(out, "BOS_DEVPORTAL_BIZPAGELIST").startsWith("parent [showForm] BOS_DEVPORTAL_BIZPAGELIST \"App\" NewTabPage in tabap"
				+ " as dev1_appparent {\"apppageid\":\"dev1_appparent\",\"bizappid\":\"A1\""), out::toString);
		// The second click finds that page open, so it is activated and sent actions instead of
		// opened again.
		has(out, "[sendFormAction] parent", "[activate] ", "[sendFormAction] dev1_appparent");
	}

	@Test
	void theMenuManagerOpensInViewModeForAnotherDevelopersApp() {
		// The event text ends with the closing brace of the whole script, so each caller only adds
		// the opening brace and any overlay.
		String menu = "events: [ { itemClick: 'goto_menumanager', itemKey: { bizappid: 'A1', bizappname: 'App' } } ] }";
		assertTrue(shown(run("{ " + menu), "bos_devp_appmenu").endsWith("Modal as bos_devp_appmenu#1 {\"bizappid\":\"A1\",\"bizappname\":\"App\"}"));
		// A user of developer dev2 opening dev1's app gets the menu manager in VIEW status.
		assertTrue(shown(run("{ context: { userId: 1, isv: 'dev2' }, " + menu), "bos_devp_appmenu").contains("status VIEW"));
	}

	@Test
	void theScriptManagerOpensInANewWindow() {
		// Only the app id is clicked; the cloud id C1 is looked up from the app row's cloud.
		assertTrue(shown(run("{ events: [ { itemClick: 'goto_scriptmanager', itemKey: { bizappid: 'A1' } } ] }"), "bos_devp_kde")
				.endsWith("NewWindow as bos_devp_kde#1 {\"bizappid\":\"A1\",\"bizcloudid\":\"C1\"}"));
	}

	@Test
	void theDevelopmentCheckOpensInTheParentsTabOnceForACloudWithApps() {
		String check = "{ itemClick: 'goto_checking', itemKey: { bizcloudid: 'C1' } }";
		List<String> out = run("{ events: [ " + check + ", " + check + ", { itemClick: 'goto_checking', itemKey: { bizcloudid: 'C2' } } ] }");
		// The first check opens a tab in the parent; the repeat updates that tab, and C2, which
		// holds no apps, gets the no-apps tip.
		assertEquals("parent [showForm] bos_devp_metadatacheck \"开发体检\" NewTabPage in tabap as checkpluginparent {\"bizcloudid\":\"C1\"}", out.get(1));
		has(out, "[sendFormAction] parent", "[updateView] ", "[sendFormAction] checkpluginparent",
				"[tip] 当前业务云下没有应用，请换个业务云进行体检");
	}

	@Test
	void importingAnAppRefreshesItsCloudOnceOrAfterTheInstallMessages() {
		String importApp = "{ itemClick: 'importapp', itemKey: { bizcloudid: 'C1' } }";
		// Two imports: the first closes with empty return data, the second with install messages,
		// which opens a message form whose own close ends the run.
		List<String> out = run("{ events: [ " + importApp + ", { closedCallBack: 'installappCallBack', returnData: {} },"
				+ importApp + ", { closedCallBack: 'installappCallBack', returnData: { installmsg: { ok: [] } } },"
				+ " { closedCallBack: 'appinstallcallback' } ] }");
		assertTrue(out.get(1).endsWith("Modal as bos_devp_installapp#1 callback installappCallBack {\"bizcloudid\":\"C1\"}"), out::toString);
		List<String> refreshes = out.stream().filter(line -> line.startsWith("[action] ASYNC_LIST")).collect(Collectors.toList());
		// Exactly two refreshes happen: one straight after the empty return and one after the
		// message form closes, none on the return that carries messages.
		assertEquals(2, refreshes.size(), out::toString);
		assertTrue(refreshes.stream().allMatch(line -> line.contains("\"id\":\"A1\"")), out::toString);
		// Index 7 is the fourth event's result: the install messages are passed to a new form with
		// the appinstallcallback callback.
		assertTrue(out.get(7).endsWith("callback appinstallcallback {\"installmsg\":{\"ok\":[]}}"), out::toString);
		assertTrue(out.get(9).startsWith("[action] ASYNC_LIST"), out::toString);
	}

	@Test
	void exportingAnAppOpensTheWizardAndTellsItsOutcome() {
		// Suffix that closes each wizard event object and routes it to the wizard instance rather
		// than the list.
		String wizard = ", page: 'bos_devp_madeapppack_inh#1' }";
		// The wizard steps are checking the A1 app node, adding it, confirming, then closing with
		// an error text as return data.
		List<String> out = run("{ events: [ { itemClick: 'exportapp', itemKey: { bizappid: 'A1' } }, { checkNodes: ['A1#app'], control: 'treeviewap'"
				+ wizard + ", { click: 'btn_addnode'" + wizard + ", { click: 'infoconfirm'" + wizard + ","
				+ " { closedCallBack: 'madeappdeploycallback', returnData: 'disk full' } ] }");
		assertTrue(shown(out, "bos_devp_madeapppack_inh").endsWith("\"应用导出向导\" Modal as bos_devp_madeapppack_inh#1 callback madeappdeploycallback"
				+ " {\"bizappid\":\"A1\"}"));
		// Confirming the wizard reports the toolkit as made, and the close's return text is shown
		// as the export failure reason.
		has(out, "[success] 应用工具包制作成功。", "[error] 应用导出失败，错误原因：disk full");
	}

	@Test
	void cleaningTheAppMetadataCacheAsksFirst() {
		// The cache is cleaned for all apps only after the confirm answers Yes.
		has(run("{ events: [ { itemClick: 'cleanappcache', itemKey: {} }, { confirmCallBack: 'cleanappcache', result: 'Yes' } ] }"),
				"[confirm] 确定清理应用元数据缓存吗? YesNo callback cleanappcache", "[cache cleaned] all apps");
	}

	@Test
	void theFixedTips() {
		has(run("{ events: [ { itemClick: 'showdeletetip', itemKey: {} }, { itemClick: 'showchangecloudtip', itemKey: {} } ] }"),
				"[message] 不能删除当前的业务云。", "[message] 请先选择业务云。");
	}

	@Test
	void editOperationsAreRefusedInProductionAndToUsersTheAppIsClosedTo() {
		// The production flag is read from a system property, set here and cleared in finally so
		// later tests run outside production.
		System.setProperty("devportal.productenv", "true");
		try {
			List<String> out = run("{ events: [ { itemClick: 'deletecloud', itemKey: { bizcloudid: 'C1' } },"
					+ " { itemClick: 'extendapp', itemKey: { bizappid: 'A1' } }, { itemClick: 'detailsapp', itemKey: { bizappid: 'A1' } } ] }");
			// In production deleting a cloud is refused outright, while extending opens the patch
			// guide form.
			assertEquals("[error] 为保证环境稳定，生产环境暂不允许编辑元数据", out.get(1));
			assertTrue(out.get(3).startsWith("[showForm] ide_secdev_patch_guide"), out::toString);
			shown(out, "bos_devp_bizappdetails");
		} finally {
			System.clearProperty("devportal.productenv");
		}
		// A git permission row on A1 for user 2 only is enough to lock user 1 out of modifying it.
		List<String> out = run("{ data: { bos_devp_gitpermission: [ { resourceid: 'A1', user: 2 } ] },"
				+ " events: [ { itemClick: 'modifyapp', itemKey: { bizcloudid: 'C1', bizappid: 'A1' } } ] }");
		// The whole output is the echo and the tip, so nothing else happens when the lock applies.
		assertEquals(List.of("> {\"itemClick\":\"modifyapp\",\"itemKey\":{\"bizappid\":\"A1\",\"bizcloudid\":\"C1\"}}", "[tip] 当前用户没有该资源的操作权限。"), out);
	}
}
