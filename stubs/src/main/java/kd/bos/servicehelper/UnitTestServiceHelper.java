// Stand-in for the host platform (not the platform itself): the unit tests of forms, kept as ide_unit_test_detail rows
// of the store ({formid, multi_txt_name, passed}).
package kd.bos.servicehelper;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class UnitTestServiceHelper {
	/** {code: "0"} when every unit test of the form passed; else {code: "1", msg} naming the first that failed. */
	public static String canCheckIn(String formId) {
		JSONObject result = new JSONObject();
		result.put("code", "0");
		for (DynamicObject test : Store.query("ide_unit_test_detail", new QFilter[]{new QFilter("formid", "=", formId)})) {
			if (!test.getBoolean("passed")) {
				result.put("code", "1");
				result.put("msg", "单元测试 " + test.getString("multi_txt_name") + " 未通过。");
				break;
			}
		}
		return result.toJSONString();
	}
}
