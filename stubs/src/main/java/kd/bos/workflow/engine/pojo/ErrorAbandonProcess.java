// Stand-in for the workflow engine: the outcome of force-terminating one process instance; an empty one
// (equal to EMPTY) means success. It travels as JSON, so it has a bean's accessors only.
package kd.bos.workflow.engine.pojo;

import java.util.Arrays;
import java.util.Objects;

public class ErrorAbandonProcess {
    public static final ErrorAbandonProcess EMPTY = new ErrorAbandonProcess();

    private String errMsg;
    private Long processInstanceId;
    private String billNo;
    private String businessKey;
    private String name;
    private String entraBillName;

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public Long getProcessInstanceId() {
        return processInstanceId;
    }

    public void setProcessInstanceId(Long processInstanceId) {
        this.processInstanceId = processInstanceId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getBusinessKey() {
        return businessKey;
    }

    public void setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEntraBillName() {
        return entraBillName;
    }

    public void setEntraBillName(String entraBillName) {
        this.entraBillName = entraBillName;
    }

    private Object[] fields() {
        return new Object[] {errMsg, processInstanceId, billNo, businessKey, name, entraBillName};
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ErrorAbandonProcess && Arrays.equals(fields(), ((ErrorAbandonProcess) other).fields());
    }

    @Override
    public int hashCode() {
        return Objects.hash(fields());
    }
}
