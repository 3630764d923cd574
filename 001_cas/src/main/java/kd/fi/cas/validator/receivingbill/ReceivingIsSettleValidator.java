/*
 * Blocks the operation for receiving bills that already have settlement records. It collects the
 * bill ids, asks PayBillHepler.getViewSettle which of them have settlements, and adds an error to
 * each bill it returns.
 */
package kd.fi.cas.validator.receivingbill;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.business.helper.PayBillHepler;
import kd.fi.cas.util.EmptyUtil;

public class ReceivingIsSettleValidator extends AbstractValidator {

	public void validate() {

		// An empty batch returns before the lookup is made.
		if ( EmptyUtil.isEmpty(dataEntities)) {
			return;
		}

		List<Long> ids = Arrays.stream(dataEntities).map(o ->o.getDataEntity().getLong("id")).collect(Collectors.toList());
		//获取当前收款单是否有结算单
		Set<Long> viewSettles = PayBillHepler.getViewSettle(ids, "cas_recbill", "mainbillid", "entry.billid");
		for (ExtendedDataEntity dataEntity : this.dataEntities) {

			Long id =dataEntity.getDataEntity().getLong("id");
			// A null result is treated as no settlements found.
			if (viewSettles!=null&&viewSettles.contains(id)){
				addErrorMessage(dataEntity, ResManager.loadKDString("已存在结算记录，导致操作失败，如需继续执行操作，请先反结算。", "PaymentIsSettleValidator_0", "fi-cas-opplugin"));
			}
		}
	}
}
