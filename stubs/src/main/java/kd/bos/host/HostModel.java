// Stand-in for the host platform (not the platform itself): the data model of an opened form. Head fields live on one
// row; the layout's "entries" name the fields of each entry, whose rows are kept in order.
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;

public class HostModel implements IDataModel {
	private final DynamicObject data = new DynamicObject();
	private final JSONObject entries;

	public HostModel(JSONObject entries) {
		this.entries = entries == null ? new JSONObject() : entries;
	}

	/** The entry that holds the field. */
	private String entryOf(String field) {
		for (Map.Entry<String, Object> entry : entries.entrySet()) {
			if (((List<?>) entry.getValue()).contains(field)) {
				return entry.getKey();
			}
		}
		throw new IllegalArgumentException("field " + field + " is in no entry of the form");
	}

	private DynamicObjectCollection rows(String entry) {
		return data.getDynamicObjectCollection(entry);
	}

	@Override
	public Object getValue(String field) {
		return data.get(field);
	}

	@Override
	public Object getValue(String field, int row) {
		return rows(entryOf(field)).get(row).get(field);
	}

	@Override
	public void setValue(String field, Object value) {
		data.set(field, localeFields.contains(field) && value instanceof String ? new LocaleString((String) value) : value);
	}

	@Override
	public void setValue(String field, Object value, int row) {
		rows(entryOf(field)).get(row).set(field, value);
	}

	@Override
	public void batchCreateNewEntryRow(String entry, int count) {
		for (int i = 0; i < count; i++) {
			rows(entry).add(new DynamicObject(entry));
		}
	}

	@Override
	public void deleteEntryData(String entry) {
		rows(entry).clear();
	}

	@Override
	public int getEntryRowCount(String entry) {
		return rows(entry).size();
	}

	@Override
	public DynamicObject getDataEntity() {
		return data;
	}

	private boolean dataChanged;

	@Override
	public void setDataChanged(boolean changed) {
		dataChanged = changed;
	}

	public boolean isDataChanged() {
		return dataChanged;
	}

	@Override
	public void beginInit() {
	}

	@Override
	public void endInit() {
	}

	private final List<String> localeFields = new ArrayList<>();

	/**
	 * Takes the layout's multilingual fields ("localeFields": a text set on one holds a LocaleString) and sets the
	 * layout's default values of the head fields ("defaults").
	 */
	public void applyLayout(JSONObject layout) {
		if (layout.getJSONArray("localeFields") != null) {
			localeFields.addAll(layout.getJSONArray("localeFields").toJavaList(String.class));
		}
		if (layout.getJSONObject("defaults") != null) {
			defaults = layout.getJSONObject("defaults");
			defaults.forEach(this::setValue);
		}
	}

	private JSONObject defaults;

	@Override
	public void createNewData() {
		data.getValues().clear();
		if (defaults != null) {
			defaults.forEach(this::setValue);
		}
	}
}
