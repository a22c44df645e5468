// Stand-in for the host platform (not the platform itself): the deploy files of a piece of metadata. The main file
// "<number><mainExt>" holds the metadata's JSON form; one file "<number>.<lang><ext>" per language of its name holds
// that language's name.
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.metadata.deploy.DeployFile;

public final class DeployFiles {
	private DeployFiles() {
	}

	public static List<DeployFile> of(String number, String mainExt, String ext, Object metadata, Object name, String modelType) {
		List<DeployFile> files = new ArrayList<>();
		files.add(new DeployFile(number + mainExt, JSON.toJSONString(metadata), modelType));
		if (name instanceof Map) {
			((Map<?, ?>) name).forEach((lang, text) -> files.add(new DeployFile(number + "." + lang + ext,
					new JSONObject().fluentPut("name", text).toJSONString(), modelType)));
		} else if (name != null) {
			files.add(new DeployFile(number + ".zh_CN" + ext, new JSONObject().fluentPut("name", name).toJSONString(), modelType));
		}
		return files;
	}
}
