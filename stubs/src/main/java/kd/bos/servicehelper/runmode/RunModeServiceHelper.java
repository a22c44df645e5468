// Stand-in for the host platform (not the platform itself): the run mode's blacklist of apps and clouds, kept as
// bos_runmode_blacklist rows ({type: "app" | "cloud", resid}); the filters gain "field not in <blacklisted ids>".
package kd.bos.servicehelper.runmode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class RunModeServiceHelper {
	public static QFilter[] getAppIdBlacklistFilters(QFilter[] filters, String field) {
		return blacklist(filters, field, "app");
	}

	public static QFilter[] getCloudIdBlacklistFilters(QFilter[] filters, String field) {
		return blacklist(filters, field, "cloud");
	}

	private static QFilter[] blacklist(QFilter[] filters, String field, String type) {
		List<String> ids = Store.query("bos_runmode_blacklist", new QFilter[]{new QFilter("type", "=", type)}).stream()
				.map(row -> row.getString("resid")).collect(Collectors.toList());
		List<QFilter> list = new ArrayList<>(filters == null ? List.of() : Arrays.asList(filters));
		list.add(new QFilter(field, "not in", ids));
		return list.toArray(new QFilter[0]);
	}
}
