// Stand-in for the host platform (not the platform itself): the Git export folder of an app (the gitpath of its
// bos_devportal_bizapp row) and the export and import of metadata files there (<path>/metadata/<file>, in the
// deploy-file form of the metadata store). Imports take files by number: {number: function group id}.
package kd.bos.servicehelper.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Store;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.metadata.deploy.DeployScript;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.query.QFilter;

public class GitOperateUtil {
	public static String getPath(String bizAppId) {
		DynamicObject app = Store.findById("bos_devportal_bizapp", bizAppId);
		return app == null || StringUtils.isBlank(app.getString("gitpath")) ? null : app.getString("gitpath");
	}

	public static boolean isHaveFile(String bizAppId) {
		String path = getPath(bizAppId);
		String[] files = path == null ? null : new File(path, "metadata").list();
		return files != null && files.length > 0;
	}

	public static void exportAppFile(String bizAppId, String path) throws IOException {
		write(MetadataDao.getAppDeployFile(bizAppId), path);
	}

	public static void exportFormMetadata(String formId, String path) throws IOException {
		write(MetadataDao.getFormDeployFile(formId), path);
	}

	public static void exportScriptMetadata(String scriptId, String path) throws IOException {
		write(MetadataDao.getScriptDeployFile(new String[]{scriptId}), path);
	}

	/** Takes the app's function groups and menus from its exported file. */
	public static void importAppMetadata(String bizAppId) throws IOException {
		AppMetadata app = Store.app(bizAppId);
		AppMetadata saved = JSON.parseObject(read(bizAppId, app.getNumber() + ".appx"), AppMetadata.class);
		app.setAppFunctionPackets(saved.getAppFunctionPackets());
		app.setAppMenus(saved.getAppMenus());
		Store.putApp(app);
		Store.changes().add("[imported] app " + app.getNumber());
	}

	public static void importPageMetadata(Map<String, String> pages, String bizAppId, AbstractFormPlugin plugin) throws IOException {
		for (Map.Entry<String, String> page : pages.entrySet()) {
			MetadataDao.deployMetadata(read(bizAppId, page.getKey() + ".dym"), page.getValue(), bizAppId);
		}
	}

	public static void importScriptMetadata(Map<String, String> scripts, String bizAppId) throws IOException {
		for (Map.Entry<String, String> script : scripts.entrySet()) {
			DeployScript deployed = (DeployScript) new DcxmlSerializer(DeployScript.getDCBinder())
					.deserializeFromString(read(bizAppId, script.getKey() + ".ks"), null);
			String content = deployed.getScripts().get(0).getString("context");
			QFilter number = new QFilter("txt_scriptnumber", "=", script.getKey());
			List<DynamicObject> rows = Store.query("ide_pluginscript", new QFilter[]{number});
			DynamicObject row = rows.isEmpty() ? new DynamicObject("ide_pluginscript") : rows.get(0);
			row.set("txt_scriptnumber", script.getKey());
			row.set("txt_scriptcontext_tag", content);
			row.set("bizappid", bizAppId);
			row.set("bizunitid", script.getValue());
			Store.save(row);
		}
	}

	private static void write(List<DeployFile> files, String path) throws IOException {
		File dir = new File(path, "metadata");
		dir.mkdirs();
		for (DeployFile file : files) {
			Files.writeString(new File(dir, file.getFileName()).toPath(), file.getFileContent(), StandardCharsets.UTF_8);
		}
	}

	private static String read(String bizAppId, String fileName) throws IOException {
		return Files.readString(new File(new File(getPath(bizAppId), "metadata"), fileName).toPath(), StandardCharsets.UTF_8);
	}
}
