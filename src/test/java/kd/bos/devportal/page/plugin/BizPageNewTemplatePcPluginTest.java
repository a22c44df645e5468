/*
 * Drives the new-page template dialog plugin through the host test driver and checks what it shows
 * and what it stores. Each test builds one run from the shared design SQL, fixed app and form
 * rows, a developer context, dialog params and a list of UI events. It then asserts on the output
 * lines and on the rows the store holds afterwards. run assembles the spec, pc and mobile fix the
 * page and model type, and nodes, model, last and created pull tree node ids, the model snapshot,
 * the final UI line and the saved page out of a run.
 */
package kd.bos.devportal.page.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Driver;
import kd.bos.host.Store;

class BizPageNewTemplatePcPluginTest {
	/**
	 * Built-in templates of the base app and of B2 (an app whose master is the base app); business templates of A2, in
	 * A1's cloud C1 (dev1_plaintpl cannot be inherited), and of A3 in another cloud. The form rows T0 (of type 2), T1
	 * and T2 are templates' forms; T2 has metadata.
	 */
	private static final String SQL = """
			[ "insert into t_meta_entitydesign values ('bos_billtpl', '0a1f79d7000024ac', 'BillFormModel', '1', '0', ''),
			     ('bos_billorgtpl', 'B2', 'BillFormModel', '1', '0', ''), ('bos_flextpl', '0a1f79d7000024ac', 'BillFormModel', '1', '0', ''),
			     ('bos_logbilltpl', '0a1f79d7000024ac', 'LogBillFormModel', '1', '0', ''), ('bos_mobiletpl', '0a1f79d7000024ac', 'MobileFormModel', '1', '0', ''),
			     ('dev1_ordertpl', 'A2', 'BillFormModel', '1', '0', ''), ('dev1_plaintpl', 'A2', 'BillFormModel', '1', '0', ''),
			     ('dev1_faraway', 'A3', 'BillFormModel', '1', '0', ''), ('dev1_cardtpl', 'A2', 'WidgetFormModel', '1', '0', '/910EZ6ZX680/')",
			  "insert into t_meta_entitydesign_l select fnumber, 'zh_CN', upper(fnumber) from t_meta_entitydesign",
			  "insert into t_meta_formdesign (fnumber, fisinherit, ftype) values ('dev1_ordertpl', '1', '0'), ('dev1_plaintpl', '0', '0'), ('dev1_faraway', '1', '0'),
			     ('dev1_cardtpl', '1', '0')" ]""";

	/** The form opened by a developer (A1 belongs to dev1) with the params, further data rows, and the events. */
	private static List<String> run(String isv, String params, String data, String events) {
		// The spec is lenient JSON text (unquoted keys, single quotes), so params, data and events
		// are spliced in as raw fragments. A non-empty data fragment must start with a comma, as
		// the deployment case's does, because it follows the bos_formmeta array. A1 belongs to
		// dev1 and sits in cloud C1, so an isv of dev2 plays a developer without rights to the
		// app.
		return Driver.run(JSON.parseObject("{ form: 'kd.bos.devportal.page.plugin.BizPageNewTemplatePcPlugin',"
				+ " context: { userId: 1, isv: '" + isv + "' }, sql: " + SQL + ","
				+ " params: { bizappid: 'A1', bizunitid: 'U1', " + params + " },"
				+ " data: { bos_devportal_bizapp: [ { id: 'A1', name: 'App', isv: 'dev1', bizcloud: 'C1' },"
				+ "     { id: 'A2', name: 'Base', bizcloud: 'C1' }, { id: 'A3', name: 'Far', bizcloud: 'C2' },"
				+ "     { id: 'B2', name: 'Ext', masterid: '0a1f79d7000024ac' } ],"
				+ "   bos_formmeta: [ { id: 'T0', number: 'bos_billtpl', type: '2' }, { id: 'T1', number: 'bos_billorgtpl', type: '0' },"
				+ "     { id: 'T2', number: 'bos_mobiletpl', type: '0' } ] " + data + " },"
				+ " metadata: { apps: [ { id: 'A1', bizCloudID: 'C1' } ],"
				+ "   forms: [ { id: 'T2', number: 'bos_mobiletpl', name: 'Mobile', modelType: 'MobileFormModel', controls: [ 'x' ] } ] },"
				+ " events: " + events + " }"));
	}

