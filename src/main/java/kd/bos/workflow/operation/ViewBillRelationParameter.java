/*
 * Carries the mode and permission strategy of the view-bill-relation operation; the getters are
 * annotated as simple properties, and createEntityOperateParameter exposes both in a map under
 * "mode" and "permStrategy".
 */
package kd.bos.workflow.operation;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.operation.OperationParameter;

/**
 * 查看单据关系操作参数
 */
public class ViewBillRelationParameter extends OperationParameter {

    private String mode;//模式
    private String permStrategy;//权限策略

    @SimplePropertyAttribute
    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    @SimplePropertyAttribute
    public String getPermStrategy() {
        return permStrategy;
    }

    public void setPermStrategy(String permStrategy) {
        this.permStrategy = permStrategy;
    }

    @Override
    public Map<String, Object> createEntityOperateParameter(EntityMetadata meatdata) {
        Map<String, Object> param = new HashMap<String, Object>();
        // Keys are fixed strings and null values are put as they are.
        param.put("mode", this.getMode());
        param.put("permStrategy", this.getPermStrategy());
        return param;
    }

}
