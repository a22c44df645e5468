// Stand-in for the host platform (not the platform itself): the driver's "git" input, the Git server. Before the form
// opens it creates, in a temp folder (removed when the JVM exits), one bare repository per name, each with the given
// commits on its branch master: { "<name>": [ { "author": .., "message": .., "files": { "<path>": "<content>" } } ] }.
// "${git}" anywhere in the script stands for the folder's file:// URL, so a repository is at ${git}/<name>.
package kd.bos.host;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.transport.RefSpec;

final class GitRepo {
	private GitRepo() {
	}

	/** The script with "${git}" replaced by the URL of the folder of the repositories that its "git" input describes. */
	static JSONObject create(JSONObject script) {
		JSONObject git = script.getJSONObject("git");
		if (git == null) {
			return script;
		}
		try {
			File dir = Files.createTempDirectory("git").toFile();
			Runtime.getRuntime().addShutdownHook(new Thread(() -> SvnRepo.delete(dir)));
			for (String name : git.keySet()) {
				File bare = new File(dir, name);
				Git.init().setBare(true).setInitialBranch("master").setDirectory(bare).call().close();
				File work = Files.createTempDirectory("gitwork").toFile();
				try (Git clone = Git.cloneRepository().setURI(bare.toURI().toString()).setDirectory(work).call()) {
					for (Object commit : git.getJSONArray(name)) {
						commit(clone, work, (JSONObject) commit);
					}
					clone.push().setRemote("origin").setRefSpecs(new RefSpec("HEAD:refs/heads/master")).call();
				} finally {
					SvnRepo.delete(work);
				}
			}
			return JSON.parseObject(script.toJSONString().replace("${git}", "file://" + dir.getAbsolutePath()));
		} catch (IOException | GitAPIException e) {
			throw new IllegalStateException("cannot create the git repositories: " + e.getMessage(), e);
		}
	}

	private static void commit(Git clone, File work, JSONObject commit) throws IOException, GitAPIException {
		for (String path : commit.getJSONObject("files").keySet()) {
			File file = new File(work, path);
			file.getParentFile().mkdirs();
			Files.writeString(file.toPath(), commit.getJSONObject("files").getString(path), StandardCharsets.UTF_8);
		}
		clone.add().addFilepattern(".").call();
		clone.commit().setMessage(commit.getString("message")).setAuthor(commit.getString("author"), "")
				.setCommitter(commit.getString("author"), "").call();
	}
}
