/*
 * A form view kept in memory. Each view takes a fresh page id from MemoryStore's counter and holds
 * a model over the given object, or over a new empty object of the entity when that is null. It
 * registers itself under its page id, so getView finds it and any view joined with addView. Calls
 * from a plug-in only fill the public maps and lists, and nothing is sent to a client.
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillView;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.list.BillList;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Part of the host stand-in: a form (bill or list) as the platform shows it to a form plug-in. It records what the
 * plug-in asks of it (visible and enabled keys, forms shown, notifications, views updated) and runs operations
 * through the operation service: on the model's bill, or on the selected rows of its list control "billlistap".
 */
public class FormView implements IBillView {

    private final String pageId;
    private final String entityId;
    private final FormShowParameter showParameter;
    private final IDataModel model;
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, FormView> views = new HashMap<>();
    private final PageCache pageCache = new PageCache();

    public final Map<String, Boolean> visible = new LinkedHashMap<>();
    public final Map<String, Boolean> enabled = new LinkedHashMap<>();
    public final List<FormShowParameter> shownForms = new ArrayList<>();
    public final List<String> notifications = new ArrayList<>();
    public final List<String> updatedKeys = new ArrayList<>();
    public final List<String> invokedOperations = new ArrayList<>();

    public FormView(String entityId, DynamicObject dataEntity) {
        this.pageId = "page" + MemoryStore.nextId();
        this.entityId = entityId;
        this.showParameter = new FormShowParameter();
        this.showParameter.setFormId(entityId);
        this.showParameter.setPageId(pageId);
        this.model = new DataModel(dataEntity == null ? MemoryStore.newObject(entityId) : dataEntity);
        views.put(pageId, this);
    }

    /** A control of the form; a list control is made for "billlistap", a field editor for other keys. */
    @Override
    public Control getControl(String key) {
        return controls.computeIfAbsent(key,
                k -> "billlistap".equals(k) ? new BillList(k) : new kd.bos.form.field.FieldEdit(k));
    }

    public void addView(FormView other) {
        views.put(other.getPageId(), other);
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String getEntityId() {
        return entityId;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public IFormView getView(String id) {
        return views.get(id);
    }

    @Override
    public void setVisible(Boolean isVisible, String... keys) {
        for (String k : keys) {
            visible.put(k, isVisible);
            getControl(k).setVisible(Boolean.TRUE.equals(isVisible));
        }
    }

    @Override
    public void setEnable(Boolean isEnable, String... keys) {
        for (String k : keys) {
            enabled.put(k, isEnable);
            getControl(k).setEnable(Boolean.TRUE.equals(isEnable));
        }
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    @Override
    public OperationResult invokeOperation(String operationKey) {
        return invokeOperation(operationKey, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String operationKey, OperateOption option) {
        invokedOperations.add(operationKey);
        Control list = controls.get("billlistap");
        if (list instanceof BillList && !((BillList) list).getSelectedRows().isEmpty()) {
            return OperationServiceHelper.executeOperation(operationKey, entityId,
                    ((BillList) list).getSelectedRows().getPrimaryKeyValues(), option);
        }
        return OperationServiceHelper.executeOperation(operationKey, entityId,
                new DynamicObject[] {model.getDataEntity()}, option);
    }

    @Override
    public void updateView() {
        updatedKeys.add("");
    }

    @Override
    public void updateView(String key) {
        updatedKeys.add(key);
    }

    @Override
    public void updateView(String key, int rowIndex) {
        updatedKeys.add(key + "#" + rowIndex);
    }

    @Override
    public void showTipNotification(String message) {
        notifications.add(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        notifications.add(message);
    }

    @Override
    public void showSuccessNotification(String message, Integer duration) {
        notifications.add(message);
    }

    @Override
    public void showErrorNotification(String message) {
        notifications.add(message);
    }

    /**
     * An empty body in this stub, where the platform sends the view's pending actions to the
     * client.
     */
    @Override
    public void sendFormAction(IFormView view) {
    }

    private static final class PageCache implements IPageCache {
        private final Map<String, String> values = new HashMap<>();

        @Override
        public String get(String key) {
            return values.get(key);
        }

        @Override
        public void put(String key, String value) {
            values.put(key, value);
        }

        @Override
        public void remove(String key) {
            values.remove(key);
        }
    }
}
