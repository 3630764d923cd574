/*
 * Validates a return-money action that pairs one receiving bill with selected payment transaction
 * handling bills. It reads the selected row positions and the receiving bill id from the
 * operation's variables. It maps those positions to ids in the first data entity's entryentity,
 * then queries both sides. An error is added when the receivable total exceeds the selected
 * payable total, or when any selected bill's paidstatus is not "D". Only dataEntities[0] is read
 * or flagged.
 */
package kd.fi.cas.validator.receivingbill;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ReceivingBillReturnMoneyIfmValidator extends AbstractValidator {

	private static final String SELECT_FIELDS = "id,entry.e_receivableamt";
	private static final String SELECT_FIELDS1 = "id,actpayamt,paidstatus";

	@SuppressWarnings("unchecked")
	@Override
	public void validate() {
		// "selected" is a JSON list of zero-based row positions, and rebillid must parse as a
		// long.
		List<Integer> seqList = (List<Integer>) SerializationUtils.fromJsonString(getOption().getVariableValue("selected"), List.class);
		ExtendedDataEntity[] dataEntity = this.getDataEntities();
		DynamicObjectCollection dynamicObjectCollection = dataEntity[0].getDataEntity().getDynamicObjectCollection("entryentity");
		String reBillId = this.getOption().getVariableValue("rebillid");
		// seq is one-based, so 1 is subtracted before matching: selected [0,2] picks the rows with
		// seq 1 and 3.
		List<Long> ids = dynamicObjectCollection.stream().filter(f->seqList.contains(f.getInt("seq")-1)).map(d->d.getLong("id")).collect(Collectors.toList());

		//获取当前收款单应收金额总和
		QFilter qFilter = new QFilter("id", "=", Long.valueOf(reBillId));
		// Selecting an entry field returns one row per entry, so the sum covers every entry of the
		// bill.
		DynamicObjectCollection recBill = QueryServiceHelper.query("cas_recbill", SELECT_FIELDS, qFilter.toArray());
		// An empty result reduces to zero.
		BigDecimal recAmtSum = recBill.stream().map(o -> o.getBigDecimal("entry.e_receivableamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
		//获取所选付款交易处理单应付金额总和
		QFilter qFilter1 = new QFilter("id", "in", ids);
		DynamicObjectCollection ifmTransHandleBill = QueryServiceHelper.query("ifm_transhandlebill", SELECT_FIELDS1, qFilter1.toArray());
		BigDecimal payAmtSum = ifmTransHandleBill.stream().map(o -> o.getBigDecimal("actpayamt")).reduce(BigDecimal.ZERO, BigDecimal::add);

		// Equal totals pass: receivable 100 against payable 100 is accepted, while 120 against 100
		// is rejected.
		if (recAmtSum.compareTo(payAmtSum)>0){
			addErrorMessage(dataEntity[0], ResManager.loadKDString("收款单应收金额超过所选付款交易处理单应付金额，请修改后再操作。", "ReceivingBillReturnMoneyIfmValidator_0", "fi-cas-formplugin"));
		}
		// anyMatch is false when no handling bills are returned, so this check adds nothing in
		// that case.
		boolean isNoPay = ifmTransHandleBill.stream().anyMatch(i -> !"D".equals(i.getString("paidstatus")));
		if (isNoPay){
			addErrorMessage(dataEntity[0], ResManager.loadKDString("所选付款交易处理单付款状态不等于已付款，请修改后再操作。", "ReceivingBillReturnMoneyIfmValidator_1", "fi-cas-formplugin"));
		}
	}
}
