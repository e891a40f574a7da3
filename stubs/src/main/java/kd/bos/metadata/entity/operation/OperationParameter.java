// Stand-in for the host platform: the stored parameter of a form operation (its properties are the
// getters marked SimplePropertyAttribute). When the operation runs, the parameter gives the map that the
// operation reads with getParameter().
package kd.bos.metadata.entity.operation;

import java.util.Map;

import kd.bos.host.Operations;
import kd.bos.metadata.entity.EntityMetadata;

public abstract class OperationParameter {
    /** The operation's parameter map; by default the stored properties by name. */
    public Map<String, Object> createEntityOperateParameter(EntityMetadata metadata) {
        return Operations.values(this);
    }
}