	/**
	 * A PC bill page opened by the app's own developer, dev1.
	 */
	private static List<String> pc(String events) {
		return run("dev1", "pagetype: 'pc', modeltype: 'BillFormModel'", "", events);
	}

	/**
	 * isv lets the mobile cases switch to dev2, who does not own A1.
	 */
	private static List<String> mobile(String isv, String events) {
		return run(isv, "pagetype: 'mobile', modeltype: 'MobileFormModel'", "", events);
	}

	/**
	 * The saved page is later looked up as dev1_purorder, so these cases expect the typed number
	 * purorder to be stored with the developer's prefix.
	 */
	private static final String NAMED = "{ propertyChanged: 'name', value: 'Purchase' }, { propertyChanged: 'number', value: 'purorder' }";

	/** The node ids the tree was given last. */
	private static List<String> nodes(List<String> out, String tree) {
		// Tree contents show up as "[control] <tree>.nodes = <json array>". reduce keeps the last
		// match, so a refill after a tab change wins. With no match the "[]" fallback yields an
		// empty list, which the report case relies on.
		String prefix = "[control] " + tree + ".nodes = ";
		String line = out.stream().filter(l -> l.startsWith(prefix)).reduce((a, b) -> b).orElse(prefix + "[]");
		// Each node is a JSON object and only its id is kept. The opening PC run, for example,
		// gives BillFormModel, bos_billorgtpl, bos_billtpl, blankPage.
		return JSON.parseArray(line.substring(prefix.length())).stream().map(node -> JSON.parseObject(node.toString()).getString("id")).toList();
	}

	private static DynamicObject created() {
		// null when no page with that number was written, which the refusal cases assert.
		return Store.rows("bos_formmeta").stream().filter(row -> "dev1_purorder".equals(row.getString("number"))).findFirst().orElse(null);
	}

	/**
	 * Order-free check: the lines only need to appear somewhere in the output.
	 */
	private static boolean has(List<String> out, String... lines) {
		return out.containsAll(Arrays.asList(lines));
	}

	@Test
	void openingListsTheBuiltInTemplatesAndTheBlankPageAndShowsTheFirst() {
		List<String> out = pc("[]");
		assertEquals(List.of("BillFormModel", "bos_billorgtpl", "bos_billtpl", "blankPage"), nodes(out, "tpltree"));
		assertTrue(has(out, "[control] treetab.activeTab(\"tpltab\")", "[control] tpltree.focusNode = bos_billorgtpl",
				"[control] tempnumpc.visible = true", "[control] btnnext.enable = true"), out::toString);
	}

	@Test
	void theBusinessTabListsTheInheritableTemplatesOfTheAppsCloud() {
		// dev1_plaintpl drops out because its fisinherit is 0, and dev1_faraway because A3 is in
		// cloud C2. dev1_cardtpl drops out because its model type is WidgetFormModel.
		List<String> out = pc("[ { tabSelected: 'biztpltab' } ]");
		assertEquals(List.of("BillFormModel", "dev1_ordertpl"), nodes(out, "biztpltree"));
	}

	@Test
	void aNodeClickShowsItsNumberDescriptionAndImage() {
		List<String> out = pc("[ { treeNodeClick: 'bos_billtpl' } ]");
		assertEquals("预置单据常用操作、常用字段、标准单据布局、标准列表。", model(out).getString("textareafield"));
		assertEquals("bos_billtpl", model(out).getString("tempnumpc"));
		assertEquals("[control] imageap3.url = /images/pc/other/bos_jcl_480_266.png", last(out));

		// The blank page has no template number, so the number field is empty and hidden.
		out = pc("[ { treeNodeClick: 'blankPage' } ]");
		assertTrue(model(out).getString("textareafield").startsWith("空白页面无预置字段"), out::toString);
		assertEquals("", model(out).getString("tempnumpc"));
		assertTrue(has(out, "[control] tempnumpc.visible = false", "[control] imageap3.url = /images/pc/emotion/no_template_500_280.png"));

		out = pc("[ { tabSelected: 'biztpltab' } ]");
		assertEquals("说明文案，模板内容说明", model(out).getString("textareafield"));
	}

