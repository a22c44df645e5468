/*
 * Tests the dialog that creates a page layout, running it in the scripted driver with a fixed page
 * "order" of app A1. The fixture already uses the number dev1_order_layout and the name
 * "Order_布局", so the proposed defaults must move past them. Each test adds property changes and
 * button clicks, then checks the model, the tips, the returned data, and the bos_formmeta and
 * bos_devportal_unitrelform rows left in the store. The cases cover the opening proposal, number
 * normalisation, the device switch, a successful inherited creation, the ownership check, each
 * validation message, mobile model types and a failed creation.
 */
package kd.bos.devportal.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Driver;
import kd.bos.host.Store;

class BizPageLayoutPluginTest {
	/**
	 * Return data the parent receives after a successful creation.
	 */
	private static final String OK = "[returnData] {\"success\":true,\"message\":\"创建成功。\"}";

	/** Page "order" (entity F1, with metadata) of app A1 of dev1; the number dev1_order_layout and its name are taken. */
	private static List<String> run(String appIsv, String modelType, String entity, String events) {
		// The app's isv is compared with the context's isv 'dev1'. The modelType and entity id are
		// passed as page parameters. Entity F1 has both a bos_formmeta row and metadata, while an
		// unknown id such as F9 has neither.
		return Driver.run(JSON.parseObject("{ form: 'kd.bos.devportal.plugin.BizPageLayoutPlugin', context: { userId: 1, isv: 'dev1' },"
				+ " params: { pagename: 'Order', pagenumber: 'order', bizappid: 'A1', bizunitid: 'U1', modeltype: '" + modelType
				+ "', entityid: '" + entity + "' },"
				+ " data: { bos_devportal_bizapp: [ { id: 'A1', number: 'dev1_app', isv: '" + appIsv + "' } ],"
				+ "   bos_formmeta: [ { id: 'F1', number: 'dev1_order', name: 'Order' }, { id: 'F2', number: 'dev1_order_layout', name: 'Order_布局' } ] },"
				+ " metadata: { forms: [ { id: 'F1', number: 'dev1_order', name: 'Order', modelType: 'BillFormModel' } ] },"
				+ " events: " + events + " }"));
	}

	/**
	 * The normal case: the developer owns A1, and the entity is the bill F1.
	 */
	private static List<String> ok(String events) {
		return run("dev1", "BillFormModel", "F1", events);
	}

	static JSONObject model(List<String> out) {
		// substring(8) removes "[model] ". orElseThrow fails the test when no model was printed.
		return JSON.parseObject(out.stream().filter(line -> line.startsWith("[model] ")).findFirst().orElseThrow().substring(8));
	}

	/** The tips shown, one per line of text. */
	static List<String> tips(List<String> out) {
		// A tip holding several messages is split at its line breaks and blank lines are dropped,
		// so two messages compare as a two-element list.
		return out.stream().filter(line -> line.startsWith("[tip] ")).flatMap(line -> line.substring(6).lines())
				.filter(line -> !line.isEmpty()).toList();
	}

	private static DynamicObject created() {
		// The fixture's form ids all start with "F", so any other bos_formmeta row is the one the
		// plugin created, and null means nothing was created.
		return Store.rows("bos_formmeta").stream().filter(row -> !row.getString("id").startsWith("F")).findFirst().orElse(null);
	}

	@Test
	void openingProposesAFreeNameAndAFreeIsvNumber() {
		JSONObject model = model(ok("[]"));
		// "Order_布局" is taken by F2, so the name gets the suffix 1. The number works the same way:
		// dev1_order_layout becomes dev1_order_layout1.
		assertEquals("Order_布局1", model.getJSONObject("layoutname").getString("zh_CN"));
		assertEquals("dev1_order_layout1", model.getString("layoutnumber"));
	}

	@Test
	void editingTheNumberLowersItAndAddsTheIsvPrefix() {
		// "My_Layout" is lowercased and given the "dev1_" prefix, which gives dev1_my_layout.
		assertEquals("dev1_my_layout", model(ok("[ { propertyChanged: 'layoutnumber', value: 'My_Layout' } ]")).getString("layoutnumber"));
	}

