// Stand-in for the host platform: calls of a service of an app. Only the form service's
// invokeOperationFromService(pageId, operation, variables) is served: the operation runs on the bill named by
// the variables entitynumber and businesskey (kd.bos.host.BillOperations) and gives
// {operationResult: the serialized result, actionResult: []}, as the form service does; a result with warnings
// alone asks the user first (actionResult [{a: "showConfirm", p: [{msg}]}]).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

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
        }
        answer.put("actionResult", actions);
        return (T) answer;
    }
}
