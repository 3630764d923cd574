/*
 * Sends one payment or agent-payment bill back for change. The bill id, reason and entity name
 * come from operation option variables, not from the operation's data entities. The bill is locked
 * under the operate key, reloaded and stamped with the reason, back user and back date. Its submit
 * or audit is then undone and it is saved in charge-back status through "chargebacksave", after
 * which its source bill is written back according to the source bill type. The loaded bill is kept
 * in a field so that, once the transaction ends, agent-pay bills can run "synctrigger"; the lock
 * is released whatever the outcome.
 */
package kd.fi.cas.opplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.cas.business.service.WriteBackServiceImpl;
import kd.fi.cas.business.writeback.AgentWriteBackConsumer;
import kd.fi.cas.business.writeback.PaymentDisposeConsumer;
import kd.fi.cas.business.writeback.WriteBackTaskHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.MutexServiceHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.validator.AgentPaymentChargeBackValidator;

/**
 * @Desc： 付款结算详情打回改单
 */
public class PaymentChargeBackWriteOp extends AbstractOperationServicePlugIn {
	/**
	 * Mutex operation key passed to both batchRequest and batchRelease; the two calls must use the
	 * same value or the acquired lock is not freed.
	 */
	private String operate="op_chargebackwrite";
	/**
	 * Set in sourceBillSave inside the transaction and read in afterExecuteOperationTransaction;
	 * stays null when billid was empty, so no sync runs.
	 */
	private DynamicObject backPayMent;