	@Test
	void nextShowsTheDetailsOfTheFocusedTemplateAndTheBackButtonsReturnOrClose() {
		// title1 takes the template's name, which the _l insert sets to the upper-cased number,
		// here BOS_BILLTPL.
		List<String> out = pc("[ { treeNodeClick: 'bos_billtpl' }, { click: 'btnnext' } ]");
		assertEquals("BOS_BILLTPL", model(out).getString("title1"));
		assertTrue(has(out, "[control] imageap23.url = /images/pc/other/bos_jcs_350_194.png", "[control] btnok.visible = true",
				"[control] btnnext.visible = false"), out::toString);
		// btnlast2 goes back to the first step's panel, while btnlast1 on the first step closes
		// the dialog.
		out = pc("[ { click: 'btnnext' }, { click: 'btnlast2' } ]");
		assertEquals("[control] flexpanelap10.visible = true", last(out));
		assertTrue(pc("[ { click: 'btnlast1' } ]").contains("[close] "));
	}

	@Test
	void okCreatesThePageFromTheTemplateAndReturnsIt() {
		// With no node clicked, the focused bos_billorgtpl is used, whose form row T1 has type 0.
		// That gives parent T1 and type 0.
		List<String> out = pc("[ { click: 'btnnext' }, " + NAMED + ", { click: 'btnok' } ]");
		assertTrue(out.contains("[close] "), out::toString);
		assertTrue(out.stream().anyMatch(l -> l.startsWith("[returnData] {\"formid\":\"" + created().getString("id") + "\",\"success\":true")), out::toString);
		assertEquals(List.of("T1", "BillFormModel", "0"), List.of(created().getString("parentid"), created().getString("modeltype"), created().getString("type")));
		assertEquals(created().getString("id"), Store.rows("bos_devportal_unitrelform").get(0).getString("form"));

		// A template of type 2 makes a page of type 2.
		pc("[ { treeNodeClick: 'bos_billtpl' }, { click: 'btnnext' }, " + NAMED + ", { click: 'btnok' } ]");
		assertEquals(List.of("T0", "2"), List.of(created().getString("parentid"), created().getString("type")));
	}

	@Test
	void okNeedsNameNumberATemplateFormAndNoDeployment() {
		// With both fields empty a single combined message is shown, not the number message alone.
		assertEquals("[tip] 编码、名称不能为空。", last(pc("[ { click: 'btnnext' }, { click: 'btnok' } ]")));
		assertEquals("[tip] 编码不能为空。", last(pc("[ { click: 'btnnext' }, { propertyChanged: 'name', value: 'P' }, { click: 'btnok' } ]")));
		assertEquals("[tip] 名称不能为空。", last(pc("[ { click: 'btnnext' }, { propertyChanged: 'number', value: 'p' }, { click: 'btnok' } ]")));
		// The business tab focuses dev1_ordertpl, which has a design row but no bos_formmeta row,
		// so there is no template form to build on.
		assertEquals("[tip] 模板表单不存在，请联系管理员查看",
				last(pc("[ { tabSelected: 'biztpltab' }, { click: 'btnnext' }, " + NAMED + ", { click: 'btnok' } ]")));
		// A deploy-state row with status deploying refuses the save, and created() confirms
		// nothing was written.
		List<String> out = run("dev1", "pagetype: 'pc', modeltype: 'BillFormModel'", ", bos_env_deploy: [ { status: 'deploying' } ]",
				"[ { click: 'btnnext' }, " + NAMED + ", { click: 'btnok' } ]");
		assertEquals("[error] 平台正在进行系统升级，暂不允许进行此操作，请稍后再试。", last(out));
		assertNull(created());
	}

	@Test
	void theBlankPageIsBuiltWithoutATemplateAndAForeignAppKeepsTheDialogOpen() {
		String events = "[ { treeNodeClick: 'blankPage' }, { click: 'btnnext' }, " + NAMED + ", { click: 'btnok' } ]";
		assertTrue(pc(events).contains("[close] "));
		assertNull(created().getString("parentid"));
		assertEquals("BillFormModel", created().getString("modeltype"));

		// The same blank-page events as dev2 get a rights tip, and the dialog stays open.
		List<String> out = run("dev2", "pagetype: 'pc', modeltype: 'BillFormModel'", "", events);
		assertEquals("[tip] 当前开发商没有该资源权限。", last(out));
		assertFalse(out.contains("[close] "), out::toString);
	}

