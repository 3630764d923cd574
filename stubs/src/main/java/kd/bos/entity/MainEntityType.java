package kd.bos.entity;

/**
 * Stand-in for the Cosmic platform's main entity type: the type of a bill or of base data.
 */
public class MainEntityType extends EntityType {

    public MainEntityType(String name) {
        super(name);
    }

    /** The entity's table where the stand-in database mirrors it, else its name. */
    @Override
    public String getAlias() {
        return kd.bos.host.SqlStore.tableOf(getName());
    }

    /** The app: the prefix of the entity name ("cas" for cas_paybill). */
    public String getAppId() {
        return getDBRouteKey();
    }

    /** The main org property: "org". */
    public String getMainOrg() {
        return "org";
    }

    /** The route key: the app prefix of the entity name (one database serves all routes here). */
    public String getDBRouteKey() {
        String name = getName() == null ? "" : getName();
        int at = name.indexOf('_');
        return at > 0 ? name.substring(0, at) : name;
    }
}