	@Test
	void aMobileDeviceForcesAnEmptyPageAndLocksTheChoiceUntilPc() {
		List<String> out = ok("[ { propertyChanged: 'devicetype', value: 'Mobile' }, { propertyChanged: 'devicetype', value: 'PC' } ]");
		// Choosing Mobile disables the page type before PC enables it again. The type stays
		// "Empty" after the switch back.
		assertTrue(out.indexOf("[control] pagetype.enable = false") < out.indexOf("[control] pagetype.enable = true"), out::toString);
		assertEquals("Empty", model(out).getString("pagetype"));
	}

	@Test
	void okCreatesTheInheritedLayoutAndLinksItToTheGroup() {
		List<String> out = ok("[ { click: 'btnok' } ]");
		assertTrue(out.containsAll(List.of(OK, "[close] ")), out::toString);
		DynamicObject form = created();
		assertEquals("dev1_order_layout1", form.getString("number"));
		// A PC layout inherits from its entity, so parentid is F1 and the model type is copied
		// from F1's BillFormModel.
		assertEquals("F1", form.getString("parentid"));
		assertEquals("BillFormModel", form.getString("modeltype"));
		DynamicObject link = Store.rows("bos_devportal_unitrelform").get(0);
		// The new form is linked to the app and group from the page parameters.
		assertEquals(List.of("A1", "U1", form.getString("id")), List.of(link.getString("bizapp"), link.getString("bizunit"), link.getString("form")));
	}

	@Test
	void okRefusesTheResourceOfAnotherDeveloper() {
		// The app belongs to isv "other" while the context is dev1, so OK shows only the
		// permission tip, creates nothing and does not close.
		List<String> out = run("other", "BillFormModel", "F1", "[ { click: 'btnok' } ]");
		assertEquals(List.of("当前开发商没有该资源权限。"), tips(out));
		assertFalse(out.contains("[close] "), out::toString);
		assertNull(created());
	}

	@Test
	void okTipsEachBrokenRuleAndCreatesNothing() {
		// Each number gets the "dev1_" prefix before it is checked. "abcdefghij_klmnopqrst" has 21
		// characters, so the prefixed number has 26, which exceeds 25. "order" becomes dev1_order,
		// which F1 already uses. "a_" ends with an underscore.
		String[][] cases = {{"a_devportal", "为了区分svn脚本文件命名，编码不能以\"_devportal结尾.\""},
				{"a-b", "编码必须由字母、数字或下划线组成!"}, {"a_", "编码不能以下划线开头或结尾!"},
				{"abcdefghij_klmnopqrst", "编码长度不能大于25."}, {"order", "您输入的编码已存在，请重新输入."}};
		for (String[] c : cases) {
			List<String> out = ok("[ { propertyChanged: 'layoutnumber', value: '" + c[0] + "' }, { click: 'btnok' } ]");
			assertEquals(List.of(c[1]), tips(out), c[0]);
			assertNull(created(), c[0]);
		}
		// The name is checked whatever the number gave: the messages show together.
		List<String> out = ok("[ { propertyChanged: 'layoutname', value: ' ' }, { propertyChanged: 'layoutnumber', value: 'order_' },"
				+ " { click: 'btnok' } ]");
		assertEquals(List.of("编码不能以下划线开头或结尾!", "字段“名称”不能为空."), tips(out));
	}

	@Test
	void aMobileLayoutIsABlankModelOfTheMobileType() {
		// Bill and base forms map to MobileBillFormModel and a dynamic form maps to
		// MobileFormModel. In every case parentid stays null.
		String[][] cases = {{"BillFormModel", "MobileBillFormModel"}, {"BaseFormModel", "MobileBillFormModel"},
				{"DynamicFormModel", "MobileFormModel"}};
		for (String[] c : cases) {
			List<String> out = run("dev1", c[0], "F1", "[ { propertyChanged: 'devicetype', value: 'Mobile' }, { click: 'btnok' } ]");
			assertTrue(out.contains(OK), out::toString);
			assertEquals(c[1], created().getString("modeltype"));
			assertNull(created().getString("parentid"));
		}
	}

	@Test
	void aFailedCreationIsReturnedAndLeavesNothingBehind() {
		// F9 has no form behind it, so the creation fails. The failure is still returned and the
		// dialog closes, but no form or link row is written.
		List<String> out = run("dev1", "BillFormModel", "F9", "[ { click: 'btnok' } ]");
		assertTrue(out.containsAll(List.of("[returnData] {\"success\":false,\"message\":\"创建失败。\"}", "[close] ")), out::toString);
		assertNull(created());
		assertTrue(Store.rows("bos_devportal_unitrelform").isEmpty());
	}
}
