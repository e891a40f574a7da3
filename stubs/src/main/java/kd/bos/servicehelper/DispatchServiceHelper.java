// Stand-in for the host platform: calls of a service of an app. Only the form service's
// invokeOperationFromService(pageId, operation, variables) is served: the operation runs on the bill named by
// the variables entitynumber and businesskey (kd.bos.host.BillOperations) and gives
// {operationResult: the serialized result, actionResult: the client actions the bill page got}, as the form
// service does: a result of warnings alone asks the user first ([{a: "showConfirm", p: [{msg}]}]), otherwise
// each message of the operation is a message notification ({a: "showMessage", level, message}).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.host.BillOperations;

public class DispatchServiceHelper {
    @SuppressWarnings("unchecked")
    public static <T> T invokeBOSService(String appId, String serviceName, String methodName, Object... args) {
        if (!"FormService".equals(serviceName) || !"invokeOperationFromService".equals(methodName)) {
            throw new UnsupportedOperationException("stand-in: no service " + serviceName + "." + methodName);
        }
        Map<String, Object> variables = (Map<String, Object>) args[2];
        OperationResult result = BillOperations.run((String) variables.get("entitynumber"), (String) args[1], variables.get("businesskey"), variables);
        Map<String, Object> answer = new HashMap<>();
        answer.put("operationResult", JSON.toJSONString(result));
        List<Object> actions = new ArrayList<>();
        if (!result.isSuccess() && !result.getAllErrorOrValidateInfo().isEmpty()
                && result.getAllErrorOrValidateInfo().stream().allMatch(info -> ((OperateErrorInfo) info).getLevel() == ErrorLevel.Warning)) {
            Map<String, Object> confirm = new HashMap<>();
            confirm.put("msg", result.getMessage());
            List<Object> confirmArgs = new ArrayList<>();
            confirmArgs.add(confirm);
            Map<String, Object> action = new HashMap<>();
            action.put("a", "showConfirm");
            action.put("p", confirmArgs);
            actions.add(action);
        } else {
            for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                Map<String, Object> action = new LinkedHashMap<>();
                action.put("a", "showMessage");
                action.put("level", info instanceof OperateErrorInfo ? String.valueOf(((OperateErrorInfo) info).getLevel()) : null);
                action.put("message", info.getMessage());
                actions.add(action);
            }
        }
        answer.put("actionResult", actions);
        return (T) answer;
    }
}
