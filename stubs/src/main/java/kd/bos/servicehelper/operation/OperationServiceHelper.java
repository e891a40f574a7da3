// Stand-in for the host platform: runs an operation on bills (kd.bos.host.BillOperations, one run per bill).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.BillOperations;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operation, String entityNumber, DynamicObject[] bills, OperateOption option) {
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        for (DynamicObject bill : bills) {
            OperationResult one = BillOperations.run(entityNumber, operation, bill.getPkValue(), option == null ? null : option.getVariables());
            if (!one.isSuccess()) {
                return one;
            }
            result.getSuccessPkIds().addAll(one.getSuccessPkIds());
        }
        return result;
    }
}
