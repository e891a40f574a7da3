// Stand-in for the workflow engine: separate-storage routing; this stand-in has one store.
package kd.bos.workflow.service.separatestorage;

import kd.bos.form.FormShowParameter;

public class SeparateStorageFormService {
    public static SeparateStorageFormService create() {
        return new SeparateStorageFormService();
    }

    public void setSeparateStorageKey(FormShowParameter parameter) {
    }

    public void injectSeparateStorageKey(kd.bos.form.IFormView view, String entityNumber, Object businessKey) {
    }
}
