/*
 * These tests check the app list plugin's source-control actions. On the SVN side they cover
 * check-in of apps and clouds, restore from the repository, saving the SVN settings, and cleaning
 * up after a synchronize. On the Git side they cover commit and push, push conflicts, export and
 * import, update, push and revert. Each test builds one events script out of helper fragments,
 * usually an item click followed by the closed or confirm callback that the opened form would
 * send, and runs it through BizAppListPluginTest.run. The ${svn} and ${git} placeholders in the
 * fixtures stand for the repositories the driver creates. Assertions read the printed lines and
 * then open those repositories with SVNKit or JGit to check what was committed.
 */
package kd.bos.devportal.plugin;

import static kd.bos.devportal.plugin.BizAppListPluginTest.APP;
import static kd.bos.devportal.plugin.BizAppListPluginTest.run;
import static kd.bos.devportal.plugin.BizPageListPluginTest.has;
import static kd.bos.devportal.plugin.BizPageListPluginTest.shown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.junit.jupiter.api.Test;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Store;

/** The app list's SVN and Git operations, on file:// repositories that the driver makes. */
class BizAppListCodeTest {
	/**
	 * A second app is copied from APP by replacing its id and number. The fragment closes the data
	 * object and adds metadata for both apps, so it must follow "data: { " directly, and the
	 * caller goes on with ", events".
	 */
	private static final String TWO_APPS = "bos_devportal_bizapp: [ { " + APP + " }, { " + APP.replace("'A1'", "'A2'").replace("'dev1_app'", "'dev1_app2'")
			+ " } ] }, metadata: { apps: [ { id: 'A1', number: 'dev1_app', isv: 'dev1' }, { id: 'A2', number: 'dev1_app2', isv: 'dev1' } ] }";
	/**
	 * The same login fragment is used for stored sessions and for login callbacks, so each test
	 * can compare the stored credentials with it.
	 */
	private static final String LOGIN = "username: 'dev', password: 'base64:c2VjcmV0'";

	private static String text(String json) {
		// The fragment is serialised twice: first to JSON text, then that text as a JSON string
		// literal. returnData therefore reaches the plugin as a string holding JSON, for example {
		// a: 1 } becomes "{\"a\":1}" in quotes.
		return JSON.toJSONString(JSON.parseObject(json).toJSONString());
	}

	private static String svnCheckIn(String app, String session, boolean appFlag, String pages) {
		// The annotation "<app> <pages>" becomes the SVN commit message, so the log can show which
		// check-in made which revision. Every fragment ends with ", " so fragments can be chained.
		return "{ itemClick: 'checkinapp', itemKey: { bizappid: '" + app + "', svnmsg: '" + session + "' } }, { closedCallBack: 'svncheckincallback',"
				+ " returnData: " + text("{ annotation: '" + app + " " + pages + "', checkinappflag: " + appFlag + ", pageids: '" + pages + "',"
						+ " scriptids: '[]', pageUnits: '{}' }") + " }, ";
	}

	private static String gitCheckIn(String app, String session, String pages) {
		// The commit callback carries the login and the selected page ids. gitmsg names the
		// session whose stored Git login is used.
		return "{ itemClick: 'gitoperate', itemKey: { bizappid: '" + app + "', gitoperatekey: 'commit', gitmsg: '" + session + "', type: 'app' } },"
				+ " { closedCallBack: 'callback_app_git_check_in', returnData: " + text("{ bizappid: '" + app + "', " + LOGIN + ", annotation: 'by " + app
						+ "', pageids: '" + pages + "', scriptids: '[]', unittestids: '[]', checkinappflag: true, pageUnits: '{}', scriptUnits: '{}',"
						+ " type: 'app', gitoperatekey: 'commit', gitmsg: '" + session + "' }") + " }, ";
	}

	private static String gitPush(String app) {
		// The result 'success_commitandpush' makes the callback push after committing, to the
		// repository created under ${git}.
		return "{ closedCallBack: 'gitcommitcallback', returnData: { result: 'success_commitandpush', giturl: '${git}', gitrepository: 'app.git',"
				+ " personalgitrepository: '', gitbranch: 'master', gitrootpath: '', bizappid: '" + app + "', id: '" + app + "', type: 'app', " + LOGIN
				+ ", projecturl: '${git}/app.git' } }, ";
	}

