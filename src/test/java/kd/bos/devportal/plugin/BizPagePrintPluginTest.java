/*
 * Runs the print-page creation plugin through Driver.run with a JSON scenario made of the form
 * class, the user context, the dialog params, seeded rows and a list of UI events, then checks the
 * output lines and the rows left in Store. The seeded rows let the tests check four things: the
 * proposed free name and number, how a typed number is normalised, what OK creates, and which
 * validation tip OK shows. Every test goes through run, and the checks read the output with the
 * model and tips helpers of BizPageLayoutPluginTest.
 */
package kd.bos.devportal.plugin;

import static kd.bos.devportal.plugin.BizPageLayoutPluginTest.model;
import static kd.bos.devportal.plugin.BizPageLayoutPluginTest.tips;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Driver;
import kd.bos.host.Store;

class BizPagePrintPluginTest {
	/** Page dev1_order (entity F1) of app A1 of dev1; the number dev1_order_prt and its name are taken. */
	private static List<String> run(String appIsv, String events) {
		// appIsv becomes the owner of app A1 while the user's isv is always dev1, so any other
		// value should fail the permission check; events is spliced in as raw JSON array text.
		return Driver.run(JSON.parseObject("{ form: 'kd.bos.devportal.plugin.BizPagePrintPlugin', context: { userId: 1, isv: 'dev1' },"
				+ " params: { pagename: 'Order', pagenumber: 'dev1_order', bizappid: 'A1', bizunitid: 'U1', entityid: 'F1' },"
				+ " data: { bos_devportal_bizapp: [ { id: 'A1', number: 'dev1_app', isv: '" + appIsv + "' } ],"
				+ "   bos_formmeta: [ { id: 'F1', number: 'dev1_order', name: 'Order' }, { id: 'F2', number: 'dev1_order_prt', name: 'Order_打印' } ] },"
				+ " events: " + events + " }"));
	}

	private static List<DynamicObject> created() {
		// The seeded rows have the ids F1 and F2, so any other id is a row the run created; this
		// counts on created ids not starting with F.
		return Store.rows("bos_formmeta").stream().filter(row -> !row.getString("id").startsWith("F")).toList();
	}

	@Test
	void openingProposesAFreeNameAndNumber() {
		JSONObject model = model(run("dev1", "[]"));
		// Both Order_打印 and dev1_order_prt are seeded as taken, so the proposal gets the suffix 1.
		assertEquals("Order_打印1", model.getJSONObject("printname").getString("zh_CN"));
		assertEquals("dev1_order_prt1", model.getString("printnumber"));
	}

	@Test
	void editingTheNumberLowersItAndAddsTheIsvPrefix() {
		// Order_Print is lowered to order_print and then gets dev1_ in front, giving
		// dev1_order_print.
		assertEquals("dev1_order_print", model(run("dev1", "[ { propertyChanged: 'printnumber', value: 'Order_Print' } ]")).getString("printnumber"));
	}

	@Test
	void okCreatesThePrintModelOfTheEntityAndLinksItToTheGroup() {
		List<String> out = run("dev1", "[ { click: 'btnok' } ]");
		// containsAll checks that both lines were printed, in any order.
		assertTrue(out.containsAll(List.of("[returnData] {\"success\":true,\"message\":\"创建成功.\"}", "[close] ")), out::toString);
		DynamicObject form = created().get(0);
		assertEquals(List.of("dev1_order_prt1", "PrintModel", "F1"),
				List.of(form.getString("number"), form.getString("modeltype"), form.getString("basedatafield")));
		DynamicObject link = Store.rows("bos_devportal_unitrelform").get(0);
		assertEquals(List.of("A1", "U1", form.getString("id")), List.of(link.getString("bizapp"), link.getString("bizunit"), link.getString("form")));
	}

	@Test
	void okTipsTheFirstBrokenRuleAndCreatesNothing() {
		// The app is owned by other but the user is dev1, so OK stops at the permission tip.
		assertEquals(List.of("当前开发商没有该资源权限。"), tips(run("other", "[ { click: 'btnok' } ]")));
		// Typed numbers are prefixed, so order becomes dev1_order and clashes with F1; the last
		// value has 32 characters, which gives 37 with dev1_.
		String[][] cases = {{"order", "您输入的编码已存在，请重新输入."}, {"a-b", "编码必须由字母、数字或下划线组成!"},
				{"a_", "编码不能以下划线开头或结尾!"}, {"a_devportal", "为了区分svn脚本文件命名，编码不能以\"_devportal结尾.\""},
				{"abcdefghij_klmnopqrst_uvwxyz_abc", "编码长度不能大于36."}};
		for (String[] c : cases) {
			List<String> out = run("dev1", "[ { propertyChanged: 'printnumber', value: '" + c[0] + "' }, { click: 'btnok' } ]");
			assertEquals(List.of(c[1]), tips(out), c[0]);
			// If close is missing, the dialog stayed open after the tip.
			assertFalse(out.contains("[close] "), c[0]);
		}
		// A blank name is told first, even before a taken number.
		assertEquals(List.of("字段“名称”不能为空."), tips(run("dev1", "[ { propertyChanged: 'printname', value: '' },"
				+ " { propertyChanged: 'printnumber', value: 'order' }, { click: 'btnok' } ]")));
		// Only checked after the last run of the test.
		assertTrue(created().isEmpty());
	}

	@Test
	void aNumberOfUpTo36CharactersIsAccepted() {
		// 31 characters plus dev1_ makes exactly 36, the largest length allowed.
		List<String> out = run("dev1", "[ { propertyChanged: 'printnumber', value: 'abcdefghij_klmnopqrst_uvwxyz_ab' }, { click: 'btnok' } ]");
		assertTrue(out.contains("[close] "), out::toString);
		assertEquals(36, created().get(0).getString("number").length());
	}
}
