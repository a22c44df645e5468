/*
 * Tests the SVN and Git item operations of the page list on one page (F1, dev1_page) or one script
 * (S1). Each test reuses BizPageListPluginTest's base script and helpers, overrides app A1 with
 * repository settings, and adds a repository specification, a session store of saved logins, and
 * an event sequence. An operation starts with an svnoperate or gitoperate click and is answered by
 * a Yes on its confirm. A login, diff or commit dialog then closes with return data that lets the
 * pending operation continue. The assertions read the success, tip and error lines in order, the
 * dialogs shown, the rows saved and, for Git, the remote repository itself.
 */
package kd.bos.devportal.plugin;

import static kd.bos.devportal.plugin.BizPageListPluginTest.click;
import static kd.bos.devportal.plugin.BizPageListPluginTest.has;
import static kd.bos.devportal.plugin.BizPageListPluginTest.hasLine;
import static kd.bos.devportal.plugin.BizPageListPluginTest.shown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.function.Function;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Store;

/** The SVN and Git operations on one page or script of the page list. */
class BizPageListCodeTest {
	/**
	 * The svnpath and giturl placeholders appear again in the dialogs' parameters, and the tests
	 * read the actual URL back from there.
	 */
	private static final String APP = "bos_devportal_bizapp: [ { id: 'A1', number: 'dev1_app', name: 'App', description: '', bizcloud: 'C1',"
			+ " isv: 'dev1', type: '0', svnpath: '${svn}', giturl: '${git}', gitrepository: 'app.git' } ]";
	/**
	 * The quotes are escaped twice because this JSON sits inside a single-quoted string of the
	 * script, which sits inside a Java string. %s gives the repository's copy a different name
	 * ("Page in svn", "Page in git") from the stored "Page", so a revert can be seen in the saved
	 * row.
	 */
	private static final String PAGE = "{\\\"id\\\":\\\"F1\\\",\\\"number\\\":\\\"dev1_page\\\",\\\"name\\\":\\\"Page %s\\\",\\\"modelType\\\":\\\"BillFormModel\\\"}";
	/** The repository holds F1's files, S1's script and F2's file in another folder; session s1 keeps dev's SVN login. */
	private static final String SVN = "svn: { revisions: [ { author: 'alice', message: 'r1', files: { 'metadata/dev1_page.dym': '"
			+ String.format(PAGE, "in svn") + "', 'metadata/dev1_page.zh_CN.dymx': '{}', 'old/dev1_card.dym': '{}',"
			+ " 'metadata/dev1_s1.ks': '<DeployScript><Script><context>var v = 1;</context></Script></DeployScript>' } } ] },"
			+ " session: { s1: { 'svn_s1_${svn}': { username: 'dev', password: 'base64:c2VjcmV0' } } }, ";
	/**
	 * Every SVN operation asks for confirmation first, and this answers it with Yes.
	 */
	private static final String YES = "{ confirmCallBack: 'svnOperateCallBack', result: 'Yes' }";
	/**
	 * Closes the diff dialog as a check-in with annotation "c".
	 */
	private static final String CHECK_IN = "{ closedCallBack: 'svncheckincallback', returnData: '{\"annotation\":\"c\",\"checkinappflag\":false}' }";

	private static List<String> run(String inputs) {
		// The run helper merges objects one level deep, so this replaces only the
		// bos_devportal_bizapp list of the base data.
		return BizPageListPluginTest.run(BizPageListPluginTest.BASE, "{ data: { " + APP + " }, " + inputs + " }");
	}

	private static List<String> svn(String... events) {
		return run(SVN + "events: [ " + String.join(", ", events) + " ]");
	}

	private static String svnop(String key, String id, String type, String session) {
		// The session id travels in svnmsg, which decides whether a saved login is found.
		return click("svnoperate", "bizappid: 'A1', id: '" + id + "', type: '" + type + "', svnoperatekey: '" + key + "', svnmsg: '" + session + "'");
	}

