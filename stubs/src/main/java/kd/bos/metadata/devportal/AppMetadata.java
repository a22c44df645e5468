// Stand-in for the host platform (not the platform itself):  an app's metadata, kept in the in-memory metadata store by id.
package kd.bos.metadata.devportal;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.entity.devportal.AppMenuElement;

public class AppMetadata {
	private String id;
	private String number;
	private String devType;
	private String bizCloudID;
	private String isv;
	private List<AppFunctionPacketElement> appFunctionPackets = new ArrayList<>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	/** The app's one name, kept by its app element. */
	public LocaleString getName() {
		return appElement.getName();
	}

	public void setName(LocaleString name) {
		appElement.setName(name);
	}

	public String getDevType() {
		return devType;
	}

	public void setDevType(String devType) {
		this.devType = devType;
	}

	public String getBizCloudID() {
		return bizCloudID;
	}

	public void setBizCloudID(String bizCloudID) {
		this.bizCloudID = bizCloudID;
	}

	public String getIsv() {
		return isv;
	}

	public void setIsv(String isv) {
		this.isv = isv;
	}

	public List<AppFunctionPacketElement> getAppFunctionPackets() {
		return appFunctionPackets;
	}

	public void setAppFunctionPackets(List<AppFunctionPacketElement> appFunctionPackets) {
		this.appFunctionPackets = appFunctionPackets;
	}

	private List<AppMenuElement> appMenus = new ArrayList<>();

	public List<AppMenuElement> getAppMenus() {
		return appMenus;
	}

	public void setAppMenus(List<AppMenuElement> appMenus) {
		this.appMenus = appMenus;
	}

	/** The app's menus by id. */
	public Map<String, AppMenuElement> getMapMenus() {
		Map<String, AppMenuElement> menus = new LinkedHashMap<>();
		appMenus.forEach(menu -> menus.put(menu.getId(), menu));
		return menus;
	}

	private String parentId;
	private String masterId;
	private String inheritPath;
	private Long industryId;
	private AppElement appElement = new AppElement();

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getMasterId() {
		return masterId;
	}

	public void setMasterId(String masterId) {
		this.masterId = masterId;
	}

	public String getInheritPath() {
		return inheritPath;
	}

	public void setInheritPath(String inheritPath) {
		this.inheritPath = inheritPath;
	}

	public Long getIndustryId() {
		return industryId;
	}

	public void setIndustryId(Long industryId) {
		this.industryId = industryId;
	}

	public AppElement getAppElement() {
		return appElement;
	}

	/** A new element takes the app's name, where the app has one. */
	public void setAppElement(AppElement appElement) {
		if (getName() != null) {
			appElement.setName(getName());
		}
		this.appElement = appElement;
	}
}
