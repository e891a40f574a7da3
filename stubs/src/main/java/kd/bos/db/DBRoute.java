// Stand-in for the host platform: the database a statement runs on; this stand-in has one (H2 in memory).
package kd.bos.db;

public class DBRoute {
    public static final DBRoute base = new DBRoute("base");

    private final String name;

    public DBRoute(String name) {
        this.name = name;
    }

    public String getRouteKey() {
        return name;
    }
}
