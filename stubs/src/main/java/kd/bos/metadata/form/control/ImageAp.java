// Stand-in for the host platform: the metadata of an image built at run time.
package kd.bos.metadata.form.control;

import kd.bos.form.control.Image;
import kd.bos.metadata.form.ControlAp;

public class ImageAp extends ControlAp<Image> {
    private static final long serialVersionUID = 1L;

    public void setImageKey(String imageKey) {
        put("imageKey", imageKey);
    }

    public void setSectionMagnifier(boolean sectionMagnifier) {
        put("sectionMagnifier", sectionMagnifier);
    }
}
