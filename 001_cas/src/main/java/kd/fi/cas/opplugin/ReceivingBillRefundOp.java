/*
 * Records a refund of a receiving bill against selected payment bills or agent pay bills, and
 * marks the receiving bill as refunded. Inside the transaction, each selected row's bill gets the
 * receiving bill's total receivable amount as its refund. That bill is saved and its confirmrefund
 * operation is run, and the same is done to its source bill when one is found. A bill relation is
 * then saved and the receiving bill is flagged. After the transaction, agent pay bill rows add
 * write-back tasks for their source bills, and both phases work only on the first data entity's
 * "entryentity" rows.
 */
package kd.fi.cas.opplugin;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.JSONUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.writeback.AgentWriteBackConsumer;
import kd.fi.cas.business.writeback.WriteBackTaskHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.AgentPayBillHelper;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.validator.ReceivingBillRefundValidator;

public class ReceivingBillRefundOp extends AbstractOperationServicePlugIn {
	private static final Log logger = LogFactory.getLog(ReceivingBillRefundOp.class);

	/**
	 * Adds these field keys so they are loaded on the data entities passed to the later events.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> lst = e.getFieldKeys();
		lst.add("sourcebilltype");
		lst.add("isrefund");
		lst.add("isfullrefund");
		lst.add("actrecamt");
		lst.add("e_settledamt");
		lst.add("fee");
	}

	@SuppressWarnings("unchecked")
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		// Holds a JSON list of zero-based indexes of the chosen rows, while "rebillid" names the
		// receiving bill being refunded.
		List<Integer> seqList = SerializationUtils.fromJsonString(getOption().getVariableValue("selected"), List.class);
		String rebillid = this.getOption().getVariableValue("rebillid");
		DynamicObject recbill = BusinessDataServiceHelper.loadSingle(rebillid, "cas_recbill",
				"id,txt_description,entry,entry.e_receivableamt");
		String description = recbill.getString("txt_description");

		DynamicObjectCollection recCol = recbill.getDynamicObjectCollection("entry");
		// The refund amount is the sum of the receiving bill's receivable amounts: 100 and 50 give
		// 150, and no entries give zero. The same full sum is applied to every selected row.
		BigDecimal recAmtSum = recCol.stream().map(o -> o.getBigDecimal("e_receivableamt")).reduce(BigDecimal.ZERO,
				BigDecimal::add);
		// 1.付款单、代发单、收款单校验通过后，执行单据更改业务
		DynamicObject[] dataEntities = e.getDataEntities();
		DynamicObjectCollection dynamicObjectCollection = dataEntities[0].getDynamicObjectCollection("entryentity");
		List<QFilter> filters = new ArrayList<>();
		for (DynamicObject rowObject : dynamicObjectCollection) {
			// seq is one-based, so the row with seq 3 is chosen when the list contains 2.
			if (seqList.contains(rowObject.getInt("seq") - 1)) {
				if ("cas_paybill".equals(rowObject.getString("billtype"))) {
					// 付款单
					DynamicObject payBill = BusinessDataServiceHelper
							.loadSingle(rowObject.getLong("id"), rowObject.getString("billtype"));
					// 修改收付款单
					payBill.set("refundbillid", recbill.getLong("id"));
					// payRefund saves the bill itself, so the refundbillid set just above is
					// stored with it.
					payRefund(payBill, recAmtSum, description);
					logger.info("退票，付款单信息：" + SerializationUtils.toJsonString(payBill));
					// 判断是否有源头单据
					if (!CasHelper.isEmpty(payBill.get("applyorg"))
							&& "cas_paybill".equals(payBill.get("sourcebilltype"))
							&& !CasHelper.isEmpty(payBill.get("sourcebillid"))) {
						// 有源头单据,并且来源单据是付款单
						DynamicObject payMent = BusinessDataServiceHelper.loadSingle(payBill.get("sourcebillid"),
								"cas_paybill");
						// 如果源单不为空
						if (!CasHelper.isEmpty(payMent)) {
							// The source payment bill gets the same full amount and description,
							// but not the refundbillid.
							payRefund(payMent, recAmtSum, description);
						}
					}
					CasBotpHelper.saveRelation("cas_recbill", Long.valueOf(rebillid), "cas_paybill",
							rowObject.getLong("id"));
					// 修改当前收款单的状态信息
					saveRecBill(Long.valueOf(rebillid));
					// 对收款单执行paywritebackap操作
					OperateOption create = OperateOption.create();
					create.setVariableValue("ishasright", "true");
					// Runs paywritebackap on the receiving bill once per selected payment bill
					// row, after it has been saved as refunded.
					OperateServiceHelper.execOperate("paywritebackap", "cas_recbill",
							new Object[] { Long.valueOf(Long.parseLong(rebillid)) }, create);
				} else if ("cas_agentpaybill".equals(rowObject.getString("billtype"))) {
					// 代发单
					Long entryId = rowObject.getLong("entryid");
					// The filter list is reused across rows and cleared after each load. Without
					// the clear, the next row would require two different entry ids at once and
					// find no bill.
					filters.add(new QFilter("entry.id", "=", entryId));
					DynamicObject billObject = BusinessDataServiceHelper.loadSingle(rowObject.getString("billtype"),
							"sourcebilltype,entry.sourceentryid,entry.e_issuccess,entry.e_amount,entry.e_isrefund,entry.e_refundamt,entry.e_refunddes,entry.refundbillid,entry.refundtype",
							filters.toArray(new QFilter[0]));
					// The first load only finds the bill owning the entry, with a few fields.
					// Reloading it in full by id lets agentRefund save a complete bill.
					DynamicObject billObject1 = BusinessDataServiceHelper.loadSingle(billObject.getLong("id"),
							billObject.getDynamicObjectType());
					filters.clear();

					Long sourceEntryId = agentRefund(billObject1, entryId, recAmtSum, description, recbill.getLong("id"));
					logger.info("退票，代发单信息：" + SerializationUtils.toJsonString(billObject));
					// 下推的场景,递推调用
					if (AgentPayBillHelper.isDelegPush(billObject)) {
						Set<Long> setLongs = CasBotpHelper.getSrcBillByDestBill(billObject.getLong("id"),
								"cas_agentpaybill", "cas_agentpaybill");
						for (Long id : setLongs) {
							DynamicObject sourceAgentBill = BusinessDataServiceHelper.loadSingle(id,
									billObject.getDynamicObjectType());
							// Each source bill is searched for the source entry id taken from the
							// pushed bill, and a bill without it is still saved and confirmed. The
							// receiving bill id is passed as null, and the ids these calls return
							// are not followed further up.
							agentRefund(sourceAgentBill, sourceEntryId, recAmtSum, description, null);
	
						}
					}
					CasBotpHelper.saveRelation("cas_recbill", Long.valueOf(rebillid), "cas_agentpaybill",
							rowObject.getLong("id"));
					// 修改当前收款单的状态信息
					saveRecBill(Long.valueOf(rebillid));
				}
			}
			// Sits inside the loop, so it is logged once per row, chosen or not.
			logger.info("退票执行完毕!");
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		List<Integer> seqList = SerializationUtils.fromJsonString(getOption().getVariableValue("selected"), List.class);
		
		// 代发单，在事务后给源头单据回写相关信息
		DynamicObject[] dataEntities = e.getDataEntities();
		DynamicObjectCollection dynamicObjectCollection = dataEntities[0].getDynamicObjectCollection("entryentity");
		for (DynamicObject rowObject : dynamicObjectCollection) {
			if (seqList.contains(rowObject.getInt("seq") - 1)) {
				// Payment bill rows need nothing here, because all their work was done inside the
				// transaction.
				if ("cas_paybill".equals(rowObject.getString("billtype"))) {
					continue;
				} else {
					if ("cas_agentpaybill".equals(rowObject.getString("billtype"))) {
						Long entryId = rowObject.getLong("entryid");
						List<QFilter> filters = Collections.singletonList(new QFilter("entry.id", "=", entryId));
						// Loaded again with sourcebilltype, because agentWriteBack decides from it
						// whether a source bill needs a task.
						DynamicObject billObject = BusinessDataServiceHelper.loadSingle(rowObject.getString("billtype"),
								"sourcebilltype,entry.sourceentryid,entry.e_issuccess,entry.e_amount,entry.e_isrefund,entry.e_refundamt,entry.e_refunddes",
								filters.toArray(new QFilter[0]));
						Long sourceEntryId = agentWriteBack(billObject, entryId);
						// 下推的场景,递推调用
						if (AgentPayBillHelper.isDelegPush(billObject)) {
							Set<Long> setLongs = CasBotpHelper.getSrcBillByDestBill(billObject.getLong("id"),
									"cas_agentpaybill", "cas_agentpaybill");
							for (Long id : setLongs) {
								DynamicObject sourceAgentBill = BusinessDataServiceHelper.loadSingle(id,
										billObject.getDynamicObjectType());
								// As in the transaction, only one level of source bills is
								// handled, each with the entry id taken from the pushed bill.
								agentWriteBack(sourceAgentBill, sourceEntryId);
							}
						}
					}
				}
			}
		}

		try {
			// Serialising the arguments can throw IOException, which is caught so that failed
			// logging only writes a short line instead.
			logger.info("退票，afterExecuteOperationTransaction：" + JSONUtils.toString(e));
		} catch (IOException e1) {
			logger.info("退票，afterExecuteOperationTransaction打印失败");
		}

	}

	@Override
	public void rollbackOperation(RollbackOperationArgs e) {
		// Only logs the rollback arguments and undoes nothing itself.
		super.rollbackOperation(e);
		try {
			logger.info("退票，rollbackOperation：" + JSONUtils.toString(e));
		} catch (IOException e1) {
			logger.info("退票，afterExecuteOperationTransaction打印失败");
		}
	}

	/**
	 * 把收款单是否退票状态更改为是
	 * 
	 * @param rebillid 收款单id
	 */
	private void saveRecBill(Long rebillid) {
		// Called once per selected row, so repeat calls just save the same two flags again.
		DynamicObject recbill = BusinessDataServiceHelper.loadSingle(rebillid, "cas_recbill");
		recbill.set("isrefund", true);
		recbill.set("isfullrefund", true);
		Object[] save = SaveServiceHelper.save(new DynamicObject[] { recbill });

		logger.info("退票，收款单信息：" + SerializationUtils.toJsonString(recbill));
		if (null != save) {
			logger.info("退票，收款单信息SaveServiceHelper.save：" + SerializationUtils.toJsonString(save));
		}
	}

