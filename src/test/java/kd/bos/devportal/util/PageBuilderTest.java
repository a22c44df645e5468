/*
 * Tests the creation of pages, layouts, query models and mobile copies through PageBuilder and the
 * same-named DevportalUtil methods, which are expected to behave alike. Before each test,
 * Driver.load sets the developer to dev1 and loads two apps (A1 owned by dev1, A2 by x), three
 * form rows and the metadata of F1 and M1. A successful create returns a map with "formid", and
 * the helpers then look up the bos_formmeta row by number and check the bos_devportal_unitrelform
 * link to app A1 and group U1. Refusals show up in the returned map and as tips the view appends
 * to out.
 */
package kd.bos.devportal.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Driver;
import kd.bos.host.HostView;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

class PageBuilderTest {
	private final List<String> out = new ArrayList<>();
	/**
	 * The view is named "new", so each tip it records is expected as "new [tip] " followed by the
	 * message.
	 */
	private final HostView view = new HostView("new", new FormShowParameter(), null, out);

	@BeforeEach
	void setUp() {
		Driver.load(JSON.parseObject("{ context: { isv: 'dev1' },"
				+ " data: { bos_devportal_bizapp: [ { id: 'A1', number: 'dev1_app', isv: 'dev1' }, { id: 'A2', number: 'x_app', isv: 'x' } ],"
				+ "   bos_formmeta: [ { id: 'F1', number: 'dev1_bill', name: 'Page' }, { id: 'F2', number: 'dev1_bill1', name: 'Page1' },"
				+ "     { id: 'M1', number: 'dev1_mob', name: 'Mobile' } ] },"
				+ " metadata: { forms: [ { id: 'F1', number: 'dev1_bill', name: 'Page', modelType: 'BillFormModel', layout: 'entity layout' },"
				+ "   { id: 'M1', number: 'dev1_mob', name: 'Mobile', modelType: 'MobileFormModel', layout: 'mobile layout' } ] } }"));
	}

	/**
	 * The request map carries the new number under "id" and always targets group U1 of app A1,
	 * which is the pair linked() looks for.
	 */
	private static Map<String, Object> page(String number, String modelType) {
		Map<String, Object> map = new HashMap<>();
		map.put("modelType", modelType);
		map.put("id", number);
		map.put("name", new LocaleString("新页面"));
		map.put("bizappid", "A1");
		map.put("bizunitid", "U1");
		return map;
	}

	private static DynamicObject formmeta(String number) {
		List<DynamicObject> rows = Store.query("bos_formmeta", new QFilter[]{new QFilter("number", "=", number)});
		// Null when no row has the number, which the refusal tests rely on to prove that nothing
		// was saved.
		return rows.isEmpty() ? null : rows.get(0);
	}

	private static boolean linked(Object formId) {
		// True only when a relation row joins the form to both app A1 and group U1.
		return !Store.query("bos_devportal_unitrelform", new QFilter[]{new QFilter("form", "=", formId).and("bizapp", "=", "A1")
				.and("bizunit", "=", "U1")}).isEmpty();
	}

	@Test
	void buildNewPageSavesTheFormAndLinksItToTheGroup() {
		// The last argument is false here; with true, as for the print template below, the length
		// limit becomes 36.
		Map<String, Object> message = PageBuilder.buildNewPage(page("dev1_page", "DynamicFormModel"), "A1", "U1", view, false);
		assertEquals(true, message.get("success"));
		assertEquals("创建成功。", message.get("message"));
		DynamicObject row = formmeta("dev1_page");
		assertEquals(message.get("formid"), row.getPkValue());
		assertEquals("DynamicFormModel", row.getString("modeltype"));
		// The ISV is not in the request map: it is expected to come from the context loaded in
		// setUp.
		assertEquals("dev1", row.getString("isv"));
		assertTrue(linked(row.getPkValue()));
		assertEquals("新页面", Store.form(row.getString("id")).getString("caption"));

		message = DevportalUtil.buildNewQueryModel(page("dev1_query", "QueryListModel"), "A1", "U1", view);
		assertTrue(linked(formmeta("dev1_query").getPkValue()), message::toString);
		// print templates need no ownership and may have 36 characters
		message = DevportalUtil.buildNewPage(page("dev1_print_template_of_the_bill_01", "PrintModel"), "A2", "U1", view, true);
		assertEquals("PrintModel", formmeta("dev1_print_template_of_the_bill_01").getString("modeltype"), message::toString);
	}

	@Test
	void buildNewPageRefusesOtherDevelopersAppsAndBadNumbers() {
		// A2 belongs to ISV x, so dev1 is refused; the next call targets dev1's own app, but
		// dev1_bill already exists as F1.
		assertEquals(Map.of("isvcheckresult", false), PageBuilder.buildNewPage(page("dev1_page", "BillFormModel"), "A2", "U1", view, false));
		assertEquals(Map.of("isvcheckresult", false), PageBuilder.buildNewPage(page("dev1_bill", "BillFormModel"), "A1", "U1", view, false));
		// Both refusals give the same map, so only the recorded tips tell them apart, in call
		// order; the duplicate-number tip keeps its trailing line break.
		assertEquals(List.of("new [tip] 当前开发商没有该资源权限。", "new [tip] 您输入的编码已存在，请重新输入。\r\n"), out);
		assertNull(formmeta("dev1_page"));
	}

