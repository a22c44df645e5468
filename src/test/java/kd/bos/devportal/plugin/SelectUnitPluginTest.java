/*
 * Drives SelectUnitPlugin, which lists the function units of app A1 and returns the chosen unit to
 * its caller. run splices the app's devType and any extra params into a scenario that holds three
 * units. The tests click rows and buttons, then look for returnData, close, model and tip lines.
 */
package kd.bos.devportal.plugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.host.Driver;

class SelectUnitPluginTest {
	/**
	 * U1 has no type, U2 has type '0' and U3 has type '2'. The tests show devType '0' listing U1
	 * and U2, and devType '2' returning U3.
	 */
	private static final String UNITS = "[ { id: 'U1', number: 'u1', name: 'One', description: 'First' },"
			+ " { id: 'U2', number: 'u2', name: 'Two', type: '0' }, { id: 'U3', number: 'u3', name: 'Ext', type: '2' } ]";

	private static List<String> run(String devType, String params, String events) {
		return Driver.run(JSON.parseObject("{ form: 'kd.bos.devportal.plugin.SelectUnitPlugin',"
				+ " params: { appid: 'A1', runtime: false " + params + " },"
				+ " metadata: { apps: [ { id: 'A1', devType: '" + devType + "', appFunctionPackets: " + UNITS + " } ] },"
				+ " events: " + events + " }"));
	}

	@Test
	void okReturnsTheClickedUnit() {
		// entryRowClick 1 focuses the second listed row, U2.
		List<String> out = run("0", "", "[ { entryRowClick: 1 }, { click: 'btnok' } ]");
		assertTrue(out.contains("[returnData] {\"nodename\":\"Two\",\"nodenumber\":\"u2\",\"appid\":\"A1\",\"nodeid\":\"U2\"}"), out::toString);
		assertTrue(out.contains("[close] "), out::toString);
		// Each row id joins the unit id, 'unit' and the app id. A unit without a description gets
		// an empty remark.
		assertTrue(out.contains("[model] {\"infolist\":[{\"number\":\"u1\",\"name\":\"One\",\"remark\":\"First\",\"id\":\"U1,unit,A1\"},"
				+ "{\"number\":\"u2\",\"name\":\"Two\",\"remark\":\"\",\"id\":\"U2,unit,A1\"}]}"), out::toString);
	}

	@Test
	void extensionAppsListTheExtensionUnitsAndFocusTheGivenObject() {
		// The objectid has spaces around it, yet OK without any row click still returns U3, so the
		// given object sets the focused row.
		List<String> out = run("2", ", objectid: ' U3,unit,A1 '", "[ { click: 'btnok' } ]");
		assertTrue(out.contains("[returnData] {\"nodename\":\"Ext\",\"nodenumber\":\"u3\",\"appid\":\"A1\",\"nodeid\":\"U3\"}"), out::toString);
	}

	@Test
	void okWithNoRowAsksForOneAndStays() {
		List<String> out = run("0", "", "[ { entryRowClick: -1 }, { click: 'btnok' } ]");
		assertTrue(out.contains("[tip] 请选择一行数据"), out::toString);
		assertFalse(out.contains("[close] "), out::toString);

		// an empty list keeps its focus on row 0, and OK still asks for a row
		out = run("1", "", "[ { click: 'btnok' } ]");
		// With devType '1' none of the three units is listed, so both the empty-list tip and the
		// select-a-row tip appear.
		assertTrue(out.containsAll(List.of("[tip] 没有相应的列表数据", "[tip] 请选择一行数据")), out::toString);
	}

	@Test
	void resetReturnsEveryKeyEmpty() {
		List<String> out = run("0", "", "[ { click: 'btnreset' } ]");
		// Reset returns all four keys as empty strings, including appid, which was set in the
		// params.
		assertTrue(out.contains("[returnData] {\"nodename\":\"\",\"nodenumber\":\"\",\"appid\":\"\",\"nodeid\":\"\"}"), out::toString);
	}
}