	private static String gitOperate(String key, String session) {
		// It always targets A1 and answers Yes to the confirmation; tests replace 'A1' for another
		// app.
		return "{ itemClick: 'gitoperate', itemKey: { bizappid: 'A1', gitoperatekey: '" + key + "', gitmsg: '" + session + "', type: 'app' } },"
				+ " { confirmCallBack: 'gitOperateCallBack', result: 'Yes' }, ";
	}

	private static String group() {
		// This app file is stored in the repositories. Its single function group U9 "Unit nine"
		// replaces A1's own groups when the app is restored from the repository.
		return "{ id: 'A1', number: 'dev1_app', name: 'App', appFunctionPackets: [ { id: 'U9', number: 'unit9', name: 'Unit nine' } ] }";
	}

	private static String first(List<String> out, String regex) {
		// The lines are joined with "\n" so a pattern can match anywhere in the output. The first
		// match's group 1 is returned, and the test fails if nothing matches.
		Matcher matcher = Pattern.compile(regex).matcher(String.join("\n", out));
		assertTrue(matcher.find(), out::toString);
		return matcher.group(1);
	}

	@Test
	void svnCheckInCommitsTheChosenMetadataAndTellsEachOutcome() throws Exception {
		// Session s1 holds the login of the writer "dev", and s2 holds a different user with no
		// write access. The steps are: A2's app info (commit), A1's page F1 (commit), A2's page F1
		// (refused as changed by others), a restore of A2, A2's page F1 again (no change), and A1
		// through s2 (read-only).
		List<String> out = run("{ svn: { revisions: [ { author: 'alice', message: 'start', files: { 'metadata/readme.txt': 'x' } } ], writers: [ 'dev' ] },"
				+ " session: { s1: { 'svn_s1_${svn}': { " + LOGIN + " } }, s2: { 'svn_s2_${svn}': { username: 'guest', password: 'base64:eA==' } } },"
				+ " data: { " + TWO_APPS + ", events: [ " + svnCheckIn("A2", "s1", true, "[]") + svnCheckIn("A1", "s1", false, "[\"F1\"]")
				+ svnCheckIn("A2", "s1", false, "[\"F1\"]") + "{ itemClick: 'update_app', itemKey: { bizappid: 'A2', bizappnumber: 'dev1_app2', svnmsg: 's1' } },"
				+ " { closedCallBack: 'sourceselectcallback', returnData: 'appmeta' }, { confirmCallBack: 'svnUpdateCallBack', result: 'Yes' }, "
				+ svnCheckIn("A2", "s1", false, "[\"F1\"]") + svnCheckIn("A1", "s2", true, "[]")
				+ " { confirmCallBack: 'svnAuthCallBack', result: 'Yes' } ] }");
		// The first check-in opened the check-in form for A2 as an app check-in.
		assertTrue(shown(out, "bos_devp_svncheckin").contains("callback svncheckincallback {\"bizappid\":\"A2\",\"checkintype\":\"APP_TYPE\""));
		// The fifth line is the restore's success, not a commit. This agrees with the log below,
		// which holds only three messages.
		assertEquals(List.of("[success]", "[success]", "[tip] SVN上的元数据已被他人修改，请先更新后再签入。",
				"[confirm] 确定要将应用信息（菜单、功能分组）恢复到svn最新版本吗？ YesNo callback svnUpdateCallBack", "[success]", "[tip] 未成功签入，可能原因：元数据无变化。",
				"[confirm] 当前SVN账号只有读取权限，是否需要切换其他账号重新登录? YesNo callback svnAuthCallBack"),
				out.stream().filter(line -> line.matches("\\[(success|tip|error|confirm)].*")).map(line -> line.replaceAll("^\\[success].*", "[success]"))
						.collect(Collectors.toList()));
		// Answering Yes to the read-only prompt opens the login form again for A1.
		assertTrue(shown(out, "bos_devp_svnlogin").matches("\\[showForm] bos_devp_svnlogin .* callback svnlogincallback \\{\"bizappid\":\"A1\"}"), out::toString);
		// The repository URL is taken from the success message that follows "元数据已签入".
		SVNRepository repository = SVNRepositoryFactory.create(SVNURL.parseURIEncoded(first(out, "元数据已签入(file:\\S+)")));
		ByteArrayOutputStream page = new ByteArrayOutputStream();
		// Revision -1 reads the latest revision in SVNKit.
		repository.getFile("metadata/dev1_page.dym", -1, null, page);
		assertTrue(page.toString("UTF-8").contains("\"id\":\"F1\""));
		// The log runs from revision 1 to the latest. The refused and unchanged check-ins added no
		// revisions.
		assertEquals(List.of("start", "A2 []", "A1 [\"F1\"]"), repository.log(new String[]{""}, null, 1, -1, false, false).stream()
				.map(entry -> ((org.tmatesoft.svn.core.SVNLogEntry) entry).getMessage()).collect(Collectors.toList()));
	}

