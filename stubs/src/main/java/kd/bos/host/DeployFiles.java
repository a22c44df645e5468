// Stand-in for the host platform (not the platform itself): the deploy files of a piece of metadata. The main file
// "<number><mainExt>" holds the metadata's JSON form; one file "<number>.<lang><langExt>" per language of its name names
// the metadata (its id and number) and the language, and holds that language's name.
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

	public static List<DeployFile> of(String number, String mainExt, String langExt, Object metadata, Object name, String modelType) {
		List<DeployFile> files = new ArrayList<>();
		files.add(new DeployFile(number + mainExt, JSON.toJSONString(metadata), modelType));
		Object id = ((JSONObject) JSON.toJSON(metadata)).get("id");
		Map<?, ?> names = name instanceof Map ? (Map<?, ?>) name : name == null ? Map.of() : Map.of("zh_CN", name);
		names.forEach((lang, text) -> files.add(new DeployFile(number + "." + lang + langExt, new JSONObject().fluentPut("id", id)
				.fluentPut("number", number).fluentPut("lang", lang).fluentPut("name", text).toJSONString(), modelType)));
		return files;
	}
}
