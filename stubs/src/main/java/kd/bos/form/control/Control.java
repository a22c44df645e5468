// Stand-in for the host platform (not the platform itself): a control of a form, kept by key; it keeps what is set on it
// and has the view record it.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.host.HostView;

public class Control {
	protected String key;
	protected HostView view;
	private final Map<String, Object> state = new LinkedHashMap<>();
	private final List<ClickListener> clickListeners = new ArrayList<>();
	private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

	public void bind(String key, HostView view) {
		this.key = key;
		this.view = view;
	}

	public String getKey() {
		return key;
	}

	public Map<String, Object> getState() {
		return state;
	}

	/** Keeps the value under the property and has the view record it. */
	public void setState(String property, Object value) {
		state.put(property, value);
		view.record("control", key + "." + property + " = " + HostView.text(value));
	}

	public void addClickListener(ClickListener listener) {
		clickListeners.add(listener);
	}

	public List<ClickListener> getClickListeners() {
		return clickListeners;
	}

	public void addItemClickListener(ItemClickListener listener) {
		itemClickListeners.add(listener);
	}

	public List<ItemClickListener> getItemClickListeners() {
		return itemClickListeners;
	}
}