	@Test
	void svnCheckInLogsInFirstAndStopsAtAFailedUnitTest() {
		// The fixture has no SVN session, so the check-in click opens the login form first. Page
		// F1 has a unit test T1 that did not pass.
		List<String> out = run("{ data: { ide_unit_test_detail: [ { id: 'T1', formid: 'F1', multi_txt_name: 'test1', passed: false } ] },"
				+ " events: [ { itemClick: 'checkinapp', itemKey: { bizappid: 'A1' } },"
				+ " { closedCallBack: 'svnlogincallback', returnData: " + text("{ " + LOGIN + ", svnpath: '${svn}', ischecked: true }") + " },"
				+ " { closedCallBack: 'svncheckincallback', returnData: " + text("{ annotation: 'x', checkinappflag: false, pageids: '[\"F1\"]' }") + " } ] }");
		assertTrue(shown(out, "bos_devp_svnlogin").endsWith("callback svnlogincallback {\"bizappid\":\"A1\",\"svnpath\":\"${svn}\"}"), out::toString);
		// The session id is generated by the plugin, so it is read back from the SAVE_JSESSION_ID
		// action.
		String session = first(out, "\\[action] SAVE_JSESSION_ID \\{\"svnmsg\":\"(.+)\"}");
		// The login is stored under "svn_<session>_<repository>", as in the session fixtures of
		// the other tests.
		assertEquals(JSON.parseObject("{ " + LOGIN + " }"), JSON.parseObject(Store.session(session).get("svn_" + session + "_${svn}")));
		shown(out, "bos_devp_svncheckin");
		// The failed unit test stops the check-in, and its error is the last output line.
		assertEquals("[error] 签入失败。失败原因：单元测试 test1 未通过。", out.get(out.size() - 1));
	}

	@Test
	void updateFromSvnRestoresTheAppsFunctionGroupsFromTheRepository() {
		// The login callback has ischecked false, and the restore still runs after it.
		List<String> out = run("{ svn: { revisions: [ { author: 'alice', message: 'app', files: { 'metadata/dev1_app.appx': " + text(group()) + " } } ] },"
				+ " events: [ { itemClick: 'update_app', itemKey: { bizappid: 'A1', bizappnumber: 'dev1_app' } },"
				+ " { closedCallBack: 'synchrnoizedsvnlogincallback', returnData: " + text("{ " + LOGIN + ", svnpath: '${svn}', ischecked: false }") + " },"
				+ " { closedCallBack: 'sourceselectcallback', returnData: 'appmeta' }, { confirmCallBack: 'svnUpdateCallBack', result: 'Yes' } ] }");
		assertTrue(shown(out, "bos_devp_svnlogin").contains("callback synchrnoizedsvnlogincallback"));
		assertTrue(shown(out, "bos_devp_sourceselect").contains("callback sourceselectcallback"));
		has(out, "[confirm] 确定要将应用信息（菜单、功能分组）恢复到svn最新版本吗？ YesNo callback svnUpdateCallBack", "[success] 应用信息已恢复到SVN最新版本。");
		// After the restore, A1's first function group is the one from the repository.
		assertEquals("Unit nine", Store.app("A1").getAppFunctionPackets().get(0).getName().getLocaleValue());
	}

