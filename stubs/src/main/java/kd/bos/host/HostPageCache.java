// Stand-in for the host platform (not the platform itself): the page cache of a form, an in-memory map.
package kd.bos.host;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IPageCache;

public class HostPageCache implements IPageCache {
	private final Map<String, String> values = new HashMap<>();

	@Override
	public String get(String key) {
		return values.get(key);
	}

	@Override
	public void put(String key, String value) {
		values.put(key, value);
	}

	@Override
	public void put(Map<String, String> map) {
		values.putAll(map);
	}

	@Override
	public void remove(String key) {
		values.remove(key);
	}
}
