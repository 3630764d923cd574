package kd.fi.cas.sign;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;

/**
 * 签名执行器：签名前准备待签名的单据，签名后执行签名操作，并按签名操作结果处理成功、失败的单据
 */
public interface ISignExecutor {

    /**
     * 签名前的处理，返回待签名的单据id
     */
    List<Object> prepareSignData();

    /**
     * 签名完成后执行的操作
     *
     * @param idList 已签名的单据id
     * @param option 操作参数
     * @return 操作结果
     */
    OperationResult doSignOperation(List<Object> idList, OperateOption option);

    /**
     * 签名操作成功的单据的后续处理
     *
     * @param successIdList 操作成功的单据id
     */
    void doSignOperateSuccess(List<Object> successIdList);

    /**
     * 签名或签名操作失败时的处理
     */
    void doSignOperateFailed(Exception e);

    /**
     * 执行器标识
     */
    String getId();

    /**
     * 执行过程中的错误信息，无错误时为 null
     */
    String getErrorMessage();
}
