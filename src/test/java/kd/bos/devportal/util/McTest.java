/*
 * Checks the DevportalUtil reads from the management center served by McServer: database routes
 * per cloud and database instances per account. load sets the account id and seeds routes,
 * instances and instance info. McServer.stop() shows which results need the server and which come
 * from values already kept.
 */
package kd.bos.devportal.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.host.Driver;
import kd.bos.host.McServer;

class McTest {
	private static void load(String accountId) {
		Driver.load(JSON.parseObject("{ context: { isv: 'dev1', accountId: '" + accountId + "' },"
				+ " data: { bos_devportal_bizcloud: [ { id: 'C1', number: 'dev1_cloud', isv: 'dev1' }, { id: 'C2', number: 'KD_Cloud', isv: '" + DevportalUtil.ORITENENTISV + "' } ] },"
				+ " mc: { routes: { dev1_cloud: [ 'r1' ], secd: [ 'secd', 'r2' ], KD_Cloud: [ 'r3' ] },"
				+ "   dbInstances: { DC1: [ { id: 'i1' } ] }, dbInstanceInfo: { DC1: { r1: { host: 'h1' } } } } }"));
	}

	@Test
	void databaseRoutesComeFromTheManagementCenter() {
		load("DC1");
		assertEquals(List.of("r1"), DevportalUtil.getDBRoutesByCloudNumber("dev1_cloud"));
		// a cloud of the tenant's own developer keeps its data in secd
		assertEquals("[secd=默认(secd), r2=r2]", DevportalUtil.getDBRouteComboItems("dev1_cloud").toString());
		// For the cloud owned by ORITENENTISV, the default entry uses its own lower-cased number
		// and comes after its routes.
		assertEquals("[r3=r3, kd_cloud=默认(kd_cloud)]", DevportalUtil.getDBRouteComboItems("KD_Cloud").toString());
		McServer.stop();
		// Once the server is stopped, routes come back as an empty list.
		assertEquals(List.of(), DevportalUtil.getDBRoutesByCloudNumber("dev1_cloud"));
	}

	@Test
	void databaseInstancesComeFromTheManagementCenterAndTheirInfoIsKeptInTheSession() {
		load("DC1");
		assertEquals(JSON.parseArray("[ { id: 'i1' } ]"), DevportalUtil.getDbInstanceList());
		assertEquals(JSON.parseObject("{ host: 'h1' }"), DevportalUtil.getDbInstanceInfo("r1"));
		// An unknown route gives an empty object.
		assertEquals(JSON.parseObject("{}"), DevportalUtil.getDbInstanceInfo("r9"));
		McServer.stop();
		// r1's info still comes back after the stop, so it must come from the value kept by the
		// earlier read.
		assertEquals(JSON.parseObject("{ host: 'h1' }"), DevportalUtil.getDbInstanceInfo("r1"));

		load("DC2");
		// Account DC2 has no instances and gives an empty array.
		assertEquals(JSON.parseArray("[]"), DevportalUtil.getDbInstanceList());
	}
}