	private static String login(String key, String id, String user, boolean remember) {
		// Closes the login dialog with the credentials and the pending operation key, id and type,
		// so the plugin can resume that operation after the login.
		return "{ closedCallBack: 'svnlogincallback', returnData: '{\"svnpath\":\"${svn}\",\"username\":\"" + user + "\",\"password\":\"base64:c2VjcmV0\","
				+ "\"svnoperatekey\":\"" + key + "\",\"svnoperateid\":\"" + id + "\",\"svnoperatetype\":\"page\",\"ischecked\":" + remember + "}' }";
	}

	@Test
	void theLoginComesFirstWhenTheSessionKeepsNoneThenTheLogOrTheDiffOpens() {
		// Session s2 has no login, so the log waits for the login dialog. Script S1 in session s1
		// opens its log at once. The diff in session s3 again needs a login first.
		List<String> out = svn(svnop("svnlog", "F1", "page", "s2"), login("svnlog", "F1", "dev", true), svnop("svnlog", "S1", "script", "s1"),
				svnop("svndiff", "F1", "page", "s3"), login("svndiff", "F1", "dev", false));
		// The repository URL is taken from the login dialog's parameters and reused in the
		// expected lines.
		String url = shown(out, "bos_devp_svnlogin").replaceAll(".*\"svnpath\":\"([^\"]+)\".*", "$1");
		assertTrue(shown(out, "bos_devp_svnlogin").endsWith("callback svnlogincallback {\"svnoperatekey\":\"svnlog\",\"svnoperateid\":\"F1\","
				+ "\"svnoperatetype\":\"page\",\"svnpath\":\"" + url + "\"}"), out::toString);
		has(out, "[action] SAVE_JSESSION_ID {\"svnmsg\":\"s2\"}", "[showForm] bos_devp_pagesvnlog \"SVN日志\" Modal as bos_devp_pagesvnlog#2 {\"id\":\"F1\","
				+ "\"type\":\"page\",\"svnpath\":\"" + url + "\",\"username\":\"dev\",\"password\":\"base64:c2VjcmV0\",\"sessionid\":\"s2\"}",
				"[showForm] bos_devp_svnlog \"SVN日志\" Modal as bos_devp_svnlog#5 {\"id\":\"S1\",\"type\":\"script\",\"svnpath\":\"" + url + "\","
						+ "\"username\":\"dev\",\"password\":\"base64:c2VjcmV0\",\"sessionid\":\"s1\"}");
		assertTrue(hasLine(out, "\\[showForm] bos_devp_pagesvnlog_one .*"), out::toString);
		// The diff compares the local version with head, and its close triggers the check-in
		// callback.
		assertTrue(shown(out, "bos_devp_svndiff").endsWith("callback svncheckincallback {\"type\":\"page\",\"id\":\"F1\",\"filename\":\"dev1_page.dym\","
				+ "\"svnpath\":\"" + url + "\",\"oldversion\":\"locale\",\"newversion\":\"head\",\"compare\":false,\"sessionid\":\"s3\"}"), out::toString);
		JSONObject login = JSON.parseObject("{ username: 'dev', password: 'base64:c2VjcmV0' }");
		// Both logins end up stored in their sessions: the one kept for the log under "svn_", and
		// the one given with ischecked false under "svndiff_", along with the user name.
		assertEquals(login, JSON.parseObject(Store.session("s2").get("svn_s2_" + url)));
		assertEquals(login, JSON.parseObject(Store.session("s3").get("svndiff_s3_" + url)));
		assertEquals("dev", Store.session("s3").get("username"));
	}

