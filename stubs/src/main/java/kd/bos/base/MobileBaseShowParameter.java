// Stand-in for the host platform: what a base-data form is opened with on a mobile client.
package kd.bos.base;

public class MobileBaseShowParameter extends kd.bos.bill.MobileBillShowParameter {
}