	@Test
	void aCloudIsCheckedInByComparingItWithItsBaseAppsRepositoryAfterTheLogin() {
		String checkIn = "{ itemClick: 'checkincloud', itemKey: { bizcloudid: 'C1', bizcloudnumber: 'dev1_cloud', svnsessionid: 's1' } }";
		// C2 has no base app, so its check-in only gives a tip. C1's first check-in has no login
		// for s1, so it asks for one.
		List<String> out = run("{ data: { bos_devportal_bizcloud: [ { id: 'C1', number: 'dev1_cloud', isv: 'dev1', baseapp_id: 'A1' }, { id: 'C2', isv: 'dev1' } ] },"
				+ " events: [ { itemClick: 'checkincloud', itemKey: { bizcloudid: 'C2' } }, " + checkIn + ","
				+ " { closedCallBack: 'svnlogincloudcallback', returnData: " + text("{ " + LOGIN + ", svnpath: '${svn}', ischecked: true }") + " }, " + checkIn + " ] }");
		// Output index 1 is the tip for C2.
		assertEquals("[tip] 业务云会签入到当前云的基础应用svn路径下，请先在业务云中绑定基础应用。", out.get(1));
		// The login form is opened for the base app A1, because a cloud is checked in under its
		// base app's SVN path.
		assertTrue(out.get(3).endsWith("callback svnlogincloudcallback {\"bizappid\":\"A1\",\"svnpath\":\"${svn}\"}"), out::toString);
		has(out, "[action] SAVE_JSESSION_ID {\"svnmsg\":\"s1\"}");
		List<String> diffs = out.stream().filter(line -> line.startsWith("[showForm] bos_devp_svndiff")).collect(Collectors.toList());
		// One diff form follows the login callback and one the second click, which then finds the
		// stored login.
		assertEquals(2, diffs.size(), out::toString);
		for (String diff : diffs) {
			JSONObject params = JSON.parseObject(diff.substring(diff.indexOf('{')));
			assertTrue(diff.startsWith("[showForm] bos_devp_svndiff \"签入业务云\"dev1_cloud\"\" Modal 1200x760"), diff);
			// Both diff forms compare the local cloud with the repository head.
			assertEquals("A1 C1 cloud ${svn} locale head cloud", String.join(" ", params.getString("bizappid"), params.getString("id"),
					params.getString("type"), params.getString("svnpath"), params.getString("oldversion"), params.getString("newversion"), params.getString("scene")));
		}
	}

	@Test
	void theSvnSettingIsSavedAndTheListRefreshed() {
		List<String> out = run("{ events: [ { itemClick: 'codemanage', itemKey: { bizappid: 'A1', bizappnumber: 'dev1_app', svnmsg: 's1' } },"
				+ " { closedCallBack: 'svnmanagecallback', returnData: { result: 'success', svnmsg: 's1' } } ] }");
		// The settings form receives the app and the session, and the repository path filled in
		// from the fixture.
		assertTrue(out.get(1).endsWith("\"SVN管理\" Modal as bos_devp_svnmanage#1 callback svnmanagecallback"
				+ " {\"bizappid\":\"A1\",\"bizappnumber\":\"dev1_app\",\"svnmsg\":\"s1\",\"svnpath\":\"${svn}\"}"), out::toString);
		assertEquals(List.of("[action] SAVE_JSESSION_ID {\"svnmsg\":\"s1\"}", "[success] SVN管理保存成功。"), out.subList(3, 5));
		// The list is then reloaded by an ASYNC_LIST action that carries the app data.
		assertTrue(out.get(5).startsWith("[action] ASYNC_LIST {\"appdata\":[{"), out::toString);
	}

	@Test
	void theCleanUpAfterASynchronizeDeletesTheTraceFolderAndTheAppFolderLeftEmpty() throws Exception {
		// Fixture: the trace folder is nested two levels deep and holds a file, and the app folder
		// is empty.
		File base = Files.createTempDirectory("sync").toFile();
		File trace = new File(base, "trace/metadata/dev1_app");
		File app = new File(base, "app");
		assertTrue(trace.mkdirs() && app.mkdirs() && new File(trace, "dev1_app.appx").createNewFile());
		run("{ events: [ { closedCallBack: 'synchronizedcallback', client: true, returnData: "
				+ text("{ apppath: '" + app + "', traceidpath: '" + trace + "' }") + " } ] }");
		// Both the whole trace tree and the empty app folder must be gone.
		assertFalse(new File(base, "trace").exists() || app.exists());
		// The delete only succeeds if nothing else is left in base, so this also checks that
		// nothing extra remains.
		assertTrue(base.delete());
	}

