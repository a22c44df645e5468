/*
 * These tests drive the deploy-tree form plugin through the scripted host `Driver`. Each test
 * builds one fixture of a developer's cloud, apps, forms, scripts, bill types, code rules, control
 * schemas and a portal scheme. It then replays a JSON array of UI events and checks the lines the
 * host prints. The helpers read the last node list shown in a tree, filter output lines by prefix,
 * and unpack the downloadable package, including the dm and custom zips nested inside it, into one
 * map from entry name to text. ALL, UPLOADS and upload() are event fragments that are joined into
 * the events array.
 */
package kd.bos.devportal.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.devportal.util.DevportalUtil;
import kd.bos.host.Driver;
import kd.bos.host.HostView;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

class BizAppDeployTreePluginTest {
	/** The lines with the proposed package name left out of the model. */
	private static List<String> withoutPackageName(List<String> out) {
		// The pattern needs a trailing comma, so it removes "packagename" only when another key
		// follows it. This lets the model assertions match whatever name is proposed.
		return out.stream().map(line -> line.replaceFirst("\"packagename\":\"[^\"]*\",", "")).collect(Collectors.toList());
	}

	/** The node id of the custom-control schema SC1 (its file list is part of the id). */
	private static final String SCHEMA = "SC1#schemasec#dev1#schemasec#mod1#schemasec#[\\n\\t{\\n\\t\\t\"url\":\"isv/dev1/mod1/SC1/index.js\"\\n\\t}\\n]";

	/**
	 * A1 (dev1, base app of C1) has one item of each kind; A2 is another app of dev1; A3 inherits from an app that is
	 * not there; K1 and X1 are not dev1's.
	 */
	private static List<String> run(String app, String events) {
		return Driver.run(JSON.parseObject("{ form: 'kd.bos.devportal.plugin.BizAppDeployTreePlugin', context: { isv: 'dev1' },"
				+ " params: { bizappid: '" + app + "' },"
				+ " sql: [ \"insert into T_BAS_APPVERSION values ('bos', '5.0.012.3'), ('dev1_app', '1.0.2')\" ],"
				+ " data: { bos_devportal_bizcloud: [ { id: 'C1', number: 'dev1_cloud', name: 'Cloud', baseapp_id: 'A1', isv: 'dev1' } ],"
				+ "   bos_devportal_bizapp: [ { id: 'A1', number: 'dev1_app', isv: 'dev1' }, { id: 'A2', number: 'dev1_crm', isv: 'dev1' },"
				+ "     { id: 'A3', number: 'dev1_bad', isv: 'dev1' }, { id: 'K1', isv: '" + DevportalUtil.ORITENENTISV + "' }, { id: 'X1', isv: 'dev2' } ],"
				+ "   bos_billtype: [ { id: 'BT1', number: 'dev1_order_bt', name: 'Standard order', bizappid: 'A1' } ],"
				+ "   bos_coderule: [ { id: 'CR1', number: 'dev1_order_cr', name: 'Order number', bizappid: 'A1' } ],"
				+ "   bos_devportal_unitrelform: [ { id: 'R1', bizapp: 'A1', bizunit: 'U1', form: 'F1' },"
				+ "     { id: 'R2', bizapp: 'A2', bizunit: 'U2', form: 'F2' } ],"
				+ "   bos_formmeta: [ { id: 'F1', number: 'dev1_order', name: 'Order', isv: 'dev1', bizappid: 'A1' },"
				+ "     { id: 'F2', number: 'dev1_lead', name: 'Lead', isv: 'dev1', bizappid: 'A2' } ],"
				+ "   ide_pluginscript: [ { id: 'S1', bizappid: 'A1', bizunitid: 'U1', txt_scriptnumber: 'dev1_check',"
				+ "     txt_scriptname: 'Check', txt_scriptcontext_tag: 'var x = 1;' } ],"
				+ "   bos_devp_controlschema: [ { id: 'SC1', name: 'Chart', bizappid: 'A1', isv: 'dev1', moduleid: 'mod1',"
				+ "     fileinfo: [ { url: 'isv/dev1/mod1/SC1/index.js' } ] }, { id: 'SC2', name: 'Gauge-Pro', bizappid: 'A2', isv: 'dev1',"
				+ "     moduleid: 'mod2', fileinfo: [ { url: 'isv/dev1/mod2/SC2/gauge.js' } ] } ],"
				+ "   portal_scheme: [ { id: '1001', number: 'home', name: 'Home', schemetype: '1', bizapp: 'A1' } ] },"
				+ " metadata: { apps: [ { id: 'A1', number: 'dev1_app', name: 'App', bizCloudID: 'C1', isv: 'dev1',"
				+ "     appFunctionPackets: [ { id: 'U1', number: 'u1', name: 'Orders', type: '0' } ] },"
				+ "   { id: 'A2', number: 'dev1_crm', name: 'Crm', bizCloudID: 'C1', isv: 'dev1',"
				+ "     appFunctionPackets: [ { id: 'U2', number: 'u2', name: 'Leads', type: '0' } ] },"
				+ "   { id: 'A3', number: 'dev1_bad', name: 'Bad', bizCloudID: 'C1', isv: 'dev1', inheritPath: 'GONE' },"
				+ "   { id: 'K1', isv: '" + DevportalUtil.ORITENENTISV + "', appElement: { name: 'Kd' } }, { id: 'X1', isv: 'dev2', appElement: { name: 'Other' } } ],"
				+ "   forms: [ { id: 'F1', number: 'dev1_order', name: 'Order' }, { id: 'F2', number: 'dev1_lead', name: 'Lead' } ] },"
				+ " tempFiles: { 'isv/dev1/mod1/SC1/index.js': 'show();', 'isv/dev1/mod2/SC2/gauge.js': 'gauge();', 'tmp/t_order.sql': 'create table t_order;',"
				+ "   'tmp/data.sql': 'insert into t_order;', 'tmp/plugins.zip': 'jar', 'tmp/icons.zip': 'icons' },"
				+ " events: " + events + " }", Feature.OrderedField));
	}

