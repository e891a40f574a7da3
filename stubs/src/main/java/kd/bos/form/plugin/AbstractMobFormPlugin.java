// Stand-in for the host platform: the base of the plug-ins of a form on a mobile client.
package kd.bos.form.plugin;

import kd.bos.bill.events.LocateEvent;

public abstract class AbstractMobFormPlugin extends AbstractFormPlugin implements IMobFormPlugin {
    @Override
    public void locate(LocateEvent event) {
    }
}
