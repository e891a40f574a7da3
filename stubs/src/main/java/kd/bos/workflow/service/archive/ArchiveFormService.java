// Stand-in for the workflow engine: archive routing; this stand-in has no archive database. A view shows
// the archive database when its page cache holds archiveDB = "true" (the user switched its data source).
package kd.bos.workflow.service.archive;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.workflow.engine.msg.ArchiveRouteIndexCondition;

public class ArchiveFormService {
    public static ArchiveFormService create() {
        return new ArchiveFormService();
    }

    public boolean isArchiveDBInView(IFormView view) {
        return "true".equals(view.getPageCache().get("archiveDB"));
    }

    public void setArchiveRouteInfo(IFormView view, FormShowParameter parameter) {
    }

    /** Routes the view's later queries to the archive that holds its data; there is none here. */
    public void injectArchiveRouteInfo(IFormView view) {
    }

    /** Routes the view's later queries of the entity to the archive that the index finds; there is none here. */
    public void injectArchiveRouteInfo(IFormView view, String entityNumber, ArchiveRouteIndexCondition condition) {
    }
}