	@Test
	void gitCommitLogsInLetsTheUserChooseThenCommitsAndPushes() throws Exception {
		// The first commit uses session g0, which has no stored login, so a login form comes
		// first. The last commit uses g1, which has one, and finds nothing new to commit.
		List<String> out = run("{ git: { 'app.git': [ { author: 'alice', message: 'init', files: { 'readme.txt': 'x' } } ] },"
				+ " session: { g1: { 'git_g1_${git}': { " + LOGIN + " } } },"
				+ " events: [ { itemClick: 'gitoperate', itemKey: { bizappid: 'A1', gitoperatekey: 'commit', gitmsg: 'g0', type: 'app' } },"
				+ "   { closedCallBack: 'callback_app_git_login', returnData: " + text("{ gitmsg: 'g0', giturl: '${git}', " + LOGIN + ", gitrepository: 'app.git',"
						+ " gitbranch: 'master', gitrootpath: '', bizappid: 'A1', ischecked: true }") + " }, "
				+ "   { closedCallBack: 'callback_app_git_check_in', returnData: " + text("{ bizappid: 'A1', " + LOGIN + ", annotation: 'first', pageids: '[\"F1\"]',"
						+ " scriptids: '[]', unittestids: '[]', checkinappflag: true, pageUnits: '{}', scriptUnits: '{}', type: 'app', gitoperatekey: 'commit',"
						+ " gitmsg: 'g0' }") + " }, " + gitPush("A1") + gitCheckIn("A1", "g1", "[\"F1\"]") + " ] }");
		assertTrue(shown(out, "bos_devp_gitlogin").contains("callback callback_app_git_login {\"bizappid\":\"A1\",\"gitmsg\":\"g0\""), out::toString);
		// The login is saved under g0, the push succeeds, and the second commit reports no change.
		has(out, "[action] SAVE_GIT_SESSIONID {\"sessionid\":\"g0\"}", "[success] 推送成功。", "[message] 内容没有变化,无需提交。");
		assertTrue(shown(out, "bos_devp_gitcheckin").endsWith("callback callback_app_git_check_in {\"bizappid\":\"A1\",\"type\":\"app\",\"gitoperatekey\":\"commit\","
				+ "\"gitmsg\":\"g0\",\"giturl\":\"" + first(out, "\"giturl\":\"([^\"]+)\"") + "\",\"gitrepository\":\"app.git\",\"gitbranch\":\"master\","
				+ "\"gitrootpath\":\"\",\"username\":\"dev\",\"password\":\"base64:c2VjcmV0\"}"), out::toString);
		// The commit form lists the app and page files, each with its zh_CN locale file.
		assertTrue(shown(out, "bos_devp_gitcommit").contains("callback gitcommitcallback {\"result\":\"success\",\"files\":[\"metadata/dev1_app.zh_CN.appx\","
				+ "\"metadata/dev1_app.appx\",\"metadata/dev1_page.dym\",\"metadata/dev1_page.zh_CN.dymx\"]"), out::toString);
		try (Git remote = Git.open(new File(first(out, "\"giturl\":\"file://([^\"]+)\""), "app.git")); RevWalk walk = new RevWalk(remote.getRepository())) {
			RevCommit head = walk.parseCommit(remote.getRepository().resolve("refs/heads/master"));
			// The commit message is the annotation, and the author is the logged-in user "dev".
			assertEquals("first dev", head.getFullMessage() + " " + head.getAuthorIdent().getName());
			assertNotNull(TreeWalk.forPath(remote.getRepository(), "metadata/dev1_page.dym", head.getTree()));
		}
	}

	@Test
	void aPushThatMeetsAnotherCommitToTheSameFilesAsksTheAppListToResolveIt() {
		// A2 and A1 both commit page F1. Pushing A1 succeeds, and pushing A2 meets A1's change.
		// The first conflict prompt is answered No; a later push of A2 gets the prompt again and
		// answers Yes.
		List<String> out = run("{ git: { 'app.git': [ { author: 'alice', message: 'init', files: { 'readme.txt': 'x' } } ] },"
				+ " session: { g1: { 'git_g1_${git}': { " + LOGIN + " } } }, data: { " + TWO_APPS + ", events: [ " + gitCheckIn("A2", "g1", "[\"F1\"]")
				+ gitCheckIn("A1", "g1", "[\"F1\"]") + gitPush("A1") + gitPush("A2") + "{ confirmCallBack: 'confirmCallBack', result: 'No' },"
				+ gitOperate("push", "g1").replace("'A1'", "'A2'") + "{ confirmCallBack: 'confirmCallBack', result: 'Yes' } ] }");
		String conflict = "[confirm] 远程仓库中有他人对同一文件的修改，是否解决冲突？ YesNo callback confirmCallBack";
		// The conflict prompt appears for each of the two pushes of A2.
		assertEquals(2, out.stream().filter(conflict::equals).count(), out::toString);
		has(out, "[success] 推送成功。", "[error] 推送失败仓库存在冲突。");
		// Everything before the first "{" is dropped, leaving the resolve form's parameters.
		JSONObject resolve = JSON.parseObject(shown(out, "bos_devp_gitresolve").replaceAll("^[^{]*", ""));
		// The resolve form gets the files that both commits changed.
		assertEquals("A2 app.git [{\"path\":\"metadata/dev1_page.dym\"},{\"path\":\"metadata/dev1_page.zh_CN.dymx\"}]",
				String.join(" ", resolve.getString("bizappid"), resolve.getString("gitrepository"), resolve.getString("filearr")));
	}

