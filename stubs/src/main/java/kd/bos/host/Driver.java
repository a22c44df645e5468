// Stand-in for the host platform (not the platform itself): the driver that plays the host's part. It opens a form
// with its plug-in from a JSON script, fires the user's events, and prints what the form did and, at the end, every
// row the store saved or deleted. Usage: Driver script.json
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.devportal.AppMetadata;

public final class Driver {
	static {
		// Metadata JSON may give a localized text as a plain string or as a map by language.
		ParserConfig.getGlobalInstance().putDeserializer(LocaleString.class, new ObjectDeserializer() {
			@Override
			@SuppressWarnings("unchecked")
			public <T> T deserialze(DefaultJSONParser parser, Type type, Object fieldName) {
				Object value = parser.parse();
				return (T) (value == null ? null : value instanceof Map ? LocaleString.fromMap((Map<String, String>) value)
						: new LocaleString(value.toString()));
			}

			@Override
			public int getFastMatchToken() {
				return 0;
			}
		});
	}

	private Driver() {
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 1) {
			System.err.println("usage: Driver script.json");
			System.exit(2);
		}
		run(JSON.parseObject(Files.readString(Path.of(args[0]), StandardCharsets.UTF_8), Feature.OrderedField)).forEach(System.out::println);
		McServer.stop();
	}

	/** Runs the script and returns the lines it printed. */
	public static List<String> run(JSONObject script) {
		List<String> out = new ArrayList<>();
		script = load(script);

		AbstractFormPlugin plugin = HostView.newPlugin(script.getString("form"));
		FormShowParameter parameter = new FormShowParameter();
		JSONObject params = script.getJSONObject("params");
		if (params != null) {
			parameter.setCustomParams(params);
		}
		JSONObject layout = HostView.layoutOf(plugin.getClass());
		HostView view = new HostView(plugin.getClass().getSimpleName(), parameter, layout, out);
		// the portal page that holds the form: the layout's "parent", else one with the tab container "tabap" that apps
		// and tools open in
		JSONObject parentLayout = layout.getJSONObject("parent");
		HostView parent = new HostView("parent", new FormShowParameter(),
				parentLayout != null ? parentLayout : JSON.parseObject("{\"controls\":{\"tabap\":\"Tab\"}}"), out);
		view.setParent(parent);
		openPages(script.getJSONObject("pages"), parent, out);
		fire(out, () -> view.open(plugin));
		JSONArray events = script.getJSONArray("events");
		if (events != null) {
			for (Object event : events) {
				fire(out, () -> fire(view, (JSONObject) event));
			}
		}
		if (!view.getModel().getDataEntity().getValues().isEmpty()) {
			out.add("[model] " + view.getModel().getDataEntity());
		}
		out.addAll(Store.changes());
		return out;
	}

	private static RequestContext context(JSONObject json) {
		RequestContext context = new RequestContext();
		if (json != null) {
			if (json.containsKey("userId")) {
				context.setUserId(json.getString("userId"));
			}
			if (json.containsKey("userName")) {
				context.setUserName(json.getString("userName"));
			}
			if (json.containsKey("isv")) {
				context.setIsv(json.getString("isv"));
			}
			if (json.containsKey("accountId")) {
				context.setAccountId(json.getString("accountId"));
			}
		}
		return context;
	}

	/**
	 * Runs one step, then the close callbacks of the forms that it closed; an exception is printed as the host would
	 * show it, and the run goes on.
	 */
	private static void fire(List<String> out, Runnable step) {
		for (Runnable next = step; next != null; next = HostView.nextClosed()) {
			try {
				next.run();
			} catch (RuntimeException e) {
				out.add("[exception] " + e);
			}
		}
	}

	/** Fires the event in the form, or with "page" in that page that a form showed (its tab page comes to the front). */
	private static void fire(HostView form, JSONObject event) {
		form.getOut().add("> " + event.toJSONString());
		HostView view = form;
		if (event.containsKey("page")) {
			view = (HostView) form.getView(event.getString("page"));
			if (view == null) {
				throw new IllegalArgumentException("no page " + event.getString("page"));
			}
			String tab = view.getFormShowParameter().getOpenStyle().getTargetKey();
			if (tab != null) {
				((Tab) view.getParentView().getControl(tab)).showPage(view.getPageId());
			}
		}
		if (event.containsKey("click")) {
			Control control = view.getControl(event.getString("click"));
			for (ClickListener listener : new ArrayList<>(control.getClickListeners())) {
				listener.click(new EventObject(control));
			}
		} else if (event.containsKey("entryRowClick")) {
			int row = event.getIntValue("entryRowClick");
			AbstractGrid grid = find(view, event.getString("control"), AbstractGrid.class);
			grid.getEntryState().setFocusRow(row);
			for (RowClickEventListener listener : new ArrayList<>(grid.getRowClickListeners())) {
				listener.entryRowClick(new RowClickEvent(grid, row));
			}
		} else if (event.containsKey("treeNodeClick")) {
			TreeView tree = find(view, event.getString("control"), TreeView.class);
			tree.clickNode(String.valueOf(event.get("treeNodeClick")));
			for (TreeNodeClickListener listener : new ArrayList<>(tree.getTreeNodeClickListeners())) {
				listener.treeNodeClick(new TreeNodeEvent(tree, event.get("treeNodeClick")));
			}
		} else if (event.containsKey("itemClick")) {
			String operationKey = event.getString("itemClick");
			String itemKey = event.containsKey("itemKey") ? HostView.text(event.get("itemKey")) : operationKey;
			Control control = event.containsKey("control") ? view.getControl(event.getString("control"))
					: view.getControls().values().stream().filter(c -> !c.getItemClickListeners().isEmpty()).findFirst()
							.orElseThrow(() -> new IllegalArgumentException("the form listens to no item click"));
			for (ItemClickListener listener : new ArrayList<>(control.getItemClickListeners())) {
				listener.itemClick(new ItemClickEvent(control, itemKey, operationKey));
			}
		} else if (event.containsKey("selectRows")) {
			find(view, event.getString("control"), AbstractGrid.class).getEntryState()
					.setSelectedRows(event.getJSONArray("selectRows").toJavaObject(int[].class));
		} else if (event.containsKey("closedCallBack")) {
			String actionId = event.getString("closedCallBack");
			FormShowParameter shown = shownWith(actionId);
			CloseCallBack callBack = shown != null ? shown.getCloseCallBack()
					: event.getBooleanValue("client") ? new CloseCallBack(view.getPlugin(), actionId) : null;
			if (callBack == null) {
				throw new IllegalArgumentException("no form is open with the close callback " + actionId);
			}
			((AbstractFormPlugin) callBack.getPlugin()).closedCallBack(new ClosedCallBackEvent(view, actionId,
					returnData(shown, event.get("returnData"))));
		} else if (event.containsKey("confirmCallBack")) {
			String callBackId = event.getString("confirmCallBack");
			if (view.getConfirms().remove(callBackId) == null) {
				throw new IllegalArgumentException("no confirm is open with the callback " + callBackId);
			}
			view.getPlugin().confirmCallBack(new MessageBoxClosedEvent(view, callBackId,
					MessageBoxResult.valueOf(event.getString("result"))));
		} else if (event.containsKey("propertyChanged")) {
			String field = event.getString("propertyChanged");
			int row = event.containsKey("row") ? event.getIntValue("row") : -1;
			Object old = row < 0 ? view.getModel().getValue(field) : view.getModel().getValue(field, row);
			if (row < 0) {
				view.getModel().setValue(field, event.get("value"));
			} else {
				view.getModel().setValue(field, event.get("value"), row);
			}
			view.getPlugin().propertyChanged(new PropertyChangedArgs(() -> field,
					new ChangeData[]{new ChangeData(Math.max(row, 0), old, event.get("value"))}));
		} else if (event.containsKey("tabSelected")) {
			String tabKey = event.getString("tabSelected");
			Tab tab = find(view, event.getString("control"), Tab.class);
			tab.showPage(tabKey);
			for (TabSelectListener listener : new ArrayList<>(tab.getTabSelectListeners())) {
				listener.tabSelected(new TabSelectEvent(tab, tabKey));
			}
		} else if (event.containsKey("upload") || event.containsKey("remove")) {
			boolean upload = event.containsKey("upload");
			JSONArray files = event.getJSONArray(upload ? "upload" : "remove");
			Object[] urls = files == null ? null : upload ? files.stream().map(file -> uploaded((JSONObject) file)).toArray()
					: files.toArray();
			AttachmentPanel panel = find(view, event.getString("control"), AttachmentPanel.class);
			for (UploadListener listener : new ArrayList<>(panel.getUploadListeners())) {
				if (upload) {
					listener.upload(new UploadEvent(panel, urls));
				} else {
					listener.remove(new UploadEvent(panel, urls));
				}
			}
		} else if (event.containsKey("checkNodes")) {
			find(view, event.getString("control"), TreeView.class).checkNodes(event.getJSONArray("checkNodes").toJavaList(String.class));
		} else {
			throw new IllegalArgumentException("unknown event " + event.toJSONString());
		}
	}

	/** The control of the given key, or else the first control of the type on the form. */
	private static <T extends Control> T find(HostView view, String key, Class<T> type) {
		if (key != null) {
			return type.cast(view.getControl(key));
		}
		return view.getControls().values().stream().filter(type::isInstance).map(type::cast).findFirst()
				.orElseThrow(() -> new IllegalArgumentException("the form has no " + type.getSimpleName()));
	}

	/** Empties the host, then loads the script's context, SQL, MC server, data rows and metadata. */
	public static JSONObject load(JSONObject script) {
		script = SvnRepo.create(script);
		script = GitRepo.create(script);
		Store.reset();
		RequestContext.set(context(script.getJSONObject("context")));
		JSONArray sql = script.getJSONArray("sql");
		if (sql != null) {
			sql.forEach(statement -> HostDatabase.execute(statement.toString()));
		}
		if (script.containsKey("mc")) {
			McServer.start(script.getJSONObject("mc"));
		} else {
			McServer.stop();
		}
		JSONObject data = script.getJSONObject("data");
		if (data != null) {
			data.forEach((entity, rows) -> ((JSONArray) rows)
					.forEach(row -> Store.rows(entity).add(Store.fromJson(entity, (JSONObject) row))));
		}
		JSONObject metadata = script.getJSONObject("metadata");
		if (metadata != null && metadata.getJSONArray("apps") != null) {
			metadata.getJSONArray("apps").toJavaList(AppMetadata.class).forEach(Store::putApp);
		}
		if (metadata != null && metadata.getJSONArray("forms") != null) {
			metadata.getJSONArray("forms").forEach(form -> Store.putForm((JSONObject) form));
		}
		JSONObject session = script.getJSONObject("session");
		if (session != null) {
			session.forEach((id, attributes) -> ((JSONObject) attributes)
					.forEach((key, value) -> Store.session(id).put(key, HostView.text(value))));
		}
		JSONObject tempFiles = script.getJSONObject("tempFiles");
		if (tempFiles != null) {
			tempFiles.forEach((url, content) -> Store.state("tempfiles").put(url, content.toString().startsWith("base64:")
					? java.util.Base64.getDecoder().decode(content.toString().substring(7)) : content.toString().getBytes(StandardCharsets.UTF_8)));
		}
		return script;
	}

	/** The host keeps an uploaded file (its "url" is a path on disk) in the temp-file cache: its name and temp URL. */
	private static Map<String, Object> uploaded(JSONObject file) {
		try (InputStream in = Files.newInputStream(Path.of(file.getString("url")))) {
			String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(file.getString("name"), in, 3600);
			return new JSONObject().fluentPut("name", file.getString("name")).fluentPut("url", url);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The form shown last with the close callback, or null. */
	private static FormShowParameter shownWith(String actionId) {
		return Store.state("pages").values().stream().map(page -> ((HostView) page).getFormShowParameter())
				.filter(p -> p.getCloseCallBack() != null && actionId.equals(p.getCloseCallBack().getActionId()))
				.reduce((first, last) -> last).orElse(null);
	}

	/** What the shown form returns: a list (ListShowParameter) returns the picked rows, given as their ids or
	 * as [{primaryKeyValue, name, number}]. */
	private static Object returnData(FormShowParameter shown, Object data) {
		if (shown instanceof ListShowParameter && data instanceof JSONArray) {
			ListSelectedRowCollection rows = new ListSelectedRowCollection();
			for (Object row : (JSONArray) data) {
				ListSelectedRow picked = row instanceof JSONObject ? ((JSONObject) row).toJavaObject(ListSelectedRow.class)
						: new ListSelectedRow();
				if (!(row instanceof JSONObject)) {
					picked.setPrimaryKeyValue(row);
				}
				rows.add(picked);
			}
			return rows;
		}
		return data;
	}

	/** The script's "pages": forms the client already has open, { pageId: { formId, layout } }, pages of the portal. */
	private static void openPages(JSONObject pages, HostView portal, List<String> out) {
		if (pages != null) {
			pages.forEach((pageId, page) -> {
				FormShowParameter parameter = new FormShowParameter();
				parameter.setFormId(((JSONObject) page).getString("formId"));
				parameter.setPageId(pageId);
				HostView view = new HostView(pageId, parameter, ((JSONObject) page).getJSONObject("layout"), out);
				view.setParent(portal);
				Store.state("pages").put(pageId, view);
			});
		}
	}
}