	@Override
	public void onAddValidators(final AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		List<AbstractValidator> validators = e.getValidators();
		// Added here so the selected bills are checked before beginOperationTransaction runs.
		validators.add(new ReceivingBillRefundValidator());
	}

	/**
	 * 把退票金额回写到相应的付款单上的已退金额和退票描述字段
	 * 
	 * @param payBill     付款单
	 * @param refundAmt   退票金额
	 * @param description 退票描述
	 */
	private void payRefund(DynamicObject payBill, BigDecimal refundAmt, String description) {
		payBill.set("billstatus", BillStatusEnum.RENOTE.getValue());
		DynamicObjectCollection entry = payBill.getDynamicObjectCollection("entry");
		// Entries are sorted by payable amount, smallest first, and the refund is spread greedily.
		// Each entry takes its full payable amount until one is larger than what is left; that
		// entry takes the rest and the loop ends. For a refund of 150 and payables 200, 50 and 80,
		// the entries get 50, 80 and 20. If the refund exceeds the total payable, the excess is
		// not recorded anywhere.
		List<DynamicObject> sortEntry = entry.stream()
				.sorted(Comparator.comparing(dynamicObject -> dynamicObject.getBigDecimal("e_payableamt")))
				.collect(Collectors.toList());
		Map<Long, BigDecimal> regundAmtMap = new HashMap<>(sortEntry.size());
		for (DynamicObject d : sortEntry) {
			BigDecimal e_refundamt_i = d.getBigDecimal("e_payableamt");
			// An exact match goes to the else branch and leaves zero, so the next entry is then
			// written with a zero refund.
			if (e_refundamt_i.compareTo(refundAmt) > 0) {
				regundAmtMap.put(d.getLong("id"), refundAmt);
				break;
			} else {
				refundAmt = refundAmt.subtract(e_refundamt_i);
				regundAmtMap.put(d.getLong("id"), e_refundamt_i);
			}
		}
		// Written in the original entry order and matched by entry id. Every entry that took a
		// share also gets the same description.
		for (DynamicObject d : entry) {
			BigDecimal e_refundamt_i = regundAmtMap.get(d.getLong("id"));
			if (e_refundamt_i != null) {
				d.set("e_refundamt", e_refundamt_i);
				d.set("e_refunddes", description);
			}
		}
		SaveServiceHelper.save(new DynamicObject[] { payBill });
		// 执行付款单确认退款
		OperateServiceHelper.execOperate("confirmrefund", "cas_paybill", new Object[] { payBill.getPkValue() },
				OperateOption.create());
	}