	/*
		添加校验器
	 */
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		// 增加代发单退单时的校验
		e.getValidators().add(new AgentPaymentChargeBackValidator());
	}

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> fieldKeys = e.getFieldKeys();
		// Adds sourcebilltype to the properties loaded onto the operation's data entities.
		fieldKeys.add( "sourcebilltype" );
		
	}
	
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction( e );
		// All three values must be set as option variables by the caller; none is read from the
		// selected rows.
		String billid = getOption().getVariableValue( "billid" );
		String reason = getOption().getVariableValue( "reason" );
		String entityName = getOption().getVariableValue( "entityname" );
		List<String> requestIds = new ArrayList<>();
		// Locks a single id; the returned map is keyed by id, with true where the lock was
		// granted.
		Map<String, Boolean> request = MutexServiceHelper.batchRequest( Collections.singletonList( billid ), entityName, operate );
		// 记录已取得的互斥锁，供结束时释放
		if ( request != null ) {
			for (Map.Entry<String, Boolean> entry : request.entrySet()) {
				if (Boolean.TRUE.equals(entry.getValue())) {
					requestIds.add(entry.getKey());
				}
			}
		}
		// An empty billid locks nothing and is not an error, since chargeBackWrite then returns at
		// once. A given billid whose lock was refused aborts the operation before any change.
		if ( !CasHelper.isEmpty( billid ) && requestIds.isEmpty() ) {
			throw new KDBizException( ResManager.loadKDString("单据正在被其他操作处理，请稍后再试。", "PaymentChargeBackWriteOp_0", "fi-cas-opplugin") );
		}
		try{
			chargeBackWrite(billid,reason,entityName );
		} catch (Exception e1){
			// Any failure is rethrown as a KDBizException carrying only the message, so the
			// operation fails as a whole.
			throw new KDBizException(e1.getMessage());
		} finally {
			// Releases only the ids actually acquired, on success and on failure alike.
			MutexServiceHelper.batchRelease( requestIds, entityName, operate );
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
		// Only agent-pay bills are synced, and only after the transaction, using the object loaded
		// in sourceBillSave.
		if(backPayMent != null && "cas_agentpaybill".equals(this.backPayMent.getDataEntityType().getName())){
			OperateServiceHelper.execOperate("synctrigger", this.backPayMent .getDataEntityType().getName(), new DynamicObject[]{backPayMent}, OperateOption.create());
		}
	}
	
	public void chargeBackWrite(String billid, String reason,String entityName){
		// Guard matching the lock step, which acquires nothing for an empty id.
		if ( CasHelper.isEmpty( billid ) ){
			return;
		}
        // Loads the bill and records reason, back user and date on it before any status change.
        DynamicObject billMent = sourceBillSave( billid, entityName, reason );
        String billStatus = billMent.getString( "billstatus" );
        OperateOption create = OperateOption.create();
        create.setVariableValue( "ishasright", "true" );
        // A submitted bill is unsubmitted and an audited bill is unaudited; a bill in any other
        // status goes straight to the status change. Each sub-operation runs with ishasright set
        // to "true".
        if ( BillStatusEnum.SUBMIT.getValue().equals( billStatus ) ) {
			OperateServiceHelper.execOperate( "unsubmit", billMent.getDataEntityType().getName(), new DynamicObject[] { billMent }, create );
		} else if ( BillStatusEnum.AUDIT.getValue().equals( billStatus ) ) {
			OperateServiceHelper.execOperate( "unaudit", billMent.getDataEntityType().getName(), new DynamicObject[] { billMent }, create );
		}
        // For agent-pay bills, every entry's e_issuccess is reset to false before saving.
        if ( "cas_agentpaybill".equals(entityName)){
        	DynamicObjectCollection entrys = billMent.getDynamicObjectCollection( "entry" );
			for (DynamicObject entry : entrys){
				entry.set( "e_issuccess", false );
			}
		}
        // Set after the unsubmit or unaudit so that CHARGEBANK is the status that chargebacksave
        // persists.
        billMent.set( "billstatus", BillStatusEnum.CHARGEBANK.getValue() );
        OperateServiceHelper.execOperate( "chargebacksave", billMent.getDataEntityType().getName(), new DynamicObject[] { billMent }, create );
        // Source write-back runs last, on the saved bill.
        doDelOp(billMent);
    }
    
    private void doDelOp(DynamicObject info){
    	//收付实时处理
		if( "cas_paybill".equals(info.getDataEntityType().getName())) {
			String sourceBillType = info.getString("sourcebilltype");
			if (!CasHelper.isEmpty( sourceBillType )) {
				if ( sourceBillType.equals("ap_finapbill")) {
					DispatchServiceHelper.invokeBizService( "fi","ap", "apDisposer", "dispose4Delete",new Object[] {info});
				} else if ( "ar_finarbill".equals( sourceBillType )) {
                    WriteBackTaskHelper.addRealtimeTask( info, info.getString( "sourcebilltype" ),
                            WriteBackOperateEnum.DELETE, PaymentDisposeConsumer.class );
                } else if ( "cas_payapplybill".equals( sourceBillType ) ) {
					WriteBackTaskHelper.addRealtimeTask( info, info.getString( "sourcebilltype" ),
							WriteBackOperateEnum.CHARGEBACK, PaymentDisposeConsumer.class );
				} else {
					List<DynamicObject> bills = new ArrayList<>( 10 );
					bills.add( info );
					WriteBackServiceImpl.getInstance().batchWrite(bills, WriteBackOperateEnum.CHARGEBACK, PaymentDisposeConsumer.class);
				}
			}
		} else if( "cas_agentpaybill".equals(info.getDataEntityType().getName())) {
			//代发单
			String sourceBillType = info.getString( "sourcebilltype" );
			// Agent-pay bills with any non-empty source type are written back through
			// AgentWriteBackConsumer.
			if ( !CasHelper.isEmpty( sourceBillType ) ) {
				List<DynamicObject> bills = new ArrayList<>( 10 );
				bills.add( info );
				WriteBackServiceImpl.getInstance().batchWrite(bills, WriteBackOperateEnum.CHARGEBACK, AgentWriteBackConsumer.class);
			}
		}
    }

    /**
     * 
     * desc： 加载单据并记录退单原因、退单人和退单日期
     */
    public DynamicObject sourceBillSave(String billid, String entityName, String reason) {
        DynamicObject sourceBill = BusinessDataServiceHelper.loadSingle(billid, entityName);
        sourceBill.set("reason", reason);
        // The back user is stored as a Long built from the current request context's user id.
        sourceBill.set("backuser", Long.valueOf(RequestContext.get().getUserId()));
        sourceBill.set("backdate", new Date());
        //记录当前单据，供操作完成后同步使用
        backPayMent=sourceBill;
        return sourceBill;
    }
}