	/** The ids of the tree's nodes as last shown. */
	private static List<String> ids(List<String> out, String tree) {
		// The prefix includes the tree key, so "treeviewap" and "treeviewselect" lines stay apart.
		String prefix = "[control] " + tree + ".nodes = ";
		// A tree can be reset several times while the events run, so only its last "nodes =" line
		// counts. orElseThrow fails the test if the tree was never shown.
		String nodes = out.stream().filter(line -> line.startsWith(prefix)).reduce((first, last) -> last).orElseThrow();
		// Each element of the printed array is a node object; only its "id" is kept, in the
		// printed order.
		return JSON.parseArray(nodes.substring(prefix.length())).stream().map(node -> ((JSONObject) node).getString("id")).toList();
	}

	private static List<String> lines(List<String> out, String prefix) {
		// The output order is kept, so tests can compare whole sequences of tips or control lines.
		return out.stream().filter(line -> line.startsWith(prefix)).toList();
	}

	/**
	 * The files of the package offered for download, with the files of each dm or custom zip under "<zip>!" and the MD5
	 * of each dm zip under "<zip> md5".
	 */
	private static Map<String, String> pack(List<String> out) {
		// Only the first openUrl line is used. substring(10) drops the ten characters of
		// "[openUrl] ", leaving the URL that keys the zip bytes in the store's "tempfiles" state.
		String url = out.stream().filter(line -> line.startsWith("[openUrl] ")).findFirst().orElseThrow().substring(10);
		Map<String, String> files = new LinkedHashMap<>();
		// The top level has no prefix, so its entries keep their plain names, such as
		// "appInfo.xml".
		unzip("", (byte[]) Store.state("tempfiles").get(url), files);
		return files;
	}

