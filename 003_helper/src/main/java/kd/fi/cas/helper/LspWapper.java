/*
 * Wraps one list show parameter and edits its custom plugins and custom parameters in place. The
 * same object comes back from getListShowParameter for the caller to use.
 */
package kd.fi.cas.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.list.ListShowParameter;

/**
 * 列表显示参数的包装：清除自定义插件、注册脚本插件、设置是否合并行
 */
public class LspWapper {

    /**
     * 脚本插件的自定义参数名
     */
    public static final String SCRIPT_PLUGINS = "scriptplugins";

    /**
     * 合并行的自定义参数名
     */
    public static final String MERGE_ROW = "mergerow";

    private final ListShowParameter lsp;

    public LspWapper(ListShowParameter lsp) {
        this.lsp = lsp;
    }

    /**
     * 清除列表的自定义插件
     */
    public void clearPlugins() {
        lsp.getCustPlugins().clear();
        // The script list is kept in the custom parameters, apart from the custom plugin list, so
        // both must be cleared.
        lsp.getCustomParams().remove(SCRIPT_PLUGINS);
    }

    /**
     * 注册脚本插件
     */
    public void registerScript(String scriptName) {
        List<String> scripts = lsp.getCustomParam(SCRIPT_PLUGINS);
        // The first registration creates the list and stores it under the script key. A name
        // already present is not added a second time.
        if (scripts == null) {
            scripts = new ArrayList<>();
            lsp.setCustomParam(SCRIPT_PLUGINS, scripts);
        }
        if (!scripts.contains(scriptName)) {
            scripts.add(scriptName);
        }
    }

    /**
     * 设置是否合并分录行显示
     */
    public void setMergeRow(boolean mergeRow) {
        lsp.setCustomParam(MERGE_ROW, mergeRow);
    }

    public ListShowParameter getListShowParameter() {
        return lsp;
    }
}
