// Host stand-in: an operation (save, submit, audit, a validation, ...) run on a bill outside its page. The
// messages it gives are the store's bos_operationresult rows of that entity and operation (entity, operation,
// message, level: FatalError, Error or Warning, by default Error); without such rows it succeeds. Warnings are
// left out when the variables hold ignorewarn (the user confirmed them). Each run is logged as "billOperation"
// with the entity, operation, bill key and variables.
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;

public final class BillOperations {
    private BillOperations() {
    }

    public static OperationResult run(String entity, String operation, Object billKey, Map<String, ?> variables) {
        Store.log("billOperation", entity, operation, billKey, variables);
        QFilter[] filters = {new QFilter("entity", "=", entity), new QFilter("operation", "=", operation)};
        List<OperateErrorInfo> errors = new ArrayList<>();
        for (DynamicObject row : Store.query("bos_operationresult", filters)) {
            String level = row.getString("level");
            if ("Warning".equals(level) && variables != null && variables.get("ignorewarn") != null) {
                continue;
            }
            errors.add(new OperateErrorInfo(row.getString("message"), level == null ? ErrorLevel.Error : ErrorLevel.valueOf(level)));
        }
        OperationResult result = new OperationResult();
        result.setSuccess(errors.isEmpty());
        result.setAllErrorOrValidateInfo(errors);
        if (!errors.isEmpty()) {
            result.setMessage(errors.get(0).getMessage());
        } else if (billKey != null) {
            result.getSuccessPkIds().add(billKey);
        }
        return result;
    }
}