	@Test
	void whatTheDiffChecksInIsCommittedOnceAndRefusedToAReadOnlyAccount() {
		// The order matters. The first check-in commits. The second finds nothing changed. The
		// delete removes both page files from SVN, after which the next diff checks them in again.
		List<String> out = svn(svnop("svndiff", "F1", "page", "s1"), CHECK_IN, svnop("svndiff", "F1", "page", "s1"), CHECK_IN,
				svnop("svnclean", "F1", "page", "s1"), YES, svnop("svndelete", "F1", "page", "s1"), YES, svnop("svndiff", "F1", "page", "s1"), CHECK_IN);
		assertEquals(List.of("[success] 元数据已签入", "[tip] 未成功签入，可能原因：元数据无变化。", "[success] 已清理本地工作副本。",
				"[success] 已从SVN删除：dev1_page.dym, dev1_page.zh_CN.dymx", "[success] 元数据已签入"),
				out.stream().filter(line -> line.matches("\\[(success|tip|error)].*")).toList());
		// A writers list that leaves out dev makes dev's check-in fail with an authentication
		// error.
		out = run(SVN.replace("revisions:", "writers: [ 'bob' ], revisions:") + "events: [ " + svnop("svndiff", "F1", "page", "s1") + ", " + CHECK_IN + " ]");
		assertTrue(hasLine(out, "(?s)\\[error] svn: .*Authentication required for dev.*"), out::toString);
	}

	@Test
	void theCheckInStopsAtAnothersLockAndCommitsAPageMovedIntoTheMetadataFolder() {
		// The page file is moved to old/ and the card file into metadata/. The script is checked
		// in, F1 is moved into metadata and checked in, and F2 is locked under another account
		// through a login in s2. After that, dev's check-in and unlock of F2 both stop with that
		// account's lock.
		List<String> out = run(SVN.replace("'metadata/dev1_page.dym'", "'old/dev1_page.dym'").replace("'old/dev1_card.dym'", "'metadata/dev1_card.dym'")
				+ "events: [ " + String.join(", ", svnop("svndiff", "S1", "script", "s1"), CHECK_IN, svnop("svnmove", "F1", "page", "s1"), YES,
						svnop("svndiff", "F1", "page", "s1"), CHECK_IN, svnop("svnlock", "F2", "page", "s2"), YES, login("svnlock", "F2", "bob", false),
						svnop("svndiff", "F2", "page", "s1"), CHECK_IN, svnop("svnunlock", "F2", "page", "s1"), YES) + " ]");
		assertEquals(List.of("[success] 元数据已签入", "[success] 已移动到" + shown(out, "bos_devp_svnlogin").replaceAll(".*\"svnpath\":\"([^\"]+)\".*", "$1")
						+ "/metadata：/old/dev1_page.dym", "[success] 元数据已签入", "[success] 已锁定：dev1_card.dym",
				"[tip] 当前资源已被bob锁定", "[tip] dev1_card.dym已被bob锁定。"),
				out.stream().filter(line -> line.matches("\\[(success|tip|error)].*")).toList());
	}

