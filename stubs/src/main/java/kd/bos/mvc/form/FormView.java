// Stand-in for the host platform: the one in-memory view. It records all a plug-in does (visibility,
// enabling, notifications, confirms, forms shown, data returned, close, client actions) for the
// launcher to print, and hands the host's events to the plug-ins of its layout.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;

import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.host.Layout;
import kd.bos.host.Listeners;
import kd.bos.host.Record;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.cache.PageCache;

public class FormView implements IFormView {
    private static final Map<String, FormView> VIEWS = new LinkedHashMap<>();

    private final String pageId;
    private final FormShowParameter formShowParameter;
    private final Layout layout;
    private final FormView parent;
    private final PageCache pageCache;
    private final Record record = new Record();
    private final Listeners listeners = new Listeners();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final List<IFormPlugin> plugins = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final Map<String, ConfirmCallBackListener> confirms = new LinkedHashMap<>();
    private IDataModel model;

    public FormView(FormShowParameter parameter, Layout layout, FormView parent) {
        this.formShowParameter = parameter;
        this.pageId = parameter.getPageId() != null ? parameter.getPageId() : UUID.randomUUID().toString();
        parameter.setPageId(pageId);
        this.layout = layout;
        this.parent = parent;
        this.pageCache = new PageCache(pageId);
        this.pageCache.setShowParameter(() -> {
            Map<String, Object> shown = new LinkedHashMap<>();
            shown.put("FormId", formShowParameter.getFormId());
            shown.put("PageId", this.pageId);
            shown.put("CustomParams", formShowParameter.getCustomParams());
            return SerializationUtils.toJsonString(shown);
        });
        VIEWS.put(pageId, this);
    }

    public static void clearViews() {
        VIEWS.clear();
    }

    /** Creates the controls that the layout declares; a type names a host control class. */
    public void createControls() {
        if (layout == null) {
            return;
        }
        for (Map.Entry<String, String> e : layout.controls.entrySet()) {
            Control control = newControl(e.getValue());
            control.setKey(e.getKey());
            control.setView(this);
            controls.put(e.getKey().toLowerCase(), control);
            JSONObject settings = layout.controlSettings.get(e.getKey());
            if (settings != null) {
                // The control's other settings of the layout, each through its setter.
                settings.forEach((name, value) -> set(control, name, value));
            }
        }
        for (Map.Entry<String, String> e : layout.toolbarItems.entrySet()) {
            // A container holds the controls that the layout lists as its items, in order.
            Control owner = controls.get(e.getValue().toLowerCase());
            Control item = controls.get(e.getKey().toLowerCase());
            if (owner instanceof Container && item != null) {
                ((Container) owner).getItems().add(item);
            }
        }
    }

    private static void set(Control control, String name, Object value) {
        for (java.lang.reflect.Method method : control.getClass().getMethods()) {
            if (method.getName().equalsIgnoreCase("set" + name) && method.getParameterCount() == 1) {
                try {
                    method.invoke(control, com.alibaba.fastjson.util.TypeUtils.cast(value, method.getParameterTypes()[0], com.alibaba.fastjson.parser.ParserConfig.getGlobalInstance()));
                    return;
                } catch (ReflectiveOperationException ex) {
                    throw new IllegalStateException(ex);
                }
            }
        }
        throw new IllegalArgumentException("layout: control " + control.getKey() + " has no setting " + name);
    }

    /** Adds a control that no layout of the program declares (a control of the page that opened the form). */
    public void addControl(Control control) {
        control.setView(this);
        controls.put(control.getKey().toLowerCase(), control);
    }

