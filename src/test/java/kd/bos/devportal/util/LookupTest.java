/*
 * Loads one scenario, then checks many DevportalUtil lookups against it. The scenario has a cloud,
 * two apps, a form hierarchy, org function rows, app versions inserted by SQL, and the units of
 * app A1 in the metadata.
 */
package kd.bos.devportal.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Driver;

class LookupTest {
	@Test
	void lookupsAnswerFromTheStoreTheMetadataAndTheDatabase() {
		// The sql entries run before the rows load and fill T_BAS_APPVERSION for 'bos' and
		// 'dev1_app'.
		Driver.load(JSON.parseObject("{ context: { isv: 'dev1' },"
				+ " sql: [ \"insert into T_BAS_APPVERSION values ('bos', '5.0.1'), ('dev1_app', '1.2.3')\" ],"
				+ " data: { bos_devportal_bizcloud: [ { id: 'C1', number: 'dev1_cloud', name: '云一' } ],"
				+ "   bos_devportal_bizapp: [ { id: 'A1', number: 'dev1_app', name: '应用一', bizcloud: 'C1', sequence: 2 },"
				+ "     { id: 'A2', number: 'dev1_app2', name: '应用二', bizcloud: 'C1', sequence: 1 } ],"
				+ "   bos_formmeta: [ { id: 'F2', parentid: 'F1' }, { id: 'F3', parentid: 'F1' }, { id: 'F4', parentid: 'F2' } ],"
				+ "   bos_org_biz: [ { number: '01', name: '销售' }, { number: '02', name: '采购' } ] },"
				+ " metadata: { apps: [ { id: 'A1', number: 'dev1_app', name: '应用一', bizCloudID: 'C1', devType: '0', appFunctionPackets: ["
				+ "   { id: 'U1', number: 'grp', name: '分组', type: '1', seq: 3, parentId: '' },"
				+ "   { id: 'U2', number: 'Sub', name: '子分组', type: '2', seq: 5, parentId: 'U1' },"
				+ "   { id: 'U3', number: 'other', name: '其他', type: '1', seq: 1, parentId: '' } ] } ] } }"));

		assertEquals("云一", DevportalUtil.getBizCloudNameById("C1"));
		// An unknown cloud id gives an empty string, not null.
		assertEquals("", DevportalUtil.getBizCloudNameById("C9"));
		assertEquals("应用一", DevportalUtil.getBizAppNameById("A1"));
		assertEquals("子分组", DevportalUtil.getBizUnitNameById("A1", "U2"));
		assertEquals("2", DevportalUtil.getBizUnitTypeById("A1", "U2"));
		// Element 1 is U2. Its description is removed so the comparison ignores it.
		JSONObject unit = DevportalUtil.getUnitListData("A1").getJSONObject(1);
		unit.remove("description");
		assertEquals(JSON.parseObject("{ id: 'U2', seq: 5, number: 'Sub', name: '子分组', bizappid: 'A1', parentid: 'U1',"
				+ " unittype: '2', children: [], apptype: '0', codemanage: 'none' }"), unit);
		// An unknown app gives an empty list.
		assertEquals(List.of(), DevportalUtil.getUnitListData("A9"));
		// The apps come in sequence order: A2 (1) before A1 (2).
		assertEquals(JSON.parseArray("[ { id: 'A2', name: '应用二', number: 'dev1_app2' }, { id: 'A1', name: '应用一', number: 'dev1_app' } ]"),
				DevportalUtil.getAppsInCloud("C1"));
		// true gives 3, the highest seq of U1 and U3; false gives 5, which is U2's.
		assertEquals(3, DevportalUtil.getMaxUnitSeq("A1", true));
		assertEquals(5, DevportalUtil.getMaxUnitSeq("A1", false));
		// The highest app sequence in C1 is 2; a cloud without apps gives 0.
		assertEquals(2, DevportalUtil.getMaxSeq("C1"));
		assertEquals(0, DevportalUtil.getMaxSeq("C9"));
		// The name joins isv, cloud number, app number, the unit path from parent to child, and
		// the plugin name, all in lower case. U2 'Sub' sits under U1 'grp'.
		assertEquals("dev1.dev1_cloud.dev1_app.grp.sub.myplugin", DevportalUtil.getClassNameByBizUnitId("A1", "U2", "MyPlugin"));
		assertEquals("dev1.dev1_cloud.dev1_app.grp.myplugin", DevportalUtil.getClassNameByBizUnitId("A1", "U1", "MyPlugin"));
		// F2 and F3 name F1 as parent, while F4 names F2, so the count is "2", returned as a
		// string.
		assertEquals("2", DevportalUtil.getSysExtendedCount("F1", "bos_formmeta", "parentid"));
		// dev1_app2 has no version row and gives "". dev1_none is expected to give the 'bos' row's
		// version.
		assertEquals("1.2.3", DevportalUtil.getAppVerion("dev1_app"));
		assertEquals("", DevportalUtil.getAppVerion("dev1_app2"));
		assertEquals("5.0.1", DevportalUtil.getAppVerion("dev1_none"));
		// Combo items print as number=name, in row order.
		assertEquals("[01=销售, 02=采购]", DevportalUtil.getOrgFuncComboItems().toString());
	}
}
