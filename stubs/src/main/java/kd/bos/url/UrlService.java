// Stand-in for the host platform (not the platform itself): the URLs of the host, from the system property
// mobile.domain.contextUrl (null when it is not set).
package kd.bos.url;

public class UrlService {
	public static String getMobileDomainContextUrl() {
		return System.getProperty("mobile.domain.contextUrl");
	}
}
