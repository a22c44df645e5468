/*
 * Creates new form metadata in the developer portal and links each new form to an application and
 * a functional unit, reporting outcomes through a string-keyed result map. The three build methods
 * share one path: an ownership check (skipped by buildNewQueryModel), then validateNameAndNumber
 * on the id and name taken from the input map, then a MetaDataUtil model is created and saved in
 * one transaction, followed by a saved bos_devportal_unitrelform row and two AppUtils log entries.
 * Validation failures show a tip on the given view and put isvcheckresult=false. Later outcomes
 * put success and message, plus formid and formname on success. copyMobleForm runs the same checks
 * but reports them under checkresult and hands the copy to MetadataServiceHelper.
 */
package kd.bos.devportal.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Holds only static members, so calls share nothing but the logger and constants.
 */
public class PageBuilder {
	private static final Log log = LogFactory.getLog(PageBuilder.class);
	/**
	 * Result key set to false when a permission or name/number check fails before any transaction
	 * starts; such results carry no success or message entry.
	 */
	private static final String ISVCHECKRESULT = "isvcheckresult";
	/**
	 * Transaction name passed to TX.required by all three build methods.
	 */
	private static final String MDL_DEVPORTALUTIL_BUILDNEWPAGE = "mdl_DevportalUtil_buildNewPage";
	private static final String SUCCESS = "success";
	private static final String ERRORS = "errors";
	private static final String MESSAGE = "message";
	private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
	private static final String BOS_FORMMETA = "bos_formmeta";
	private static final String BOS_DEVPORTAL_UNITRELFORM = "bos_devportal_unitrelform";
	private static final String BIZAPP = "bizapp";
	private static final String BIZUNIT = "bizunit";
	private static final String FORMID = "formid";
	private static final String FORMNAME = "formname";

	/**
	 * Substring looked for in exception messages; on a match the message is prefixed with
	 * localized text that includes the requested number.
	 */
	private static final String DUPLICATEENTRY = "Duplicate entry";

