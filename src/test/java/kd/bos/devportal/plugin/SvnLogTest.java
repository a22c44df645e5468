/*
 * Drives SvnLog, the revision list of one script, against an SVN repository that the scenario
 * builds from two commits of metadata/s1.ks. run puts the given script number into the
 * ide_pluginscript row, so 's1' matches the committed file and 's2' has no history. Tests select
 * rows of entryentity, click toolbar items and check messages, returned data, opened diff forms
 * and the script row written back to the Store.
 */
package kd.bos.devportal.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.host.Driver;
import kd.bos.host.Store;

class SvnLogTest {
	private static List<String> run(String number, String events) {
		// The context user 7 is the one later expected as the script's modifier after an update.
		return Driver.run(JSON.parseObject("{ form: 'kd.bos.devportal.plugin.SvnLog', context: { userId: 7 },"
				+ " svn: { revisions: [ { author: 'alice', message: 'new', files: { 'metadata/s1.ks': '" + script(1) + "' } },"
				+ "   { author: 'bob', message: 'v2', files: { 'metadata/s1.ks': '" + script(2) + "' } } ] },"
				+ " params: { id: 'S1', type: 'script', svnpath: '${svn}', username: 'dev', password: 'base64:c2VjcmV0', sessionid: 'x' },"
				+ " session: { x: { 'svn_x_${svn}': { username: 'dev', password: 'secret' } } },"
				+ " data: { ide_pluginscript: [ { id: 'S1', txt_scriptnumber: '" + number + "', bizappid: 'A1' } ],"
				+ "   bos_devportal_bizapp: [ { id: 'A1', svnpath: '${svn}' } ] },"
				+ " events: " + events + " }"));
	}

	/**
	 * Builds the DeployScript XML of one revision. Its context element carries 'v = N;', the text
	 * the update test expects in the script's content field.
	 */
	private static String script(int version) {
		return "<DeployScript><Script><context>v = " + version + ";</context></Script></DeployScript>";
	}

	/**
	 * Returns the first model line with every date field removed, so the comparison does not
	 * depend on commit time; with no model line it returns "".
	 */
	private static String model(List<String> out) {
		return out.stream().filter(line -> line.startsWith("[model] ")).findFirst().orElse("").replaceAll(",\"date\":\"[^\"]*\"", "");
	}

	@Test
	void openingListsTheScriptsRevisionsNewestFirst() {
		// Revision 2 by bob is listed before revision 1 by alice.
		assertEquals("[model] {\"entryentity\":[{\"version\":\"2\",\"author\":\"bob\",\"message\":\"v2\"},"
				+ "{\"version\":\"1\",\"author\":\"alice\",\"message\":\"new\"}]}", model(run("s1", "[]")));
		// No file was committed for s2, so no model line is sent at all.
		assertEquals("", model(run("s2", "[]")));
	}

	@Test
	void updateWritesTheSelectedVersionBackToTheScript() {
		// Row 1 is version 1 because the list is newest first.
		List<String> out = run("s1", "[ { selectRows: [1], control: 'entryentity' }, { itemClick: 'updatetoversion' } ]");
		assertTrue(out.containsAll(List.of("[message] 已成功更新到版本：1!", "[close] ")), out::toString);
		assertTrue(out.stream().anyMatch(line -> line.matches("\\[returnData] \\{\"date\":\".*\",\"output\":\"脚本 s1.ks 成功更新至版本 1\"}")),
				out::toString);
		// The content field takes the context text of version 1, and the modifier becomes the
		// context user as a long.
		assertEquals("v = 1;", Store.rows("ide_pluginscript").get(0).getString("txt_scriptcontext_tag"));
		assertEquals(7L, Store.rows("ide_pluginscript").get(0).get("modifier"));
	}

	@Test
	void updateAndCompareAskForTheRowsTheyNeed() {
		// The events in order: update with no row, update with two rows, compare with svn with two
		// rows, then compare two versions with only one row.
		List<String> out = run("s1", "[ { itemClick: 'updatetoversion' }, { selectRows: [0, 1], control: 'entryentity' },"
				+ " { itemClick: 'updatetoversion' }, { itemClick: 'comparetosvn' }, { selectRows: [0], control: 'entryentity' },"
				+ " { itemClick: 'comparetovertions' } ]");
		// One message per refused click, in event order.
		assertEquals(List.of("[message] 请先选中一条记录。", "[message] 与svn比较，只能选中一条记录。", "[message] 与svn比较，只能选中一条记录。",
				"[message] 两版本比较，只能选中两条记录。"), out.stream().filter(line -> line.startsWith("[message]")).toList());
		// None of the refused clicks saves anything or opens a form.
		assertFalse(out.stream().anyMatch(line -> line.startsWith("[saved]") || line.startsWith("[showForm]")), out::toString);
	}

	@Test
	void compareOpensTheDiffOfTwoVersionsOrOfOneWithHeadAndExitCloses() {
		List<String> out = run("s1", "[ { selectRows: [0, 1], control: 'entryentity' }, { itemClick: 'comparetovertions' },"
				+ " { selectRows: [1], control: 'entryentity' }, { itemClick: 'comparetosvn' }, { itemClick: 'exit' } ]");
		// Both diff forms share this pattern: a 1200x760 modal titled with the script file name,
		// any instance digit, and a file URL as svnpath.
		String diff = "\\[showForm] bos_devp_svndiff \"svn差异比较\\(s1.ks\\)\" Modal 1200x760 as bos_devp_svndiff#\\d"
				+ " \\{\"type\":\"script\",\"id\":\"S1\",\"svnpath\":\"file:///.*\",";
		// The indexes rely on the number of lines each earlier event writes. Two selected rows
		// compare version 1 with 2 and set compare true; one row compares version 1 with head and
		// sets compare false.
		assertTrue(out.get(2).matches(diff + "\"oldversion\":\"1\",\"newversion\":\"2\",\"compare\":true}"), out::toString);
		assertTrue(out.get(5).matches(diff + "\"oldversion\":\"1\",\"newversion\":\"head\",\"compare\":false}"), out::toString);
		// The exit click produces the close line at index 7.
		assertEquals("[close] ", out.get(7));
	}
}
