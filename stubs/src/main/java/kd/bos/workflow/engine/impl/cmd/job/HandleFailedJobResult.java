// Stand-in for the workflow engine: the outcome of handling failed jobs (counts and one message per job).
package kd.bos.workflow.engine.impl.cmd.job;

import java.util.ArrayList;
import java.util.List;

public class HandleFailedJobResult {
    private final List<String> successMsgList = new ArrayList<>();
    private final List<String> failMsgList = new ArrayList<>();

    public int getSuccessed() {
        return successMsgList.size();
    }

    public int getFailed() {
        return failMsgList.size();
    }

    public List<String> getSuccessMsgList() {
        return successMsgList;
    }

    public List<String> getFailMsgList() {
        return failMsgList;
    }
}
