/*
 * Runs a supplied operation service's validate on each bill of the batch and turns a KDException
 * into an error on that bill. The entity name and operation name only bind the validator and label
 * the log line.
 */
package kd.fi.cas.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.business.opservice.IOpService;

/**
 * 通用操作校验器：逐张调用单据操作服务的校验，校验不通过的单据不能操作
 */
public class CommonOpValidator extends AbstractValidator {

    private static final Log logger = LogFactory.getLog(CommonOpValidator.class);

    private IOpService service;

    private String entityName;

    private String opName;

    public CommonOpValidator(IOpService service, String entityName, String opName) {
        this.service = service;
        this.entityName = entityName;
        this.opName = opName;
        // Binds this validator to the entity it was built for.
        this.setEntityKey(entityName);
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            // Only KDException is caught. Any other exception leaves validate and stops the loop
            // for the remaining bills.
            try {
                service.validate(info);
            } catch (KDException e) {
                logger.info(String.format("%s（%s）校验不通过，单据：%s，信息：%s", opName, entityName,
                        info.getString("billno"), e.getMessage()));
                this.addErrorMessage(dataEntity, e.getMessage());
            }
        }
    }
}
