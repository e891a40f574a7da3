// Stand-in for the host platform: what a bill form is opened with on a mobile client.
package kd.bos.bill;

public class MobileBillShowParameter extends kd.bos.bill.BillShowParameter {
}