	/**
	 * Saves a blank model, or a print model when isPrintTemplate is true, from map, which must
	 * hold an id and an ILocaleString name. A missing id throws at the toString call before any
	 * transaction begins. Every exception inside the transaction is logged, marks rollback and
	 * becomes success=false.
	 */
	public static Map<String, Object> buildNewPage(Map<String, Object> map, String bizAppId, String bizUnitId, IFormView view, boolean isPrintTemplate) {
		Map<String, Object> message = new HashMap<String, Object>();
		// Print templates pass this step whatever the ownership result; on failure the returned
		// map holds only isvcheckresult=false.
		if (!validateIsv(view, bizAppId, message, isPrintTemplate)) {
			return message;
		}

		String number = map.get("id").toString();
		ILocaleString name = (ILocaleString) map.get("name");
		StringBuilder errorMsg = PageBuilder.validateNameAndNumber(number, name, isPrintTemplate);
		if (StringUtils.isNotBlank(errorMsg.toString())) {
			view.showTipNotification(errorMsg.toString());
			message.put(ISVCHECKRESULT, false);
			return message;
		}

		// The handle is closed by try-with-resources on every path, and the inner try lets the
		// catch blocks call markRollback while the handle is still open.
		try (TXHandle tx = TX.required(MDL_DEVPORTALUTIL_BUILDNEWPAGE)) {
			try {
				MetaDataUtil metaDataUtil = new MetaDataUtil();
				Map<String, Object> content;
				if (isPrintTemplate) {
					content = metaDataUtil.createPrintModel(map);
				} else {
					content = metaDataUtil.createBlankModel(map);
				}
				Map<String, Object> save = metaDataUtil.save(content);
				// Counted as success when save has no success flag, has success=true, or has no
				// errors entry; only success=false together with an errors entry reaches the else
				// branch. For example {success:false} with no errors still counts as success.
				if (save.get(SUCCESS) == null || (boolean) save.get(SUCCESS) || save.get(ERRORS) == null) {
					// The saved model's id is used both for the relation row and for formid in the
					// result.
					String formId = (String) content.get("id");
					AppUtils.addLog(BOS_FORMMETA,
							ResManager.loadKDString("\u4fdd\u5b58", "PageBuilder_0", BOS_DEVPORTAL_PLUGIN),
							ResManager.loadKDString("\u4fdd\u5b58\u7a7a\u767d\u8868\u5355", "PageBuilder_1", BOS_DEVPORTAL_PLUGIN));

					// relate the new form to its application and functional group
					DynamicObject dObject = BusinessDataServiceHelper.newDynamicObject(BOS_DEVPORTAL_UNITRELFORM);
					dObject.set(BIZAPP, bizAppId);
					dObject.set(BIZUNIT, bizUnitId);
					dObject.set("form", formId);
					// Runs in the same transaction as the form save, so an exception here reaches
					// the catch blocks that mark it for rollback.
					SaveServiceHelper.save(new DynamicObject[] { dObject });
					AppUtils.addLog(BOS_FORMMETA,
							ResManager.loadKDString("\u4fdd\u5b58", "PageBuilder_0", BOS_DEVPORTAL_PLUGIN),
							ResManager.loadKDString("\u4fdd\u5b58\u8868\u5355\u548c\u529f\u80fd\u5206\u7ec4\u7684\u5173\u8054\u5173\u7cfb", "PageBuilder_2", BOS_DEVPORTAL_PLUGIN));
					message.put(FORMID, formId);
					message.put(FORMNAME, name);
					message.put(SUCCESS, true);
					message.put(MESSAGE, ResManager.loadKDString("\u521b\u5efa\u6210\u529f\u3002", "PageBuilder_3", BOS_DEVPORTAL_PLUGIN));
				} else {
					message.put(SUCCESS, false);
					// Only the first ErrorInfo is reported. An empty list throws
					// IndexOutOfBoundsException, and a value that is not an ArrayList throws
					// ClassCastException; both are handled by the generic catch below.
					message.put(MESSAGE, ((ArrayList<ErrorInfo>) save.get(ERRORS)).get(0).getError());
				}
			} catch (NullPointerException exception) {
				// Null pointer failures get a fixed localized message (PageBuilder_8) instead of
				// the exception's own message.
				log.error(exception);
				tx.markRollback();
				message.put(SUCCESS, false);
				String msg = ResManager.loadKDString("\u521b\u5efa\u5931\u8d25\uff0c\u8bf7\u67e5\u770b\u65e5\u5fd7\u8c03\u7528\u94fe", "PageBuilder_8", BOS_DEVPORTAL_PLUGIN);
				if (msg.contains(DUPLICATEENTRY)) {
					msg = ResManager.loadKDString("\u8be5\u8868\u5355\u7f16\u7801\u3010", "PageBuilder_4", BOS_DEVPORTAL_PLUGIN) + number
							+ ResManager.loadKDString("\u3011\u5728\u8fd0\u884c\u671f\u8868\u4e2d\u5b58\u5728\u5783\u573e\u5143\u6570\u636e\uff0c\u8bf7\u5148\u624b\u52a8\u6e05\u9664\u3002\u8be6\u60c5\uff1a", "PageBuilder_5", BOS_DEVPORTAL_PLUGIN)
							+ msg;
				}
				message.put(MESSAGE, msg);
			} catch (Exception ex) {
				log.error(ex);
				tx.markRollback();
				message.put(SUCCESS, false);
				// getMessage can return null, hence the null guard before contains; without a
				// match the raw message is returned unchanged.
				String msg = ex.getMessage();
				if (msg != null && msg.contains(DUPLICATEENTRY)) {
					// Example: for number "abc" and a message containing "Duplicate entry", the
					// result is PageBuilder_4 text + "abc" + PageBuilder_5 text + the original
					// message.
					msg = ResManager.loadKDString("\u8be5\u8868\u5355\u7f16\u7801\u3010", "PageBuilder_4", BOS_DEVPORTAL_PLUGIN) + number
							+ ResManager.loadKDString("\u3011\u5728\u8fd0\u884c\u671f\u8868\u4e2d\u5b58\u5728\u5783\u573e\u5143\u6570\u636e\uff0c\u8bf7\u5148\u624b\u52a8\u6e05\u9664\u3002\u8be6\u60c5\uff1a", "PageBuilder_5", BOS_DEVPORTAL_PLUGIN)
							+ msg;
				}
				message.put(MESSAGE, msg);
			}
		}
		return message;
	}

