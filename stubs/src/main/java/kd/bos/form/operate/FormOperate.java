// Stand-in for the host platform: an operation of a form, by its key. The host binds it to the form's
// view and entity and hands it the operation's parameter map before it runs invokeOperation.
package kd.bos.form.operate;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;

public class FormOperate extends AbstractOperate {
    private String operateKey;
    private IFormView view;
    private String entityId;
    private Map<String, Object> parameter = new LinkedHashMap<>();

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    /** A plain operation's type is its key. */
    @Override
    public String getType() {
        return operateKey;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public Map<String, Object> getParameter() {
        return parameter;
    }

    public void setParameter(Map<String, Object> parameter) {
        this.parameter = parameter;
    }

    /** The plain operation has no effect of its own: it succeeds. */
    protected OperationResult invokeOperation() {
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        return result;
    }
}
