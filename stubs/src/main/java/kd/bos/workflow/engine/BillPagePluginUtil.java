// Stand-in for the workflow engine: bill-page helpers (forms are the store's bos_formmeta rows).
package kd.bos.workflow.engine;

import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BillPagePluginUtil {
    public static boolean isExistForFormId(String formId) {
        return !Store.query("bos_formmeta", new QFilter[] {new QFilter("number", "=", formId)}).isEmpty();
    }
}
