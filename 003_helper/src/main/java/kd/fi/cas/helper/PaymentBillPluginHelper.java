/*
 * Sets toolbar and field state on the payment bill form, fills the cross-border proxy bank fields,
 * and answers yes/no questions about a bill. fillToolBar gets the bill status: it reads it from
 * cache for a bill loaded from the database, and otherwise assumes the save status. It toggles
 * buttons by that status and by the supplement-contract flag, then ends with isSchePayEditable,
 * which locks fields when the payment schedule service reports the bill as scheduled.
 * fillProxyBeBankInfo finds the supplier bank entry matching the chosen account and writes the
 * agent bank's details through chained setters that honour a page-cached visibility map and a
 * force flag. The remaining methods are standalone checks on settlement type, payment
 * identification, confirmation parameters and supplier payment holds.
 */
package kd.fi.cas.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.SysParamCs1046Enum;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.ViewUtils;

public class PaymentBillPluginHelper {

	/**
	 * Field names of the proxy cross-border bank group; clearProxyBeBankFields walks every one of
	 * them to empty the group.
	 */
	public static final String[] proxyBeBankFields = new String[] { "proxybebank", "proxybebanksc", "proxybebankactno",
			"proxybebankad", "proxybebankcountry", "proxybebankname" };

	/**
	 * 缓存代理境外银行字段是否可见
	 */
	public final static String KEY_CACHE_PBBFV = "proxyBeBankFieldVisible";

	/*
	 * 工具栏按钮表示
	 */
	public static void fillToolBar(AbstractFormPlugin plugin, IDataModel model, IFormView view) {
		// Defaults to the save status so a new, unsaved bill gets the same buttons as a saved
		// draft.
		String billStatus = BillStatusEnum.SAVE.getValue();
		// Only persisted bills are reread by primary key; if the cached bill is not found the
		// method returns before touching any control.
		if (isFromDb(model.getDataEntity())) {
			DynamicObject payBill = BusinessDataServiceHelper.loadSingleFromCache(model.getDataEntity().getPkValue(),
					"cas_paybill", "billstatus");
			if (CasHelper.isEmpty(payBill)) {
				return;
			}
			billStatus = payBill.getString("billstatus");
		}
		// Normal bills: hide every action first, then re-show only those allowed for the status;
		// for example a submitted bill ends with just unsubmit and audit visible, and an unknown
		// status leaves all of them hidden.
		if (!(Boolean) model.getValue("issupplecontract")) {
			view.setVisible(false, new String[] { "bar_new", "bar_save", "bar_submit", "bar_beforesubmit", "bar_unsubmit", "bar_submitandnew",
					"bar_del", "bar_audit", "bar_unaudit", "bar_pay", "bar_cancelpay", "bar_commitbe", "genvoucher",
					"deletevoucher", "copyentryrow","bar_commitbeifm" });
			view.setEnable(false, new String[] { "m_addrow", "copyentryrow", "m_deleterow", "m_rowup", "m_rowdown" });
			if (BillStatusEnum.SAVE.getValue().equals(billStatus)) { // 暂存
				view.setVisible(true, new String[] { "bar_save", "bar_submit", "bar_beforesubmit", "bar_del",
						"copyentryrow" });
				view.setEnable(true, new String[] { "m_addrow", "copyentryrow", "m_deleterow", "m_rowup",
						"m_rowdown" });
			} else if (BillStatusEnum.SUBMIT.getValue().equals(billStatus)) { // 提交
				view.setVisible(true, new String[] { "bar_unsubmit", "bar_audit" });
			} else if (BillStatusEnum.AUDIT.getValue().equals(billStatus)) { // 审核
				view.setVisible(true, new String[] { "bar_unaudit", "bar_pay", "bar_commitbe", "genvoucher",
						"deletevoucher","bar_commitbeifm" });
			} else if (BillStatusEnum.PAY.getValue().equals(billStatus)) { // 付款
				view.setVisible(true, new String[] { "bar_cancelpay", "genvoucher", "deletevoucher" });
			} else if(BillStatusEnum.BEING.getValue().equals(billStatus)){
				view.setVisible(true, new String[] { "genvoucher", "deletevoucher" });
			}
		}else {
			// Supplement-contract bills hide the workflow actions and keep only save and close
			// visible.
			view.setVisible(false, new String[] { "bar_new", "bar_submit", "bar_beforesubmit", "bar_unsubmit", "bar_submitandnew",
					"bar_del", "bar_audit", "bar_unaudit", "bar_pay", "bar_cancelpay", "bar_commitbe",
					"genvoucher", "deletevoucher", "bar_cancelpay","navbill","changepayee","changepayer"});
			view.setEnable(true, new String[]{"copyentryrow"});
			view.setVisible(true, new String[] { "bar_save","bar_close"});
		}
			
		 Long orgId = null;
		 DynamicObject org = (DynamicObject) model.getValue("org");
		 if(org!=null) {
			 orgId = (Long) org.getPkValue();
		 }
		 // Receive-book and endorse are shown by default and hidden only when the org has isdraft,
		 // ischeck and ispromissorynote all off; with no org or org id 0 they stay visible.
		 view.setVisible(true, "recbook", "endorse");
		 if(null != orgId && orgId != 0) {
			 boolean isdraft = SystemParameterHelper.getCdmParameterBoolean(orgId, "isdraft");
			 boolean ischeck = SystemParameterHelper.getCdmParameterBoolean(orgId, "ischeck");
			 boolean ispromissorynote = SystemParameterHelper.getCdmParameterBoolean(orgId, "ispromissorynote");
			 if(false == isdraft && false == ischeck && false == ispromissorynote) {
				 view.setVisible(false, "recbook", "endorse");
			 }
		 }

		// 若不是单据上游本地生成或传入的単据不允许手动添加行/复制行,若传入单据是收支合同生成单据，则允许手动添加行/复制行
		Boolean isHeadPush =  (Boolean)model.getValue("isheadpush");
		String sourceBillType = (String) model.getValue("sourcebilltype");
		// Adding or copying rows is blocked for a bill with a source bill type that was not
		// head-pushed, is not a supplement contract and did not come from bei_intelpay or
		// bei_transdetail; otherwise rows are enabled unless the status is drafting.
		if(!CasHelper.isEmpty(sourceBillType) && !isHeadPush 
				&& !(Boolean) model.getValue("issupplecontract")  && !"bei_intelpay".equals(sourceBillType) && !"bei_transdetail".equals(sourceBillType)) {
			ViewUtils.setEnable(plugin, false, "m_addrow", "copyentryrow");
		} else {
			if (!BillStatusEnum.DRAFTING.getValue().equals(billStatus)) {
				ViewUtils.setEnable(plugin, true, "m_addrow", "copyentryrow");
			}
		}
		// Runs last so the locks it applies override anything enabled above.
		isSchePayEditable(plugin,model);
	}