    private static Control newControl(String type) {
        String[] packages = {"kd.bos.form.control.", "kd.bos.form.field.", "kd.bos.form.container.", "kd.bos.list."};
        for (String pkg : packages) {
            try {
                return (Control) Class.forName(type.contains(".") ? type : pkg + type).getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                continue;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("layout: unknown control type " + type);
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }

    public List<IFormPlugin> getPlugins() {
        return plugins;
    }

    public Layout getLayout() {
        return layout;
    }

    public Record getRecord() {
        return record;
    }

    public Listeners getListeners() {
        return listeners;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public Map<String, ConfirmCallBackListener> getConfirms() {
        return confirms;
    }

    public Map<String, String> getPageCacheValues() {
        return pageCache.getAll();
    }

    public void firePropertyChanged(PropertyChangedArgs args) {
        for (IFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.propertyChanged(args);
        }
    }

    public void fireAfterAddRow(AfterAddRowEventArgs args) {
        for (IFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.afterAddRow(args);
        }
    }

    private void notify(String kind, String text) {
        Map<String, Object> note = new LinkedHashMap<>();
        note.put("kind", kind);
        note.put("text", text);
        record.add("notifications", note);
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public String getEntityId() {
        return layout == null ? formShowParameter.getFormId() : layout.entity;
    }

    /**
     * Keeps a control's view state (what its client side holds), as the JSON the client sends: later
     * changes of the given object do not reach it. Recorded under "viewState".
     */
    public void putViewState(String key, Object state) {
        record.put("viewState", key, state == null ? null : JSON.parse(SerializationUtils.toJsonString(state)));
    }

    /** A copy of the control's view state, as the client sends it; null when it holds none. */
    @SuppressWarnings("unchecked")
    private Object viewState(String key) {
        Map<String, Object> states = (Map<String, Object>) record.getValues().get("viewState");
        Object state = states == null ? null : states.get(key);
        return state == null ? null : JSON.parse(SerializationUtils.toJsonString(state));
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key.toLowerCase());
        if (control == null && !plugins.isEmpty()) {
            // A control the layout does not declare: the plug-ins may supply one (added at run time).
            kd.bos.form.events.OnGetControlArgs args = new kd.bos.form.events.OnGetControlArgs(this, key, null);
            for (IFormPlugin plugin : new ArrayList<>(plugins)) {
                plugin.onGetControl(args);
            }
            control = args.getControl();
            if (control != null) {
                addControl(control);
            }
        }
        return (T) control;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getView(String pageId) {
        return VIEWS.get(pageId);
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        // This stub gives the same view as getView, plug-ins included, while the platform's
        // getViewNoPlugin gives a view without its plug-ins.
        return VIEWS.get(pageId);
    }

    /** The page cache, the proxy that fires events to this view's plug-ins, or the client proxy. */
    @SuppressWarnings("unchecked")
    @Override
    public <T> T getService(Class<T> type) {
        if (type.isInstance(pageCache)) {
            return (T) pageCache;
        }
        if (type == FormViewPluginProxy.class) {
            return (T) new FormViewPluginProxy(plugins);
        }
        if (type == IClientViewProxy.class) {
            return (T) new IClientViewProxy() {
                public void addAction(String action, Object args) {
                    addAction(action, args, null);
                }

                public void addAction(String action, Object args, String callBack) {
                    Map<String, Object> entry = new LinkedHashMap<>();
                    entry.put("action", action);
                    entry.put("args", args);
                    if (callBack != null) {
                        entry.put("callBack", callBack);
                    }
                    record.add("clientActions", entry);
                }

                public void invokeControlMethod(String key, String method, Object... args) {
                    Map<String, Object> entry = new LinkedHashMap<>();
                    entry.put("key", key);
                    entry.put("method", method);
                    entry.put("args", args);
                    record.add("controlMethods", entry);
                }

                public Object getViewState(String key) {
                    return viewState(key);
                }

                public void setFieldProperty(String key, String property, Object value) {
                    Map<String, Object> entry = new LinkedHashMap<>();
                    entry.put("key", key);
                    entry.put("property", property);
                    entry.put("value", value);
                    record.add("fieldProperties", entry);
                }
            };
        }
        return null;
    }

    /** The root container: every control of the layout. */
    @Override
    public FormRoot getRootControl() {
        FormRoot root = new FormRoot();
        root.setKey(pageId);
        root.setView(this);
        root.getItems().addAll(controls.values());
        return root;
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            record.put("visible", key, visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            record.put("enable", key, enable);
        }
    }

    @Override
    public void showTipNotification(String text) {
        notify("tip", text);
    }

    @Override
    public void showTipNotification(String text, int millis) {
        // The millis argument is ignored in this stub, which records only the text, while the
        // platform keeps the tip on screen for that many milliseconds.
        notify("tip", text);
    }

    @Override
    public void showSuccessNotification(String text) {
        notify("success", text);
    }

    @Override
    public void showSuccessNotification(String text, int millis) {
        // The millis argument is ignored here as well; only the kind and the text are recorded.
        notify("success", text);
    }

    @Override
    public void showErrorNotification(String text) {
        notify("error", text);
    }

    @Override
    public void showMessage(String text) {
        notify("message", text);
    }

    @Override
    public void showMessage(String text, String detail, MessageTypes type) {
        // The message type is ignored in this stub; only the text and the detail, joined by a line
        // break, are recorded.
        notify("message", detail == null ? text : text + "\n" + detail);
    }

    /** Recorded as a notification, and as a confirm (with its callback id) when a listener is given. */
    @Override
    public void showMessage(String text, MessageTypes type, ConfirmCallBackListener listener) {
        notify("message", text);
        if (listener != null) {
            showConfirm(text, MessageBoxOptions.OK, listener);
        }
    }

    @Override
    public void showErrMessage(String detail, String text) {
        notify("errMessage", text + "\n" + detail);
    }

    @Override
    public void showConfirm(String text, MessageBoxOptions options, ConfirmCallBackListener listener) {
        Map<String, Object> confirm = new LinkedHashMap<>();
        confirm.put("text", text);
        confirm.put("options", options.name());
        confirm.put("callbackId", listener == null ? null : listener.getCallBackId());
        record.add("confirms", confirm);
        if (listener != null) {
            confirms.put(listener.getCallBackId(), listener);
        }
    }

    /** A confirm with its detail and the names of its buttons (by MessageBoxResult value). */
    @Override
    public void showConfirm(String text, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
        showConfirm(text, options, listener);
        @SuppressWarnings("unchecked")
        Map<String, Object> confirm = (Map<String, Object>) ((List<Object>) record.getValues().get("confirms")).get(((List<Object>) record.getValues().get("confirms")).size() - 1);
        confirm.put("detail", detail);
        confirm.put("type", type.name());
        confirm.put("buttons", buttonNames);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        // The child view gets no layout, model or plug-ins, so no code of the shown form runs
        // here, unlike the platform, which opens the form; the child only supplies the page id
        // that is recorded, and it is registered so getView can find it.
        FormView child = parameter instanceof ListShowParameter ? new kd.bos.mvc.list.ListView(parameter, null, this) : new FormView(parameter, null, this);
        Map<String, Object> shown = new LinkedHashMap<>();
        shown.put("formId", parameter.getFormId());
        shown.put("showType", parameter.getOpenStyle().getShowType().name());
        if (parameter.getOpenStyle().getTargetKey() != null) {
            shown.put("targetKey", parameter.getOpenStyle().getTargetKey());
        }
        if (parameter.getOpenStyle().getCustParam() != null) {
            shown.put("custParam", parameter.getOpenStyle().getCustParam());
        }
        if (parameter instanceof kd.bos.bill.BillShowParameter && ((kd.bos.bill.BillShowParameter) parameter).getPkId() != null) {
            shown.put("pkId", ((kd.bos.bill.BillShowParameter) parameter).getPkId());
        }
        if (parameter.getCaption() != null) {
            shown.put("caption", parameter.getCaption());
        }
        shown.put("customParams", parameter.getCustomParams());
        if (!parameter.getClientParams().isEmpty()) {
            shown.put("clientParams", parameter.getClientParams());
        }
        shown.put("status", parameter.getStatus() == null ? null : parameter.getStatus().name());
        if (parameter instanceof ListShowParameter) {
            ListShowParameter list = (ListShowParameter) parameter;
            shown.put("billFormId", list.getBillFormId());
            shown.put("filters", list.getListFilterParameter().getQFilters().toString());
            if (!list.getLinkQueryPkIdCollection().isEmpty()) {
                shown.put("linkQueryPkIds", list.getLinkQueryPkIdCollection());
            }
            shown.put("multiSelect", list.isMultiSelect());
            shown.put("lookUp", list.isLookUp());
            if (list.getSelectedRows() != null) {
                shown.put("selectedRows", list.getSelectedRows());
            }
        }
        if (parameter.getCloseCallBack() != null) {
            shown.put("closeCallBack", parameter.getCloseCallBack().getActionId());
        }
        shown.put("pageId", child.getPageId());
        record.add("formsShown", shown);
        shownForms.add(parameter);
    }

    @Override
    public void returnDataToParent(Object data) {
        // The data is only recorded for the launcher to print; in this stub it is not handed to
        // the parent's close callback as the platform does when the form closes.
        record.set("returnData", data);
    }

    /** Closes the form unless a plug-in cancels it in beforeClosed, as the platform does. */
    @Override
    public void close() {
        BeforeClosedEvent evt = new BeforeClosedEvent(this);
        for (IFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.beforeClosed(evt);
        }
        if (evt.isCancel()) {
            record.add("closeCancelled", Boolean.TRUE);
        } else {
            record.set("closed", Boolean.TRUE);
        }
    }

    /** Runs a form operation; recorded under "invokedOperations". */
    @Override
    public void invokeOperation(String operationKey) {
        // Only the key is recorded in this stub; no operation runs, so nothing is saved or
        // validated and no operation result follows, unlike the platform.
        record.add("invokedOperations", operationKey);
    }

    @Override
    public void sendFormAction(IFormView view) {
        record.add("formActions", view.getPageId());
    }

    /** What the page's actions sent to the client so far (its recorded client actions). */
    @Override
    public Object getActionResult() {
        return record.getValues().get("clientActions");
    }

    @Override
    public void activate() {
        record.set("activated", Boolean.TRUE);
    }

    @Override
    public void openUrl(String url) {
        // Only recorded in this stub; no page is opened, unlike the platform, which has the client
        // open the address.
        record.add("urls", url);
    }

    @Override
    public void updateView() {
        // Only recorded here as "*"; no control is refreshed, unlike the platform, which sends the
        // current data to the client.
        record.add("updated", "*");
    }

    @Override
    public void updateView(String key) {
        record.add("updated", key);
    }

    @Override
    public void showOperationResult(OperationResult result, String title) {
        StringBuilder text = new StringBuilder(title == null ? "" : title);
        if (result.getMessage() != null) {
            text.append('\n').append(result.getMessage());
        }
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            text.append('\n').append(info.getMessage());
        }
        notify("operationResult", text.toString());
    }

    @Override
    public void showOperationResult(OperationResult result) {
        showOperationResult(result, null);
    }

    /** Recorded as cachedCustomParams. */
    @Override
    public void cacheFormShowParameter() {
        // Only a copy of the custom params is recorded; the page cache is not written, and its
        // "FormShowParameter" answer keeps coming from the live show parameter.
        record.set("cachedCustomParams", new LinkedHashMap<>(formShowParameter.getCustomParams()));
    }

    /** The app of the page's form (its show parameter's app id), or null for an unknown page. */
    @Override
    public String getServiceAppId(String pageId) {
        FormView page = VIEWS.get(pageId);
        return page == null ? null : page.getFormShowParameter().getAppId();
    }

    @Override
    public void executeClientCommand(String command, Object... args) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("command", command);
        entry.put("args", args);
        record.add("clientCommands", entry);
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        record.put("controlMetadata", key, metadata);
    }

    /** Recorded as status. */
    @Override
    public void setStatus(kd.bos.bill.OperationStatus status) {
        record.set("status", status.name());
    }

    /** The plug-in joins the view and hears its later events. */
    @Override
    public void addPlugin(IFormPlugin plugin) {
        plugin.setView(this);
        plugins.add(plugin);
    }

    /** Recorded under customControls. */
    @Override
    public void addCustomControls(String... keys) {
        for (String key : keys) {
            record.add("customControls", key);
        }
    }

    @Override
    public void createControlIndex(List<Control> controls) {
        for (Control control : controls) {
            addControl(control);
        }
    }

    /** An event object whose source is this view. */
    public EventObject event() {
        return new EventObject(this);
    }
}
