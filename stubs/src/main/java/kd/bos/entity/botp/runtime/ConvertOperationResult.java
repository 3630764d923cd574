package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.datamodel.IRefrencedataProvider;

/**
 * Stand-in for the Cosmic platform's conversion result: success, the reports, and the target bills made (not yet
 * saved).
 */
public class ConvertOperationResult {

    private boolean success = true;
    private String message = "";
    private final List<SourceBillReport> billReports = new ArrayList<>();
    private final List<ConvertReport> reports = new ArrayList<>();
    private final List<DynamicObject> targets = new ArrayList<>();
    private final List<String> cachePageIds = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<SourceBillReport> getBillReports() {
        return billReports;
    }

    public List<ConvertReport> getReports() {
        return reports;
    }

    public List<String> getCachePageIds() {
        return cachePageIds;
    }

    /** The target bills made, given to the provider to fill their referenced objects. */
    public List<DynamicObject> loadTargetDataObjects(IRefrencedataProvider provider, IDataEntityType type) {
        if (provider != null && !targets.isEmpty()) {
            provider.fillReferenceData(targets.toArray(), type);
        }
        return new ArrayList<>(targets);
    }

    public void release(IRefrencedataProvider provider, IDataEntityType type) {
        targets.clear();
        cachePageIds.clear();
    }

    /** For the conversion engine: adds a target bill made. */
    public void addTarget(DynamicObject target) {
        targets.add(target);
    }
}
