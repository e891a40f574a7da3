// Stand-in for the workflow engine: how an imported process came in: newly created, or over an existing one.
package kd.bos.workflow.engine.impl.scheme.enumeration;

public enum ImportType {
    CREATE, COVER
}
