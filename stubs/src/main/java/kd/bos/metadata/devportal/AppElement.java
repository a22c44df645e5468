// Stand-in for the host platform (not the platform itself): the app element of an app's metadata.
package kd.bos.metadata.devportal;

public class AppElement {
	private String mainFormID;
	private String mainFormName;

	public String getMainFormID() {
		return mainFormID;
	}

	public void setMainFormID(String mainFormID) {
		this.mainFormID = mainFormID;
	}

	public String getMainFormName() {
		return mainFormName;
	}

	public void setMainFormName(String mainFormName) {
		this.mainFormName = mainFormName;
	}

	private String deployStatus;
	private String visible;
	private String openType;
	private String homeURL;

	public String getDeployStatus() {
		return deployStatus;
	}

	public void setDeployStatus(String deployStatus) {
		this.deployStatus = deployStatus;
	}

	public String getVisible() {
		return visible;
	}

	public void setVisible(String visible) {
		this.visible = visible;
	}

	public String getOpenType() {
		return openType;
	}

	public void setOpenType(String openType) {
		this.openType = openType;
	}

	public String getHomeURL() {
		return homeURL;
	}

	public void setHomeURL(String homeURL) {
		this.homeURL = homeURL;
	}

	/** The app's name, the one that AppMetadata.getName() gives too. */
	private kd.bos.dataentity.entity.LocaleString name;

	public kd.bos.dataentity.entity.LocaleString getName() {
		return name;
	}

	public void setName(kd.bos.dataentity.entity.LocaleString name) {
		this.name = name;
	}

	private String refAppId;

	/** The app this app refers to (whose pages it may inherit from). */
	public String getRefAppId() {
		return refAppId;
	}

	public void setRefAppId(String refAppId) {
		this.refAppId = refAppId;
	}
}