	@Test
	void buildNewLayoutCopiesTheEntityFormUnlessTheLayoutStartsEmpty() {
		Map<String, Object> layout = page("dev1_layout", "BillFormModel");
		layout.put("entityId", "F1");
		Map<String, Object> message = DevportalUtil.buildNewLayout(layout, "A1", "U1", view, false);
		// The new layout takes F1's layout text and records F1 as its parent.
		assertEquals("entity layout", Store.form((String) message.get("formid")).getString("layout"));
		assertEquals("F1", formmeta("dev1_layout").getString("parentid"));

		Map<String, Object> empty = page("dev1_empty", "BillFormModel");
		empty.put("entityId", "F1");
		// With page type Empty, the layout is created without F1's layout.
		empty.put("pagetype", LayoutPageType.Empty.toString());
		message = PageBuilder.buildNewLayout(empty, "A1", "U1", view, false);
		assertNull(Store.form((String) message.get("formid")).getString("layout"));

		// The map is reused, so its number is changed first; otherwise it would clash with
		// dev1_layout saved above.
		layout.put("id", "dev1_nolayout");
		layout.put("entityId", "F9");
		message = PageBuilder.buildNewLayout(layout, "A1", "U1", view, false);
		// F9 has no metadata, so the build fails with the generic message and leaves no row
		// behind.
		assertEquals(Map.of("success", false, "message", "创建失败，请查看日志调用链"), message);
		assertNull(formmeta("dev1_nolayout"));
	}

	@Test
	void copyMobleFormCopiesTheTemplateAfterTheChecks() {
		Map<String, Object> message = DevportalUtil.copyMobleForm("M1", "A1", "U1", "dev1_mob2", new LocaleString("复制"));
		assertEquals("mobile layout", Store.form((String) message.get("formid")).getString("layout"));
		assertTrue(linked(message.get("formid")));
		// Copy checks return the message under "checkresult": first ownership of the app, then,
		// with an empty name, the name rule.
		assertEquals(Map.of("checkresult", "当前开发商没有该资源权限。"),
				PageBuilder.copyMobleForm("M1", "A2", "U1", "dev1_mob3", new LocaleString("复制")));
		assertEquals(Map.of("checkresult", "“名称”不能为空。\r\n"), PageBuilder.copyMobleForm("M1", "A1", "U1", "dev1_mob3", new LocaleString()));
	}

	@Test
	void numberAndNameRules() {
		LocaleString name = new LocaleString("名称");
		// Each broken rule adds its own line ending in \r\n, with the number rule before the name
		// rule.
		assertEquals("“编码”不能为空。\r\n“名称”不能为空。\r\n", PageBuilder.validateNameAndNumber("", null, false).toString());
		assertEquals("为了区分svn脚本文件命名，编码不能以\"_devportal结尾。\"\r\n",
				PageBuilder.validateNameAndNumber("dev1_devportal", name, false).toString());
		assertEquals("编码必须由小写字母、数字或下划线组成。\r\n", PageBuilder.validateNameAndNumber("Dev1-x", name, false).toString());
		assertEquals("编码不能以下划线开头或结尾。\r\n", PageBuilder.validateNameAndNumber("dev1_", name, false).toString());
		// 5 characters of prefix plus 24 letters make 29: too long at the limit of 25, yet within
		// the limit of 36 that applies when the last argument is true.
		String over25 = "dev1_abcdefghijklmnopqrstuvwx";
		assertEquals("编码长度不能大于25。\r\n", PageBuilder.validateNameAndNumber(over25, name, false).toString());
		assertEquals("", PageBuilder.validateNameAndNumber(over25, name, true).toString());
		// Eight more letters make 37, one over 36.
		assertEquals("编码长度不能大于36。\r\n", PageBuilder.validateNameAndNumber(over25 + "abcdefgh", name, true).toString());
		assertEquals("您输入的“编码”已存在，请重新输入。\r\n", DevportalUtil.validateNameAndNumber("dev1_bill", name, false).toString());
		// A blank entity counts as missing, and this variant words the length message differently
		// from validateNameAndNumber.
		assertEquals("“页面元数据”不能为空。\r\n“编码长度”不能大于25。\r\n", DevportalUtil.validateNameNumberAndEntity(over25, name, " ").toString());
		assertEquals("", DevportalUtil.validateNameNumberAndEntity("dev1_new", name, "F1").toString());

		// With no ISV given, the context's dev1 is prefixed and the number lowercased: MyPage
		// becomes dev1_mypage.
		assertEquals("dev1_mypage", DevportalUtil.autoIsvNumber("MyPage"));
		// A number already carrying the ISV prefix stays as it is, even when the given ISV differs
		// in case.
		assertEquals("dev1_page", DevportalUtil.autoIsvNumber("dev1_page", "Dev1"));
		assertEquals("page", DevportalUtil.autoIsvNumber("page", DevportalUtil.ORITENENTISV.toUpperCase()));
		assertEquals("page", DevportalUtil.autoIsvNumber("page", " "));
		// Page and Page1 are both taken (F1 and F2), so the next free name is Page2; Mine is free
		// and kept.
		assertEquals("Page2", DevportalUtil.autoFormName("Page"));
		assertEquals("Mine", DevportalUtil.autoFormName("Mine"));
		// dev1_bill and dev1_bill1 exist, so the counter gives dev1_bill2 and the suffix is not
		// used.
		assertEquals("dev1_bill2", DevportalUtil.autoFormNumber("dev1_bill", "_c"));
		// The 29-character number is cut to 23 characters so that, with the 2-character suffix, it
		// fits 25.
		assertEquals("dev1_abcdefghijklmnopqr_c", DevportalUtil.autoFormNumber(over25, "_c"));
		Store.rows("bos_formmeta").add(Store.fromJson("bos_formmeta", JSON.parseObject("{ id: 'F3', number: 'dev1_abcdefghijklmnopqr_c' }")));
		// Once that number is taken, the stem loses one more character to make room for the
		// counter: 22 + "_c1" = 25.
		assertEquals("dev1_abcdefghijklmnopq_c1", DevportalUtil.autoFormNumber(over25, "_c"));
	}
}
