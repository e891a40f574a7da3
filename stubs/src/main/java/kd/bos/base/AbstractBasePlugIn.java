// Stand-in for the host platform: the base of base-data form plug-ins; its events are those of the bill plug-in base.
package kd.bos.base;

import kd.bos.bill.AbstractBillPlugIn;

public abstract class AbstractBasePlugIn extends AbstractBillPlugIn {
}
