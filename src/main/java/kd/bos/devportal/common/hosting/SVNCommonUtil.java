package kd.bos.devportal.common.hosting;

import java.io.OutputStream;

import kd.bos.devportal.common.util.AppUtils;

import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.BasicAuthenticationManager;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryFactoryImpl;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNWCUtil;

/**
 * Subversion client calls of the developer portal: a client for a repository URL (http(s)://, svn:// or file://), the
 * history of a file and the content of a file at a revision. Passwords may come encoded (as stored) or plain.
 */
public class SVNCommonUtil {
	static {
		// Registers the http(s), svn and file protocols once per class load. Without it, URLs of
		// these schemes cannot be opened.
		DAVRepositoryFactory.setup();
		SVNRepositoryFactoryImpl.setup();
		FSRepositoryFactory.setup();
	}

	private SVNCommonUtil() {
	}

	/** A client that signs in with the user and password; url is the file or folder it is meant for. */
	public static SVNClientManager authSvn(String url, String userName, String passWord) {
		return SVNClientManager.newInstance(SVNWCUtil.createDefaultOptions(true), authentication(userName, passWord));
	}

	/** Hands each revision of the URL's history to the handler, newest first (paths: below the URL; none: itself). */
	public static void doLog(SVNClientManager clientManager, String userName, String passWord, String url, String[] paths,
			ISVNLogEntryHandler handler) {
		clientManager.setAuthenticationManager(authentication(userName, passWord));
		try {
			// From HEAD back to revision 0 with no limit (0). Changed paths are not reported and
			// the log does not stop at copies.
			clientManager.getLogClient().doLog(SVNURL.parseURIEncoded(url), paths, SVNRevision.HEAD, SVNRevision.HEAD,
					SVNRevision.create(0), false, false, 0, handler);
		} catch (SVNException e) {
			throw failure(e);
		}
	}

	/** Writes the content of the file at the URL, as it was at the revision, to out. */
	public static void doGetFileContent(SVNClientManager clientManager, SVNRevision revision, String url, OutputStream out) {
		try {
			// Peg and operative revision are the same; expandKeywords false writes the raw
			// content.
			clientManager.getWCClient().doGetFileContents(SVNURL.parseURIEncoded(url), revision, revision, false, out);
		} catch (SVNException e) {
			throw failure(e);
		}
	}

	static ISVNAuthenticationManager authentication(String userName, String passWord) {
		String plain = AppUtils.plainPassword(passWord);
		// When plainPassword gives null, the sign-in uses an empty password.
		return BasicAuthenticationManager.newInstance(userName, plain == null ? new char[0] : plain.toCharArray());
	}

	static RuntimeException failure(SVNException e) {
		// The result is unchecked, keeping the SVN message as its text and the exception as its
		// cause.
		return new IllegalStateException(e.getErrorMessage().getFullMessage(), e);
	}
}
