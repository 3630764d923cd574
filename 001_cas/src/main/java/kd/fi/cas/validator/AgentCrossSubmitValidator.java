/*
 * Checks cross-border payment bills before submit, adding error messages to the bill rather than
 * throwing, so one bill can collect several messages and the remaining bills are still checked.
 * Bills not marked iscrosspay, or with no transaction type, are skipped. For the rest, the
 * transaction type drives four checks: the payment currency must be one it allows, payer and payee
 * currencies must match unless it allows cross-currency, same-bank limits apply to payer and payee
 * bank codes, and each row's payee country must fit its country rules. isWrongTradeType and
 * isContain do the prefix and primary-key comparisons.
 */
package kd.fi.cas.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.StringUtils;

public class AgentCrossSubmitValidator extends AbstractValidator {

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.dataEntities;
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject info = data.getDataEntity();
            if (!info.getBoolean("iscrosspay")) {
                 // 未勾选跨境支付，不处理
                 continue;
            }
            DynamicObject crossTranType = info.getDynamicObject("crosstrantype");// 交易类型
            if (null != crossTranType) {
            	// 检查付款币别（单币别为基本币别；双币别为付款币别）
            	DynamicObject currency = info.getDynamicObject("currency");
            	DynamicObject dpcurrency = info.getDynamicObject("dpcurrency");
    			Boolean isdiffcur = info.getBoolean("isdiffcur");
                DynamicObject payCurrency = currency;
                if (isdiffcur) {
     				payCurrency = dpcurrency;
                }
            	DynamicObjectCollection crossCurr = crossTranType.getDynamicObjectCollection("currency");
            	// A null or empty currency list on the transaction type means no restriction;
            	// otherwise the chosen payment currency must match one element by primary key.
            	if(crossCurr != null && crossCurr.size() > 0 && !isContain(crossCurr, payCurrency)) {
            		this.addErrorMessage(data, ResManager.loadKDString("所选交易类型不支持付款币别业务，请重新选择交易类型", "AgentCrossSubmitValidator_0", "fi-cas-opplugin", new Object[0]));
            	}
            	// 检查收付款币别是否一致，业务规则：不勾选跨境币别，收付款币别须一致；
            	if(!crossTranType.getBoolean("iscrosscurrency") && (null == dpcurrency || null == currency || !dpcurrency.getPkValue().equals(currency.getPkValue()))) {
            		// Reached when either currency is missing or their primary keys differ, so a
            		// bill with both currencies equal passes even without iscrosscurrency.
            		this.addErrorMessage(data, ResManager.loadKDString("所选交易类型不支持跨币别交易，而收款账户的币别不等于付款币别，请重新选择交易类型", "AgentCrossSubmitValidator_1", "fi-cas-opplugin", new Object[0]));
            	}
            	// 检查同行交易等限定
				if (crossTranType.getBoolean("islimitsamebank")) {
					DynamicObject payerbank = info.getDynamicObject("payerbank");
					String paysc = payerbank.getString("swift_code");
					String payun = payerbank.getString("union_number");
					// The same-bank rule only runs when the payer bank has a SWIFT code of at
					// least 4 characters or a union number of at least 3; otherwise no row is
					// compared.
					if ((StringUtils.hasLength(paysc) && paysc.length() >= 4) || (StringUtils.hasLength(payun) && payun.length() >= 3)) {
						DynamicObjectCollection entry = info.getDynamicObjectCollection("entry");
						if (entry != null) {
							for (DynamicObject row : entry) {
								String recsc = row.getString("recswiftcode");
								String recun = row.getString("payeebanknumber");
								boolean isWrongTradeType = isWrongTradeType(paysc, recsc, payun, recun);
								if (isWrongTradeType) {
									// One message is added per offending row, so a bill with three
									// rows at other banks gets this message three times.
									this.addErrorMessage(data, ResManager.loadKDString("所选交易类型限定同行交易，请重新选择交易类型", "AgentCrossSubmitValidator_4", "fi-cas-opplugin", new Object[0]));
								}
							}
						}
					}
				}
				// 校验收款所属国家地区
                DynamicObjectCollection entry = info.getDynamicObjectCollection("entry");
                if (entry != null) {
                    // iscountry chooses between a list of allowed payee countries and requiring
                    // each payee country to equal the payer country.
                    if (crossTranType.getBoolean("iscountry")) {
                		// 多个国家
                		DynamicObjectCollection crossCountry = crossTranType.getDynamicObjectCollection("country");
                        // A null or empty country list on the type puts no limit on payee
                        // countries.
                        if(crossCountry != null && crossCountry.size() > 0) {
                        	// 收款方所属国家必须包含在交易类型中
                        	for (DynamicObject row : entry) {
                        		DynamicObject recCountry = row.getDynamicObject("reccountry");
                            	// Rows without a payee country are skipped here and in the
                            	// single-country branch below.
                            	if (recCountry != null) {
                    				if (!isContain(crossCountry, recCountry)) {
                						this.addErrorMessage(data, String.format(ResManager.loadKDString("所选交易类型支持的国家地区不包括[%s]", "AgentCrossSubmitValidator_2", "fi-cas-opplugin", new Object[0]), recCountry.getString("name")));
                					}
                				}
							}
                        }
                	}else {
                		// 单个国家：收款方所属国家须与付款方所属国家相同
                		DynamicObject payCountry = info.getDynamicObject("paycountry");
                		if(null != payCountry) {
                			for (DynamicObject row : entry) {
                    			DynamicObject recCountry = row.getDynamicObject("reccountry");
                            	if (null != recCountry && !payCountry.getPkValue().equals((recCountry.getPkValue()))) {
                            		this.addErrorMessage(data, ResManager.loadKDString("所选交易类型仅支持收付款方国家或地区相同的交易，请重新选择交易类型", "AgentCrossSubmitValidator_3", "fi-cas-opplugin", new Object[0]));
                    			}
                			}
                		}
                	}
                }
            }

        }
		
	}

	// 判断是否非同行（SWIFT前4位或联行号前3位不一致）
	private boolean isWrongTradeType(String paysc, String recsc, String payun, String recun) {
		// Returns true when either identifier pair differs in its prefix: the first 4 characters
		// of the SWIFT codes, or the first 3 of the union numbers. A pair where either side is
		// missing or too short is not compared. Example: payer SWIFT "ABCDXXXX" and payee SWIFT
		// "ABCEYYYY" differ at the fourth character, so the result is true even if the union
		// numbers agree.
		boolean islimit = false;
        if ((StringUtils.hasLength(paysc) && StringUtils.hasLength(recsc) && paysc.length() >= 4 && recsc.length() >= 4 && !paysc.substring(0, 4).equals(recsc.substring(0, 4)))
        	|| (StringUtils.hasLength(payun) && StringUtils.hasLength(recun) && payun.length() >= 3 && recun.length() >= 3 && !payun.substring(0, 3).equals(recun.substring(0, 3)))) {
            islimit = true;
        }
		return islimit;
	}
	
	/**
	 * Matches obj's primary key against the fbasedataid reference held by each element of a
	 * multi-select collection, so an empty collection returns false; obj must be non-null.
	 */
	private boolean isContain(DynamicObjectCollection objs, DynamicObject obj) {
    	for (DynamicObject info : objs) {
	    	if (obj.getPkValue().equals(info.getDynamicObject("fbasedataid").getPkValue())) {
	    		return true;
	    	}
	    }
		return false;
	}
}
