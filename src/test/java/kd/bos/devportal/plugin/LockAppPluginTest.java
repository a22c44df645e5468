/*
 * Runs the lock dialog through Driver.run, and the flag param chooses between locking and
 * unlocking the page F1 of app A1 and unit U1. The user context gives the account that owns a
 * lock, and seeded bos_app_locking rows set up locks that already exist. The tests check both the
 * messages and what stays in Store.
 */
package kd.bos.devportal.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.host.Driver;
import kd.bos.host.Store;

class LockAppPluginTest {
	/**
	 * With unlock false the dialog locks the page, and with true it unlocks it; locks is the JSON
	 * array of existing lock rows.
	 */
	private static List<String> run(boolean unlock, String locks) {
		return Driver.run(JSON.parseObject("{ form: 'kd.bos.devportal.plugin.LockAppPlugin',"
				+ " context: { userName: 'dev' },"
				+ " params: { message: 'Lock it?', flag: " + unlock + ", type: 'sys', bizId: 'F1', bizAppId: 'A1', bizUnitId: 'U1' },"
				+ " data: { bos_formmeta: [ { id: 'F1', number: 'dev1_page', name: 'Page' } ],"
				+ "         bos_devportal_bizapp: [ { id: 'A1', number: 'dev1_app', name: 'App' } ],"
				+ "         bos_app_locking: " + locks + " },"
				+ " metadata: { apps: [ { id: 'A1', devType: '0', appFunctionPackets: [ { id: 'U1', name: 'Unit one' } ] } ] },"
				+ " events: [ { click: 'btnok' } ] }"));
	}

	@Test
	void lockSavesTheLockOfTheFormAndReturnsSuccess() {
		List<String> out = run(false, "[]");
		// The message param is shown in the dialog's message control.
		assertTrue(out.contains("[control] message.text = Lock it?"), out::toString);
		assertTrue(out.containsAll(List.of("[message] 锁定成功", "[returnData] SUCCESS", "[close] ")), out::toString);
		assertEquals(1, Store.rows("bos_app_locking").size());
		// The saved lock takes number and name from the page, app and unit rows, accounttype from
		// the type param and account from userName; replaceAll cuts everything from createtime on,
		// closing brace included, because that part changes with the clock.
		assertEquals("{\"formnumber\":\"dev1_page\",\"formname\":\"Page\",\"unitid\":\"U1\",\"unitname\":\"Unit one\","
				+ "\"bizappnumber\":\"dev1_app\",\"bizappname\":\"App\",\"accounttype\":\"sys\",\"account\":\"dev\"",
				JSON.toJSONString(Store.rows("bos_app_locking").get(0).getValues()).replaceAll(",\"createtime.*", ""));
	}

	@Test
	void unlockDeletesOnlyTheUsersOwnLock() {
		List<String> out = run(true, "[ { id: 'L1', formnumber: 'dev1_page', account: 'dev' } ]");
		assertTrue(out.contains("[message] 解锁成功"), out::toString);
		assertTrue(Store.rows("bos_app_locking").isEmpty());

		// A lock held by another account is not deleted, and the message names who holds it.
		out = run(true, "[ { id: 'L1', formnumber: 'dev1_page', account: 'other' } ]");
		assertTrue(out.contains("[message] 该页面已被【other】锁定"), out::toString);
		assertFalse(out.stream().anyMatch(line -> line.startsWith("[deleted]")), out::toString);
		assertEquals(1, Store.rows("bos_app_locking").size());
	}
}
