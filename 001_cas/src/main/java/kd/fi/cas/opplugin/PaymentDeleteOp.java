/*
 * Deletes payment bills. The delete service is obtained from PaymentBillFactory, and this plugin
 * adds source-bill handling before and after the transaction. Inside the transaction, bills from
 * the claim center are written back and their claim accounting is cancelled. Bills from pay-apply
 * sources get an arrival write-back with DELETE, and all other bills get a batch DELETE
 * write-back. After the transaction, part-payment hot-account bills produce CANCELPAY tasks on
 * their source pay-apply bills, and ap_payapply-sourced bills are passed to an AP service;
 * failures at that stage are only logged. The validators add a transaction-lock check and a
 * write-back check on whether deletion is allowed.
 */
package kd.fi.cas.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.cas.business.helper.PayBillHepler;
import kd.fi.cas.business.helper.RecClaimBillHelper;
import kd.fi.cas.business.opservice.IOpService;
import kd.fi.cas.business.opservice.factory.PaymentBillFactory;
import kd.fi.cas.business.service.WriteBackServiceImpl;
import kd.fi.cas.business.writeback.PaymentDisposeConsumer;
import kd.fi.cas.business.writeback.WriteBackTaskHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.enums.HotAccountEnum;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.validator.PayBillWriteValidator;
import kd.fi.cas.validator.common.TxLockValidator;

/**
 * @desc 付款单删除插件
 */
public class PaymentDeleteOp extends CommonOpServicePlugIn {
	private static Log logger = LogFactory.getLog(PaymentDeleteOp.class);


	@Override
	protected IOpService registerService() {
		// Supplies the delete service object from the payment bill factory.
		return PaymentBillFactory.getDeleteService();
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction( e );
		// Errors after the transaction are logged and not rethrown, so the deletion stands even if
		// a follow-up step fails.
		try {
			DynamicObject[] payBills = e.getDataEntities();

			// 筛选热账户的部分付款单，取源单id
			Long[] sourceIds = Arrays.stream( payBills ).parallel()
					.filter( bill -> Objects.nonNull( bill.getDynamicObject( "paymenttype" ) )
							&& bill.getDynamicObject( "paymenttype" ).getBoolean( "ispartpayment" )
							&& HotAccountEnum.HOTBILL.getValue().equals( bill.getString( "hotaccount" ) ) )
					.map( bill -> bill.getLong( "sourcebillid" ) )
					.toArray( Long[]::new );
			//付款申请单
			if ( !CasHelper.isEmpty( sourceIds ) ) {
				// The collected ids are always loaded as cas_payapplybill, whatever each bill's
				// own sourcebilltype is.
				DynamicObject[] sourceBills = BusinessDataServiceHelper.load( sourceIds,
						MetadataServiceHelper.getDataEntityType( "cas_payapplybill" ) );
				for ( DynamicObject bill : sourceBills ) {
					// Each loaded source bill gets a realtime CANCELPAY task under the source type
					// "ap_settle".
					WriteBackTaskHelper.addRealtimeTask( bill, "ap_settle", WriteBackOperateEnum.CANCELPAY,
							PaymentDisposeConsumer.class );
				}
			}
			// All ap_payapply-sourced bills are passed to the AP service together in a single
			// call.
			DynamicObject[] applyPayBills =
					Arrays.stream( payBills ).filter( dy -> "ap_payapply".equals( dy.getString( "sourcebilltype" ) ) )
							.toArray( DynamicObject[]::new );
			if ( applyPayBills.length > 0 ) {
                //付款申请单
				DispatchServiceHelper.invokeBizService( "fi", "ap", "ApPayApplyCloseService",
                        "disposePayApplySrcBill", new Object[]{ applyPayBills } );
			}
        } catch (Exception ee){
            logger.error( ee );
        }

	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction( e );

	}

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction( e );
        // Selects bills whose source is the claim center.
        List<DynamicObject> list = Arrays.stream( e.getDataEntities() )
                .filter( o -> "cas_claimcenterbill".equals( o.getString( "sourcebilltype" ) ) ).collect( Collectors.toList() );
        if ( !list.isEmpty() ) {
            List<String> strings = list.stream().map( s -> s.getString( "sourcebillid" ) ).collect( Collectors.toList() );
			// Writes back the claim-center bills as a batch with the flag false, then cancels
			// their claim accounting using the source ids as strings.
			RecClaimBillHelper.writeBackByClaimBatch( list.toArray( new DynamicObject[list.size()] ), false );
            RecClaimBillHelper.claimCancelAccount( strings.toArray( new String[list.size()] ), "cas_claimcenterbill",
					new String[] {} );
        }
        List<DynamicObject> bills = new ArrayList<>(10);
        // Pay-apply-sourced bills get an individual arrival write-back. Every other bill,
        // including claim-center ones and those with no source type, goes to the batch list.
        for ( DynamicObject info : e.getDataEntities() ) {
            //付款申请单
			if ( "cas_payapplybill".equals( info.getString( "sourcebilltype" ) ) ) {
				PayBillHepler.payApplyBillWriteBackArrival(info, WriteBackOperateEnum.DELETE, PaymentDisposeConsumer.class);
            } else {
                bills.add(info);
            }
        }
        // Called even when the list is empty.
        WriteBackServiceImpl.getInstance().batchWrite(bills, WriteBackOperateEnum.DELETE, PaymentDisposeConsumer.class);
	}


	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators( e );
//		删除时触发交易锁的校验器
		e.getValidators().add( new TxLockValidator() );
		// 回写校验：校验单据是否允许删除
		e.addValidator( new PayBillWriteValidator( WriteBackOperateEnum.DELETEVALIDATE ) );

	}

}
