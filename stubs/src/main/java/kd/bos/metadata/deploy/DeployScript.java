// Stand-in for the host platform (not the platform itself): a deployed script file (.ks): its script rows.
package kd.bos.metadata.deploy;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DcBinder;

public class DeployScript {
	private final List<DynamicObject> scripts;

	private DeployScript(List<DynamicObject> scripts) {
		this.scripts = scripts;
	}

	public static DcBinder getDCBinder() {
		return new DcBinder(DeployScript::new);
	}

	public List<DynamicObject> getScripts() {
		return scripts;
	}
}