	/**
	 * Each entry is read once, up to the end of that entry, and stored as UTF-8 text even when it
	 * is itself a zip.
	 */
	private static void unzip(String prefix, byte[] zip, Map<String, String> files) {
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
				byte[] content = in.readAllBytes();
				files.put(prefix + entry.getName(), new String(content, StandardCharsets.UTF_8));
				// The MD5 is taken over the raw bytes of every dm entry. kdpkgs.xml can then be
				// checked against it, for example the key "dm/dev1_cloud-dev1_app-dm.zip md5".
				if (entry.getName().startsWith("dm/")) {
					files.put(prefix + entry.getName() + " md5", DigestUtils.md5Hex(content));
				}
				// Nested entries are named "<outer>!<inner>" and recursion adds further "!"
				// levels. For example, "resource/custom/SC1.zip" yields
				// "resource/custom/SC1.zip!webapp/isv/dev1/mod1/SC1/index.js".
				if (entry.getName().startsWith("dm/") || entry.getName().startsWith("resource/custom/")) {
					unzip(prefix + entry.getName() + "!", content, files);
				}
			}
		} catch (IOException e) {
			// Wrapped so the helper can be called from test code without a throws clause.
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Checks one node of every kind on the left tree, then adds them all to the right tree.
	 * SCHEMA's escaped \n and \t sit inside a quoted JSON string, so they become real line breaks
	 * and tabs when the events are parsed.
	 */
	private static final String ALL = "{ checkNodes: ['C1#cld', 'A1#app', 'A1#F1_page', 'A1#S1_script', 'BT1#bt', 'CR1#cr', '1001#bench', '"
			+ SCHEMA + "'], control: 'treeviewap' }, { click: 'btn_addnode' }";

	/** The uploaded files, one of each kind; each callback follows the upload form it closes. */
	private static final String UPLOADS = upload("uploaddbsql", "sqltoolbarap", "t_order.sql", "tmp/t_order.sql", "建表SQL")
			+ upload("uploadpresql", "sqltoolbarap", "data.sql", "tmp/data.sql", "预置SQL")
			+ upload("uploadjar", "sourcetoolbarap", "plugins.zip", "tmp/plugins.zip", "JAR包")
			+ upload("uploadsource", "sourcetoolbarap", "icons.zip", "tmp/icons.zip", "静态资源");

	/**
	 * Every fragment starts with a comma so it can follow another event. The item click opens the
	 * upload form, and the closed callback returns what that form would return: urlinfo maps the
	 * file name to its temp URL. belongappid is 'A1', and tests replace it to target other apps.
	 */
	private static String upload(String item, String toolbar, String name, String url, String type) {
		return ", { itemClick: '" + item + "', control: '" + toolbar + "' }, { closedCallBack: 'uploadcallback', returnData: {"
				+ " urlinfo: [ { '" + name + "': '" + url + "' } ], belongappid: 'A1', sourcetype: '" + type + "', database: 'sys' } }";
	}

	@Test
	void openingBuildsTheLeftTreeOfTheAppAndSetsTheDefaultNameAndVersion() {
		// "[]" replays no events, so only the opening of the form is seen.
		List<String> out = run("A1", "[]");
		// The tree ids hold the parsed schema file list, so SCHEMA's escape pairs are turned into
		// real line breaks and tabs before comparing.
		assertEquals(List.of("rootnode", "A1", "cloudmeta#firmenu#A1", "C1#cld", "appmeta#firmenu#A1", "A1#app",
				"pagemeta#firmenu#A1", "U1#secpage", "A1#F1_page", "scriptmeta#firmenu#A1", "U1#secscript", "A1#S1_script",
				"billtypemeta#firmenu#A1", "BT1#bt", "coderulemeta#firmenu#A1", "CR1#cr", "schemameta#firmenu#A1",
				SCHEMA.replace("\\n", "\n").replace("\\t", "\t"), "workbench#firmenu#A1", "workbench#sysmenu#A1", "1001#bench"),
				ids(out, "treeviewap"));
		// Before anything is added, the right tree holds only its root.
		assertEquals(List.of("rootnode"), ids(out, "treeviewselect"));
		// The version keeps three of the four parts of the bos row, and patch mode starts off.
		assertTrue(withoutPackageName(out).contains("[model] {\"patchchecked\":false,\"pkversion\":\"5.0.012\"}"), out::toString);
	}

	@Test
	void anAppWhoseBillTypesAndCodeRulesCannotBeReadOpensWithTheDetailsAndThePackageCarriesThem() {
		// A3's inheritPath names an app that is not in the fixture, so reading its bill types and
		// code rules fails. UPLOADS.substring(1) drops the leading comma so the fragment can open
		// the array, and the replace moves every upload onto A3.
		List<String> out = run("A3", "[ " + UPLOADS.substring(1).replace("'A1'", "'A3'") + ", { click: 'infoconfirm' } ]");
		// Only the app branch is built for A3; no cloud, page or other branch appears.
		assertEquals(List.of("rootnode", "A3", "appmeta#firmenu#A3", "A3#app"), ids(out, "treeviewap"));
		// The failure reaches the user as the first output line, before any other event's output.
		assertTrue(out.get(0).startsWith("[message] 应用元数据不完整。 单据类型获取失败，失败原因：获取单据类型接口【BillTypeServiceHelper.getBillTypesByAppId】出错；编码规则获取失败"),
				out::toString);
		// The package still gets built, and the underlying error text ends up in errorInfo.txt.
		assertTrue(pack(out).get("errorInfo.txt").contains("错误详情：app GONE does not exist"), out::toString);
	}

	@Test
	void patchCheckedEnablesOrDisablesTheVersion() {
		// Turning the flag on and then off should give exactly two enable lines for the version
		// field, in that order.
		List<String> out = run("A1", "[ { propertyChanged: 'patchchecked', value: true }, { propertyChanged: 'patchchecked', value: false } ]");
		assertEquals(List.of("[control] pkversion.enable = true", "[control] pkversion.enable = false"), lines(out, "[control] pkversion"));
	}

	@Test
	void addAppMetaOpensThePickerOfTheDevelopersAppsAndItsCallbackAddsOnlyThose() {
		// The callback returns one of the developer's own apps, one with the ORITENENTISV isv and
		// one of another developer.
		List<String> out = run("A1", "[ { click: 'addappmeta' }, { closedCallBack: 'addappcallback', returnData: ['A2', 'K1', 'X1'] } ]");
		assertTrue(out.contains("[showForm] bos_devp_apptreelistf7 \"应用选择\" Modal as bos_devp_apptreelistf7#1 callback addappcallback"
				+ " {\"runtime\":false}"), out::toString);
		// The opened page is looked up by the form id and "#1" sequence under which the host
		// registered it.
		ListShowParameter picker = (ListShowParameter) ((HostView) Store.state("pages").get("bos_devp_apptreelistf7#1")).getFormShowParameter();
		QFilter[] filters = picker.getListFilterParameter().getQFilters().toArray(new QFilter[0]);
		// Applying the picker's own filters to the app rows shows which apps it offers: only
		// dev1's A1 to A3, not K1 or X1.
		assertEquals(List.of("A1", "A2", "A3"), Store.rows("bos_devportal_bizapp").stream().filter(row -> QFilter.testAll(filters, row))
				.map(row -> row.getString("id")).toList());
		assertTrue(picker.isMultiSelect() && "bos_devportal_app_layout".equals(picker.getBillFormId()));

		// Refused apps are named by their appElement names, joined into one tip.
		assertEquals(List.of("[tip] 不允许导出非本开发商下的应用：【Kd】 , 【Other】"), lines(out, "[tip]"));
		List<String> left = ids(out, "treeviewap");
		// A2 is added with its page branch, while K1 and X1 never reach the tree.
		assertTrue(left.containsAll(List.of("A1#F1_page", "A2", "A2#F2_page")) && !left.contains("K1") && !left.contains("X1"), left::toString);
	}

	@Test
	void addNodeMovesTheCheckedNodesRightAndDelNodeRemovesThem() {
		// In order, the events are: add with nothing checked, remove with nothing checked, add a
		// page, add a script together with the app, then remove the app branch and the root from
		// the right tree.
		List<String> out = run("A1", "[ { click: 'btn_addnode' }, { click: 'btn_delnode' },"
				+ " { checkNodes: ['A1#F1_page'], control: 'treeviewap' }, { click: 'btn_addnode' },"
				+ " { checkNodes: ['A1#S1_script', 'A1#app'], control: 'treeviewap' }, { click: 'btn_addnode' },"
				+ " { checkNodes: ['appmeta#firmenu#A1', 'A1#app', 'rootnode'], control: 'treeviewselect' }, { click: 'btn_delnode' } ]");
		// The two empty clicks give one tip each, and no other event gives a tip.
		assertEquals(List.of("[tip] 请选择需要制作的元数据。", "[tip] 请选择需要移除的元数据。"), lines(out, "[tip]"));
		// Adding a page shows and expands its function-group node on the right tree. Checking the
		// root there is undone rather than removing everything.
		assertTrue(out.containsAll(List.of("[control] treeviewselect.showNode = U1#secpage", "[control] treeviewselect.expand = U1#secpage",
				"[control] treeviewselect.uncheckNode = rootnode")), out::toString);
		// The app branch is gone, while the page and script branches stay.
		assertEquals(List.of("rootnode", "A1", "pagemeta#firmenu#A1", "U1#secpage", "A1#F1_page", "scriptmeta#firmenu#A1",
				"U1#secscript", "A1#S1_script"), ids(out, "treeviewselect"));
	}

	@Test
	void aRemovedCloudNodeStaysRemovedWhenMoreIsAdded() {
		// The cloud is added, removed from the right tree, and then the app is added.
		List<String> out = run("A1", "[ { checkNodes: ['C1#cld'], control: 'treeviewap' }, { click: 'btn_addnode' },"
				+ " { checkNodes: ['C1#cld'], control: 'treeviewselect' }, { click: 'btn_delnode' },"
				+ " { checkNodes: ['A1#app'], control: 'treeviewap' }, { click: 'btn_addnode' } ]");
		// Adding the app must not bring back the cloud node that was removed earlier.
		assertEquals(List.of("rootnode", "A1", "appmeta#firmenu#A1", "A1#app"), ids(out, "treeviewselect"));
	}

	@Test
	void removingANodeKeepsAnAppThatOnlyAnUploadSelected() {
		// The upload is moved to A2, an app that no tree node selects. Removing the cloud then
		// must not drop A2 from the package.
		List<String> out = run("A1", "[ { checkNodes: ['C1#cld', 'A1#app'], control: 'treeviewap' }, { click: 'btn_addnode' }"
				+ upload("uploaddbsql", "sqltoolbarap", "t_order.sql", "tmp/t_order.sql", "建表SQL").replace("'A1'", "'A2'")
				+ ", { checkNodes: ['C1#cld'], control: 'treeviewselect' }, { click: 'btn_delnode' }, { click: 'infoconfirm' } ]");
		// An empty "[exception]" list means no event threw.
		assertTrue(lines(out, "[exception]").isEmpty(), out::toString);
		assertFalse(ids(out, "treeviewselect").contains("C1#cld"), out::toString);
		Map<String, String> pack = pack(out);
		// Because the cloud was removed, A1's data model has no cloud metadata file.
		assertFalse(pack.containsKey("dm/dev1_cloud-dev1_app-dm.zip!datamodel/1.0.2/main/dev1_app/metadata/dev1_cloud.cldx"), pack::toString);
		// A2 gets its own dm zip just for the upload. Its name uses the cloud number, since A2's
		// bizCloudID is C1.
		assertTrue(pack.containsKey("dm/dev1_cloud-dev1_crm-dm.zip!datamodel/1.0.2/main/dev1_crm/dbschema/t_order.sql"), pack::toString);
	}

	@Test
	void eachAppsCustomControlSchemasGoIntoItsOwnDataEvenWithAHyphenInTheName() {
		// SC2's node id is built the same way as SCHEMA, from its id, isv, module and file list.
		String gauge = "SC2#schemasec#dev1#schemasec#mod2#schemasec#[\\n\\t{\\n\\t\\t\"url\":\"isv/dev1/mod2/SC2/gauge.js\"\\n\\t}\\n]";
		List<String> out = run("A1", "[ { click: 'addappmeta' }, { closedCallBack: 'addappcallback', returnData: ['A2'] },"
				+ " { checkNodes: ['A1#app', '" + SCHEMA + "', 'A2#F2_page', '" + gauge + "'], control: 'treeviewap' }, { click: 'btn_addnode' },"
				+ " { click: 'infoconfirm' } ]");
		Map<String, String> pack = pack(out);
		String app = "dm/dev1_cloud-dev1_app-dm.zip!datamodel/1.0.2/main/dev1_app/preinsdata/";
		String crm = "dm/dev1_cloud-dev1_crm-dm.zip!datamodel/1.0.2/main/dev1_crm/preinsdata/";
		// Each schema's insert script is written under its own app's preinsdata folder, never
		// under the other app's.
		assertEquals(List.of(app + "SC1.sql", crm + "SC2.sql"), pack.keySet().stream().filter(name -> name.contains("/preinsdata/SC")).toList());
		// The schema name with a hyphen is written into the SQL whole, inside quotes.
		assertTrue(pack.get(crm + "SC2.sql").contains("'Gauge-Pro'"), pack::toString);
	}

	@Test
	void theStepButtonsMoveBetweenTheWizardsPages() {
		// The buttons in order give the tabs listed below; attachmentconfirm returns to the
		// package info page.
		List<String> out = run("A1", "[ { click: 'nextstep' }, { click: 'nextsource' }, { click: 'nextinfo' }, { click: 'beforesource' },"
				+ " { click: 'beforesql' }, { click: 'beforestep' }, { click: 'attachmentconfirm' } ]");
		// The regex keeps only the tab key inside ("...") of each activeTab call.
		assertEquals(List.of("uploadtab", "sourceupload", "packageinfo", "sourceupload", "uploadtab", "metatab", "packageinfo"),
				lines(out, "[control] tabpanel.activeTab").stream().map(line -> line.replaceAll(".*\\(\"(.*)\"\\)", "$1")).toList());
	}

	@Test
	void theUploadItemsOpenTheUploadFormAndItsCallbackAddsTheRows() {
		List<String> out = run("A1", "[ " + UPLOADS.substring(1) + " ]");
		// The upload form gets the item key as its source type and the app the upload belongs to.
		assertEquals("[showForm] bos_devp_uploadinfo \"null\" Modal as bos_devp_uploadinfo#1 callback uploadcallback"
				+ " {\"uploadsourcetype\":\"uploaddbsql\",\"selectappids\":[\"A1\"]}", lines(out, "[showForm]").get(0));
		// The two SQL uploads become rows of the SQL entry and the JAR and static-resource uploads
		// rows of the source entry. The app id in each row is shown by its name "App".
		assertTrue(withoutPackageName(out).contains("[model] {\"patchchecked\":false,\"pkversion\":\"5.0.012\","
				+ "\"sqlentryentity\":[{\"sqlname\":\"t_order.sql\",\"sqlappname\":\"App\",\"sqltype\":\"建表SQL\",\"urlpath\":\"tmp/t_order.sql\","
				+ "\"sqlappid\":\"A1\",\"databasetype\":\"sys\"},{\"sqlname\":\"data.sql\",\"sqlappname\":\"App\",\"sqltype\":\"预置SQL\","
				+ "\"urlpath\":\"tmp/data.sql\",\"sqlappid\":\"A1\",\"databasetype\":\"sys\"}],"
				+ "\"sourceentryentity\":[{\"sourcename\":\"plugins.zip\",\"sourceapp\":\"App\",\"sourcetype\":\"JAR包\","
				+ "\"sourceurl\":\"tmp/plugins.zip\",\"sourceappid\":\"A1\"},{\"sourcename\":\"icons.zip\",\"sourceapp\":\"App\","
				+ "\"sourcetype\":\"静态资源\",\"sourceurl\":\"tmp/icons.zip\",\"sourceappid\":\"A1\"}]}"), out::toString);
	}

	@Test
	void appSeqButtonOpensTheInstallOrderFormAndItsCallbackSetsTheOrder() {
		// The first click on the install-order button comes before anything is selected. The
		// callback then returns A2 before A1.
		List<String> out = run("A1", "[ { click: 'appseqbutton' }, { click: 'addappmeta' }, { closedCallBack: 'addappcallback', returnData: ['A2'] },"
				+ " { checkNodes: ['A1#F1_page', 'A2#F2_page'], control: 'treeviewap' }, { click: 'btn_addnode' }, { click: 'appseqbutton' },"
				+ " { closedCallBack: 'appsequencecallback', returnData: { A2: 'dev1_crm', A1: 'dev1_app' } }, { click: 'infoconfirm' } ]");
		// The first click only gives a tip and opens no form, which is why the order form's page
		// is number 2.
		assertEquals(List.of("[tip] 请选择需要导出的元数据。"), lines(out, "[tip]"));
		assertTrue(out.contains("[showForm] bos_devp_installseq \"null\" Modal as bos_devp_installseq#2 callback appsequencecallback"
				+ " {\"selectappids\":\"[\\\"A1\\\",\\\"A2\\\"]\"}"), out::toString);
		Map<String, String> pack = pack(out);
		// appInfo.xml lists the apps in the order the callback returned, not in selection order.
		assertTrue(pack.get("appInfo.xml").replaceAll("\\s", "").endsWith("<appinfo><app>dev1_crm</app><app>dev1_app</app></appinfo>"), pack::toString);
		assertTrue(pack.keySet().containsAll(List.of("dm/dev1_cloud-dev1_crm-dm.zip!datamodel/1.0.2/main/dev1_crm/metadata/dev1_lead.dym",
				"dm/dev1_cloud-dev1_app-dm.zip!datamodel/1.0.2/main/dev1_app/metadata/dev1_order.dym")), pack::toString);
		// A2's page must go only into A2's dm zip.
		assertFalse(pack.containsKey("dm/dev1_cloud-dev1_app-dm.zip!datamodel/1.0.2/main/dev1_crm/metadata/dev1_lead.dym"), pack::toString);
	}

	@Test
	void infoConfirmBuildsThePackageOfTheAppsMetadataDataAndResources() {
		// UPLOADS begins with a comma, so it follows ALL directly.
		List<String> out = run("A1", "[ " + ALL + UPLOADS + ", { click: 'infoconfirm' } ]");
		assertTrue(out.containsAll(List.of("[returnData] success", "[close] ")), out::toString);
		Map<String, String> pack = pack(out);
		String dm = "dm/dev1_cloud-dev1_app-dm.zip!datamodel/";
		String app = dm + "1.0.2/main/dev1_app/";
		// Comparing TreeSets checks the exact set of entries, including nested ones and the MD5
		// key, without depending on zip order.
		assertEquals(new TreeSet<>(List.of("appInfo.xml", "dm/dev1_cloud-dev1_app-dm.zip", dm + "filelist.txt", dm + "datamodel.xml",
				app + "metadata/dev1_cloud.cldx", app + "metadata/dev1_cloud.zh_CN.cldx", app + "metadata/dev1_app.appx",
				app + "metadata/dev1_app.zh_CN.appx", app + "metadata/dev1_order.dym", app + "metadata/dev1_order.zh_CN.dymx",
				app + "metadata/dev1_check.ks", app + "dbschema/t_order.sql", app + "preinsdata/data.sql",
				app + "preinsdata/dev1_order_cr.sql", app + "preinsdata/dev1_order_bt.sql", app + "preinsdata/SC1.sql",
				app + "preinsdata/portal_scheme.xml", app + "app.xml", "jar/plugins.zip", "resource/uploadsource/icons.zip",
				"resource/custom/SC1.zip", "resource/custom/SC1.zip!webapp/isv/dev1/mod1/SC1/index.js", "dm/dev1_cloud-dev1_app-dm.zip md5")), new TreeSet<>(pack.keySet()));
		// filelist.txt must list every other entry of the dm zip. substring keeps the "/" that
		// ends "datamodel/", so "...!datamodel/datamodel.xml" is compared as "/datamodel.xml". \R
		// accepts any line break.
		assertEquals(pack.keySet().stream().filter(name -> name.startsWith(dm) && !name.endsWith("filelist.txt"))
				.map(name -> name.substring(dm.length() - 1)).collect(Collectors.toSet()), Set.of(pack.get(dm + "filelist.txt").split("\\R")));
		assertEquals("create table t_order;", pack.get(app + "dbschema/t_order.sql"));
		assertEquals("jar", pack.get("jar/plugins.zip"));
		// The dbschema file carries its database type. Preinsdata lists the uploaded SQL first,
		// then the code rule, bill type, schema and portal scheme files.
		assertTrue(pack.get(app + "app.xml").replaceAll("\\s", "").endsWith("<app><id>A1</id><number>dev1_app</number><dbschema>"
				+ "<filedatabasetype=\"sys\">t_order.sql</file></dbschema><preinsdata><file>data.sql</file><file>dev1_order_cr.sql</file>"
				+ "<file>dev1_order_bt.sql</file><file>SC1.sql</file><file>portal_scheme.xml</file></preinsdata></app>"), pack::toString);
		// The version in datamodel.xml comes from the T_BAS_APPVERSION row of dev1_app.
		assertTrue(pack.get(dm + "datamodel.xml").replaceAll("\\s", "").endsWith("<datamodel><appid>A1</appid><appnumber>dev1_app</appnumber>"
				+ "<cloudnumber>dev1_cloud</cloudnumber><version>1.0.2</version></datamodel>"), pack::toString);
		assertTrue(pack.get(app + "preinsdata/portal_scheme.xml").contains("<number>home</number>"), pack::toString);
	}

	@Test
	void aPatchPackageNeedsAVersionOfTheDatabasesMajorAndMinorAndCarriesKdpkgs() {
		// Patch mode is confirmed three times: with an empty version, with 5.1.7 (minor version
		// differs from the bos version 5.0), and with 5.0.7 plus a name and description. The key
		// 'pacckdescription' is the property the form reads.
		List<String> out = run("A1", "[ { checkNodes: ['A1#app'], control: 'treeviewap' }, { click: 'btn_addnode' }"
				+ upload("uploadjar", "sourcetoolbarap", "plugins.zip", "tmp/plugins.zip", "JAR包")
				+ ", { propertyChanged: 'patchchecked', value: true }, { propertyChanged: 'pkversion', value: '' }, { click: 'infoconfirm' },"
				+ " { propertyChanged: 'pkversion', value: '5.1.7' }, { click: 'infoconfirm' }, { propertyChanged: 'pkversion', value: '5.0.7' },"
				+ " { propertyChanged: 'packagename', value: 'Orders' }, { propertyChanged: 'pacckdescription', value: 'First' },"
				+ " { click: 'infoconfirm' } ]");
		// Only the first two confirms are refused, one tip each.
		assertEquals(List.of("[tip] 以补丁方式制作的安装包必须填写版本号。", "[tip] 请比对参考格式填写版本号。"), lines(out, "[tip]"));
		Map<String, String> pack = pack(out);
		// A patch package carries kdpkgs.xml instead of appInfo.xml.
		assertFalse(pack.containsKey("appInfo.xml"), pack::toString);
		// The dm MD5 must equal the one that unzip() computed over the nested zip. The jar MD5 is
		// of its content, "jar".
		assertTrue(pack.get("kdpkgs.xml").replaceAll("\\s", "").endsWith("<kdpkgs><name>Orders</name><version>5.0.7</version>"
				+ "<description>First</description><dm><filemd5=\"" + pack.get("dm/dev1_cloud-dev1_app-dm.zip md5") + "\">"
				+ "dm/dev1_cloud-dev1_app-dm.zip</file></dm><jar><fileapp=\"dev1_app\"md5=\"" + DigestUtils.md5Hex("jar") + "\">"
				+ "jar/plugins.zip</file></jar><uploadsource/><custom/></kdpkgs>"), pack::toString);
	}

	@Test
	void nothingSelectedOrAFailedDownloadGivesNoPackage() {
		// The first confirm has nothing selected. The upload points to tmp/missing.zip, which is
		// not among the fixture's temp files.
		List<String> out = run("A1", "[ { click: 'infoconfirm' }, { checkNodes: ['A1#app'], control: 'treeviewap' }, { click: 'btn_addnode' }"
				+ upload("uploadjar", "sourcetoolbarap", "plugins.zip", "tmp/missing.zip", "JAR包") + ", { click: 'infoconfirm' } ]");
		assertEquals(List.of("[tip] 请选择需要导出的元数据。"), lines(out, "[tip]"));
		// The missing temp file gives one error line, and nothing is packaged.
		assertEquals(List.of("[error] no temp file tmp/missing.zip"), lines(out, "[error]"));
		// Neither confirm opens a download or closes the form.
		assertTrue(lines(out, "[openUrl]").isEmpty() && lines(out, "[close]").isEmpty(), out::toString);
	}
}
