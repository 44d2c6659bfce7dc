// Stand-in for the Cosmic platform's DBRoute: the name of a database route; every route reaches the one in-memory database.
package kd.bos.db;

public class DBRoute {

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    @Override
    public String toString() {
        return routeKey;
    }
}
