package kd.bos.db;

/**
 * Stand-in for the Cosmic platform's database route: a route key. All routes lead to the one stand-in database.
 */
public class DBRoute {

    public static final DBRoute basedata = new DBRoute("sys");
    public static final DBRoute meta = new DBRoute("meta");
    public static final DBRoute base = new DBRoute("base");
    public static final DBRoute log = new DBRoute("log");

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    public String getRouteKey() {
        return routeKey;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DBRoute && String.valueOf(routeKey).equals(String.valueOf(((DBRoute) o).routeKey));
    }

    @Override
    public int hashCode() {
        return String.valueOf(routeKey).hashCode();
    }

    @Override
    public String toString() {
        return routeKey;
    }
}
