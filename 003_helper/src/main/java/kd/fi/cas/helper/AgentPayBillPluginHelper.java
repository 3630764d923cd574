/*
 * Drives the cas_agentpaybill form's toolbar and field states, and chooses between plain and
 * encrypted entry amounts. setMenuVisibility takes the stored status of a bill from the database,
 * or the save status for a new one, and shows that status's buttons while hiding the rest. It then
 * adjusts the org fields for repay-sourced bills and locks fields on bills generated from a source
 * bill. isEncodeAmount decides whether amounts must stay encrypted, caching its permission check
 * in the page cache; setEncodeAmount, getEntryAmount and setEncodeField then write, read or mask
 * amounts to match.
 */
package kd.fi.cas.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.consts.AgentPayBillModel;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.util.ViewUtils;

public class AgentPayBillPluginHelper {
	private final static String SAVE = "bar_save";
	private final static String SUBMIT = "bar_submit";
	private final static String SUBMITANDNEW = "bar_submitandnew";
	private final static String UNSUBMIT = "bar_unsubmit";
	private final static String AUDIT = "bar_audit";
	private final static String UNAUDIT = "bar_unaudit";
	private final static String PAY = "bar_pay";
	private final static String CANCELPAY = "bar_cancelpay";
	private final static String COMMITBE = "bar_commitbe";
	private final static String TRACKDOWN = "bar_trackdown";
	/**
	 * 缓存key--当前权限
	 */
	public static final String PAGE_CACHE_KEY_PERMISSION_ADD ="page_cache_key_permission_add";

	public static void setMenuVisibility(AbstractFormPlugin plugin, IDataModel model, IFormView view) {
		String billStatus = BillStatusEnum.SAVE.getValue();
		// New bills keep the save status. Saved ones reload billstatus from cache, and if the
		// record is not found the method stops before changing any visibility.
		if (isFromDb(model.getDataEntity())) {
			DynamicObject agentBill = BusinessDataServiceHelper.loadSingleFromCache(model.getDataEntity().getPkValue(), "cas_agentpaybill", "billstatus");
			if (CasHelper.isEmpty(agentBill)) {
				return;
			}
			billStatus = agentBill.getString("billstatus");
		}
		// Each branch passes the keys to keep, and showButtons hides every other button key. A
		// status matching none of these branches leaves the toolbar unchanged.
		if (billStatus.equals(BillStatusEnum.SAVE.getValue())) {
			showButtons(view, SAVE, SUBMIT, SUBMITANDNEW);
		} else if (billStatus.equals(BillStatusEnum.SUBMIT.getValue())) {
			showButtons(view, UNSUBMIT, AUDIT);
		} else if (billStatus.equals(BillStatusEnum.AUDIT.getValue())) {
			showButtons(view, UNAUDIT, PAY, COMMITBE, "genvoucher", "deletevoucher");
		} else if (billStatus.equals(BillStatusEnum.PAY.getValue())) {
			showButtons(view, CANCELPAY, TRACKDOWN, "genvoucher", "deletevoucher");
		} else if (billStatus.equals(BillStatusEnum.BEING.getValue())) {
			showButtons(view, TRACKDOWN, "genvoucher", "deletevoucher");
		}
		// applyorg is hidden by default. It is shown only for repay-sourced bills, where delegorg
		// is cleared and hidden and both org and applyorg become read-only.
		view.setVisible(false, new String[] { "applyorg" });
		if (isDelegPush(model)) {
			model.setValue("delegorg", null);
			view.setVisible(false, new String[] { "delegorg" });
			view.setVisible(true, new String[] { "applyorg" });
			view.setEnable(false, new String[] { "org", "applyorg" });
		}
		setIsBotpFieldControl(plugin, model, view);
	}

