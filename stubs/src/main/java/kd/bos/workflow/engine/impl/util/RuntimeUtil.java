// Stand-in for the workflow engine: runtime constants.
package kd.bos.workflow.engine.impl.util;

public class RuntimeUtil {
    /** Handler types of dead-letter jobs that count as process errors. */
    public static String[] getDeadLetterJobStr() {
        return new String[] {"async-continuation", "timer-transition", "trigger-timer", "event"};
    }
}