	/**
	 * 退票金额回写到代发单上，并返回源分录id
	 *
	 * @param billObject  代发单
	 * @param entryId     代发单的分录id
	 * @param refundAmt   退票金额
	 * @param description 退票描述
	 * @param recBillId   退给的收款单id
	 * @return 源分录id
	 */
	private Long agentRefund(DynamicObject billObject, Long entryId, BigDecimal refundAmt, String description, Long recBillId) {
		// Stays 0 when no entry has entryId, and the bill is still saved and confirmed.
		Long sourceEntryId = 0L;
		DynamicObjectCollection entrys = billObject.getDynamicObjectCollection("entry");
		for (DynamicObject entry : entrys) {
			if (!(entryId.equals(entry.getLong("id"))))
				continue;
			entry.set("e_isrefund", true);
			// Unlike payRefund, the whole amount goes to this single entry.
			entry.set("e_refundamt", refundAmt);
			entry.set("e_refunddes", description);
			// Null for source bills refunded in the delegated push case.
			entry.set("refundbillid", recBillId);
			entry.set("refundtype", WriteBackOperateEnum.RENOTE.getValue());
			sourceEntryId = entry.getLong("sourceentryid");
			break;
		}
		SaveServiceHelper.save(new DynamicObject[] { billObject });
		OperateServiceHelper.execOperate("confirmrefund", "cas_agentpaybill", new Object[] { billObject.getPkValue() },
				OperateOption.create());

		return sourceEntryId;
	}