	@Test
	void revertDeleteMoveLockAndUnlockActOnTheFilesInTheRepository() {
		// Each repeated lock, unlock, move or delete meets the state the previous one left. The
		// second lock finds the page already locked by the user, the second unlock finds no lock,
		// and the second delete finds no metadata. The script revert brings back "var v = 2;"
		// because that text was checked in just before.
		List<String> out = svn(svnop("svnlock", "F1", "page", "s1"), YES, svnop("svnlock", "F1", "page", "s1"), YES, svnop("svnunlock", "F1", "page", "s1"),
				YES, svnop("svnunlock", "F1", "page", "s1"), YES, svnop("svnrevert", "F1", "page", "s1"), YES,
				svnop("svndiff", "S1", "script", "s1"), CHECK_IN, svnop("svnrevert", "S1", "script", "s1"), YES,
				svnop("svnmove", "F2", "page", "s1"), YES, svnop("svnmove", "F2", "page", "s1"), YES, svnop("svnlock", "F1", "page", "s1"), YES,
				svnop("svndelete", "F1", "page", "s1"), YES, svnop("svndelete", "F1", "page", "s1"), YES);
		// The confirm for the first lock is the second output line, before any result.
		assertEquals("[confirm] 确定执行SVN操作“svnlock”吗？ YesNo callback svnOperateCallBack", out.get(1));
		assertEquals(List.of("[success] 已锁定：dev1_page.dym, dev1_page.zh_CN.dymx", "[tip] 该资源已被您锁定。",
				"[success] 已解锁：dev1_page.dym, dev1_page.zh_CN.dymx", "[tip] 该资源没有被锁定。", "[success] 已还原为SVN最新版本。",
				"[success] 元数据已签入", "[success] 已还原为SVN最新版本。", "[tip] SVN上没有需要移动的文件。",
				"[success] 已锁定：dev1_page.dym, dev1_page.zh_CN.dymx", "[success] 已从SVN删除：dev1_page.dym, dev1_page.zh_CN.dymx", "[tip] SVN上没有该资源的元数据。"),
				out.stream().filter(line -> line.matches("\\[(success|tip|error)].*") && !line.contains("已移动到")).toList());
		assertTrue(hasLine(out, "\\[success] 已移动到.*/metadata：/old/dev1_card.dym"), out::toString);
		// Reverting F1 saves the repository's copy and rebuilds F1's runtime.
		assertTrue(hasLine(out, "\\[saved] bos_formmeta .*\"name\":\"Page in svn\".*") && out.contains("[runtime rebuilt] F1")
				&& hasLine(out, "\\[saved] ide_pluginscript .*\"txt_scriptcontext_tag\":\"var v = 2;\".*"), out::toString);
		// A page lock held by another account in bos_app_locking blocks even the log.
		has(run(SVN + "data: { " + APP + ", bos_app_locking: [ { formnumber: 'dev1_page', account: 'bob' } ] }, events: [ "
				+ svnop("svnlog", "F1", "page", "s1") + " ]"), "[tip] 页面已被bob锁定。");
	}

	/**
	 * app.git is the app's shared repository. mine.git holds another author's commit on the same
	 * file, which a push through it meets as a conflict.
	 */
	private static final String GIT = "git: { 'app.git': [ { author: 'alice', message: 'r1', files: { 'metadata/dev1_page.dym': '"
			+ String.format(PAGE, "in git") + "' } } ], 'mine.git': [ { author: 'bob', message: 'm1', files: { 'metadata/dev1_page.dym': '{}' } } ] },"
			+ " session: { g1: { 'git_g1_${git}': { username: 'dev', password: 'base64:c2VjcmV0' } } }, ";

	private static List<String> git(String... events) {
		return run(GIT + "events: [ " + String.join(", ", events) + " ]");
	}

	private static String gitop(String key, String session) {
		// Appends the Yes answer, so each Git operation runs past its confirm.
		return click("gitoperate", "bizappid: 'A1', id: 'F1', type: 'page', gitoperatekey: '" + key + "', gitmsg: '" + session + "'") + ", "
				+ "{ confirmCallBack: 'gitOperateCallBack', result: 'Yes' }";
	}

	private static String committed(String result, String personal) {
		// Closes the commit dialog with a result code. personalgitrepository names the personal
		// repository pushed through, and an empty value means none.
		return "{ closedCallBack: 'gitcommitcallback', returnData: '{\"result\":\"" + result + "\",\"giturl\":\"${git}\",\"personalgitrepository\":\""
				+ personal + "\",\"id\":\"F1\",\"type\":\"page\",\"username\":\"dev\",\"password\":\"base64:c2VjcmV0\",\"gitbranch\":\"master\","
				+ "\"gitrootpath\":\"\",\"bizappid\":\"A1\",\"gitrepository\":\"app.git\",\"projecturl\":\"${git}/app.git\"}' }";
	}

