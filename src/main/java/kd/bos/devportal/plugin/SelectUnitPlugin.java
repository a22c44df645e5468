/*
 * Lets the user pick one function unit of an application and hands the choice back to the form
 * that opened this dialog. When the form opens, it reads the app id and a runtime flag from the
 * show parameters, loads that app's function packets, keeps those whose type fits the app's dev
 * type, and fills the "infolist" grid. The row whose id equals the "objectid" parameter gets
 * focus. OK sends the focused row's node id, number, name and app id to the parent and closes;
 * reset sends the same keys with empty strings.
 */
package kd.bos.devportal.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;

public class SelectUnitPlugin extends AbstractFormPlugin implements RowClickEventListener {
	private static final String INFOLIST = "infolist";

	private static final String APPID = "appid";

	private static final String NUMBER = "number";

	private static final String REMARK = "remark";

	public void registerListener(EventObject e) {
		addClickListeners(new String[]{
				"btnok", "btnreset"
		});

		EntryGrid entryGrid = (EntryGrid)getView().getControl("infolist");
		entryGrid.addRowClickListener(this);
	}

	public void click(EventObject evt) {
		// Only the two buttons registered in registerListener reach this handler, and their keys
		// are compared ignoring case.
		String btnKey = ((Button)evt.getSource()).getKey();
		if ("btnok".equalsIgnoreCase(btnKey)) {
			Map<String, Object> rowData = new HashMap();
			AbstractGrid grid = (AbstractGrid)getView().getControl("infolist");
			IDataModel model = getModel();
			int row = grid.getEntryState().getFocusRow();
			// A focus row below zero, or past the rows of an empty list, means nothing is focused,
			// so the user is asked to pick a row.
			if (row >= 0 && row < model.getEntryRowCount("infolist")) {
				// Rows built in queryUnitData carry ids of the form "<packetId>,unit,<appId>", so
				// "p1,unit,app9" gives nodeid "p1" and appid "app9".
				String[] idParts = model.getValue("id", row).toString().split(",");
				// A second part of "cloud", or an id with fewer than three parts, leaves appid out
				// of the returned map.
				if ((idParts.length > 2) && (!"cloud".equals(idParts[1])))
					rowData.put("appid", idParts[2]);
				rowData.put("nodeid", idParts[0]);
				rowData.put("nodenumber", model.getValue("number", row));
				rowData.put("nodename", model.getValue("name", row));
				getView().returnDataToParent(rowData);
				getView().close();
			} else {
				getView()
						.showTipNotification(
								ResManager.loadKDString("请选择一行数据", "SelectUnitPlugin_0", "bos-devportal-plugin", new Object[0]));
			}
		} else if ("btnreset".equalsIgnoreCase(btnKey)) {
			// The parent gets the same four keys as with OK, but blank, so it can clear a previous
			// choice with the same handling.
			Map<String, Object> resetData = new HashMap();
			resetData.put("appid", "");
			resetData.put("nodeid", "");
			resetData.put("nodenumber", "");
			resetData.put("nodename", "");
			getView().returnDataToParent(resetData);
			getView().close();
		}
	}

	public void afterCreateNewData(EventObject e) {
		FormShowParameter fsp = getView().getFormShowParameter();

		Map<String, Object> customParams = fsp.getCustomParams();
		JSONArray dataInfos = getDataInfos(customParams);
		renderTable(dataInfos);
	}

	private JSONArray getDataInfos(Map<String, Object> customParams) {
		// Both "appid" and "runtime" must be present; a missing "runtime" fails when the null
		// Boolean is unboxed.
		String appId = customParams.get("appid").toString();
		boolean runtime = (Boolean) customParams.get("runtime");
		return queryUnitData(appId, runtime);
	}

