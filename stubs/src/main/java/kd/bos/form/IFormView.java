// Stand-in for the host platform: the view of an open form, as the plug-ins see it.
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.IFormPlugin;

public interface IFormView {
    String getPageId();

    FormShowParameter getFormShowParameter();

    /** The entity of the form's data (its layout's entity, by default the form id). */
    String getEntityId();

    IDataModel getModel();

    <T extends Control> T getControl(String key);

    IPageCache getPageCache();

    IFormView getParentView();

    IFormView getView(String pageId);

    IFormView getViewNoPlugin(String pageId);

    <T> T getService(Class<T> type);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void showTipNotification(String text);

    void showTipNotification(String text, int millis);

    void showSuccessNotification(String text);

    void showSuccessNotification(String text, int millis);

    void showErrorNotification(String text);

    void showMessage(String text);

    void showMessage(String text, String detail, MessageTypes type);

    /** A message whose closing reaches the listener's confirm callback. */
    void showMessage(String text, MessageTypes type, ConfirmCallBackListener listener);

    void showErrMessage(String detail, String text);

    void showConfirm(String text, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String text, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener, java.util.Map<Integer, String> buttonNames);

    void showForm(FormShowParameter parameter);

    void returnDataToParent(Object data);

    void close();

    void sendFormAction(IFormView view);

    Object getActionResult();

    void activate();

    void openUrl(String url);

    void updateView();

    void updateView(String key);

    void showOperationResult(OperationResult result, String title);

    void showOperationResult(OperationResult result);

    /** Keeps the show parameter (with the custom params changed since the form opened) for the next requests. */
    void cacheFormShowParameter();

    /** The app whose services serve the page with that id. */
    String getServiceAppId(String pageId);

    void executeClientCommand(String command, Object... args);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void addPlugin(IFormPlugin plugin);

    void invokeOperation(String operationKey);

    /** Switches the page to the status (e.g. view only). */
    void setStatus(kd.bos.bill.OperationStatus status);

    /** The controls with these keys are built at run time (the host asks the plug-ins for their metadata). */
    void addCustomControls(String... keys);

    /** Makes the controls found by their keys. */
    void createControlIndex(java.util.List<Control> controls);

    /** The root control: the controls of the form's layout. */
    Control getRootControl();
}
