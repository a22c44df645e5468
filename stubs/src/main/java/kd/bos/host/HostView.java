// Stand-in for the host platform (not the platform itself): the view of an opened form. It records every call the
// code makes on it as a line of output, and keeps the form's controls by key. A form's layout (control types, entry
// fields, the default values of head fields) comes from the resource <PlugIn>.layout.json beside the plug-in class.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.OpenStyle;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.IClientViewProxy;

public class HostView implements IFormView {
	private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.container.",
			"kd.bos.form.field.", "kd.bos.list.", "kd.bos.mservice.svc.attach.", "kd.bos.mservice.svc.picture."};

	private final String name;
	private final FormShowParameter parameter;
	private final List<String> out;
	private final JSONObject layout;
	private final HostModel model;
	private final HostPageCache pageCache = new HostPageCache();
	private final Map<String, Control> controls = new LinkedHashMap<>();
	private HostView parent;
	private Object returned;
	private boolean closed;

	public HostView(String name, FormShowParameter parameter, JSONObject layout, List<String> out) {
		this.name = name;
		this.parameter = parameter;
		this.layout = layout == null ? new JSONObject() : layout;
		this.out = out;
		this.model = new HostModel(this.layout.getJSONObject("entries"));
		this.model.applyLayout(this.layout);
	}

	/** The layout resource of a plug-in class, or an empty layout. */
	public static JSONObject layoutOf(Class<?> pluginClass) {
		return resource(pluginClass.getResourceAsStream(pluginClass.getSimpleName() + ".layout.json"));
	}

	/** The JSON object of a resource, or an empty one when there is no such resource. */
	private static JSONObject resource(InputStream stream) {
		try (InputStream in = stream) {
			return in == null ? new JSONObject() : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A new plug-in of the class. */
	public static AbstractFormPlugin newPlugin(String className) {
		try {
			return (AbstractFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("cannot load the plug-in " + className, e);
		}
	}

	/** Binds the plug-in to this view and calls the form's opening events in the host's order. */
	public void open(AbstractFormPlugin plugin) {
		setPlugin(plugin);
		plugin.setView(this);
		plugin.initialize();
		plugin.registerListener(new EventObject(this));
		plugin.afterCreateNewData(new EventObject(this));
		plugin.afterBindData(new EventObject(this));
	}

	public static String text(Object value) {
		return value instanceof String ? (String) value : JSON.toJSONString(value);
	}

	public void record(String what, String detail) {
		out.add((parent == null ? name + " " : "") + "[" + what + "] " + detail);
	}

	public List<String> getOut() {
		return out;
	}

	public void setParent(HostView parent) {
		this.parent = parent;
	}

	public Map<String, Control> getControls() {
		return controls;
	}

	@Override
	public FormShowParameter getFormShowParameter() {
		return parameter;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T extends Control> T getControl(String key) {
		Control control = controls.get(key);
		if (control == null) {
			control = newControl(layout.getJSONObject("controls") == null ? null
					: layout.getJSONObject("controls").getString(key));
			control.bind(key, this);
			controls.put(key, control);
		}
		return (T) control;
	}

	private static Control newControl(String type) {
		if (type == null) {
			return new Control();
		}
		for (String pkg : CONTROL_PACKAGES) {
			try {
				return (Control) Class.forName(pkg + type).getDeclaredConstructor().newInstance();
			} catch (ClassNotFoundException e) {
				// try the next package
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
		throw new IllegalArgumentException("unknown control type " + type);
	}

	@Override
	public IDataModel getModel() {
		return model;
	}

	@Override
	public <T> T getService(Class<T> type) {
		if (type == IPageCache.class) {
			return type.cast(pageCache);
		}
		if (type == IClientViewProxy.class) {
			return type.cast(clientProxy());
		}
		throw new UnsupportedOperationException("service " + type.getName());
	}

	@Override
	public IFormView getParentView() {
		return parent;
	}

	@Override
	public String getPageId() {
		return name;
	}

	@Override
	public void showMessage(String message) {
		record("message", message);
	}

	@Override
	public void showTipNotification(String message) {
		record("tip", message);
	}

	@Override
	public void showErrorNotification(String message) {
		record("error", message);
	}

	@Override
	public void showSuccessNotification(String message) {
		record("success", message);
	}

	@Override
	public void returnDataToParent(Object data) {
		returned = data;
		record("returnData", text(data));
	}

	/**
	 * Closes the form; a form shown with a close callback calls back its opener once, after the event that closed it has
	 * been handled (see nextClosed), with what it returned last (or null).
	 */
	@Override
	public void close() {
		record("close", "");
		if (parameter.getCloseCallBack() != null && !closed) {
			closed = true;
			Store.state("closed").put(name, this);
		}
	}

	/** The callback of a form closed since the last event, to run next, or null when no closed form waits for it. */
	public static Runnable nextClosed() {
		java.util.Iterator<Object> waiting = Store.state("closed").values().iterator();
		if (!waiting.hasNext()) {
			return null;
		}
		HostView view = (HostView) waiting.next();
		waiting.remove();
		CloseCallBack callBack = view.parameter.getCloseCallBack();
		return () -> ((AbstractFormPlugin) callBack.getPlugin()).closedCallBack(new ClosedCallBackEvent(view.parent,
				callBack.getActionId(), view.returned));
	}

	/**
	 * The duration is ignored here and the tip is recorded like any other, while the platform
	 * keeps the tip shown for that duration.
	 */
	@Override
	public void showTipNotification(String message, int duration) {
		record("tip", message);
	}

	@Override
	public IFormView getView(String pageId) {
		return (IFormView) Store.state("pages").get(pageId);
	}

	/**
	 * Records the shown form and opens it as a page of this view, with the plug-in that the project's forms.json names
	 * for its form id (if any). A form shown in a tab becomes the tab's page in front.
	 */
	@Override
	public void showForm(FormShowParameter parameter) {
		String pageId = parameter.getPageId() != null ? parameter.getPageId()
				: parameter.getFormId() + "#" + (Store.state("pages").size() + 1);
		OpenStyle style = parameter.getOpenStyle();
		record("showForm", parameter.getFormId() + " \"" + parameter.getCaption() + "\" " + style.getShowType()
				+ (style.getInlineStyleCss() == null ? "" : " " + style.getInlineStyleCss())
				+ (style.getTargetKey() == null ? "" : " in " + style.getTargetKey()) + " as " + pageId
				+ (parameter.getStatus() == null ? "" : " status " + parameter.getStatus())
				+ (parameter.getCloseCallBack() == null ? "" : " callback " + parameter.getCloseCallBack().getActionId())
				+ " " + text(parameter.getCustomParams()));
		String pluginClass = FORMS.getString(parameter.getFormId());
		AbstractFormPlugin plugin = pluginClass == null ? null : newPlugin(pluginClass);
		HostView page = new HostView(pageId, parameter, plugin == null ? null : layoutOf(plugin.getClass()), out);
		page.setParent(this);
		Store.state("pages").put(pageId, page);
		if (style.getTargetKey() != null) {
			((Tab) getControl(style.getTargetKey())).addPage(pageId);
		}
		if (plugin != null) {
			page.open(plugin);
		}
	}

	/** The plug-in of each form id that the project has one for: the resource kd/bos/devportal/forms.json. */
	private static final JSONObject FORMS = resource(HostView.class.getResourceAsStream("/kd/bos/devportal/forms.json"));

	public void openUrl(String url) {
		record("openUrl", url);
	}

	@Override
	public void sendFormAction(IFormView view) {
		record("sendFormAction", view.getPageId());
	}

	@Override
	public void activate() {
		record("activate", "");
	}

	/** The client actions sent to this view. */
	public IClientViewProxy clientProxy() {
		return (action, data) -> record("action", action + " " + text(data));
	}

	@Override
	public String toString() {
		return name + " " + parameter.getFormId();
	}

	private AbstractFormPlugin plugin;
	private final Map<String, ConfirmCallBackListener> confirms = new LinkedHashMap<>();

	/** The plug-in of the form: the host hands it the answers of confirm boxes. */
	public AbstractFormPlugin getPlugin() {
		return plugin;
	}

	public void setPlugin(AbstractFormPlugin plugin) {
		this.plugin = plugin;
	}

	/** The confirm boxes shown and not yet answered, by callback id. */
	public Map<String, ConfirmCallBackListener> getConfirms() {
		return confirms;
	}

	@Override
	public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener callBack) {
		confirms.put(callBack.getCallBackId(), callBack);
		record("confirm", message + " " + options + " callback " + callBack.getCallBackId());
	}

	/** The form's layout (control types, entry fields, tab pages, ...). */
	public JSONObject getLayout() {
		return layout;
	}

	@Override
	public void setVisible(Boolean visible, String... keys) {
		for (String key : keys) {
			getControl(key).setState("visible", visible);
		}
	}

	@Override
	public void setEnable(Boolean enable, String... keys) {
		for (String key : keys) {
			getControl(key).setState("enable", enable);
		}
	}

	/**
	 * The duration is ignored here and the notice is recorded like any other, while the platform
	 * keeps the notice shown for that duration.
	 */
	@Override
	public void showSuccessNotification(String message, int duration) {
		record("success", message);
	}

	@Override
	public void updateView() {
		record("updateView", "");
	}

	/**
	 * The message type is ignored here and only the two texts are recorded, while the platform
	 * uses the type to choose the kind of message box it shows.
	 */
	@Override
	public void showMessage(String message, String detail, kd.bos.form.MessageTypes type) {
		record("message", message + " " + detail);
	}
}
