// Stand-in for the host platform: the base of the plug-ins of a bill on a mobile client.
package kd.bos.bill;

import kd.bos.bill.events.LocateEvent;
import kd.bos.form.plugin.IMobFormPlugin;

public abstract class AbstractMobBillPlugIn extends AbstractBillPlugIn implements IMobFormPlugin {
    @Override
    public void locate(LocateEvent event) {
    }
}
