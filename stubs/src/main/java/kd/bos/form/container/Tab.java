// Stand-in for the host platform (not the platform itself): a tab container. The forms shown in it are its pages, and
// the one shown last is in front. activeTab brings one of its pages to the front; a key that names none of its pages
// changes nothing, as a client can only show a page it has.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.host.HostView;

public class Tab extends Control {
	private final List<String> pages = new ArrayList<>();
	private String currentTab;

	public void activeTab(String tabKey) {
		view.record("control", key + ".activeTab(" + JSON.toJSONString(tabKey) + ")");
		showPage(tabKey);
	}

	public String getCurrentTab() {
		return currentTab;
	}

	/** The host opens a page in the tab, in front. */
	public void addPage(String pageId) {
		pages.add(pageId);
		currentTab = pageId;
	}

	/** Brings the page to the front, if it is one of the tab's pages. */
	public void showPage(String pageId) {
		if (pages.contains(pageId)) {
			currentTab = pageId;
		}
	}

	private final List<TabSelectListener> tabSelectListeners = new ArrayList<>();

	public void addTabSelectListener(TabSelectListener listener) {
		tabSelectListeners.add(listener);
	}

	public List<TabSelectListener> getTabSelectListeners() {
		return tabSelectListeners;
	}

	/** A tab's own pages are the layout's "tabs" of its key; none is in front until one is activated or selected. */
	@Override
	public void bind(String key, HostView view) {
		super.bind(key, view);
		JSONObject tabs = view.getLayout().getJSONObject("tabs");
		if (tabs != null && tabs.getJSONArray(key) != null) {
			pages.addAll(tabs.getJSONArray(key).toJavaList(String.class));
		}
	}
}
