// Stand-in for the workflow engine: text expressions; each {name} (or {ref.name}) is replaced by that value
// of the bill, an unknown one by nothing. Numbers are formatted as the bill's field says: an amount with its
// currency (the bd_currency row the field's currency property names: sign, amtprecision), a quantity with its unit's
// precision (bd_measureunits: precision), any other number with two decimals.
package kd.bos.workflow.engine.impl.calculator;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.host.Store;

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

    /** The value of the bill's field (of its head or an entry) formatted as the field says; with the currency sign when asked. */
    public static Object numberOrCurrencyFormatIncludeEntryType(DynamicObject bill, String field, Object value, boolean withSign) {
        if (value == null) {
            return null;
        }
        DynamicProperty property = EntityMetadataCache.getDataEntityType(bill.getDataEntityType().getName()).getProperty(field);
        int precision = 2;
        String sign = "";
        if (property instanceof AmountProp) {
            DynamicObject currency = reference(bill, ((AmountProp) property).getControlPropName(), "bd_currency");
            precision = currency == null || currency.get("amtprecision") == null ? precision : currency.getInt("amtprecision");
            sign = currency == null || !withSign || currency.get("sign") == null ? "" : currency.getString("sign");
        } else if (property instanceof QtyProp) {
            DynamicObject unit = reference(bill, ((QtyProp) property).getControlPropName(), "bd_measureunits");
            precision = unit == null || unit.get("precision") == null ? precision : unit.getInt("precision");
        }
        BigDecimal number = new BigDecimal(value.toString()).setScale(precision, RoundingMode.HALF_UP);
        DecimalFormat format = new DecimalFormat(precision == 0 ? "#,##0" : "#,##0." + new String(new char[precision]).replace('\0', '0'));
        return sign + format.format(number);
    }

    /** The row a base-data property of the bill refers to: held in the bill, or read from the entity by key. */
    private static DynamicObject reference(DynamicObject bill, String property, String entity) {
        Object value = property == null ? null : bill.get(property);
        if (value instanceof DynamicObject || value instanceof Map) {
            return bill.getDynamicObject(property);
        }
        return value == null ? null : Store.find(entity, value);
    }
}
