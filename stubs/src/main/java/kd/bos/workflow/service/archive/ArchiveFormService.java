// Stand-in for the workflow engine: archive routing; this stand-in has no archive database. A view shows
// the archive database when its page cache holds archiveDB = "true" (the user switched its data source).
package kd.bos.workflow.service.archive;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

public class ArchiveFormService {
    public static ArchiveFormService create() {
        return new ArchiveFormService();
    }

    public boolean isArchiveDBInView(IFormView view) {
        return "true".equals(view.getPageCache().get("archiveDB"));
    }

    public void setArchiveRouteInfo(IFormView view, FormShowParameter parameter) {
    }

    /** Routes the request's engine queries to the view's database; all data is in the one store here. */
    public void injectArchiveRouteInfo(IFormView view) {
    }
}