	@Test
	void aMobilePageIsCopiedFromTheTemplateByDefaultOrBuiltOnIt() {
		String events = "[ { click: 'btnnext' }, " + NAMED + ", { click: 'btnok' } ]";
		List<String> out = mobile("dev1", events);
		assertTrue(has(out, "[control] copyradio.visible = true", "[close] "), out::toString);
		// the page list shows the copy's message as its success notice
		assertTrue(out.stream().anyMatch(line -> line.matches("\\[returnData] \\{.*\"success\":true.*") && line.contains("\"message\":\"")), out::toString);
		// The default copy takes T2's metadata, shown by its single control x, and records no
		// parent.
		assertEquals("x", Store.form(created().getString("id")).getJSONArray("controls").getString(0));
		assertNull(created().getString("parentid"));

		// Radio value 1 builds the page on the template, so T2 becomes its parent. An empty value
		// is refused with a tip.
		out = mobile("dev1", "[ { click: 'btnnext' }, { propertyChanged: 'radiogroupfield', value: '1' }, " + NAMED + ", { click: 'btnok' } ]");
		assertTrue(out.contains("[close] "), out::toString);
		assertEquals("T2", created().getString("parentid"));

		out = mobile("dev1", "[ { click: 'btnnext' }, { propertyChanged: 'radiogroupfield', value: '' }, " + NAMED + ", { click: 'btnok' } ]");
		assertEquals("[tip] 请选择需要创建的方式。", last(out));

		out = mobile("dev2", events);
		assertEquals("[tip] 当前开发商没有该资源权限。", last(out));
		assertFalse(out.contains("[close] "), out::toString);
	}

	@Test
	void reportsAndLogBillsGetNoBlankPageAndWithoutTemplatesNextIsOff() {
		// A report model type has no built-in template and no blank page. The next click then adds
		// nothing after its own echo line "> {...}", which is therefore the last line before the
		// model.
		List<String> out = run("dev1", "pagetype: 'pc', modeltype: 'ReportFormModel'", "", "[ { click: 'btnnext' } ]");
		assertEquals(List.of(), nodes(out, "tpltree"));
		assertTrue(has(out, "[control] nodata.visible = true", "[control] btnnext.enable = false"), out::toString);
		assertEquals("> {\"click\":\"btnnext\"}", last(out));

		out = run("dev1", "pagetype: 'pc', modeltype: 'LogBillFormModel'", "", "[]");
		assertEquals(List.of("LogBillFormModel", "bos_logbilltpl"), nodes(out, "tpltree"));
		// showBlankPage false removes the blank node while keeping the templates.
		out = run("dev1", "pagetype: 'pc', modeltype: 'BillFormModel', showBlankPage: false", "", "[]");
		assertFalse(nodes(out, "tpltree").contains("blankPage"));
	}

	@Test
	void aWidgetGetsTheCardTemplateAndTheCardsInheritingBusinessTemplates() {
		List<String> out = run("dev1", "pagetype: 'pc', modeltype: 'WidgetFormModel'", "", "[ { tabSelected: 'biztpltab' } ]");
		// bos_card_template_new is listed for widgets even though no design row in the SQL has
		// that number.
		assertEquals(List.of("WidgetFormModel", "bos_card_template_new", "blankPage"), nodes(out, "tpltree"));
		assertEquals(List.of("WidgetFormModel", "dev1_cardtpl"), nodes(out, "biztpltree"));
	}

	private static com.alibaba.fastjson.JSONObject model(List<String> out) {
		// Takes the first model snapshot; substring(8) drops the 8-character "[model] " prefix.
		return JSON.parseObject(out.stream().filter(line -> line.startsWith("[model] ")).findFirst().orElseThrow().substring(8));
	}

	/** The last line before the model and the store's changes. */
	private static String last(List<String> out) {
		// Counts up to the first model line, so the line just before it is the last UI output.
		// With no model line at all it returns the final line.
		int end = 0;
		while (end < out.size() && !out.get(end).startsWith("[model] ")) {
			end++;
		}
		return out.get(end - 1);
	}
}
