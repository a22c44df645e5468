package kd.bos.devportal.business.hosting;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLock;
import org.tmatesoft.svn.core.io.SVNRepository;

/** SVN code hosting of a page or script. */
public class SVNCodeHostingServiceImpl {
	/**
	 * The user who holds the SVN lock of the page's or script's metadata file (<svnPath>/metadata/<file>), when that
	 * is someone other than userName; else null.
	 */
	public String getLockUser(String bizId, String checkinType, String svnPath, String userName, String passWord) {
		String fileName;
		if ("SCRIPT_TYPE".equals(checkinType)) {
			DynamicObject script = BusinessDataServiceHelper.loadSingleFromCache(bizId, "ide_pluginscript");
			// Lower case plus ".ks", the same name itemFiles gives a script, so both look up the
			// same repository path.
			fileName = script == null ? null : script.getString("txt_scriptnumber").toLowerCase() + ".ks";
		} else {
			List<DeployFile> files = MetadataDao.getFormDeployFile(bizId);
			// Only the first deploy file's lock is looked at.
			fileName = files.isEmpty() ? null : files.get(0).getFileName();
		}
		if (fileName == null) {
			return null;
		}
		SVNRepository repository = SvnOperationUtil.repository(svnPath, userName, passWord);
		try {
			SVNLock lock = repository.getLock("metadata/" + fileName);
			// Owners are compared ignoring case, so a lock held by userName itself gives null.
			return lock == null || lock.getOwner().equalsIgnoreCase(userName) ? null : lock.getOwner();
		} catch (SVNException e) {
			// A failed lookup reads the same as no lock held by someone else.
			return null;
		} finally {
			repository.closeSession();
		}
	}
}
