// Stand-in for the host platform (not the platform itself):  a text with one value per language.
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {
	String getLocaleValue();
}
