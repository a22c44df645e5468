// Stand-in for the host platform (not the platform itself):  the developer (ISV) of the tenant, from the request context.
package kd.bos.isv;

import kd.bos.context.RequestContext;

public class ISVService {
	public static ISVInfo getISVInfo() {
		return new ISVInfo(RequestContext.get().getIsv());
	}
}