	/**
	 * For a saved bill (id neither null nor 0) asks the tmc/psd schedule service whether it is a
	 * scheduled payment; if so it hides payee change, locks row editing and disables settlement
	 * type, draft bill, flow item and payable amount.
	 */
	public static void isSchePayEditable(AbstractFormPlugin plugin,IDataModel model){
		Long billId = (Long) model.getDataEntity().getPkValue();
		if (billId != null && billId != 0) {
			Boolean isSchePay = (Boolean) DispatchServiceHelper.invokeBizService("tmc", "psd",
					"tmcPayScheService", "isSchePayBill", new Object[]{billId});
			if (isSchePay) {
				ViewUtils.setVisible(plugin, false, "changepayee");

				ViewUtils.setEnable(plugin, false, "m_addrow", "copyentryrow", "m_deleterow");
				List<String> props = new ArrayList<String>(){{
					add("settletype");
					add("draftbill");
					add("e_fundflowitem");
					add("e_payableamt");
				}};
				ViewUtils.setEnable(plugin, false, props.toArray(new String[0]));
				//判断是否能修改汇票
				DynamicObject[] paySches  = BusinessDataServiceHelper.load("psd_schedulebill",
						"id,name,number,draftno",
						new QFilter[]{new QFilter("entrys.e_payid","=",billId),new QFilter("entrys.e_billtype","=","paybill")});
				// Only the first schedule bill returned is consulted for its draft numbers.
				DynamicObjectCollection drafts = paySches[0].getDynamicObjectCollection("draftno");

				// The draft bill field is re-enabled only when that schedule holds no draft
				// numbers and this bill's status is "A".
				ViewUtils.setEnable(plugin, EmptyUtil.isEmpty(drafts) && model.getDataEntity().getString("billstatus").equals("A") , "draftbill");
			}
		}

	}
	