	/**
	 * Same flow as buildNewPage, but with no ownership check and always a blank model, so
	 * validation uses the 25-character limit.
	 */
	public static Map<String, Object> buildNewQueryModel(Map<String, Object> map, String bizAppId, String bizUnitId, IFormView view) {
		Map<String, Object> message = new HashMap<String, Object>();
		String number = map.get("id").toString();
		ILocaleString name = (ILocaleString) map.get("name");
		StringBuilder errorMsg = PageBuilder.validateNameAndNumber(number, name, false);
		if (StringUtils.isNotBlank(errorMsg.toString())) {
			view.showTipNotification(errorMsg.toString());
			message.put(ISVCHECKRESULT, false);
			return message;
		}

		try (TXHandle tx = TX.required(MDL_DEVPORTALUTIL_BUILDNEWPAGE)) {
			try {
				MetaDataUtil metaDataUtil = new MetaDataUtil();
				Map<String, Object> content = metaDataUtil.createBlankModel(map);
				Map<String, Object> save = metaDataUtil.save(content);
				if (save.get(SUCCESS) == null || (boolean) save.get(SUCCESS) || save.get(ERRORS) == null) {
					String formId = (String) content.get("id");
					AppUtils.addLog(BOS_FORMMETA,
							ResManager.loadKDString("\u4fdd\u5b58", "PageBuilder_0", BOS_DEVPORTAL_PLUGIN),
							ResManager.loadKDString("\u4fdd\u5b58\u7a7a\u767d\u8868\u5355", "PageBuilder_1", BOS_DEVPORTAL_PLUGIN));

					// relate the new form to its application and functional group
					DynamicObject dObject = BusinessDataServiceHelper.newDynamicObject(BOS_DEVPORTAL_UNITRELFORM);
					dObject.set(BIZAPP, bizAppId);
					dObject.set(BIZUNIT, bizUnitId);
					dObject.set("form", formId);
					SaveServiceHelper.save(new DynamicObject[] { dObject });
					// The second log entry uses key PageBuilder_3, the same text later placed in
					// the message entry.
					AppUtils.addLog(BOS_FORMMETA,
							ResManager.loadKDString("\u4fdd\u5b58", "PageBuilder_0", BOS_DEVPORTAL_PLUGIN),
							ResManager.loadKDString("\u521b\u5efa\u6210\u529f\u3002", "PageBuilder_3", BOS_DEVPORTAL_PLUGIN));
					message.put(FORMID, formId);
					message.put(FORMNAME, name);
					message.put(SUCCESS, true);
					message.put(MESSAGE, ResManager.loadKDString("\u521b\u5efa\u6210\u529f\u3002", "PageBuilder_3", BOS_DEVPORTAL_PLUGIN));
				} else {
					message.put(SUCCESS, false);
					message.put(MESSAGE, ((ArrayList<ErrorInfo>) save.get(ERRORS)).get(0).getError());
				}
			} catch (NullPointerException exception) {
				log.error(exception);
				tx.markRollback();
				message.put(SUCCESS, false);
				String msg = ResManager.loadKDString("\u521b\u5efa\u5931\u8d25\uff0c\u8bf7\u67e5\u770b\u65e5\u5fd7\u8c03\u7528\u94fe", "PageBuilder_8", BOS_DEVPORTAL_PLUGIN);
				if (msg.contains(DUPLICATEENTRY)) {
					msg = ResManager.loadKDString("\u8be5\u8868\u5355\u7f16\u7801\u3010", "PageBuilder_4", BOS_DEVPORTAL_PLUGIN) + number
							+ ResManager.loadKDString("\u3011\u5728\u8fd0\u884c\u671f\u8868\u4e2d\u5b58\u5728\u5783\u573e\u5143\u6570\u636e\uff0c\u8bf7\u5148\u624b\u52a8\u6e05\u9664\u3002\u8be6\u60c5\uff1a", "PageBuilder_5", BOS_DEVPORTAL_PLUGIN)
							+ msg;
				}
				message.put(MESSAGE, msg);
			} catch (Exception ex) {
				log.error(ex);
				tx.markRollback();
				message.put(SUCCESS, false);
				String msg = ex.getMessage();
				if (msg != null && msg.contains(DUPLICATEENTRY)) {
					msg = ResManager.loadKDString("\u8be5\u8868\u5355\u7f16\u7801\u3010", "PageBuilder_4", BOS_DEVPORTAL_PLUGIN) + number
							+ ResManager.loadKDString("\u3011\u5728\u8fd0\u884c\u671f\u8868\u4e2d\u5b58\u5728\u5783\u573e\u5143\u6570\u636e\uff0c\u8bf7\u5148\u624b\u52a8\u6e05\u9664\u3002\u8be6\u60c5\uff1a", "PageBuilder_5", BOS_DEVPORTAL_PLUGIN)
							+ msg;
				}
				message.put(MESSAGE, msg);
			}
		}
		return message;
	}

