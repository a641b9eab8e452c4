// Stand-in for the host platform: the apps, read from the stored sys_app rows (id, number).
package kd.sit.sitbp.business.appnum;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

public final class AppHelper {

    public static final String APP_ENTITY = "sys_app";

    private AppHelper() {
    }

    public static String getAppNumberById(String appId) {
        DynamicObject app = ORM.load(APP_ENTITY, appId);
        return app == null ? null : app.getString("number");
    }
}
