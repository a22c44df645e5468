// Stand-in for the host platform (not the platform itself):  the request context; the user, ISV and tenant come from the driver's input.
package kd.bos.context;

public class RequestContext {
	private static RequestContext current = new RequestContext();
	private String userId = "1";
	private String userName = "dev";
	private String isv = "";
	private String accountId = "";

	public static RequestContext get() {
		return current;
	}

	public static void set(RequestContext context) {
		current = context;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getIsv() {
		return isv;
	}

	public void setIsv(String isv) {
		this.isv = isv;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	private kd.bos.lang.Lang lang = kd.bos.lang.Lang.zh_CN;

	public kd.bos.lang.Lang getLang() {
		return lang;
	}

	public void setLang(kd.bos.lang.Lang lang) {
		this.lang = lang;
	}

	/** The id of the request: a new one for each context. */
	private final String traceId = java.util.UUID.randomUUID().toString();

	public String getTraceId() {
		return traceId;
	}
}
