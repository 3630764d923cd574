/*
 * Rejects agent-pay bills whose rows pay a supplier on payment hold. validate first builds, per
 * bill id, the set of payee ids from rows with importpayeetype SUPPLIER and a non-zero payee. It
 * then makes one bd_supplier query for those ids with payhold = "1". Each bill whose set overlaps
 * the held set gets an error message rather than an exception.
 */
package kd.fi.cas.validator;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.errorcode.PaymentErrorCode;
import kd.fi.cas.enums.AsstActTypeEnum;

public class AgentPayBillIsFreezeValidator extends  AbstractValidator{

	private static Log logger = LogFactory.getLog(AgentPayBillIsFreezeValidator.class);
	
	@Override
	public Set<String> preparePropertys() {
		Set<String> selectors = super.preparePropertys();
		selectors.add("entry");
		selectors.add("payee");
		selectors.add("payeetype");
		selectors.add("importpayeetype");
		return selectors;
	}



	@Override
	public void validate() {

		// Bills with no qualifying supplier row are filtered out, so they never reach the query or
		// the error step.
		Map<Long, Set<Long>> collectMap = Arrays.stream(getDataEntities()).map(o -> o.getDataEntity())
				.filter(info -> info.getDynamicObjectCollection("entry").stream()
						.anyMatch(o -> AsstActTypeEnum.SUPPLIER.getValue().equals(o.getString("importpayeetype")) &&
								o.get("payee") != null && o.getDynamicObject("payee").getLong("id") != 0))
				.collect(Collectors.toMap(k -> k.getLong("id"), v -> {
					return v.getDynamicObjectCollection("entry").stream()
							.filter(o -> AsstActTypeEnum.SUPPLIER.getValue().equals(o.getString("importpayeetype")) &&
									o.get("payee") != null && o.getDynamicObject("payee").getLong("id") != 0)
							.map(o -> o.getDynamicObject("payee").getLong("id")).collect(Collectors.toSet());
				}));
		// Nothing to check when no bill has a supplier payee, so the query is skipped.
		if (collectMap.size() < 1) return;

		QFilter tQFilter = new QFilter("id", "in", collectMap.values().stream().flatMap(o -> o.stream()).collect(Collectors.toSet()));
		tQFilter.and("payhold", "=", "1");
		DynamicObjectCollection queryResult = QueryServiceHelper.query("bd_supplier", "id", tQFilter.toArray());

		if (queryResult != null && queryResult.size() >= 1) {
			// billMap maps each bill id back to its ExtendedDataEntity so the error can be
			// attached to the right bill.
			Map<Long, ExtendedDataEntity> billMap = Arrays.stream(getDataEntities())
					.collect(Collectors.toMap(k -> k.getDataEntity().getLong("id"), v -> v));

			Set<Long> supplierIds = queryResult.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());
			PaymentErrorCode paymentErrorCode = new PaymentErrorCode();
			// 单据收款供应商与冻结供应商有交集时报错
			collectMap.entrySet().forEach(entry -> {
				// The overlap test works by size: if the union is smaller than the two sizes
				// added, an id is shared. Example: bill {1,2} and held {2,5} give union {1,2,5} of
				// size 3, not 4, so an error is added.
				Set<Long> objects = new HashSet<>(entry.getValue().size() + supplierIds.size());
				objects.addAll(entry.getValue());
				objects.addAll(supplierIds);
				if (objects.size() != entry.getValue().size() + supplierIds.size()) {
					addErrorMessage(billMap.get(entry.getKey()),
							paymentErrorCode.CANOTDOTHISOP_WHENSUPPLIERFREEZE().getMessage());
				}
			});
		}
	}


}
