/*
 * Base implementation of IOpService whose defaults load no extra fields, accept every bill and do
 * nothing on processing. prepare stores the bills and parameters of the current operation in the
 * shared fields, and unwraps ExtendedDataEntity wrappers first. Batch validate runs single-bill
 * validate on each bill and collects the failures keyed by bill id. Batch process runs that batch
 * validate and throws all messages together, so a subclass that overrides batch process without
 * calling it loses this check.
 */
package kd.fi.cas.business.opservice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.fi.cas.param.ParamMap;

/**
 * 单据操作服务基类：默认不加载额外字段、不校验、不处理，批量校验逐张调用单张校验
 */
public abstract class AbstractOpService implements IOpService {

    /**
     * Replaced only when prepare receives a non-null param, so it is never null.
     */
    protected ParamMap param = new ParamMap();

    protected DynamicObject[] dataEntities = new DynamicObject[0];

    @Override
    public List<String> getSelector() {
        return new ArrayList<>();
    }

    @Override
    public void prepare(ExtendedDataEntity[] dataEntities, ParamMap param) {
        // A null array gives length zero, so the loop is skipped and an empty array is passed on.
        DynamicObject[] infos = new DynamicObject[dataEntities == null ? 0 : dataEntities.length];
        for (int i = 0; i < infos.length; i++) {
            infos[i] = dataEntities[i].getDataEntity();
        }
        prepare(infos, param);
    }

    @Override
    public void prepare(DynamicObject[] dataEntities, ParamMap param) {
        // Null becomes an empty array, so subclasses can iterate dataEntities without a null
        // check.
        this.dataEntities = dataEntities == null ? new DynamicObject[0] : dataEntities;
        if (param != null) {
            this.param = param;
        }
    }

    @Override
    public void validate(DynamicObject info) throws KDException {
    }

    @Override
    public Map<Long, String> validate(DynamicObject[] infos) {
        // Insertion order keeps the messages in the order the bills were given. A duplicate id
        // keeps its first position but holds the last message.
        Map<Long, String> results = new LinkedHashMap<>();
        if (infos == null) {
            return results;
        }
        for (DynamicObject info : infos) {
            try {
                validate(info);
            } catch (KDException e) {
                // Only KDException is caught here; any other exception escapes and stops the whole
                // batch.
                results.put(info.getLong("id"), e.getMessage());
            }
        }
        return results;
    }

    @Override
    public void process(DynamicObject info) throws KDException {
    }

    /**
     * 批量处理前的校验：任一单据校验不通过时抛出全部错误信息，子类在校验通过后执行各自的批量处理
     */
    @Override
    public void process(DynamicObject[] infos) throws KDException {
        Map<Long, String> results = validate(infos);
        if (!results.isEmpty()) {
            StringJoiner message = new StringJoiner("\r\n");
            // Two failing bills give one exception whose text holds both messages on separate
            // lines, in bill order.
            results.values().forEach(message::add);
            throw new KDBizException(message.toString());
        }
    }
}