	@Test
	void aCommitIsPushedOrMeetsTheConflictOfThePushTarget() {
		String conflict = "{ confirmCallBack: 'gitConflictCallBack', result: '%s' }";
		// The first push through mine.git raises the conflict confirm and Yes opens the resolve
		// dialog. The second, answered No, ends in a push error. Without a personal repository the
		// push succeeds. The last three results give the no-change message, the plain commit
		// message and the rejection error. A push with nothing left to push only tips after its
		// confirm.
		List<String> out = git(gitop("commit", "g1"), committed("success_commitandpush", "mine.git"), String.format(conflict, "Yes"),
				committed("success_commitandpush", "mine.git"), String.format(conflict, "No"), committed("success_commitandpush", ""),
				committed("nochange", ""), committed("success", ""), committed("rejected", ""), gitop("push", "g1"));
		// The commit dialog lists both page files, with the localized file first.
		assertTrue(shown(out, "bos_devp_gitcommit").matches(".*\"提交成功，是否推送到远程仓库？\" Modal .* callback gitcommitcallback \\{\"result\":\"success\","
				+ "\"files\":\\[\"metadata/dev1_page.zh_CN.dymx\",\"metadata/dev1_page.dym\"],\"bizappid\":\"A1\",\"id\":\"F1\",\"type\":\"page\".*"), out::toString);
		assertTrue(shown(out, "bos_devp_gitresolve").matches(".* callback gitpushcallback \\{.*\"gitrepository\":\"app.git\",.*\"personalgitrepository\":\"mine.git\","
				+ "\"projecturl\":\".*/app.git\",\"filearr\":\"\\[\\{\\\\\"path\\\\\":\\\\\"metadata/dev1_page.dym\\\\\"}]\",\"username\":\"dev\".*"), out::toString);
		assertEquals(List.of("[confirm] 远程仓库中有他人对同一文件的修改，是否解决冲突？ YesNo callback gitConflictCallBack", "[error] 推送失败仓库存在冲突。",
				"[success] 推送成功。", "[message] 内容没有变化,无需提交。", "[message] 提交成功。", "[error] 提交失败：rejected",
				"[confirm] 确定将本地提交推送到远程仓库吗？ YesNo callback gitOperateCallBack", "[tip] 没有需要推送的提交。"),
				out.stream().filter(line -> line.matches("\\[(success|message|error|confirm|tip)].*")).skip(2).toList());
	}

	@Test
	void anUpdateAsksToCommitOrRevertUncommittedChangesAndTheRevertRestoresThePage() {
		// Session g2 has no login, so the update shows the login dialog first. The update dialog
		// then lists the uncommitted files, and choosing revert restores the repository's page
		// before later commits and updates run in g1.
		List<String> out = git(gitop("update", "g2"), "{ closedCallBack: 'gitlogincallback', returnData: '{\"username\":\"dev\","
				+ "\"password\":\"base64:c2VjcmV0\",\"gitmsg\":\"g2\",\"giturl\":\"${git}\",\"gitoperatekey\":\"update\",\"gitoperateid\":\"F1\","
				+ "\"gitoperatetype\":\"page\",\"gitrepository\":\"app.git\",\"gitbranch\":\"master\",\"gitrootpath\":\"\",\"bizappid\":\"A1\","
				+ "\"personalgitrepository\":\"\",\"ischecked\":true}' }",
				"{ closedCallBack: 'gitupdatecallback', returnData: { gitoperatekey: 'revert', gitoperateid: 'F1', gitoperatetype: 'page', gitmsg: 'g2' } }",
				gitop("commit", "g1"), gitop("update", "g1"));
		assertTrue(shown(out, "bos_devp_gitlogin").endsWith("callback gitlogincallback {\"bizappid\":\"A1\",\"gitmsg\":\"g2\",\"giturl\":\""
				+ shown(out, "bos_devp_gitlogin").replaceAll(".*\"giturl\":\"([^\"]+)\".*", "$1") + "\",\"gitrepository\":\"app.git\",\"gitbranch\":\"master\","
				+ "\"gitrootpath\":\"\",\"personalgitrepository\":\"\",\"gitoperatekey\":\"update\",\"gitoperateid\":\"F1\",\"gitoperatetype\":\"page\"}"), out::toString);
		assertTrue(shown(out, "bos_devp_gitupdate").endsWith("callback gitupdatecallback {\"gitoperateid\":\"F1\",\"gitoperatetype\":\"page\","
				+ "\"files\":[\"dev1_page.dym\",\"dev1_page.zh_CN.dymx\"]}"), out::toString);
		has(out, "[action] SAVE_GIT_SESSIONID {\"sessionid\":\"g2\"}", "[success] 已还原为远程仓库的版本。", "[success] 更新成功。");
		assertTrue(hasLine(out, "\\[saved] bos_formmeta .*\"name\":\"Page in git\".*"), out::toString);
	}