	/**
	 * 是否从数据库加载的entity标识
	 * @param info	待判断数据实体
	 * @return
	 */
	public static boolean isFromDb(DynamicObject info) {
		// True when the entity was read from the database rather than created in memory.
		return info.getDataEntityState().getFromDatabase();
	}
	
	/**
	 * 是否需要选择单据
	 * 1.票据结算方式
	 * 2.未选择票据单
	 * 3.当前业务组织开启参数
	 * @return
	 */
	public static boolean needSelectedDraft(DynamicObject paymentBillData) {
		// The settlement type code is read through the settletype reference.
		Object settlementType = paymentBillData.get(String.join(".", "settletype", "settlementtype"));
		DynamicObjectCollection draftBillColl = paymentBillData.getDynamicObjectCollection("draftbill");
		// Only types 1, 2, 5 and 6 with no draft selected can need a choice; the answer is then
		// the org parameter for the type, so 5 or 6 check isdraft, 1 checks ischeck, 2 checks
		// ispromissorynote.
		if (("1".equals(settlementType) || "2".equals(settlementType) 
				|| "5".equals(settlementType) || "6".equals(settlementType))
				&& draftBillColl.size() == 0){
					String key = "";
					switch(settlementType.toString()) {
						case "5":case "6":
						key = "isdraft";
						break;
						case "1":
						key = "ischeck";
						break;
						case "2":
						key = "ispromissorynote";
						break;
						default :
						break;
					}
					boolean isParamOpen = SystemParameterHelper.getCdmParameterBoolean((paymentBillData.getDynamicObject("org").getLong("id")  ),key );
					return isParamOpen ;
		}
 		return false;
	}
	
	public static void setFeeCaption(IDataModel model, IFormView view) {
		Boolean isdiffcur = (Boolean) model.getValue("isdiffcur");
		// Cross-currency bills and bank-interface payments get the plain fee caption; all others
		// get the deducted-fee caption.
		if (isdiffcur || isBeiBePay(model)) {
			((FieldEdit) view.getControl("fee")).setCaption(new LocaleString(ResManager.loadKDString("手续费",
					"PaymentBillPluginHelper_1", "fi-cas-common", new Object[0])));
		} else {
			((FieldEdit) view.getControl("fee")).setCaption(new LocaleString(ResManager.loadKDString("坐扣手续费",
					"PaymentBillPluginHelper_0", "fi-cas-common", new Object[0])));
		}
	}
	
	public static boolean isBeiBePay(IDataModel model) {
		DynamicObject payerAcctBank = (DynamicObject) model.getValue("payeracctbank");
		// True only when the payer bank has a bank interface set and the payment channel equals
		// "bei", ignoring case.
		if (payerAcctBank != null && ((Boolean) payerAcctBank.get("issetbankinterface") == true)
				&& "bei".equalsIgnoreCase((String) model.getValue("paymentchannel"))) {
			return true;
		}
		return false;
	}

	/**
	 * 匹配成功不需要记录流水
	 * @param entity
	 * @return
	 */
	public static boolean paymentIdentify(DynamicObject entity){
		// Returns true when there is no identification or its type is "0"; any other type returns
		// false.
		DynamicObject paymentIdentify = entity.getDynamicObject("paymentidentify");
		//标识事由为空时0默认不匹配
		if (!EmptyUtil.isEmpty(paymentIdentify) && !"0".equals(paymentIdentify.getString("type"))){
			return false;
		}
		return true;
	}
	/**
	 * 内部转账
	 * @param entity
	 * @return
	 */
	public static boolean payIdentify(DynamicObject entity){
		// True only for a present identification whose type is "1".
		DynamicObject paymentIdentify = entity.getDynamicObject("paymentidentify");
		//标识事由为1 内部转账
		if (EmptyUtil.isNoEmpty(paymentIdentify) && "1".equals(paymentIdentify.getString("type"))){
			return true;
		}
		return false;
	}

