/*
 * Shared database routes for the cas and tmc databases, each built once when the class loads.
 */
package kd.fi.cas.consts;

import kd.bos.db.DBRoute;

public class DBRouteConst {

    public static final DBRoute cas = DBRoute.of("cas");

    public static final DBRoute TMC = DBRoute.of("tmc");

    private DBRouteConst() {
    }
}
