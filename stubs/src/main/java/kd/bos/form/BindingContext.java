// Stand-in for the host platform: what the host binds to the controls: the model's data row.
package kd.bos.form;

public class BindingContext {
    private final Object dataEntity;

    public BindingContext(Object dataEntity) {
        this.dataEntity = dataEntity;
    }

    public Object getDataEntity() {
        return dataEntity;
    }
}
