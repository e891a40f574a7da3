// Stand-in for the workflow engine: text expressions; each {name} (or {ref.name}) is replaced by that value
// of the bill, an unknown one by nothing.
package kd.bos.workflow.engine.impl.calculator;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;

public class ExpressionCalculatorUtil {
    private static final Pattern VARIABLE = Pattern.compile("\\{([\\w.]+)\\}");

    public static String contentParser(String expression, DynamicObject bill, BusinessModelVariableScope scope, Map<String, Object> variables,
            boolean strict) {
        Matcher matcher = VARIABLE.matcher(expression);
        StringBuffer text = new StringBuffer();
        while (matcher.find()) {
            Object value = variables != null && variables.containsKey(matcher.group(1)) ? variables.get(matcher.group(1))
                    : bill == null ? null : scope.getText(matcher.group(1));
            matcher.appendReplacement(text, Matcher.quoteReplacement(value == null ? "" : value.toString()));
        }
        return matcher.appendTail(text).toString();
    }
}
