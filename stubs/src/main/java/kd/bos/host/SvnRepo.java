// Stand-in for the host platform (not the platform itself): the driver's "svn" input. Before the form opens it creates
// a file:// Subversion repository in a temp folder (removed when the JVM exits) and commits the given revisions, each
// { "author": .., "message": .., "files": { "<path in the repository>": "<content>" } }. "${svn}" anywhere in the
// script stands for the repository's URL. "writers": [users] lets only those users commit afterwards (others are
// refused with "Authentication required", as a server refuses a read-only account).
package kd.bos.host;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.BasicAuthenticationManager;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.io.diff.SVNDeltaGenerator;

final class SvnRepo {
	private SvnRepo() {
	}

	/** The script with "${svn}" replaced by the URL of the repository that its "svn" input describes. */
	static JSONObject create(JSONObject script) {
		JSONObject svn = script.getJSONObject("svn");
		if (svn == null) {
			return script;
		}
		try {
			File dir = Files.createTempDirectory("svn").toFile();
			Runtime.getRuntime().addShutdownHook(new Thread(() -> delete(dir)));
			FSRepositoryFactory.setup();
			SVNURL url = SVNRepositoryFactory.createLocalRepository(dir, true, false);
			for (Object revision : svn.getJSONArray("revisions")) {
				commit(url, (JSONObject) revision);
			}
			if (svn.containsKey("writers")) {
				writers(dir, svn.getJSONArray("writers").toJavaList(String.class));
			}
			return JSON.parseObject(script.toJSONString().replace("${svn}", url.toString()));
		} catch (IOException | SVNException e) {
			throw new IllegalStateException("cannot create the svn repository: " + e.getMessage(), e);
		}
	}

	private static void commit(SVNURL url, JSONObject revision) throws SVNException {
		SVNRepository repository = SVNRepositoryFactory.create(url);
		repository.setAuthenticationManager(BasicAuthenticationManager.newInstance(revision.getString("author"), new char[0]));
		JSONObject files = revision.getJSONObject("files");
		List<String> paths = new ArrayList<>(files.keySet());
		paths.sort(Comparator.comparing(path -> path.replace('/', '\0')));
		SVNRepository head = SVNRepositoryFactory.create(url);
		ISVNEditor editor = repository.getCommitEditor(revision.getString("message"), null);
		editor.openRoot(-1);
		Deque<String> open = new ArrayDeque<>();
		for (String path : paths) {
			String dir = path.contains("/") ? path.substring(0, path.lastIndexOf('/')) : "";
			while (!open.isEmpty() && !(dir + "/").startsWith(open.peekLast() + "/")) {
				editor.closeDir();
				open.removeLast();
			}
			String parent = open.isEmpty() ? "" : open.peekLast();
			for (String name : dir.substring(parent.length()).split("/")) {
				if (!name.isEmpty()) {
					parent = parent.isEmpty() ? name : parent + "/" + name;
					if (head.checkPath(parent, -1) == SVNNodeKind.NONE) {
						editor.addDir(parent, null, -1);
					} else {
						editor.openDir(parent, -1);
					}
					open.addLast(parent);
				}
			}
			if (head.checkPath(path, -1) == SVNNodeKind.NONE) {
				editor.addFile(path, null, -1);
			} else {
				editor.openFile(path, -1);
			}
			editor.applyTextDelta(path, null);
			byte[] content = files.getString(path).getBytes(StandardCharsets.UTF_8);
			editor.closeFile(path, new SVNDeltaGenerator().sendDelta(path, new ByteArrayInputStream(content), editor, true));
		}
		for (int i = open.size(); i >= 0; i--) {
			editor.closeDir();
		}
		editor.closeEdit();
		repository.closeSession();
		head.closeSession();
	}

	static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	/** A start-commit hook that refuses every author but the writers. */
	private static void writers(File dir, List<String> writers) throws IOException {
		File hook = new File(dir, "hooks/start-commit");
		Files.writeString(hook.toPath(), "#!/bin/sh\ncase \" " + String.join(" ", writers) + " \" in *\" $2 \"*) exit 0;; esac\n"
				+ "echo \"Authentication required for $2\" >&2\nexit 1\n", StandardCharsets.UTF_8);
		hook.setExecutable(true);
	}
}
