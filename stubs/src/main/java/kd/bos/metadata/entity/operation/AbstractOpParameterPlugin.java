// Stand-in for the host platform: the base of the plug-in of an operation's parameter form. When the
// form opens on a stored parameter, the host builds the parameter object from the stored values
// (loadParameter) and the plug-in shows it; when the user confirms, the host makes a new parameter
// object, the plug-in checks and fills it, and the host stores its values (saveParameter).
package kd.bos.metadata.entity.operation;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Operations;

public abstract class AbstractOpParameterPlugin<T extends OperationParameter> extends AbstractFormPlugin {
    protected abstract IDataEntityType getDataEntityType();

    protected abstract T createNewOpParameter();

    protected abstract void showParameter(T parameter);

    protected abstract void returnParameter(T parameter);

    public abstract boolean check(StringBuilder errorMessage);

    /** The host shows the stored values: a new parameter object of the data type, filled, to showParameter. */
    public void loadParameter(Map<String, Object> stored) {
        T parameter = createNewOpParameter();
        Operations.fill(parameter, ((DataEntityType) getDataEntityType()).getJavaType(), stored);
        showParameter(parameter);
    }

    /**
     * The user confirms: a new parameter object is filled by returnParameter and checked; gives the values
     * to store, or the check's message under "error" (then nothing is stored).
     */
    public Map<String, Object> saveParameter() {
        T parameter = createNewOpParameter();
        returnParameter(parameter);
        StringBuilder errorMessage = new StringBuilder();
        if (!check(errorMessage)) {
            Map<String, Object> error = new LinkedHashMap<>();
            error.put("error", errorMessage.toString());
            return error;
        }
        return Operations.values(parameter);
    }
}
