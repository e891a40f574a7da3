// Host stand-in: the data model of a bill form: the form model whose primary key is the id of its data
// row, 0 while the bill is not saved, as the platform's bill model gives it.
package kd.bos.host;

import kd.bos.entity.datamodel.IBillModel;
import kd.bos.mvc.form.FormView;

public class BillModel extends FormModel implements IBillModel {
    public BillModel(Layout layout, FormView view) {
        super(layout, view);
    }

    @Override
    public Object getPKValue() {
        Object id = getDataEntity().getPkValue();
        return id == null || "".equals(id) ? Long.valueOf(0L) : id;
    }
}
