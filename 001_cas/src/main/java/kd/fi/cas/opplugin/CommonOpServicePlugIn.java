/*
 * Gives operation plugins one pattern: a subclass names an IOpService, and this class drives it
 * through the platform's operation events. The service's selector fields are added to the loaded
 * properties. Before validation, option variables go into the shared param and the service is
 * prepared with the batch. The service is then wrapped in a CommonOpValidator. Inside the
 * transaction, each bill is handed to service.process in turn, so prepare runs before any process
 * call.
 */
package kd.fi.cas.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.cas.business.opservice.IOpService;
import kd.fi.cas.param.ParamMap;
import kd.fi.cas.validator.CommonOpValidator;

/**
 * 通用操作插件：加载操作服务的字段，用操作服务校验单据，在事务内逐张执行操作服务的业务处理
 */
public abstract class CommonOpServicePlugIn extends AbstractOperationServicePlugIn {

    /**
     * Set once in the constructor and shared by every event handler of this plugin instance.
     */
    protected IOpService service;

    /**
     * Collects the operation's option variables and is passed to service.prepare.
     */
    protected ParamMap param = new ParamMap();

    public CommonOpServicePlugIn() {
        // registerService runs during construction, before any subclass field initializers, so an
        // override must not rely on subclass instance fields.
        this.service = registerService();
    }

    /**
     * 注册本操作使用的操作服务
     */
    protected abstract IOpService registerService();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Adds the service's selector fields so that properties the service reads are loaded on
        // the data entities.
        e.getFieldKeys().addAll(service.getSelector());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Copies option variables into param before prepare, so the service sees them during
        // validation and processing; with no option, param stays as constructed.
        if (getOption() != null) {
            param.getParams().putAll(getOption().getVariables());
        }
        service.prepare(e.getDataEntities(), param);
        // When no bill entity type is set, the validator receives a null entity key instead of a
        // name.
        String entityKey = getBillEntityType() == null ? null : getBillEntityType().getName();
        e.addValidator(new CommonOpValidator(service, entityKey, getOperateKey()));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Processes the bills one at a time in array order; a subclass that needs the batch
        // overrides this handler, as the manual-book plugins do.
        for (DynamicObject info : e.getDataEntities()) {
            service.process(info);
        }
    }
}
