// Stand-in for the workflow engine: one finding of a process validation: the process (title: its name,
// defaultDescription: its number), the object concerned (objName) and the message (info).
package kd.bos.workflow.validation;

public class ValidationError {
    private String title;
    private String defaultDescription;
    private String objName;
    private String info;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDefaultDescription() {
        return defaultDescription;
    }

    public void setDefaultDescription(String defaultDescription) {
        this.defaultDescription = defaultDescription;
    }

    public String getObjName() {
        return objName;
    }

    public void setObjName(String objName) {
        this.objName = objName;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }
}