	/**
	 * 根据代发单给源头代发单添加退票回写任务
	 * 
	 * @param agentBill 代发单
	 * @param entryId   分录id
	 * @return 源分录id
	 */
	private Long agentWriteBack(DynamicObject agentBill, Long entryId) {
		// 判断是否需要回写
		Long sourceEntryId = 0L;
		// Bills without a source bill type get no task, but still run synctrigger below.
		if (CasHelper.isNotEmpty(agentBill.getString("sourcebilltype"))) {
			DynamicObjectCollection entrys = agentBill.getDynamicObjectCollection("entry");
			for (DynamicObject entry : entrys) {
				if (!(entryId.equals(entry.getLong("id"))))
					continue;
				sourceEntryId = entry.getLong("sourceentryid");
				Map<String, Object> param = new HashMap<>();
				List<Long> entryPks = Collections.singletonList(entryId);
				// The task receives only this entry's id, under the key entryPks.
				param.put("entryPks", entryPks);
				WriteBackTaskHelper.addRealtimeTask(agentBill, agentBill.getString("sourcebilltype"),
						WriteBackOperateEnum.RENOTE, AgentWriteBackConsumer.class, param);
				break;
			}
		}
		// Runs on the bill's own entity type, so the same call serves both pushed and source agent
		// pay bills.
		OperateServiceHelper.execOperate("synctrigger", agentBill.getDataEntityType().getName(),
				new Object[] { agentBill.getPkValue() }, OperateOption.create());
		return sourceEntryId;
	}

}
