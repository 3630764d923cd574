/*
 * Checks each notice bill before its unclaimed-to-account booking is cancelled, adding an error
 * message for each rule it fails instead of stopping at the first. The isunclaim flag must be set.
 * When sourceid is present, the transaction lock check must report nothing locked. Every receipt
 * bill created from this notice must still be in the saved status.
 */
package kd.fi.cas.validator.recclaim;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.util.EmptyUtil;

/**
 * description: 通知单取消未认领入账前校验
 *
 */
public class CancelUnClaimToAccountValidator extends AbstractValidator {
    @Override
    public void validate() {
        // Built once and reused for every notice; it limits the receipt bills to those whose
        // source type is the claim center bill, and is paired below with each notice's own id.
        QFilter sourcebilltypeQf = new QFilter("sourcebilltype", "=", "cas_claimcenterbill");
        for (ExtendedDataEntity dataEntity:this.dataEntities){
            DynamicObject claimNoticeBill = dataEntity.getDataEntity();
            // 是否未认领入账标志
            boolean isunclaim = claimNoticeBill.getBoolean("isunclaim");
            // No continue here, so the lock and receipt-bill checks still run and can add more
            // messages to the same notice.
            if (!isunclaim){
                addMessage(dataEntity, ResManager.loadKDString("只有未认领入账的的通知单,才能进行取消未认领入账。", "CancelUnClaimToAccountValidator_0", "fi-cas-opplugin", new Object[0]), ErrorLevel.Error );
            }
            String sourceId = claimNoticeBill.getString("sourceid");
            if (EmptyUtil.isNoEmpty(sourceId)){
                // 校验通知单的收款单生成是否加锁，判断是否有其他作业在处理此通知单
                List<String> lockBusinessIds = TxCheckUtil.getLocked(Collections.singletonList(sourceId));
                // Only sourceId is passed, so a non-empty result means that id is held by another
                // transaction.
                if(!lockBusinessIds.isEmpty()){
                   addMessage(dataEntity, ResManager.loadKDString("通知单在认领流程中，请稍后重试",
                           "CancelUnClaimToAccountValidator_6", "fi-cas-opplugin", new Object[0]), ErrorLevel.Error );
                }
            }
            // 通知单对应的收款单，必须是暂存状态
            QFilter sourcebillidQf = new QFilter("sourcebillid", "=", claimNoticeBill.getPkValue());
            // Runs one query per notice and loads only the fields the status check needs.
            DynamicObject[] recBills = BusinessDataServiceHelper.load("cas_recbill",
                    "id,billstatus,sourcebillid",
                    new QFilter[] {  sourcebillidQf, sourcebilltypeQf });
            for (DynamicObject recBill:recBills){
               if (!BillStatusEnum.SAVE.getValue().equals(recBill.getString("billstatus"))){
                   String billno = dataEntity.getDataEntity().getString("billno");
                   String format = String.format(ResManager.loadKDString("操作失败！通知单（编号：%s）生成的收款单不是暂存状态，不能取消未入账，请先对收款单进行处理。",
                           "CancelUnClaimToAccountValidator_5", "fi-cas-opplugin", new Object[0]), billno);
                   addMessage(dataEntity, format, ErrorLevel.Error);
                   // Stops after the first receipt bill that is not saved, so each notice gets at
                   // most one such message.
                   break;
               }
            }
        }
    }
}
