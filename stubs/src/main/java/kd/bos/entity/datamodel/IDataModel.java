// Stand-in for the host platform (not the platform itself):  the data model of a form: head fields and entry rows.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public interface IDataModel {
	Object getValue(String field);

	Object getValue(String field, int row);

	void setValue(String field, Object value);

	void setValue(String field, Object value, int row);

	void batchCreateNewEntryRow(String entry, int count);

	void deleteEntryData(String entry);

	int getEntryRowCount(String entry);

	DynamicObject getDataEntity();

	void setDataChanged(boolean changed);

	/** Values set between beginInit and endInit fire no change events. */
	void beginInit();

	void endInit();

	/** Starts the form's data anew (the fields' default values). */
	void createNewData();
}
