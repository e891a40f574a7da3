// Stand-in for the workflow engine: the callers of an external interface; each names the method that a
// plug-in of the interface implements for it.
package kd.bos.workflow.engine.extitf;

public enum ExtItfCallerType {
    /** The name of a discussion group about an approval record: execute(params) gives the name. */
    GROUPNAMEFORAPPROVALRECORD("execute"),
    /** The push status of a bill on the bill-relation graph: getPushStatus(entityNumber, businessKey) gives String[]. */
    GETPUSHSTATUS("getPushStatus"),
    /** A check of a bill before a decision: validate(bill) gives whether the bill passes. */
    VALIDATE("validate");

    private final String method;

    ExtItfCallerType(String method) {
        this.method = method;
    }

    public String getMethod() {
        return method;
    }
}
