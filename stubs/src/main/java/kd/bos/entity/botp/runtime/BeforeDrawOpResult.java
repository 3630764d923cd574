package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Cosmic platform's before-draw result: the filter and entity to pick source rows by, and the
 * source main org where the rule fixes one.
 */
public class BeforeDrawOpResult extends ConvertOperationResult {

    private String drawFilter;
    private final List<String> drawSelectedEntity = new ArrayList<>();
    private Long srcMainOrgId;

    public String getDrawFilter() {
        return drawFilter;
    }

    public void setDrawFilter(String drawFilter) {
        this.drawFilter = drawFilter;
    }

    public List<String> getDrawSelectedEntity() {
        return drawSelectedEntity;
    }

    public Long getSrcMainOrgId() {
        return srcMainOrgId;
    }

    public void setSrcMainOrgId(Long srcMainOrgId) {
        this.srcMainOrgId = srcMainOrgId;
    }
}