	/**
	 * 判断付款单是否需要出本位币金额确认
	 * @param payBill
	 * @param cs1047
	 * @return
	 */
	public static boolean isShowPayConfirm(DynamicObject payBill,Set<String> cs1047){
		// A null or empty parameter set never asks for confirmation. Checks run in order: pay date
		// or fee alone trigger it, the diff option only for a cross-currency bill, the foreign
		// option only when dpcurrency and base currency ids differ; e.g. a set holding only
		// FOREIGN with equal ids returns false.
		if (cs1047 != null && cs1047.size() > 0){
			if (cs1047.contains(SysParamCs1046Enum.PAYDATE.getValue())){
				return true;
			}
			if (cs1047.contains(SysParamCs1046Enum.FEE.getValue())){
				return true;
			}
			if (cs1047.contains(SysParamCs1046Enum.DIFF.getValue())){
				if (payBill.getBoolean("isdiffcur")){
					return true;
				}
			}
			// Currencies are read only after the earlier checks miss, and both references must be
			// present on the bill.
			Long srcCurrencyId = payBill.getDynamicObject("dpcurrency").getLong("id");
			Long destCurrencyId = payBill.getDynamicObject("basecurrency").getLong("id");
			boolean isCurrencyDifferent = !srcCurrencyId.equals(destCurrencyId);
			if (cs1047.contains(SysParamCs1046Enum.FOREIGN.getValue()) && isCurrencyDifferent){
				return true;
			}
		}
		return false;
	}

	/**
	 * 填充代理境外银行相关字段信息（跨境类型情形下）
	 * 
	 * @param model
	 * @param view
	 * @param forceUpdate
	 *            true表示强制更新
	 */
	public static void fillProxyBeBankInfo(final IDataModel model, final IFormView view, boolean forceUpdate) {
		// 是否跨境付款
		Boolean iscrosspay = (Boolean) model.getValue("iscrosspay");
		// Bills that are not cross-border are left unchanged.
		if (!iscrosspay) {
			return;
		}
		String payeeformid = (String) model.getValue("payeeformid"); // 付款对象类型
		Object payee = model.getValue("payee");
		// A null payee is parsed as id 0.
		Long payeeId = Long.parseLong(payee == null ? "0" : payee.toString()); // 付款对象ID
		// 代理境外银行只针对收款用户类型供应商
		if (isSupplier(payeeformid) && !CasHelper.isEmpty(payeeId)) {
			// The visibility map is stored as JSON in the page cache; when absent an empty map is
			// used, so no field is treated as hidden.
			String proxyBeBankFieldVis = view.getPageCache().get(KEY_CACHE_PBBFV);
			Map<String, Boolean> proxyBeBankFieldVisibleM = null;
			if (CasHelper.isNotEmpty(proxyBeBankFieldVis)) {
				proxyBeBankFieldVisibleM = (Map<String, Boolean>) SerializationUtils.fromJsonString(proxyBeBankFieldVis,
						Map.class);
			} else {
				proxyBeBankFieldVisibleM = new HashMap<String, Boolean>();
			}

			Object supplierBank = model.getValue("supplierBankId");// 收款银行账号
			if (!CasHelper.isEmpty(supplierBank)) {
				Long supplierBankId = (Long) supplierBank;
				DynamicObject supplier = BusinessDataServiceHelper.loadSingleFromCache(payeeId, payeeformid);
				DynamicObjectCollection bankColls = supplier.getDynamicObjectCollection("entry_bank");
				DynamicObject defaultBankAccountInfo = null;
				// Every bank entry is scanned and the last match wins; with no match nothing below
				// is written.
				for (int i = 0; i < bankColls.size(); i++) {
					// 根据收款银行账号选择“供应商银行账号”分录
					if (supplierBankId.equals(bankColls.get(i).getPkValue())) {
						defaultBankAccountInfo = bankColls.get(i);
					}
				}

				if (defaultBankAccountInfo != null) {
					DynamicObject agentbank = defaultBankAccountInfo.getDynamicObject("agentbank");
					if (agentbank != null) {
						fillBeBankInfo(agentbank.getPkValue(), proxyBeBankFieldVisibleM, model, forceUpdate);
					} else {
						// 清空代理境外银行
						setValueForce(model, "proxybebank", null, forceUpdate);
					}

					// The agent bank account number is written whether or not an agent bank was
					// found.
					setValueIsVisible(proxyBeBankFieldVisibleM, model, "proxybebankactno",
							defaultBankAccountInfo.getString("agentbankaccount"), forceUpdate);
				}
			} else {
				// With no supplier bank account chosen, the whole proxy bank group is emptied
				// under the force rule.
				clearProxyBeBankFields(model, forceUpdate);
			}
		}
	}

