// Stand-in for the host platform: the base of plug-ins of bills on a mobile client; its events are those of the bill plug-in base.
package kd.bos.bill;

public abstract class AbstractMobBillPlugIn extends AbstractBillPlugIn {
}
