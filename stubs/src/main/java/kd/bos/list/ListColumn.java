// Stand-in for the host platform: a column of a list, with the tips shown at its header.
package kd.bos.list;

import kd.bos.entity.Tips;

public class ListColumn {
    private Tips ctlTips;

    public Tips getCtlTips() {
        return ctlTips;
    }

    public void setCtlTips(Tips ctlTips) {
        this.ctlTips = ctlTips;
    }
}