	/**
	 * Loads the bank's name, country, SWIFT code and address and writes each to its proxy field
	 * through setValueIsVisible; a bank with no country writes 0.0 as the country value.
	 */
	public static void fillBeBankInfo(Object beBankPk, Map<String, Boolean> fieldVisibleM, IDataModel model,
			boolean forceUpdate) {
		DynamicObject beBank = BusinessDataServiceHelper.loadSingle(beBankPk, "bd_bebank",
				"name,country,swift_code,address");
		// 代理境外银行
		setValueIsVisible(fieldVisibleM, model, "proxybebank", beBank.getPkValue(), forceUpdate);
		// 代理境外银行名称
		setValueIsVisible(fieldVisibleM, model, "proxybebankname", CasHelper.getLocalValue(beBank, "name"), forceUpdate);
		// 代理境外银行SWIFT
		setValueIsVisible(fieldVisibleM, model, "proxybebanksc", beBank.getString("swift_code"), forceUpdate);
		// 代理境外银行地址
		setValueIsVisible(fieldVisibleM, model, "proxybebankad", beBank.getString("address"), forceUpdate);
		// 境外银行国家地区
		setValueIsVisible(fieldVisibleM, model, "proxybebankcountry",
				(beBank.getDynamicObject("country") == null ? Double.valueOf(0.0) : beBank.getDynamicObject("country").getPkValue()),
				forceUpdate);
	}

	private static void clearProxyBeBankFields(final IDataModel model, boolean forceUpdate) {
		for (String prop : proxyBeBankFields) {
			setValueForce(model, prop, null, forceUpdate);
		}
	}

	/**
	 * A field marked false in the map is always cleared, whatever forceUpdate says; fields missing
	 * from the map or marked true get the value under the force rule.
	 */
	private static void setValueIsVisible(final Map<String, Boolean> fieldVisibleM, final IDataModel model,
			final String prop, final Object value, boolean forceUpdate) {
		Boolean fieldVisible = fieldVisibleM.get(prop);
		if (fieldVisible != null && !fieldVisible) {
			setValue(model, prop, null);
		} else {
			setValueForce(model, prop, value, forceUpdate);
		}
	}

	/**
	 * With forceUpdate the value overwrites; otherwise it is written only when the field is empty,
	 * so an existing value is kept.
	 */
	private static void setValueForce(final IDataModel model, final String prop, final Object value,
			boolean forceUpdate) {
		if (forceUpdate) {
			setValue(model, prop, value);
		} else {
			setValueIfAbsent(model, prop, value);
		}
	}

	private static void setValueIfAbsent(final IDataModel model, final String prop, final Object value) {
		if (CasHelper.isEmpty(model.getValue(prop))) {
			model.setValue(prop, value);
		}
	}

	private static void setValue(final IDataModel model, final String prop, final Object value) {
		model.setValue(prop, value);
	}

	private static boolean isSupplier(Object payeeType) {
		return isAimType(AsstActTypeEnum.SUPPLIER, payeeType);
	}

	private static boolean isAimType(AsstActTypeEnum asstactType, Object payeeType) {
		// Compares the enum's value string with the payee type.
		return asstactType.getValue().equals(payeeType);
	}


	/**
	 * Gathers the distinct ids of supplier payees that are non-zero and returns true if any of
	 * those suppliers has payhold set to "1"; with no such payees it returns false without
	 * querying.
	 */
	public static boolean checkPayeeTypeFreeze(List<DynamicObject> dataEntities){
		Set<Long> collect = dataEntities.stream().
					filter(info -> AsstActTypeEnum.SUPPLIER.getValue().equals(info.getString("payeetype")) && info.getLong("payee") != 0L)
					.map(k -> k.getLong("payee")).collect(Collectors.toSet());
		if (collect.size() < 1){
			return false;
		}
		QFilter tQFilter = new QFilter("id", "in",collect);
		tQFilter.and("payhold","=","1");
		DynamicObjectCollection queryResult = QueryServiceHelper.query("bd_supplier", "id", tQFilter.toArray());
		if (queryResult == null || queryResult.size() <= 0){
			return false;
		}
		return true;
	}


}
