// Stand-in for the host platform: the form service of an app, named by the dispatcher
// (see kd.bos.servicehelper.DispatchServiceHelper).
package kd.bos.mservice.form;

public interface FormService {
}
