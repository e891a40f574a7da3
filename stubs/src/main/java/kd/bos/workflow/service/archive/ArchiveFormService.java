// Stand-in for the workflow engine: archive routing; this stand-in has no archive database.
package kd.bos.workflow.service.archive;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

public class ArchiveFormService {
    public static ArchiveFormService create() {
        return new ArchiveFormService();
    }

    public void setArchiveRouteInfo(IFormView view, FormShowParameter parameter) {
    }
}
