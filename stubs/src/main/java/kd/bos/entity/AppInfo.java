package kd.bos.entity;

/**
 * Stand-in for the Cosmic platform's app description: number and id.
 */
public class AppInfo {

    private final String number;
    private final String id;

    public AppInfo(String number, String id) {
        this.number = number;
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public String getId() {
        return id;
    }
}
