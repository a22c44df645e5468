// Stand-in for the host platform (not the platform itself):  a text with one value per language; the current language is zh_CN.
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

public class LocaleString extends HashMap<String, String> implements ILocaleString {
	private static final long serialVersionUID = 1L;
	public static final String DEFAULT_LANG = "zh_CN";

	public LocaleString() {
	}

	public LocaleString(String value) {
		put(DEFAULT_LANG, value);
	}

	public static LocaleString fromMap(Map<String, String> map) {
		LocaleString text = new LocaleString();
		if (map != null) {
			text.putAll(map);
		}
		return text;
	}

	public String getLocaleValue() {
		String value = get(DEFAULT_LANG);
		return value != null ? value : (String) getDefaultItem();
	}

	public Object getDefaultItem() {
		return isEmpty() ? null : values().iterator().next();
	}

	@Override
	public String toString() {
		return getLocaleValue();
	}

	public String getLocaleValue_zh_CN() {
		return get("zh_CN");
	}

	public String getLocaleValue_zh_TW() {
		return get("zh_TW");
	}

	public String getLocaleValue_en() {
		return get("en_US");
	}
}
