/*
 * Sends every selected payment bill back for change in one operation, handling each bill
 * separately so that one failure does not stop the rest. All ids are locked in one batch request.
 * Each locked bill is reloaded from the database, stamped with reason, user and date, and has its
 * submit or audit undone. It is then saved in charge-back status, written back to its source and
 * has its receipt and payment way synced. Bills that are locked elsewhere or that throw are
 * recorded in the errorInfo and failIds fields. onReturnOperation adds the collected errors to the
 * operation result. afterExecuteOperationTransaction skips the failed ids when it runs the arrival
 * write-back for pay-apply and lc_arrival sources.
 */
package kd.fi.cas.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.cas.business.helper.PayBillHepler;
import kd.fi.cas.business.helper.ReceredWayHelper;
import kd.fi.cas.business.service.WriteBackServiceImpl;
import kd.fi.cas.business.writeback.PaymentDisposeConsumer;
import kd.fi.cas.business.writeback.WriteBackTaskHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.MutexServiceHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.validator.PaymentChargeBackValidator;

/**
 * @Desc： 付款结算详情打回改单(支持多选)
 */
public class PaymentChargeBackWriteV2Op extends AbstractOperationServicePlugIn {
	private static final Log logger = LogFactory.getLog( PaymentChargeBackWriteV2Op.class );
	/**
	 * Mutex operation key shared by the batch request and the release in the finally block.
	 */
	private String operate="op_chargebackwrite";
	/**
	 * Filled during beginOperationTransaction and copied into the operation result in
	 * onReturnOperation.
	 */
	private List<OperateErrorInfo> errorInfo = new ArrayList<>( 5 );
	/**
	 * Primary keys of bills that failed to lock or to process; afterExecuteOperationTransaction
	 * skips them.
	 */
	private Set<Object> failIds = new HashSet<>();

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// These properties are loaded onto the operation's data entities;
		// afterExecuteOperationTransaction reads sourcebilltype from them.
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add( "sourcebillid" );
		fieldKeys.add( "sourcebilltype" );
		fieldKeys.add( "org" );
		fieldKeys.add( "billstatus" );
		fieldKeys.add( "entrustorg" );
		fieldKeys.add( "settletype" );
		// Joins to the nested path "settletype.settlementtype".
		fieldKeys.add(String.join(".","settletype","settlementtype"));
		fieldKeys.add( "settletnumber" );
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators( e );
		e.getValidators().add( new PaymentChargeBackValidator() );
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction( e );
		// Defaults to empty; an empty reason may later be replaced by the bank return message in
		// chargeBackWrite.
		String reason = this.getOption().getVariableValue("reason", "");
        //获取付款单Ids
		DynamicObject[] dataEntities = e.getDataEntities();
		// String ids feed the mutex request, and raw primary keys feed the database load.
		List<String> paymentBillIdStrList = Arrays.stream(dataEntities).map(i -> String.valueOf(i.getPkValue())).collect(Collectors.toList());
		List<Object> paymentBillIdList = Arrays.stream(dataEntities).map(i -> i.getPkValue()).collect(Collectors.toList());
		// The first row's entity name is used to load and lock the whole batch.
		String entityName = dataEntities[0].getDynamicObjectType().getName();
		// Reloads every selected bill with all fields of the entity type, rather than only the
		// prepared properties; these copies are the ones changed and saved.
		DynamicObject[] dbData = BusinessDataServiceHelper.load(paymentBillIdList.toArray(), MetadataServiceHelper.getDataEntityType(entityName));
		// Indexes the reloaded bills by primary key; if a key repeats, the first bill is kept.
		Map<Object, DynamicObject> dbDataMap = Arrays.stream(dbData).collect(Collectors.toMap(i -> i.getPkValue(), Function.identity(), (k1, k2) -> k1));
		List<String> requestIds = new ArrayList<>( dataEntities.length );
		// 申请互斥锁
		Map<String, Boolean> request = MutexServiceHelper.batchRequest(paymentBillIdStrList, entityName, operate);
		try {
			// Keeps only the ids whose lock was granted; these are also the only ones released
			// later.
			for (Map.Entry<String, Boolean> entry : request.entrySet()) {
				String key = entry.getKey();
				if (entry.getValue()) {
					requestIds.add(key);
				}
			}
			for (DynamicObject dataEntity : dataEntities) {
				Object pkValue = dataEntity.getPkValue();
				// Lock keys are strings, so the primary key is compared through toString; for
				// example, a key of 1001 matches "1001".
				if (requestIds.contains(pkValue.toString())) {
					// The per-bill try lets the remaining bills continue after one throws; the
					// failure is logged and recorded against that bill.
					try {
						chargeBackWrite(dbDataMap.get(dataEntity.getPkValue()), reason);
					} catch ( Exception currE ) {
						logger.error("退单异常", currE);
						OperateErrorInfo operateErrorInfo = new OperateErrorInfo("", ErrorLevel.Error, dataEntity.getPkValue(), dataEntity.getDynamicObjectType().getName());
						// The message is the bill number, a colon and the exception's localized
						// message.
						operateErrorInfo.setMessage(dataEntity.get("billno") + ":" + currE.getLocalizedMessage());
						errorInfo.add(operateErrorInfo);
						failIds.add(dataEntity.getPkValue());
					}
				} else {
					// A bill locked by another operation is left unchanged and reported with a
					// localized busy message.
					OperateErrorInfo operateErrorInfo = new OperateErrorInfo("", ErrorLevel.Error, pkValue, dataEntity.getDynamicObjectType().getName());
					operateErrorInfo.setMessage(dataEntity.get("billno") + ":" + ResManager.loadKDString("单据正在被其他用户操作，请稍后再试", "PaymentChargeBackWriteV2Op_0", "fi-cas-opplugin"));
					errorInfo.add(operateErrorInfo);
					failIds.add(pkValue);
				}
			}
		} catch (Exception e1){
			// Only failures outside the per-bill handling, such as reading the lock map, abort the
			// whole operation.
			throw new KDBizException(e1.getMessage());
		} finally {
			// Runs whether processing succeeded or not, freeing exactly the acquired locks.
			MutexServiceHelper.batchRelease( requestIds, entityName, operate );
		}
	}

	@Override
	public void onReturnOperation(ReturnOperationArgs e) {
		for (OperateErrorInfo operateErrorInfo : errorInfo) {
			e.getOperationResult().addErrorInfo(operateErrorInfo);
		}
	}

	/**
	 * 交易处理完成之后
	 * 
	 * @param e 操作参数
	 */
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction( e );
		// Runs after the transaction, over the operation's data entities, not the reloaded copies.
		for ( DynamicObject info : e.getDataEntities() ) {
			if ( failIds.contains( info.getPkValue() ) ) {
				continue;
			}
			// Pay-apply and lc_arrival sources get the arrival write-back with CHARGEBACK only
			// once the charge-back has been saved.
			if ( "cas_payapplybill".equals( info.getString( "sourcebilltype" ) ) ||
					"lc_arrival".equals(info.getString("sourcebilltype"))) {
				PayBillHepler.payApplyBillWriteBackArrival(info, WriteBackOperateEnum.CHARGEBACK, PaymentDisposeConsumer.class);
			}
		}
	}

	private void chargeBackWrite(DynamicObject paymentBillData, String reason){
		// 未填写原因且已提交银行时，取银行返回信息作为原因
		reason = StringUtils.isEmpty(reason) && paymentBillData.getBoolean("iscommitbe") ? paymentBillData.getString("bankreturnmsg") : reason;
		paymentBillData.set("reason", reason);
		paymentBillData.set("backuser", Long.valueOf(RequestContext.get().getUserId()));
		paymentBillData.set("backdate", new Date());
        String billStatus = paymentBillData.getString( "billstatus" );
        OperateOption create = OperateOption.create();
        create.setVariableValue( "ishasright", "true" );
        // Undoes a submit or an audit first, passing ishasright as "true"; bills in any other
        // status go straight to the status change.
        if ( BillStatusEnum.SUBMIT.getValue().equals( billStatus ) ) {
			OperateServiceHelper.execOperate( "unsubmit", paymentBillData.getDataEntityType().getName(), new DynamicObject[] { paymentBillData }, create );
		} else if ( BillStatusEnum.AUDIT.getValue().equals( billStatus ) ) {
			OperateServiceHelper.execOperate( "unaudit", paymentBillData.getDataEntityType().getName(), new DynamicObject[] { paymentBillData }, create );
		}

        // Set after the undo step so that CHARGEBANK is the status that chargebacksave persists.
        paymentBillData.set( "billstatus", BillStatusEnum.CHARGEBANK.getValue() );
        OperateServiceHelper.execOperate( "chargebacksave", paymentBillData.getDataEntityType().getName(), new DynamicObject[] { paymentBillData }, create );
        // Write-back follows the save, and the receipt and payment way sync comes last.
        doDelOp(paymentBillData);

		//同步收付方式
		ReceredWayHelper.setReceredWayByBiz(paymentBillData);
    }
    
    /**
     * 实时处理
     */
    private void doDelOp(DynamicObject info) {
    	//收付实时处理
		if ( "cas_paybill".equals( info.getDataEntityType().getName() ) ) {
			String sourceBillType = info.getString( "sourcebilltype" );
			if ( !CasHelper.isEmpty( sourceBillType ) ) {
				//付款排程退回参数

				OperateOption option = this.getOption();
				// Stays empty unless the option variable isPayScheBack is exactly "true". In that
				// case the three payment-schedule values are copied from the option.
				Map<String, Object> paramMap = new HashMap<>(4);
				if (option != null && option.containsVariable("isPayScheBack") && "true".equals(option.getVariableValue("isPayScheBack"))) {
					paramMap.put("isPayScheBack",option.getVariableValue("isPayScheBack"));
					paramMap.put("payScheOPType",option.getVariableValue("payScheOPType"));
					paramMap.put("payScheRelease",option.getVariableValue("payScheRelease"));
				}
                // These three source types get a realtime CHARGEBACK task carrying the schedule
                // parameters. Every other source type goes through a batch write that does not
                // receive paramMap.
                if ( "cas_payapplybill".equals( sourceBillType ) || "cas_transferapply".equals(sourceBillType) || "fr_glreim_paybill".equals(sourceBillType)) {
                    WriteBackTaskHelper.addRealtimeTask( info, info.getString( "sourcebilltype" ),
                            WriteBackOperateEnum.CHARGEBACK, PaymentDisposeConsumer.class,paramMap );
                } else {
                    List<DynamicObject> bills = new ArrayList<>( 10 );
                    bills.add( info );
                    WriteBackServiceImpl.getInstance().batchWrite(bills, WriteBackOperateEnum.CHARGEBACK, PaymentDisposeConsumer.class);
                }

				// Draft trade sources also go through the batch write above; in addition, their
				// draw is cancelled for the source bill id.
				if("cdm_drafttradebill".equals(sourceBillType)) {
					Set<Long> draftTradeBillIdSet = new HashSet<>();
					Long draftTradeBillId = info.getLong("sourcebillid");
					draftTradeBillIdSet.add(draftTradeBillId);
					//根据 dealbypsd 参数取消票据处理
					String dealbypsd = this.getOption().getVariableValue("dealbypsd", "");
					// Only the exact value "y" passes true to callCancleDraw; a missing or other
					// value passes false.
					if (null != dealbypsd && "y".equals(dealbypsd)) {
						PayBillHepler.callCancleDraw(draftTradeBillIdSet, true);
					} else {
						PayBillHepler.callCancleDraw(draftTradeBillIdSet, false);
					}
				}
			}
		}
    }

}
