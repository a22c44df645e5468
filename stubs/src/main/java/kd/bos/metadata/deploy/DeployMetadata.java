// Stand-in for the host platform (not the platform itself): a deployed form file (.dym): the form's id, its master
// and its design metadata, read from the first row of the document (the form's JSON form).
package kd.bos.metadata.deploy;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DcBinder;
import kd.bos.metadata.DesignMeta;

public class DeployMetadata {
	private final String id;
	private final String masterId;
	private final List<DesignMeta> designMetas = new ArrayList<>();

	private DeployMetadata(List<DynamicObject> rows) {
		DynamicObject form = rows.isEmpty() ? new DynamicObject() : rows.get(0);
		id = form.getString("id");
		masterId = form.getString("masterId");
		rows.forEach(row -> designMetas.add(new DesignMeta(row.getString("isv"), row.getString("number"), row.getString("devType"))));
	}

	public static DcBinder getDCBinder() {
		return new DcBinder(DeployMetadata::new);
	}

	public List<DesignMeta> getDesignMetas() {
		return designMetas;
	}

	public String getId() {
		return id;
	}

	public String getMasterId() {
		return masterId;
	}
}