	@Test
	void gitExportAndImportGoThroughTheAppsExportFolder() throws Exception {
		// The temp folder is set as A1's gitpath, which export and import use.
		File path = Files.createTempDirectory("gitpath").toFile();
		List<String> out = run("{ data: { bos_devportal_bizapp: [ { " + APP + ", gitpath: '" + path + "' } ] }, events: ["
				+ " { itemClick: 'gitoperate', itemKey: { bizappid: 'A1', gitoperatekey: 'export' } },"
				+ " { closedCallBack: 'git_export', returnData: " + text("{ bizappid: 'A1', pageids: '[\"F1\"]', scriptids: '[]', checkinappflag: true }") + " },"
				+ " { itemClick: 'gitoperate', itemKey: { bizappid: 'A1', gitoperatekey: 'import', gitmsg: 'g1' } },"
				+ " { closedCallBack: 'git_import', returnData: " + text("{ bizappid: 'A1', pageids: '{\"dev1_page\":\"U1\"}', scriptids: '{}', checkinappflag: true }")
				+ " } ] }");
		assertTrue(shown(out, "bos_devp_export").endsWith("callback git_export {\"bizappid\":\"A1\"}"));
		assertTrue(shown(out, "bos_devp_import").endsWith("callback git_import {\"bizappid\":\"A1\",\"gitmsg\":\"g1\"}"));
		has(out, "[success] 导出成功", "[success] 导入成功", "[imported] app dev1_app");
		// Import moves F1 into the unit given for dev1_page in pageids.
		assertEquals("U1", Store.form("F1").getString("bizunitid"));
		// Export wrote the app and page files under the configured path.
		assertTrue(new File(path, "metadata/dev1_app.appx").isFile() && new File(path, "metadata/dev1_page.dym").isFile());
		// A fixture without a gitpath gives a tip instead of the export form.
		has(run("{ events: [ { itemClick: 'gitoperate', itemKey: { bizappid: 'A1', gitoperatekey: 'export' } } ] }"), "[tip] 请先配置导出路径");
	}

	@Test
	void theOtherGitOperationsAskFirstThenUpdateRevertOrPush() {
		// The update uses session g0 and needs a login after the confirmation. Push and revert use
		// g1, which already has one.
		List<String> out = run("{ git: { 'app.git': [ { author: 'alice', message: 'app', files: { 'metadata/dev1_app.appx': " + text(group()) + " } } ] },"
				+ " session: { g1: { 'git_g1_${git}': { " + LOGIN + " } } }, events: [ " + gitOperate("update", "g0")
				+ "{ closedCallBack: 'gitlogincallback', returnData: " + text("{ " + LOGIN + ", gitmsg: 'g0', giturl: '${git}', gitoperatekey: 'update',"
						+ " gitoperateid: 'A1', gitoperatetype: 'app', gitrepository: 'app.git', gitbranch: 'master', gitrootpath: '', bizappid: 'A1',"
						+ " personalgitrepository: '', ischecked: true }") + " }, " + gitOperate("push", "g1") + gitOperate("revert", "g1") + " ] }");
		assertTrue(out.get(1).equals("[confirm] 确定从远程仓库更新吗？应用信息将被仓库中的版本覆盖。 YesNo callback gitOperateCallBack"), out::toString);
		assertTrue(shown(out, "bos_devp_gitlogin").contains("callback gitlogincallback"));
		// Push finds no local commits to push, and revert resets to the remote.
		has(out, "[success] 更新成功。", "[action] SAVE_GIT_SESSIONID {\"sessionid\":\"g0\"}", "[tip] 没有需要推送的提交。", "[success] 已还原为远程仓库的版本。");
		// The update replaced A1's function groups with U9 from the repository.
		assertEquals("U9", Store.app("A1").getAppFunctionPackets().get(0).getId());
	}
}