	/**
	 * Saves a layout model. Print templates get a print model; other page types choose between the
	 * original layout and a blank model according to the map's pagetype entry.
	 */
	public static Map<String, Object> buildNewLayout(Map<String, Object> map, String bizAppId, String bizUnitId, IFormView view, boolean isPrintTemplate) {
		Map<String, Object> message = new HashMap<String, Object>();
		if (!validateIsv(view, bizAppId, message, isPrintTemplate)) {
			return message;
		}

		// Uses a cast instead of toString, so a missing id does not throw here but reaches
		// validateNameAndNumber as null.
		String number = (String) map.get("id");
		ILocaleString name = (ILocaleString) map.get("name");

		StringBuilder errorMsg = PageBuilder.validateNameAndNumber(number, name, isPrintTemplate);
		if (StringUtils.isNotBlank(errorMsg.toString())) {
			view.showTipNotification(errorMsg.toString());
			message.put(ISVCHECKRESULT, false);
			return message;
		}

		try (TXHandle tx = TX.required(MDL_DEVPORTALUTIL_BUILDNEWPAGE)) {
			try {
				MetaDataUtil metaDataUtil = new MetaDataUtil();
				Map<String, Object> content;
				if (isPrintTemplate) {
					content = metaDataUtil.createPrintModel(map);
				} else {
					// inherited or unspecified page types start from the original layout
					Object pageType = map.get("pagetype");
					// Example: pagetype null, blank, or equal to LayoutPageType.Inherit.toString()
					// yields createOriginalLayout; any other value yields createBlankModel.
					content = (LayoutPageType.Inherit.toString().equals(pageType) || StringUtils.isBlank(pageType))
							? metaDataUtil.createOriginalLayout(map)
							: metaDataUtil.createBlankModel(map);
				}
				Map<String, Object> save = metaDataUtil.save(content);
				if (save.get(SUCCESS) == null || (boolean) save.get(SUCCESS) || save.get(ERRORS) == null) {
					String formId = (String) content.get("id");
					AppUtils.addLog(BOS_FORMMETA,
							ResManager.loadKDString("\u4fdd\u5b58", "PageBuilder_0", BOS_DEVPORTAL_PLUGIN),
							ResManager.loadKDString("\u4fdd\u5b58\u8868\u5355\u5e03\u5c40", "PageBuilder_6", BOS_DEVPORTAL_PLUGIN));
					// relate the new form to its application and functional group
					DynamicObject dObject = BusinessDataServiceHelper.newDynamicObject(BOS_DEVPORTAL_UNITRELFORM);
					dObject.set(BIZAPP, bizAppId);
					dObject.set(BIZUNIT, bizUnitId);
					dObject.set("form", formId);
					SaveServiceHelper.save(new DynamicObject[] { dObject });
					AppUtils.addLog(BOS_FORMMETA,
							ResManager.loadKDString("\u4fdd\u5b58", "PageBuilder_0", BOS_DEVPORTAL_PLUGIN),
							ResManager.loadKDString("\u521b\u5efa\u6210\u529f\u3002", "PageBuilder_3", BOS_DEVPORTAL_PLUGIN));
					message.put(FORMID, formId);
					message.put(FORMNAME, name);
					message.put(SUCCESS, true);
					message.put(MESSAGE, ResManager.loadKDString("\u521b\u5efa\u6210\u529f\u3002", "PageBuilder_3", BOS_DEVPORTAL_PLUGIN));
				} else {
					message.put(SUCCESS, false);
					message.put(MESSAGE, ((ArrayList<ErrorInfo>) save.get(ERRORS)).get(0).getError());
				}
			} catch (NullPointerException exception) {
				log.error(exception);
				tx.markRollback();
				message.put(SUCCESS, false);
				String msg = ResManager.loadKDString("\u521b\u5efa\u5931\u8d25\uff0c\u8bf7\u67e5\u770b\u65e5\u5fd7\u8c03\u7528\u94fe", "PageBuilder_8", BOS_DEVPORTAL_PLUGIN);
				if (msg.contains(DUPLICATEENTRY)) {
					msg = ResManager.loadKDString("\u8be5\u8868\u5355\u7f16\u7801\u3010", "PageBuilder_4", BOS_DEVPORTAL_PLUGIN) + number
							+ ResManager.loadKDString("\u3011\u5728\u8fd0\u884c\u671f\u8868\u4e2d\u5b58\u5728\u5783\u573e\u5143\u6570\u636e\uff0c\u8bf7\u5148\u624b\u52a8\u6e05\u9664\u3002\u8be6\u60c5\uff1a", "PageBuilder_5", BOS_DEVPORTAL_PLUGIN)
							+ msg;
				}
				message.put(MESSAGE, msg);
			} catch (Exception ex) {
				log.error(ex);
				tx.markRollback();
				message.put(SUCCESS, false);
				String msg = ex.getMessage();
				if (msg != null && msg.contains(DUPLICATEENTRY)) {
					msg = ResManager.loadKDString("\u8be5\u8868\u5355\u7f16\u7801\u3010", "PageBuilder_4", BOS_DEVPORTAL_PLUGIN) + number
							+ ResManager.loadKDString("\u3011\u5728\u8fd0\u884c\u671f\u8868\u4e2d\u5b58\u5728\u5783\u573e\u5143\u6570\u636e\uff0c\u8bf7\u5148\u624b\u52a8\u6e05\u9664\u3002\u8be6\u60c5\uff1a", "PageBuilder_5", BOS_DEVPORTAL_PLUGIN)
							+ msg;
				}
				message.put(MESSAGE, msg);
			}
		}
		return message;
	}

