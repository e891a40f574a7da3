// Stand-in for the host platform: raw SQL, run on the stand-in's in-memory H2 database with bound parameters.
package kd.bos.db;

import kd.bos.algo.DataSet;
import kd.bos.host.Store;

public class DB {
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return Store.dataSet(Store.select(sql, params == null ? new Object[0] : params));
    }
}
