package kd.bos.isv;

/**
 * Stand-in for the Cosmic platform's ISV description: its id.
 */
public class ISVInfo {

    private final String id;

    public ISVInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