	/**
	 * Takes no view and shows no notification; either check failure is returned as a checkresult
	 * string. The print-template exemptions do not apply, so the number is limited to 25
	 * characters.
	 */
	public static Map<String, Object> copyMobleForm(String templateFormId, String bizAppId, String bizUnitId, String number, LocaleString formName) {
		Map<String, Object> message = new HashMap<>();
		if (!AppUtils.checkResourceBelongsToCurDeveloper(bizAppId)) {
			message.put("checkresult",
					ResManager.loadKDString("\u5f53\u524d\u5f00\u53d1\u5546\u6ca1\u6709\u8be5\u8d44\u6e90\u6743\u9650\u3002", "PageBuilder_7", "bos_devportal_bizapp"));
			return message;
		}
		StringBuilder errorMsg = validateNameAndNumber(number, formName, false);
		if (StringUtils.isNotBlank(errorMsg.toString())) {
			message.put("checkresult", errorMsg.toString());
			return message;
		}
		// When both checks pass, the result is whatever copyMobleFormMetadata returns, and the
		// locally built map is discarded.
		message = MetadataServiceHelper.copyMobleFormMetadata(templateFormId, bizAppId, bizUnitId, number, formName);
		return message;
	}

	/**
	 * Checks that the application belongs to the current developer; print templates are exempt.
	 */
	private static boolean validateIsv(IFormView view, String bizAppId, Map<String, Object> message, boolean isPrintTemplate) {
		// checkResourceBelongsToCurDeveloper is called even for print templates. The tip and the
		// false return happen only when it fails and isPrintTemplate is false.
		if (!AppUtils.checkResourceBelongsToCurDeveloper(bizAppId) && !isPrintTemplate) {
			view.showTipNotification(ResManager.loadKDString("\u5f53\u524d\u5f00\u53d1\u5546\u6ca1\u6709\u8be5\u8d44\u6e90\u6743\u9650\u3002", "PageBuilder_7", "bos_devportal_bizapp"));
			message.put(ISVCHECKRESULT, false);
			return false;
		}
		return true;
	}

