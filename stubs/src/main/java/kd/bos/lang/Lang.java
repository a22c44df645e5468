// Stand-in for the host platform (not the platform itself): the languages.
package kd.bos.lang;

public enum Lang {
	zh_CN, zh_TW, en_US
}