	private JSONArray queryUnitData(String appId, boolean runtime) {
		JSONArray unitInfos = new JSONArray();
		AppMetadata appMetaData = AppMetaServiceHelper.loadAppMetadataFromCacheById(appId, runtime);
		List<AppFunctionPacketElement> appFunctionPackets = appMetaData.getAppFunctionPackets();
		JSONObject map;
		// Packets are filtered by dev type: "0" keeps packets typed null or "0", and "2" keeps
		// types "1", "2" and "3". Any other dev type returns an empty array, which renderTable
		// reports as having no data.
		if ("0".equals(appMetaData.getDevType())) {
			String functionPacketType;
			for (AppFunctionPacketElement appFunctionPacket : appFunctionPackets) {
				functionPacketType = appFunctionPacket.getType();
				if ((functionPacketType == null) || ("0".equals(functionPacketType))) {
					map = new JSONObject();
					map.put("id", appFunctionPacket.getId() + "," + "unit" + "," + appId);
					map.put("appid", appId);
					map.put("name", appFunctionPacket.getName().getLocaleValue());
					map.put("number", appFunctionPacket.getNumber());
					map.put("parentunitid", appFunctionPacket.getParentId());
					LocaleString description = appFunctionPacket.getDescription();
					// A packet without a description gets an empty remark instead of null.
					map.put("remark", description == null ? "" : description.getLocaleValue());
					unitInfos.add(map);
				}
			}
		} else if ("2".equals(appMetaData.getDevType())) {
			String functionPacketType;
			for (AppFunctionPacketElement appFunctionPacket : appFunctionPackets) {
				functionPacketType = appFunctionPacket.getType();
				if (("1".equals(functionPacketType)) || ("2".equals(functionPacketType))
						|| ("3".equals(functionPacketType))) {
					map = new JSONObject();
					map.put("id", appFunctionPacket.getId() + "," + "unit" + "," + appId);
					map.put("appid", appId);
					map.put("name", appFunctionPacket.getName().getLocaleValue());
					map.put("number", appFunctionPacket.getNumber());
					map.put("parentunitid", appFunctionPacket.getParentId());
					LocaleString description = appFunctionPacket.getDescription();
					map.put("remark", description == null ? "" : description.getLocaleValue());
					unitInfos.add(map);
				}
			}
		}

		return unitInfos;
	}

	private void renderTable(JSONArray dataInfos) {
		int index = 0;
		String objectId = (String)getView().getFormShowParameter().getCustomParam("objectid");
		IDataModel model = getModel();
		// With no data, only the tip is shown and no rows are created, but focus is still set to
		// row 0 below; click then rejects it because the row count is zero.
		if ((dataInfos == null) || (dataInfos.size() == 0)) {
			getView().showTipNotification(
					ResManager.loadKDString("没有相应的列表数据", "SelectUnitPlugin_1", "bos-devportal-plugin", new Object[0]));
		} else {
			// Rows are created in one batch and then filled by index, so grid row i matches
			// dataInfos element i. The search below relies on that to turn an array position into
			// a grid row.
			model.batchCreateNewEntryRow("infolist", dataInfos.size());
			for (int i = 0; i < dataInfos.size(); i++) {
				JSONObject map = (JSONObject)dataInfos.get(i);
				model.setValue("number", map.getString("number"), i);
				model.setValue("name", map.getString("name"), i);
				model.setValue("remark", map.getString("remark"), i);
				model.setValue("id", map.getString("id"), i);
			}
			for (int i = 0; i < dataInfos.size(); i++) {
				JSONObject map = (JSONObject)dataInfos.get(i);
				String id = map.getString("id");
				// The trimmed "objectid" parameter must equal the full composite id, e.g.
				// "p1,unit,app9"; the first match wins.
				if ((objectId != null) && (objectId.trim().equals(id))) {
					index = i;
					break;
				}
			}
		}
		AbstractGrid grid = (AbstractGrid)getControl("infolist");
		// Focus falls back to row 0 when objectid is null or matches no row.
		grid.getEntryState().setFocusRow(index);
	}
}
