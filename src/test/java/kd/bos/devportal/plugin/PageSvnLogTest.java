/*
 * Drives the page SVN history dialog with a scripted repository of two revisions. Revision 1 adds
 * dev1_page.dym, and revision 2 changes it and adds a language file plus an empty x.dym. Opening
 * the dialog shows one tab per metadata file of the page, each listing that file's commits. Later
 * events select rows in a tab and click toolbar items to update the page to a version, compare
 * versions, or exit. The tab that gets the selection event is the one the toolbar acts on.
 */
package kd.bos.devportal.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.host.Driver;
import kd.bos.host.Store;

class PageSvnLogTest {
	/**
	 * The same svnPath text is passed as the param, and '${svn}' is also stored as app A1's
	 * svnpath.
	 */
	private static List<String> run(String svnPath, String events) {
		return Driver.run(JSON.parseObject("{ form: 'kd.bos.devportal.plugin.PageSvnLog',"
				+ " svn: { revisions: [ { author: 'alice', message: 'new page', files: { 'metadata/dev1_page.dym': '" + form(1) + "' } },"
				+ "   { author: 'bob', message: 'a field', files: { 'metadata/dev1_page.dym': '" + form(2) + "', 'metadata/x.dym': '',"
				+ "     'metadata/dev1_page.zh_CN.dymx': '{\"id\":\"F1\",\"lang\":\"zh_CN\",\"name\":\"页面 v2\"}' } } ] },"
				+ " params: { id: 'F1', svnpath: '" + svnPath + "', username: 'dev', password: 'base64:c2VjcmV0' },"
				+ " data: { bos_formmeta: [ { id: 'F1', number: 'dev1_page', name: 'Page', type: '2', masterid: 'F0', bizappid: 'A1' },"
				+ "   { id: 'F0', number: 'dev1_master' } ],"
				+ "   bos_devportal_bizapp: [ { id: 'A1', svnpath: '${svn}' } ],"
				+ "   bos_devportal_unitrelform: [ { form: 'F1', bizunit: 'U1', bizapp: 'A1' } ] },"
				+ " events: " + events + " }"));
	}

	private static String form(int version) {
		// Builds the dym content of page F1 at a given version; only the name changes, so a saved
		// row shows which version was deployed.
		return "{\"id\":\"F1\",\"number\":\"dev1_page\",\"name\":\"Page v" + version + "\",\"devType\":\"2\",\"masterId\":\"F0\"}";
	}

	private static String select(String rows, int page) {
		// page names the tab instance that gets the selection, where #1 is the dym tab and #2 the
		// dymx tab, and rows are indexes into that tab's newest-first list.
		return "{ selectRows: " + rows + ", control: 'entryentity', page: 'bos_devp_pagesvnlog_one#" + page + "' }";
	}

	@Test
	void openingShowsTheHistoryOfEachFileNewestFirstInItsTab() {
		List<String> out = run("${svn}", "[]");
		// The dym tab lists revision 2 and then revision 1.
		assertTrue(out.get(0).matches("\\[showForm] bos_devp_pagesvnlog_one \"dym文件\" NewTabPage in tabap as bos_devp_pagesvnlog_one#1"
				+ " \\{\"filename\":\"dev1_page.dym\",\"svnlogs\":\\[\\{[^}]*\"author\":\"bob\",\"message\":\"a field\",\"version\":2},"
				+ "\\{[^}]*\"author\":\"alice\",\"message\":\"new page\",\"version\":1}]}"), out::toString);
		// The language file was only committed in revision 2, so its tab has one entry.
		assertTrue(out.get(1).matches(".* as bos_devp_pagesvnlog_one#2 \\{\"filename\":\"dev1_page.zh_CN.dymx\",\"svnlogs\":\\[\\{[^}]*\"version\":2}]}"),
				out::toString);

		// An unreachable repository still opens both tabs, each with an empty history.
		out = run("file:///no/such/repository", "[]");
		assertTrue(out.get(0).endsWith("\"svnlogs\":[]}") && out.get(1).endsWith("\"svnlogs\":[]}"), out::toString);
	}

	@Test
	void updateDeploysTheSelectedVersionAndRebuildsTheMasterForm() {
		// Row 1 of the dym tab is version 1, since row 0 is the newer version 2.
		List<String> out = run("${svn}", "[ " + select("[1]", 1) + ", { itemClick: 'updatetoversion' } ]");
		assertTrue(out.containsAll(List.of("[message] 已成功更新到版本：1!", "[close] ",
				"[runtime rebuilt] F0")), out::toString);
		assertTrue(out.stream().anyMatch(line -> line.matches("\\[saved] bos_formmeta .*\"name\":\"Page v1\".*")),
				out::toString);
		assertTrue(out.stream().anyMatch(line -> line.matches("\\[returnData] \\{\"date\":\".*\",\"output\":\"页面 Page v1 已成功更新至版本 1\"}")),
				out::toString);
		// the language file's version sets that language's name of the page
		out = run("${svn}", "[ " + select("[0]", 2) + ", { itemClick: 'updatetoversion' } ]");
		assertTrue(out.contains("[message] 已成功更新到版本：2!"), out::toString);
		// Updating from the language file adds no row and only sets the zh_CN name of F1.
		assertEquals(2, Store.rows("bos_formmeta").size());
		assertEquals(Map.of("zh_CN", "页面 v2"), Store.findById("bos_formmeta", "F1").get("name"));
	}

	@Test
	void updateAsksForExactlyOneRowOfTheTabInFront() {
		// The first click comes before any selection and the second comes after two rows are
		// picked, so each should give its own message.
		List<String> out = run("${svn}", "[ { itemClick: 'updatetoversion' }, " + select("[0, 1]", 1)
				+ ", { itemClick: 'updatetoversion' } ]");
		assertEquals(List.of("[message] 请先选中一条记录。", "[message] 请选中一条记录。"),
				out.stream().filter(line -> line.startsWith("[")).skip(3).toList(), out::toString);
	}

	@Test
	void compareOpensTheDiffOfTwoVersionsOrOfOneWithHeadAndExitCloses() {
		// Rows 0 and 1 are versions 2 and 1, which compare to each other; row 1 alone compares
		// version 1 with head.
		List<String> out = run("${svn}", "[ " + select("[0, 1]", 1) + ", { itemClick: 'comparetovertions' }, "
				+ select("[1]", 1) + ", { itemClick: 'comparetosvn' }, { itemClick: 'exit' } ]");
		// Both diffs use the same modal form and the dym file name; the svnpath ends up as a file
		// URL.
		String diff = "\\[showForm] bos_devp_svndiff \"svn差异比较\\(dev1_page.dym\\)\" Modal 1200x760 as bos_devp_svndiff#\\d"
				+ " \\{\"type\":\"apage\",\"id\":\"F1\",\"filename\":\"dev1_page.dym\",\"svnpath\":\"file:///.*\",";
		// The older version is always sent as oldversion, and compare is true only when two stored
		// versions are compared.
		assertTrue(out.get(5).matches(diff + "\"oldversion\":\"1\",\"newversion\":\"2\",\"compare\":true}"), out::toString);
		assertTrue(out.get(8).matches(diff + "\"oldversion\":\"1\",\"newversion\":\"head\",\"compare\":false}"), out::toString);
		assertEquals("[close] ", out.get(10));
	}
}
