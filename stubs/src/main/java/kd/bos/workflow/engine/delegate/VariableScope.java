// Stand-in for the workflow engine: what holds the variables of an execution (an instance or a task's execution).
package kd.bos.workflow.engine.delegate;

public interface VariableScope {
}
