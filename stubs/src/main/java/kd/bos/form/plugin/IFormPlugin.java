// Stand-in for the host platform: a form plug-in, and the events the host sends it.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;

public interface IFormPlugin {
    void setView(IFormView view);

    IFormView getView();

    void initialize();

    void registerListener(EventObject e);

    void afterCreateNewData(EventObject e);

    void beforeBindData(EventObject e);

    void afterBindData(EventObject e);

    void click(EventObject evt);

    void itemClick(ItemClickEvent evt);

    void propertyChanged(PropertyChangedArgs e);

    void afterAddRow(AfterAddRowEventArgs e);

    void beforeDoOperation(BeforeDoOperationEventArgs args);

    void afterDoOperation(AfterDoOperationEventArgs args);

    void confirmCallBack(MessageBoxClosedEvent evt);

    void closedCallBack(ClosedCallBackEvent evt);

    void beforeClosed(BeforeClosedEvent e);

    /** The form is about to open (before initialize); the plug-in may change its show parameter. */
    default void preOpenForm(kd.bos.form.events.PreOpenFormEventArgs e) {
    }

    /** The view looks for a control its layout does not declare; a plug-in may supply it. */
    default void onGetControl(kd.bos.form.events.OnGetControlArgs e) {
    }

    /** The host asks for the metadata of the controls that the form builds at run time (its custom controls). */
    default void loadCustomControlMetas(kd.bos.form.events.LoadCustomControlMetasArgs e) {
    }

    /** The model asks for the type of the form's data; a plug-in may give another. */
    default void getEntityType(kd.bos.entity.datamodel.events.GetEntityTypeEventArgs e) {
    }

    /** The model asks for the data of a new record; a plug-in may give it. */
    default void createNewData(kd.bos.entity.datamodel.events.BizDataEventArgs e) {
    }

    /** The page is released (a mobile page the user leaves). */
    default void pageRelease(EventObject e) {
    }

    /** A custom event fired to the plug-ins of the view; ignored unless a plug-in overrides it. */
    default void customEvent(CustomEventArgs e) {
    }
}
