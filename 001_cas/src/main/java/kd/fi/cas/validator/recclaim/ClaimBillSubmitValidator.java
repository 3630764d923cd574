/*
 * Checks claim bills on submit and records each failure as an error message on that bill instead
 * of throwing. For each bill, validate runs its checks in order: settlement-centre collection
 * rules, then whether the multi-type switch, the header type and the entry types agree (payment or
 * receipt branch), then a lookup of the notification bill by claim number, then amount checks for
 * that branch, and finally checkFields for required header fields. Many failures use continue,
 * which skips every later check for that bill. Others only add a message and let the checks go on.
 * The receipt branch may also load pay bills to cap refunds and a source claim to compare totals
 * for change claims.
 */
package kd.fi.cas.validator.recclaim;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.helper.RecBillOverAmountHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.enums.BusinessTypeEnum;
import kd.fi.cas.enums.ClaimCoreBillTypeEnum;
import kd.fi.cas.enums.ClaimTypeEnum;
import kd.fi.cas.enums.PayAndRecBizTypeEnum;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.RecClaimHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * @Description 认领单提交校验器
 */
public class ClaimBillSubmitValidator extends AbstractValidator
{

	/**
	 * Goes through this.dataEntities one bill at a time. A failed check either stops that bill's
	 * remaining checks with continue or only adds a message and carries on, so one bill can
	 * collect several errors.
	 */
	@Override
	public void validate()
	{
		//循环每笔单据
		for(ExtendedDataEntity data : this.dataEntities){
			DynamicObject claimData = data.getDataEntity();
			DynamicObject recpaytype = claimData.getDynamicObject("recpaytype");
			DynamicObject org = claimData.getDynamicObject("org");
			// Settlement-centre rules apply only when the header receipt type is set and its
			// biztype is SETTLCENTER_COLLECT. Any other header type skips straight to the
			// business-type checks.
			if (CasHelper.isNotEmpty(recpaytype)) {

				String bizType = recpaytype.getString("biztype");
				if (PayAndRecBizTypeEnum.SETTLCENTER_COLLECT.getValue().equals(bizType)) {
					// The org must have at least one bd_finorginfo record whose finorgtype.type is
					// "1" according to this filter. An empty result rejects the bill and skips
					// everything after.
					QFilter typeFilter = new QFilter("finorgtype.type", "=", "1");
					QFilter orgFilter = new QFilter("org.id", "=", org.getPkValue());
					DynamicObject[] bdFinorginfo = BusinessDataServiceHelper.load("bd_finorginfo", "id",
							new QFilter[] { typeFilter.and(orgFilter) });
					if (bdFinorginfo.length == 0) {
						String msg = ResManager.loadKDString("资金组织金融机构类别不是结算中心，收款类型不能选结算中心收款。",
								"ClaimBillSubmitValidator_0", "fi-cas-opplugin", new Object[0]);
						this.addMessage(data, msg, ErrorLevel.Error);
						continue;
					}
					// Once the org passes, an inner account is also required. Without one the bill
					// is rejected and no later check runs for it.
					DynamicObject innerAccount = claimData.getDynamicObject("inneraccount");
					if (CasHelper.isEmpty(innerAccount)) {
						String msg = ResManager.loadKDString("收款类型为结算中心收款时，关联内部账户信息中账号必填。",
								"RecBillInnerAccountValidator_0", "fi-cas-opplugin", new Object[0]);
						this.addMessage(data, msg, ErrorLevel.Error);
						continue;
					}
				}
			}
			String businessType = claimData.getString("businesstype");
			// The payment branch is chosen when businesstype matches either the name or the value
			// of BusinessTypeEnum.PAY. Any other value, including null, goes to the receipt
			// branch.
			if (Arrays.asList(new String[] { BusinessTypeEnum.PAY.getName(), BusinessTypeEnum.PAY.getValue() }).contains(businessType)) {
				// 付款：校验多付款类型开关、单头付款类型与分录付款类型是否匹配

				boolean multiPaymentType = claimData.getBoolean("multipaymenttype");
				DynamicObjectCollection payEntries = claimData.getDynamicObjectCollection("payentity");

				// Counts distinct payment-type ids across the entries and ignores entries with no
				// type. For example, entries typed A, A, B and one left empty give 2. If no entry
				// has a type the count is 0, and that passes both switch checks below.
				long disTypeNum = payEntries.stream().filter(o -> o.getDynamicObject("e_paymenttype") != null)
						.map(o -> o.getDynamicObject("e_paymenttype").getLong("id")).distinct().count();
		        // The multi-payment-type switch must match the entries. If it is on, exactly one
		        // distinct type is rejected. If it is off, more than one is rejected. Either
		        // failure ends this bill's checks.
		        if (multiPaymentType && disTypeNum == 1L) {
		        	String msg = ResManager.loadKDString("分录中只有一种付款类型，请关闭多付款类型。",
		    				"ClaimBillSubmitValidator_17", "fi-cas-opplugin", new Object[0]);
					this.addMessage(data, msg, ErrorLevel.Error);
					continue;
				}
				if (!multiPaymentType && disTypeNum > 1L) {
					String msg = ResManager.loadKDString("分录中有多种付款类型，请开启多付款类型。",
		    				"ClaimBillSubmitValidator_18", "fi-cas-opplugin", new Object[0]);
					this.addMessage(data, msg, ErrorLevel.Error);
					continue;
				}
				DynamicObject payType = claimData.getDynamicObject("paytype");

				Set<DynamicObject> ePaymentTypes = payEntries.stream().filter(o -> o.getDynamicObject("e_paymenttype") != null)
						.map(o -> o.getDynamicObject("e_paymenttype")).collect(Collectors.toSet());

				// The messages say biztype "110" on the header means combined payment. That header
				// type is rejected when the entries carry a single type. A header type with a
				// different biztype is rejected when they carry several.
				if (EmptyUtil.isNoEmpty(payType) && "110".equals(payType.getString("biztype")) && disTypeNum == 1L) {
					String msg = ResManager.loadKDString("分录只有一种付款类型，但认领信息中单头付款类型的业务类型为综合付款，请检查。",
		    				"ClaimBillSubmitValidator_19", "fi-cas-opplugin", new Object[0]);
					this.addMessage(data, msg, ErrorLevel.Error);
					continue;
				}

				if (EmptyUtil.isNoEmpty(payType) && !"110".equals(payType.getString("biztype")) && disTypeNum > 1L) {
					String msg = ResManager.loadKDString("分录中存在多种付款类型，但认领信息中单头付款类型的业务类型不为综合付款，请检查。",
		    				"ClaimBillSubmitValidator_20", "fi-cas-opplugin", new Object[0]);
					this.addMessage(data, msg, ErrorLevel.Error);
					continue;
				}

		        // The earlier checks leave at most one distinct entry type here. The first element
		        // of the set is compared by id with the header type, and a mismatch ends this
		        // bill's checks. With no header type, or no typed entries, nothing is compared.
		        if (!multiPaymentType || disTypeNum == 1L) {
		        	if (EmptyUtil.isNoEmpty(payType)) {
				        // 只有一种分录付款类型，取第一个与单头付款类型比较
				        Iterator<DynamicObject> iterator = ePaymentTypes.iterator();
				        if (iterator.hasNext()) {
				        	DynamicObject ePaymentType = iterator.next();
				        	if (EmptyUtil.isNoEmpty(ePaymentType)) {
				        		if (ePaymentType.getLong("id") != payType.getLong("id")) {
				        			String msg = ResManager.loadKDString("分录中只有一种付款类型或非多付款类型时，分录的付款类型必须与认领信息中单头付款类型一致，请检查。",
				    	    				"ClaimBillSubmitValidator_21", "fi-cas-opplugin", new Object[0]);
				    				this.addMessage(data, msg, ErrorLevel.Error);
				        			continue;
				        		}
				        	}
				        }
		        	}
		        }
		        // No entry may itself use the "110" biztype. Each offending entry adds its own
		        // message, and the loop does not stop at the first one.
		        for (DynamicObject entry : payEntries) {
		        	DynamicObject ePaymentType = entry.getDynamicObject("e_paymenttype");
		        	if (ePaymentType != null && "110".equals(ePaymentType.getString("biztype"))) {
		        		String msg = ResManager.loadKDString("明细行的付款类型不能是综合付款，请检查并修改。",
		        				"ClaimBillSubmitValidator_22", "fi-cas-opplugin", new Object[0]);
	    				this.addMessage(data, msg, ErrorLevel.Error);
		        	}
		        }
			} else {
				// 收款：校验多收款类型开关、单头收款类型与分录收款类型是否匹配

				boolean multiReceivingType = claimData.getBoolean("multireceivingtype");
				DynamicObjectCollection recEntries = claimData.getDynamicObjectCollection("entryentity");

				// The receipt branch repeats the payment checks using entryentity,
				// e_receivingtype, the multireceivingtype switch and the header recpaytype. The
				// distinct count ignores untyped entries in the same way.
				long disTypeNum = recEntries.stream().filter(o -> o.getDynamicObject("e_receivingtype") != null)
						.map(o -> o.getDynamicObject("e_receivingtype").getLong("id")).distinct().count();
		        if (multiReceivingType && disTypeNum == 1L) {
		        	String msg = ResManager.loadKDString("分录中只有一种收款类型，请关闭多收款类型。",
		    				"ClaimBillSubmitValidator_14", "fi-cas-opplugin", new Object[0]);
					this.addMessage(data, msg, ErrorLevel.Error);
					continue;
				}

				if (!multiReceivingType && disTypeNum > 1L) {
					String msg = ResManager.loadKDString("分录中有多种收款类型，请开启多收款类型。",
							"ClaimBillSubmitValidator_15", "fi-cas-opplugin", new Object[0]);
					this.addMessage(data, msg, ErrorLevel.Error);
					continue;
				}

				DynamicObject recPayType = claimData.getDynamicObject("recpaytype");

				Set<DynamicObject> eReceivingTypes = recEntries.stream().filter(o -> o.getDynamicObject("e_receivingtype") != null)
						.map(o -> o.getDynamicObject("e_receivingtype")).collect(Collectors.toSet());

				if (EmptyUtil.isNoEmpty(recPayType) && "110".equals(recPayType.getString("biztype")) && disTypeNum == 1L) {
					String msg = ResManager.loadKDString("分录只有一种收款类型，但认领信息中单头收款类型的业务类型为综合收款，请检查。",
		    				"ClaimBillSubmitValidator_23", "fi-cas-opplugin", new Object[0]);
					this.addMessage(data, msg, ErrorLevel.Error);
					continue;
				}

				if (EmptyUtil.isNoEmpty(recPayType) && !"110".equals(recPayType.getString("biztype")) && disTypeNum > 1L) {
					String msg = ResManager.loadKDString("分录中存在多种收款类型，但认领信息中单头收款类型的业务类型不为综合收款，请检查。",
		    				"ClaimBillSubmitValidator_24", "fi-cas-opplugin", new Object[0]);
					this.addMessage(data, msg, ErrorLevel.Error);
					continue;
				}

		        // As on the payment side, at most one distinct entry type can reach this point.
		        // Its id must equal the header receipt type's id, or this bill's checks end.
		        if (!multiReceivingType || disTypeNum == 1L) {
		        	if (EmptyUtil.isNoEmpty(recPayType)) {
				        // 只有一种分录收款类型，取第一个与单头收款类型比较
				        Iterator<DynamicObject> iterator = eReceivingTypes.iterator();
				        if (iterator.hasNext()) {
				        	DynamicObject eReceivingType = iterator.next();
				        	if (EmptyUtil.isNoEmpty(eReceivingType)) {
				        		if (eReceivingType.getLong("id") != recPayType.getLong("id")) {
				        			String msg = ResManager.loadKDString("分录中只有一种收款类型或非多收款类型时，分录的收款类型必须与认领信息中单头收款类型一致，请检查。",
				    	    				"ClaimBillSubmitValidator_25", "fi-cas-opplugin", new Object[0]);
				    				this.addMessage(data, msg, ErrorLevel.Error);
				        			continue;
				        		}
				        	}
				        }
		        	}
		        }
		        // Rejects each receipt entry whose own type has biztype "110". Every such row adds
		        // a separate message.
		        for (DynamicObject entry : recEntries) {
		        	DynamicObject eReceivingType = entry.getDynamicObject("e_receivingtype");
		        	if (eReceivingType != null && "110".equals(eReceivingType.getString("biztype"))) {
		        		String msg = ResManager.loadKDString("明细行的收款类型不能是综合收款，请检查并修改。",
		        				"ClaimBillSubmitValidator_26", "fi-cas-opplugin", new Object[0]);
	    				this.addMessage(data, msg, ErrorLevel.Error);
		        	}
		        }


			}

            // 找不到对应的通知单时，提示“认领单已取消通知认领”
			String claimno = claimData.getString("claimno");
			// The notification bill is looked up by billno equal to this claim's claimno. Only the
			// fields read below are loaded.
			QFilter billnoQf = new QFilter("billno", "=", claimno);
			DynamicObject[] bills = BusinessDataServiceHelper.load("cas_claimcenterbill",
					"id,claimstatus,recpaytype,paymenttype,recpayer,unclaimamount,isaddfee,fee,singlestream",
					new QFilter[] { billnoQf });
			// If no notification bill is found, the claim is reported as withdrawn from
			// notification and every amount check is skipped. Otherwise bills[0] is the bill used
			// from here on.
			if (EmptyUtil.isEmpty(bills) || bills.length < 1) {
				String msg = ResManager.loadKDString("认领单已取消通知认领","ClaimBillSaveValidator_0",
	    				"fi-cas-opplugin", new Object[0]);
				this.addMessage(data, msg, ErrorLevel.Error);
				continue;
			}
			BigDecimal payAmount = claimData.getBigDecimal("payamount");
            // 付款类型的认领单
			if (Arrays.asList(new String[] { BusinessTypeEnum.PAY.getName(), BusinessTypeEnum.PAY.getValue() }).contains(claimData.getString("businesstype"))) {
				// sumpay adds up the payable amounts of the entries and sumact adds up their
				// actual paid amounts. Both feed the claimable amount and the over-claim check
				// below.
				BigDecimal sumpay = BigDecimal.ZERO;
				BigDecimal sumact = BigDecimal.ZERO;
				BigDecimal claimNotAmount = BigDecimal.ZERO;

				DynamicObjectCollection payentityCol = claimData.getDynamicObjectCollection("payentity");
				for (DynamicObject payentity : payentityCol) {
					sumpay = sumpay.add(payentity.getBigDecimal("e_payableamt"));
					// The zero actual-amount rule applies only when businesstype is exactly "pay".
					// It adds a message for each zero entry and keeps summing.
					if ("pay".equals(claimData.getString("businesstype")) && BigDecimal.ZERO.compareTo(payentity.getBigDecimal("e_payactamt")) == 0) {
						addMessage(data, ResManager.loadKDString("实付金额应该大于零。","ClaimBillSaveValidator_9",
				    			"fi-cas-opplugin", new Object[0]), ErrorLevel.Error);
					}
					sumact = sumact.add(payentity.getBigDecimal("e_payactamt"));
				}
				BigDecimal claimAmount = claimData.getBigDecimal("claimamount");
                // Claimable amount = payamount - notification fee + sumpay - sumact. Example:
                // payamount 1000, fee 10, sumpay 500, sumact 480 gives 1010. A single-stream
                // notification adds the fee back, giving 1020.
                claimNotAmount = payAmount.subtract(bills[0].getBigDecimal("fee")).add(sumpay).subtract(sumact);
                Boolean singleStream = bills[0].getBoolean("singlestream");
                if (singleStream) {
                	claimNotAmount = claimNotAmount.add(bills[0].getBigDecimal("fee"));
				}
                // The claim amount must have the same sign as the pay amount. Zero on either side
                // passes both checks, and a mismatch only adds a message.
                if (payAmount.compareTo(BigDecimal.ZERO) > 0 && claimAmount.compareTo(BigDecimal.ZERO) < 0) {
                	String msg = ResManager.loadKDString("认领金额的方向必须与付款金额的方向一致。","ClaimBillSaveValidator_7",
			    			"fi-cas-opplugin", new Object[0]);
                	this.addMessage(data, msg, ErrorLevel.Error);
				}
				if (payAmount.compareTo(BigDecimal.ZERO) < 0 && claimAmount.compareTo(BigDecimal.ZERO) > 0) {
					String msg = ResManager.loadKDString("认领金额的方向必须与付款金额的方向一致。","ClaimBillSaveValidator_7",
			    			"fi-cas-opplugin", new Object[0]);
					this.addMessage(data, msg, ErrorLevel.Error);
				}
                // A claim amount larger than the computed claimable amount is rejected. The
                // message shows the unrounded claimable figure.
                if (null != claimAmount && claimAmount.compareTo(claimNotAmount) > 0) {
					String msg = String.format(ResManager.loadKDString("认领金额不等于0，且必须小于等于可认领金额%s",
							"ClaimBillSaveValidator_1", "fi-cas-opplugin", new Object[0]), claimNotAmount);
					this.addMessage(data, msg, ErrorLevel.Error);
				}

                // 系统参数 cs120：是否允许超额认领
                boolean isExcess = SystemParameterHelper.getParameterBoolean(claimData.getDynamicObject("org")
                        .getLong("id"), "cs120");
                // Over-claiming is controlled per org by system parameter cs120. When it is false,
                // the entries' actual paid total must not exceed the notification bill's
                // unclaimamount. When it is true, this cap is skipped.
                if (!isExcess){
                    // 认领单的“实付金额”合计>单据中“未认领金额”，则抛出提示：不允许超额认领，即认领单明细的“实付金额”合计，必须小于等于未认领金额
                    if (sumact.compareTo(bills[0].getBigDecimal("unclaimamount")) > 0) {
                        String msg = ResManager.loadKDString("不允许超额认领，即认领单明细的“实付金额”合计，必须小于等于未认领金额",
                                "ClaimBillSaveValidator_1_1", "fi-cas-opplugin", new Object[0]);
                        this.addMessage(data, msg, ErrorLevel.Error);
                    }
                }
                checkFields(data, claimData);
				
			} else {// 收款类型的认领单
                // isaddfee comes from the notification bill. It decides both the per-row zero-fee
                // rule and which fee goes into the receipt claimable amount.
                Boolean isaddfee = bills[0].getBoolean("isaddfee");
				BigDecimal reamount = claimData.getBigDecimal("reamount");
				DynamicObject recPayType = claimData.getDynamicObject("recpaytype");
				boolean isPartReceivable = false;
				if (recPayType != null) {
					isPartReceivable = recPayType.getBoolean("ispartreceivable");
				}
				DynamicObjectCollection entryentity = claimData.getDynamicObjectCollection("entryentity");
				BigDecimal sumrec = BigDecimal.ZERO;//收款金额
		        BigDecimal sumfee = BigDecimal.ZERO;//手续费
		        BigDecimal sumdis = BigDecimal.ZERO;//折扣金额
		        BigDecimal sumact = BigDecimal.ZERO;//实收金额
				// One-based row number used in the row messages. It goes up after each row's
				// checks, so messages name rows in entry order.
				int i = 1;
				// Filled only in the refund case. It maps each pay-bill number to a bill loaded in
				// a single query, and when a number repeats the first bill is kept.
				Map<String,DynamicObject> billnoToObj = new HashMap<>(2);
				// Refund checks run only for business types "recticket" or "rec" when the header
				// receipt type is marked partly receivable. Only entries whose core bill type is
				// PAYBILL are looked up.
				if(Arrays.asList(new String[]{"recticket", "rec"}).contains(businessType) && isPartReceivable){
					List<String> payBillNoList = entryentity.stream().filter(o->StringUtils.equals(o.getString("e_corebilltype"), ClaimCoreBillTypeEnum.PAYBILL.getValue()))
					.map(o->o.getString("e_corebillno")).collect(Collectors.toList());
					DynamicObject[] paybills = BusinessDataServiceHelper.load("cas_paybill", "id,billno,entry,entry.settleorg,entry.e_localamt,currency", new QFilter[]{new QFilter("billno", "in", payBillNoList)});
					billnoToObj = Arrays.stream(paybills).collect(Collectors.toMap(o->o.getString("billno"), Function.identity(),(a,b)->a));
				}


				for(DynamicObject dynamicObject : entryentity){
					String coreBillType = dynamicObject.getString("e_corebilltype");
					// 收款类型的，才判断
					if(Arrays.asList(new String[]{"recticket", "rec"}).contains(businessType) && isPartReceivable){
						// 如果选择的来源核心单据为付款单，增加提交校验
						if(StringUtils.equals(coreBillType, ClaimCoreBillTypeEnum.PAYBILL.getValue())){
							String payBillNo = dynamicObject.getString("e_corebillno");
							DynamicObject payBill = billnoToObj.get(payBillNo);
							//认领明细实收金额
							BigDecimal actAmt = dynamicObject.getBigDecimal("e_actamt");
							//认领明细结算组织
							DynamicObject settleOrg = dynamicObject.getDynamicObject("e_settleorg");
							long coreBillEntryId = dynamicObject.getLong("e_corebillentryid");
							DynamicObjectCollection entryCol = payBill.getDynamicObjectCollection("entry");
							// 本次认领付款单本位币金额
							BigDecimal localAmt = BigDecimal.ZERO;
							// With a core entry id, the refund limit is the local amount of that
							// one pay-bill entry, or zero if none matches. Without one, it is the
							// sum of the local amounts of the pay-bill entries whose settleorg
							// matches this row's settlement org.
							if(coreBillEntryId != 0L){
								localAmt = entryCol.stream().filter(o->coreBillEntryId == o.getLong("id"))
										.map(o->o.getBigDecimal("e_localamt")).findFirst().orElse(BigDecimal.ZERO);
							}else{
								localAmt = entryCol.stream().filter(o->o.getDynamicObject("settleorg") != null ?
										o.getDynamicObject("settleorg").getPkValue().equals(settleOrg.getPkValue()): false)
										.map(o->o.getBigDecimal("e_localamt")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
							}
							DynamicObject payBillCurrency = payBill.getDynamicObject("currency");
							DynamicObject claimBillCurrency = claimData.getDynamicObject("currency");
							// The limit applies only when the pay bill and the claim both have a
							// currency and the currencies are the same. Otherwise the row's actual
							// amount is not capped.
							if(payBillCurrency!=null && claimBillCurrency!=null && payBillCurrency.getPkValue().equals(claimBillCurrency.getPkValue())){
								if(actAmt.compareTo(localAmt) > 0){
									String msg = String.format(ResManager.loadKDString("第%s行：退款的场景，实收金额必须小于等于付款单的“实付金额”，请检查是否选错付款单。",
											"ClaimBillSaveValidator_14",
											"fi-cas-opplugin", new Object[0]),i);
									this.addMessage(data, msg, ErrorLevel.Error);
								}
							}
						}
					}

					// 非变更、非申诉认领，且通知单已补充手续费时，每笔分录手续费值应该为0
					if(!StringUtils.equals(ClaimTypeEnum.CHANGE.getValue(), claimData.getString("claimtype"))
							&& !StringUtils.equals(ClaimTypeEnum.APPEAL.getValue(), claimData.getString("claimtype"))
							&&isaddfee && dynamicObject.getBigDecimal("e_fee").compareTo(BigDecimal.ZERO) != 0) {
						String msg = String.format(ResManager.loadKDString("通知单已补充手续费，第%s行手续费金额必须为0，请删除此认领单重新认领",
								"ClaimBillSaveValidator_3", "fi-cas-opplugin", new Object[0]),i);
						this.addMessage(data, msg, ErrorLevel.Error);
					}
					i++;
					sumrec = sumrec.add(dynamicObject.getBigDecimal("e_receivableamt"));//收款金额
					sumfee = sumfee.add(dynamicObject.getBigDecimal("e_fee"));//手续费
					sumdis = sumdis.add(dynamicObject.getBigDecimal("e_discountamt"));//折扣金额
					sumact = sumact.add(dynamicObject.getBigDecimal("e_actamt"));//实收金额
				}
				// 可认领金额 = 收款金额 + 现金折扣合计 + 手续费
				reamount = reamount.add(sumdis);
		        if (isaddfee) {
					reamount = reamount.add(bills[0].getBigDecimal("fee"));
				} else {
					reamount = reamount.add(sumfee);
				}
				// The receivable total must be above zero and no more than the claimable amount.
				// The message rounds the limit half-up to the currency's amtprecision.
				if (sumrec.compareTo(BigDecimal.ZERO) <= 0 || sumrec.compareTo(reamount) > 0) {
					String msg = String.format(ResManager.loadKDString("认领金额必须大于0，且必须小于等于可认领金额%s（收款金额+补充手续费金额+现金折扣合计）","ClaimBillSaveValidator_1_2",
			    			"fi-cas-opplugin", new Object[0]), reamount.setScale(claimData.getDynamicObject("currency").getInt("amtprecision"), BigDecimal.ROUND_HALF_UP));
					this.addMessage(data, msg, ErrorLevel.Error);
				}

				// For change claims, the source claim is loaded by sourceclaimid and its entries'
				// actual amounts are summed. compareTo is used, so 100.0 and 100.00 count as
				// equal. If the source claim is not found, no comparison is made.
				if(StringUtils.equals(ClaimTypeEnum.CHANGE.getValue(), claimData.getString("claimtype"))){
					Long sourceclaimid = claimData.getLong("sourceclaimid");
					DynamicObject[] sourceclaims = BusinessDataServiceHelper.load("cas_claimbill",
							"entryentity.e_actamt",
							new QFilter[] { new QFilter("id", "=", sourceclaimid) });

					if (EmptyUtil.isNoEmpty(sourceclaims)) {
						DynamicObject sourceclaim = sourceclaims[0];
						DynamicObjectCollection entrys = sourceclaim.getDynamicObjectCollection("entryentity");
						BigDecimal oldsumact = entrys.stream().map(dy -> dy.getBigDecimal("e_actamt")).reduce(BigDecimal::add)
								.orElse(BigDecimal.ZERO);
						// 变更认领不能变更实收总金额
						if (sumact.compareTo(oldsumact) != 0) {
							String msg = String.format(ResManager.loadKDString("不能变更实收总金额，原实收总金额为%s",
									"ClaimBillSaveValidator_4", "fi-cas-opplugin", new Object[0]),
									oldsumact.setScale(
											claimData.getDynamicObject("currency").getInt("amtprecision"),
											BigDecimal.ROUND_HALF_UP));
							this.addMessage(data, msg, ErrorLevel.Error);
						}
					}
				}

				// RecClaimHelper returns a message string, and any non-empty result is added as an
				// error.
				String valuedateInfo = RecClaimHelper.validateAmount(claimData);
				if(EmptyUtil.isNoEmpty(valuedateInfo)){
					this.addMessage(data, valuedateInfo, ErrorLevel.Error);
				}

                checkFields(data, claimData);

				RecBillOverAmountHelper.getWriteBackVad(claimData, WriteBackOperateEnum.SUBMITVALIDATE, true);


			}
        }
	}

	/**
	 * Checks the header fields that must be filled in. Each empty field adds its own error, so
	 * several can appear together.
	 */
	private void checkFields(ExtendedDataEntity data, DynamicObject claimData) {
        // 付款：付款类型、收款人类型必填，收款人类型不为“其他”时收款人必填
        // 收款：收款类型必填，付款人类型不为“其他”时付款人必填
		String businessType = claimData.getString("businesstype");
        if (Arrays.asList(new String[] { BusinessTypeEnum.PAY.getName(), BusinessTypeEnum.PAY.getValue() }).contains(businessType)) {
            DynamicObject payType = claimData.getDynamicObject("paytype");
            message(data, payType, ResManager.loadKDString("付款类型不能为空", "ClaimBillSubmitValidator_10",
                    "fi-cas-opplugin", new Object[0]));

            String receiveType = claimData.getString("payeetype");
            message(data, receiveType,
                    ResManager.loadKDString("收款人类型不能为空", "ClaimBillSubmitValidator_11", "fi-cas-opplugin", new Object[0]));

            // The payee is required unless payeetype is exactly "other", so a missing payee type
            // also makes the payee required.
            if (!"other".equals(receiveType)) {
                String recPayee = claimData.getString("recpayee");
                message(data, recPayee,
                        ResManager.loadKDString("收款人不能为空", "ClaimBillSubmitValidator_12", "fi-cas-opplugin", new Object[0]));
            }
        } else {
            DynamicObject receiveType = claimData.getDynamicObject("recpaytype");
            message(data, receiveType,
                    ResManager.loadKDString("收款类型不能为空", "ClaimBillSubmitValidator_13", "fi-cas-opplugin", new Object[0]));

            String paymentType = claimData.getString("paymenttype");
            // The payer is required unless paymenttype is "other", and a null payment type counts
            // as not "other".
            if (!"other".equals(paymentType)) {
                String recPayee = claimData.getString("recpayer");
                message(data, recPayee,
                        ResManager.loadKDString("付款人不能为空", "ClaimBillSaveValidator_15", "fi-cas-opplugin", new Object[0]));
            }
        }

	}

	/**
	 * Adds the given error only when EmptyUtil judges the value empty. The same helper is used for
	 * both object and string fields.
	 */
	private void message(ExtendedDataEntity data, Object value, String message) {
		if (EmptyUtil.isEmpty(value)) {
			this.addMessage(data, message, ErrorLevel.Error);
		}
	}

}