	@Test
	void afterAPageRevertTheRemotesCommitsAreMergedAsTheUserAndThePushGoesThrough() throws Exception {
		String url = shown(git(gitop("commit", "g1"), gitop("commit", "g1").replace("'F1'", "'F2'")), "bos_devp_gitcommit")
				.replaceAll(".*\"projecturl\":\"file://([^\"]+)/app.git\".*", "$1");
		// Only the session part of GIT is kept, so the later runs reuse the repository created by
		// the first run, reached through the file URL.
		String session = GIT.substring(GIT.indexOf("session:"));
		Function<String, List<String>> again = inputs -> BizPageListPluginTest.run(BizPageListPluginTest.BASE,
				("{ data: { " + APP + " }, " + inputs + " }").replace("${git}", "file://" + url));
		// Another account commits and pushes its own change of F1 first.
		has(again.apply("context: { userId: 1, userName: 'bob', isv: 'dev1' }, metadata: { forms: [ { id: 'F1', number: 'dev1_page', name: 'Page by bob' } ] }, "
				+ session.replace("'dev'", "'bob'") + "events: [ " + gitop("commit", "g1") + ", " + committed("success_commitandpush", "") + " ]"), "[success] 推送成功。");
		// Dev's revert merges the remote commits, and the push that follows goes through.
		has(again.apply(session + "events: [ " + gitop("revert", "g1") + ", " + gitop("push", "g1") + " ]"), "[success] 推送成功。", "[confirm] 确定将该资源还原为"
				+ "远程仓库的版本吗？远程仓库的提交将合并到本地，该资源未推送的修改将被覆盖。 YesNo callback gitOperateCallBack");
		try (Git remote = Git.open(new File(url, "app.git")); RevWalk walk = new RevWalk(remote.getRepository())) {
			RevCommit head = walk.parseCommit(remote.getRepository().resolve("refs/heads/master"));
			// The remote head is a merge commit: two parents, with dev as both author and
			// committer.
			assertEquals("dev dev 2", head.getAuthorIdent().getName() + " " + head.getCommitterIdent().getName() + " " + head.getParentCount());
		}
	}

	@Test
	void aDeletedPageLeavesTheGitRepositoryToo() {
		List<String> out = git(click("deletepage", "bizappid: 'A1', formid: 'F1', formname: 'Page', bizunitid: 'U1', iscollection: 'false'"),
				"{ closedCallBack: 'pageDeleteCallBack', returnData: { btn: 'ok', success: 'true', isdelgitmetadata: true, jsessionid: 'g9',"
						+ " username: 'dev', password: 'base64:c2VjcmV0' } }");
		has(out, "[success] 推送成功。", "[success] 删除成功。");
		// With isdelgitmetadata set, the deletion is pushed before the page is reported deleted
		// and its form row is removed.
		assertTrue(out.indexOf("[success] 推送成功。") < out.indexOf("[success] 删除成功。") && hasLine(out, "\\[deleted] bos_formmeta .*\"id\":\"F1\".*"),
				out::toString);
	}
}
