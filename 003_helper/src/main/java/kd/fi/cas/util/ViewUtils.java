/*
 * Form helpers that forward enable and visibility changes to the plugin's view, and read the
 * logged-in user.
 */
package kd.fi.cas.util;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ViewUtils {

    private ViewUtils() {
    }

    public static void setEnable(AbstractFormPlugin plugin, Boolean enable, String... keys) {
        plugin.getView().setEnable(enable, keys);
    }

    public static void setVisible(AbstractFormPlugin plugin, Boolean visible, String... keys) {
        plugin.getView().setVisible(visible, keys);
    }

    /**
     * 当前登录用户（bos_user）；用户资料未加载时按上下文中的用户构造引用
     */
    public static DynamicObject getCurrentUser() {
        RequestContext context = RequestContext.get();
        long userId = context.getCurrUserId();
        DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user");
        // When the cache lookup gives null, an unsaved bos_user object is built carrying only the
        // context's user id and name, so its other fields stay unset.
        if (user == null) {
            user = BusinessDataServiceHelper.newDynamicObject("bos_user");
            user.set("id", userId);
            user.set("name", context.getUserName());
        }
        return user;
    }
}