	/**
	 * Returns false when the payee looks like an organisation and true otherwise, including when
	 * payeetype is empty or unrecognised or the payee record cannot be loaded. For suppliers and
	 * customers the loaded record's type decides: a blank type falls back to the name check, and
	 * any type other than "4" gives false. Example: payeetype bd_supplier with payee 0 gives
	 * false; bos_user gives true.
	 */
	public static boolean isPersonPay(DynamicObject sourceBill) {
		String payeeType = sourceBill.getString("payeetype");
		if (StringUtils.isEmpty(payeeType)) {
			return true;
		}
		if ("bos_user".equals(payeeType)) {
			return true;
		}
		if ("bd_supplier".equals(payeeType) || "bd_customer".equals(payeeType)) {
			String formId = sourceBill.getDynamicObjectType().getName();
			// When the source is itself an agent-pay bill, a supplier or customer payee is never
			// treated as a person, while an "other" payee always is.
			if ("cas_agentpaybill".equals(formId)) {
				return false;
			}

			if (sourceBill.getLong("payee") == 0) {
				return false;
			}
			DynamicObject payee = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(sourceBill.getLong("payee")), payeeType);

			if (payee != null) {
				String type = payee.getString("type");
				if(StringUtils.isBlank(type)) {
					String payeeName = sourceBill.getString("payeename");
					// Name check: a payee name longer than three characters that ends with any
					// suffix in AgentPayBillModel.NAME_ARR is treated as not a person.
					if ((StringUtils.isNotEmpty(payeeName)) && payeeName.length() > 3) {
						for (String name : AgentPayBillModel.NAME_ARR) {
							if (payeeName.endsWith(name)) {
								return false;
							}
						}
					}
				}else if (!"4".equals(type)) {
					return false;
				}
			}
		} else if ("bos_org".equals(payeeType)) {
			return false;
		} else if ("other".equals(payeeType)) {
			String formId = sourceBill.getDynamicObjectType().getName();
			if ("cas_agentpaybill".equals(formId)) {
				return true;
			}
			String payeeName = sourceBill.getString("payeename");
			if ((StringUtils.isNotEmpty(payeeName)) && payeeName.length() > 3) {
				for (String name : AgentPayBillModel.NAME_ARR) {
					if (payeeName.endsWith(name)) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * botp 锁定部分字段编辑
	 * @param plugin
	 * @param model
	 * @param view
	 */
	private static void setIsBotpFieldControl(AbstractFormPlugin plugin, IDataModel model, IFormView view) {
		// Bills with any sourcebilltype lose the payee type list. Payee and row-adding controls
		// also lock unless the bill is a head push, and repay-sourced bills additionally lock row
		// deletion and e_amount. isheadpush is unboxed, so it must hold a value whenever
		// sourcebilltype is set.
		if (isBotpCreate(model)) {
			ViewUtils.setEnable(plugin, Boolean.FALSE, "payeetypelist");
			String sourceBillType = (String)model.getValue("sourcebilltype");
			Boolean isHeadPush = (Boolean)model.getValue("isheadpush");
			if(!isHeadPush || "repay".equals(sourceBillType)) {
				ViewUtils.setEnable(plugin, Boolean.FALSE, "m_entryimport", "m_addrow", "payee", "payeename", "payeeacctbank", "encryptpayeeacctbank", "payeebank");
			}
			if("repay".equals(sourceBillType)) {
				ViewUtils.setEnable(plugin, Boolean.FALSE, "m_deleterow", "e_amount");
			}
		}
	}

	private static void showButtons(IFormView view, String... showKeys) {
		// getAllButtonKeys builds a new list on each call, so removing the shown keys does not
		// affect later calls. Example: showing bar_unsubmit and bar_audit hides the other ten of
		// the twelve keys.
		List<String> hiddenKeys = getAllButtonKeys();
		for (String key : showKeys) {
			hiddenKeys.remove(key);
		}
		if (!hiddenKeys.isEmpty()) {
			view.setVisible(false, hiddenKeys.toArray(new String[0]));
		}
		if (showKeys.length > 0) {
			view.setVisible(true, showKeys);
		}
	}

	private static List<String> getAllButtonKeys() {
		List<String> allButtonKeys = new ArrayList<>();
		allButtonKeys.add(SAVE);
		allButtonKeys.add(SUBMIT);
		allButtonKeys.add(SUBMITANDNEW);
		allButtonKeys.add(UNSUBMIT);
		allButtonKeys.add(AUDIT);
		allButtonKeys.add(UNAUDIT);
		allButtonKeys.add(PAY);
		allButtonKeys.add(CANCELPAY);
		allButtonKeys.add(COMMITBE);
		allButtonKeys.add(TRACKDOWN);

		allButtonKeys.add("genvoucher");
		allButtonKeys.add("deletevoucher");

		return allButtonKeys;
	}

	/**
	 * 单据是否来源botp生单
	 * 
	 * @param model
	 * @return
	 */
	private static boolean isBotpCreate(IDataModel model) {
		String sourceBillType = (String) model.getValue("sourcebilltype");
		return !CasHelper.isEmpty(sourceBillType);
	}

	/**
	 * 是否委托下拨生单
	 * 
	 * @param model
	 * @return
	 */
	public static boolean isDelegPush(IDataModel model) {
		String sourceBillType = (String) model.getValue("sourcebilltype");
		return !CasHelper.isEmpty(sourceBillType) && "repay".equals(sourceBillType);
	}

	/**
	 * 判断当前金额是否需要加密
	 * 
	 * @param model
	 * @param view
	 * @return
	 */
	public static boolean isEncodeAmount(IDataModel model, IFormView view) {
		boolean isEncode = false;
		if ((Boolean) model.getValue("isencryption")) {
			String source = (String) model.getValue("source");
			if ("BOTP".equals(source)) {
				isEncode = true;
			} else {
				// Outside view mode and with billstatus "A", encryption depends on whether the
				// user lacks the permission checked below. In view mode or any other status,
				// amounts are encrypted.
				if (view.getFormShowParameter().getStatus() != OperationStatus.VIEW && "A".equals((String) model.getValue("billstatus"))) {
					DynamicObject org = (DynamicObject) model.getValue("org");
					long orgId = org == null ? 0L : (Long) org.getPkValue();
					IPageCache pageCache = view.getPageCache();
					// The result is kept in the page cache as "true" or "false", so the permission
					// service is asked once per page; an empty entry means not yet checked. A null
					// org is checked as org id 0.
					String hasAddNewRightStr = pageCache.get(PAGE_CACHE_KEY_PERMISSION_ADD);
					boolean hasAddNewRight = false;
					if (StringUtils.isEmpty(hasAddNewRightStr)) {
						hasAddNewRight = PermissionHelper.checkCurrentUserPermission(view.getFormShowParameter().getAppId(), orgId, "cas_agentpaybill", "47156aff000000ac");
						pageCache.put(PAGE_CACHE_KEY_PERMISSION_ADD,String.valueOf(hasAddNewRight));
					} else {
						hasAddNewRight = Boolean.parseBoolean(hasAddNewRightStr);
					}
					// Example: a user who holds the permission and edits a status-A bill gets
					// false, so plain amounts are used.
					isEncode = !hasAddNewRight;
				} else {
					isEncode = true;
				}
			}
		}
		return isEncode;
	}

	/**
	 * 设置加密金额
	 * 
	 * @param model<br>
	 * 
	 * @param isClear <br>
	 *            false - 金额都保存 <br>
	 *            true - 同时清空金额
	 */
	public static void setEncodeAmount(IDataModel model, Boolean isClear) {
		// Only non-null amounts are encoded, so a row with a null amount keeps whatever encrypted
		// string it already had. With isClear true the plain amounts are then nulled, leaving only
		// the ciphertext in the model.
		model.getEntryEntity("entry").forEach(action -> {
			BigDecimal amount = action.getBigDecimal("e_amount");
			if (amount != null) {
				String encrptyAmountStr = AgentPayBillHelper.encodeAmount(amount);
				action.set("e_encryptamount", encrptyAmountStr);
			}
			BigDecimal loaclAmount = action.getBigDecimal("e_localamt");
			if (loaclAmount != null) {
				String encrptyLocalAmountStr = AgentPayBillHelper.encodeAmount(loaclAmount);
				action.set("e_encryptlocalamt", encrptyLocalAmountStr);
			}
			if (isClear) {
				action.set("e_amount", null);
				action.set("e_localamt", null);
			}
		});
	}

	// 获取分录金额，加密时返回解密后的金额
	public static BigDecimal getEntryAmount(IDataModel model, IFormView view, DynamicObject rowInfo) {
		// isEncodeAmount is evaluated on every call. An empty e_encryptamount decodes to zero,
		// while the plain branch can return null.
		if (isEncodeAmount(model, view)) {
			String encryptAmount = rowInfo.getString("e_encryptamount");
			return AgentPayBillHelper.decodeAmount(encryptAmount);
		} else {
			return rowInfo.getBigDecimal("e_amount");
		}
	}

	// 获取分录金额，加密时返回解密后的金额
	public static BigDecimal getEntryAmount(IDataModel model, IFormView view, int rowIdx) {
		// Same choice as the row-object overload, but the values are read from the model by row
		// index.
		if (isEncodeAmount(model, view)) {
			String encryptAmount = (String) model.getValue("e_encryptamount", rowIdx);
			return AgentPayBillHelper.decodeAmount(encryptAmount);
		} else {
			return (BigDecimal) model.getValue("e_amount", rowIdx);
		}
	}

	/**
	 * 是否从数据库加载的
	 * 
	 * @param info
	 * @return
	 */
	public static boolean isFromDb(DynamicObject info) {
		return info.getDataEntityState().getFromDatabase();
	}

	/** 设置是否隐藏银行账号，收款金额在分录单元格显示星号(*) */
	public static void setEncodeField(IDataModel model, IFormView view) {
		// For each row, the masked account number and the "**.**" placeholders are written between
		// beginInit and endInit. Each changed cell is then refreshed with updateView so the client
		// shows the masked values.
		for (int i = 0; i < model.getEntryRowCount("entry"); i++) {
			model.beginInit();
			String value = ((String) model.getValue("payeeacctbank", i));
			model.setValue("encryptpayeeacctbank", AccountBankHelper.getBankNumberEncryptDisplay(value), i);

			model.setValue("e_amount2", "**.**", i);
			model.setValue("e_localamt2", "**.**", i);
			model.setValue("encryptunmatchamount", "**.**", i);
			model.setValue("encryptmatchamount", "**.**", i);

			model.endInit();
			view.updateView("encryptpayeeacctbank", i);

			view.updateView("e_amount2", i);
			view.updateView("e_localamt2", i);
			view.updateView("encryptunmatchamount", i);
			view.updateView("encryptmatchamount", i);
		}
	}
}
