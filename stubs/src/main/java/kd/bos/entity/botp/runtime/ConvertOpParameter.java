// Stand-in for the host platform: the parameter of a push (convert) operation.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

public class ConvertOpParameter {
    private List<Long> taskIds = new ArrayList<>();

    public List<Long> getTaskIds() {
        return taskIds;
    }

    public void setTaskIds(List<Long> taskIds) {
        this.taskIds = taskIds;
    }
}