	/**
	 * Collects all error text in one StringBuilder, which stays empty when both values pass;
	 * callers treat any non-blank content as failure. The number checks form an else-if chain, so
	 * at most one number message is added. The name check is independent, giving at most two
	 * messages, each ending in \r\n.
	 */
	public static StringBuilder validateNameAndNumber(String number, ILocaleString name, boolean isPrintTemplate) {
		MetaDataUtil metaDataUtil = new MetaDataUtil();
		StringBuilder buffer = new StringBuilder();
		// Pattern.matches requires the whole number to match, so only lowercase ASCII letters,
		// digits and underscores pass; "Abc" or "a-b" fail.
		String regex = "[a-z0-9_]+";
		if (StringUtils.isBlank(number)) {
			buffer.append(ResManager.loadKDString("\u201c\u7f16\u7801\u201d\u4e0d\u80fd\u4e3a\u7a7a\u3002\r\n", "PageBuilder_9", "bos_devportal_bizapp"));
		} else if (number.endsWith("_devportal")) {
			buffer.append(ResManager.loadKDString("\u4e3a\u4e86\u533a\u5206svn\u811a\u672c\u6587\u4ef6\u547d\u540d\uff0c\u7f16\u7801\u4e0d\u80fd\u4ee5\"_devportal\u7ed3\u5c3e\u3002\"\r\n", "PageBuilder_10", "bos_devportal_bizapp"));
		} else if (!Pattern.matches(regex, number)) {
			buffer.append(ResManager.loadKDString("\u7f16\u7801\u5fc5\u987b\u7531\u5c0f\u5199\u5b57\u6bcd\u3001\u6570\u5b57\u6216\u4e0b\u5212\u7ebf\u7ec4\u6210\u3002\r\n", "PageBuilder_11", "bos_devportal_bizapp"));
		} else if (number.startsWith("_") || number.endsWith("_")) {
			buffer.append(ResManager.loadKDString("\u7f16\u7801\u4e0d\u80fd\u4ee5\u4e0b\u5212\u7ebf\u5f00\u5934\u6216\u7ed3\u5c3e\u3002\r\n", "PageBuilder_12", "bos_devportal_bizapp"));
		} else if (number.length() > (isPrintTemplate ? 36 : 25)) {
			// print templates allow numbers up to 36 characters; a number within its limit is
			// checked for existence below
			if (isPrintTemplate) {
				if (number.length() > 36) {
					buffer.append(ResManager.loadKDString("\u7f16\u7801\u957f\u5ea6\u4e0d\u80fd\u5927\u4e8e36\u3002\r\n", "PageBuilder_13", "bos_devportal_bizapp"));
				}
			} else {
				buffer.append(ResManager.loadKDString("\u7f16\u7801\u957f\u5ea6\u4e0d\u80fd\u5927\u4e8e25\u3002\r\n", "PageBuilder_14", "bos_devportal_bizapp"));
			}
		} else if (metaDataUtil.checkNumber(number)) {
			buffer.append(ResManager.loadKDString("\u60a8\u8f93\u5165\u7684\u7f16\u7801\u5df2\u5b58\u5728\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165\u3002\r\n", "PageBuilder_15", "bos_devportal_bizapp"));
		}
		// A null name, or one whose toString is blank, is rejected; only toString of the name is
		// tested.
		if(name == null || StringUtils.isBlank(name.toString())) {
			buffer.append(ResManager.loadKDString("\u201c\u540d\u79f0\u201d\u4e0d\u80fd\u4e3a\u7a7a\u3002\r\n", "PageBuilder_16", "bos_devportal_bizapp"));
		}
		return buffer;
	}

}
