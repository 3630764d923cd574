package kd.bos.isv;

/**
 * Stand-in for the Cosmic platform's ISV service: the developer of this installation (settings "isv", else "kingdee").
 */
public class ISVService {

    public static ISVInfo getISVInfo() {
        Object id = kd.bos.host.HostSettings.get().get("isv");
        return new ISVInfo(id == null ? "kingdee" : id.toString());
    }
}
