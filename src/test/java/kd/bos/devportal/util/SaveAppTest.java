/*
 * Tests the saving of business apps through DevportalUtil against data that Driver.load sets up
 * before each test: two clouds C1 and C2, app A1 of dev1, and its extension A1X (type 2, parent
 * A1), held both as rows and as app metadata. view() opens a form of the given id and status in a
 * view named "app" whose tips collect in out, and fill() sets the fields a save needs. One test
 * follows a new app from save through its home page to the home setting; one checks the property
 * rules that stop a save; and one moves an app to another cloud.
 */
package kd.bos.devportal.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Driver;
import kd.bos.host.HostView;
import kd.bos.host.Store;
import kd.bos.metadata.devportal.AppMetadata;

class SaveAppTest {
	private final List<String> out = new ArrayList<>();

	@BeforeEach
	void setUp() {
		Driver.load(JSON.parseObject("{ context: { isv: 'dev1' },"
				+ " data: { bos_devportal_bizcloud: [ { id: 'C1', number: 'dev1_cloud' }, { id: 'C2', number: 'dev1_cloud2' } ],"
				+ "   bos_devportal_bizapp: [ { id: 'A1', number: 'dev1_app', name: '应用', bizcloud: 'C1', type: '0', isv: 'dev1' },"
				+ "     { id: 'A1X', number: 'dev1_app_ext', name: '扩展', bizcloud: 'C1', type: '2', parentid: 'A1', masterid: 'A1', isv: 'dev1' } ] },"
				+ " metadata: { apps: [ { id: 'A1', number: 'dev1_app', name: '应用', bizCloudID: 'C1', devType: '0', isv: 'dev1' },"
				+ "   { id: 'A1X', number: 'dev1_app_ext', name: '扩展', bizCloudID: 'C1', devType: '2', isv: 'dev1' } ] } }"));
	}

	private HostView view(String formId, OperationStatus status) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId(formId);
		parameter.setStatus(status);
		return new HostView("app", parameter, null, out);
	}

	/**
	 * The cloud is set both as a referenced row and as bizcloud_id, the field read for the cloud,
	 * so a later test can change only the latter.
	 */
	private static void fill(DynamicObject app, String number, String cloudId) {
		DynamicObject cloud = new DynamicObject("bos_devportal_bizcloud");
		cloud.set("id", cloudId);
		app.set("number", number);
		app.set("name", new LocaleString("我的应用"));
		app.set("bizcloud", cloud);
		app.set("bizcloud_id", cloudId);
		app.set("sequence", 1);
		app.set("version", "1.0");
		app.set("deploystatus", "1");
		app.set("type", "0");
	}

	@Test
	void aNewAppGetsItsGroupItsHomePageAndTheHomeInItsMetadata() {
		HostView view = view("bos_devportal_bizapp", OperationStatus.ADDNEW);
		IDataModel model = view.getModel();
		// The number is given without the ISV prefix, which the save is expected to add.
		fill(model.getDataEntity(), "myapp", "C1");
		// out::toString puts the recorded tips in the failure message, so a refused save shows its
		// reason.
		assertTrue(DevportalUtil.saveAppInfo(model, view), out::toString);
		DynamicObject app = model.getDataEntity();
		AppMetadata meta = Store.app(app.getString("id"));
		assertEquals("dev1_myapp", meta.getNumber());
		// A new app gets one function group first, MainPage, with type "1"; its id is the group
		// the home page is linked to below.
		assertEquals("MainPage", meta.getAppFunctionPackets().get(0).getNumber());
		assertEquals("1", meta.getAppFunctionPackets().get(0).getType());

		// "{}" means nothing was reported; the home page is named from the app: number +
		// "_apphome", name + "_应用首页".
		assertEquals("{}", DevportalUtil.saveMetaOfPage(view, app, view.getFormShowParameter()).toString());
		String homeId = app.getString("mainformid");
		assertEquals("dev1_myapp_apphome", Store.findById("bos_formmeta", homeId).getString("number"));
		assertEquals("我的应用_应用首页", app.getString("mainformname"));
		// Exactly one relation row must link the home page to the MainPage group.
		assertEquals(1, Store.query("bos_devportal_unitrelform", null).stream()
				.filter(link -> homeId.equals(link.get("form")) && meta.getAppFunctionPackets().get(0).getId().equals(link.get("bizunit"))).count());

		// Setting the home writes the home form id into both the app metadata and the stored app
		// row.
		assertEquals("{}", DevportalUtil.configAppHome(view, app, view.getFormShowParameter()).toString());
		assertEquals(homeId, Store.app(app.getString("id")).getAppElement().getMainFormID());
		assertEquals(homeId, Store.findById("bos_devportal_bizapp", app.getString("id")).getString("mainformid"));
	}

	@Test
	void checkAppPropertiesStopsTheSaveWithTheReason() {
		HostView view = view("bos_devportal_bizapp", OperationStatus.ADDNEW);
		DynamicObject app = view.getModel().getDataEntity();
		// "app" gets the same prefix as myapp above and so matches the existing dev1_app (A1),
		// which refuses the save.
		fill(app, "app", "C1");
		assertFalse(DevportalUtil.saveAppInfo(app, view));
		assertEquals("app [tip] 该业务应用的编码已存在。", out.get(0));

		HostView layout = view("bos_devp_model_layout", OperationStatus.ADDNEW);
		DynamicObject other = layout.getModel().getDataEntity();
		fill(other, "Other-App", " ");
		other.set("name", new LocaleString(" "));
		// On the layout form a blank cloud is reported as a missing template library, and messages
		// are joined with no separator, name first.
		assertEquals("名称不能为空。模板库不能为空。", DevportalUtil.checkAppProperties(other, layout.getFormShowParameter()).toString());
		other.set("name", new LocaleString("x"));
		other.set("bizcloud_id", "C1");
		// With the name and the cloud fixed, only the number rule fails.
		assertEquals("编码必须由小写字母、数字或下划线组成。", DevportalUtil.checkAppProperties(other, layout.getFormShowParameter()).toString());
	}

	@Test
	void movingAnAppToAnotherCloudMovesItsExtensionApps() {
		HostView view = view("bos_devportal_bizapp", OperationStatus.EDIT);
		DynamicObject app = Store.findById("bos_devportal_bizapp", "A1");
		// A1 is reopened in EDIT status with its own number but cloud C2.
		fill(app, "dev1_app", "C2");
		assertTrue(DevportalUtil.saveAppInfo(app, view), out::toString);
		// The extension app A1X, saved elsewhere, must now point at C2 in the table as well.
		assertEquals("C2", DB.query(DBRoute.meta, "select fbizcloudid from t_meta_bizapp where fid = ?", new Object[]{"A1X"},
				rs -> rs.next() ? rs.getString(1) : null));
		// the app list reads the entity, which the table stores: the extension app is listed under the new cloud
		assertTrue(DevportalUtil.getAppsInfoByCloudId("C2", view).toJSONString().contains("\"A1X\""), out::toString);
		assertFalse(DevportalUtil.getAppsInfoByCloudId("C1", view).toJSONString().contains("\"A1X\""), out::toString);
		// The app itself is moved in both places it is held: the stored row and the app metadata.
		assertEquals("C2", Store.findById("bos_devportal_bizapp", "A1").getString("bizcloud"));
		assertEquals("C2", Store.app("A1").getBizCloudID());
	}
}
