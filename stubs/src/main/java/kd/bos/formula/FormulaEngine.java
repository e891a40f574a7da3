// Stand-in for the host platform: the formula engine; it names the variables (field keys) of an expression.
package kd.bos.formula;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormulaEngine {
    private static final Pattern TOKEN = Pattern.compile("'[^']*'|\"[^\"]*\"|([A-Za-z_][A-Za-z0-9_.]*)(\\s*\\()?");
    private static final List<String> WORDS = Arrays.asList("and", "or", "not", "true", "false", "null", "in", "like", "is");

    /**
     * The variables of the expression, in order, each once: names outside quoted texts that are not
     * functions (a name followed by "(") or words of the language (and, or, not, true, ...).
     */
    public static String[] extractVariables(String expression) {
        Set<String> variables = new LinkedHashSet<>();
        Matcher matcher = TOKEN.matcher(expression == null ? "" : expression);
        while (matcher.find()) {
            String name = matcher.group(1);
            if (name != null && matcher.group(2) == null && !WORDS.contains(name.toLowerCase())) {
                variables.add(name);
            }
        }
        return variables.toArray(new String[0]);
    }
}
