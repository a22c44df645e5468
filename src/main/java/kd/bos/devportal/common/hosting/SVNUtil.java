package kd.bos.devportal.common.hosting;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.devportal.common.util.AppUtils;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNClientManager;

/** The SVN settings of an app and the repository connections built from them. */
public class SVNUtil {
	/**
	 * Only static helpers; never instantiated.
	 */
	private SVNUtil() {
	}

	/**
	 * For svnMsg {svnpath, username, password (encoded or plain)}: "repository", the repository opened at svnpath, and
	 * "commitClient", a commit client with the same credentials.
	 */
	public static Map<String, Object> getRepositoryAndCommitClient(JSONObject svnMsg) {
		String svnPath = svnMsg.getString("svnpath");
		String userName = svnMsg.getString("username");
		String passWord = svnMsg.getString("password");
		// The client manager is built from the same three values that authenticate the repository
		// below, so both use one set of credentials.
		SVNClientManager clientManager = SVNCommonUtil.authSvn(svnPath, userName, passWord);
		Map<String, Object> result = new HashMap<>();
		try {
			SVNRepository repository = SVNRepositoryFactory.create(SVNURL.parseURIEncoded(svnPath));
			repository.setAuthenticationManager(SVNCommonUtil.authentication(userName, passWord));
			result.put("repository", repository);
		} catch (SVNException e) {
			throw SVNCommonUtil.failure(e);
		}
		result.put("commitClient", clientManager.getCommitClient());
		return result;
	}

	/** Whether the file or folder at the URL exists at HEAD of the repository (false when it cannot be reached). */
	public static boolean checkSvnPath(String svnFilePath, SVNRepository repository) {
		try {
			String root = repository.getRepositoryRoot(true).getPath();
			String path = SVNURL.parseURIEncoded(svnFilePath).getPath();
			// A URL outside this repository's root counts as missing and is never sent to the
			// server.
			if (!path.startsWith(root)) {
				return false;
			}
			String inRepository = path.substring(root.length());
			// Revision -1 asks for HEAD.
			return repository.checkPath(inRepository.isEmpty() ? "/" : inRepository, -1) != SVNNodeKind.NONE;
		} catch (SVNException e) {
			return false;
		}
	}

	/** The app's SVN settings: {svnpath}, its SVN root ("" when the app has none). */
	public static JSONObject getSVNMsgByAppId(String bizAppId) {
		String svnPath = AppUtils.getSVNPathByAppId(bizAppId);
		JSONObject svnMsg = new JSONObject();
		// An app without a configured root gets "" rather than null, so readers of svnpath need no
		// null check.
		svnMsg.put("svnpath", svnPath == null ? "" : svnPath);
		return svnMsg;
	}
}
