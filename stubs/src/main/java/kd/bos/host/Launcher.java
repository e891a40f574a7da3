// Host stand-in: the launcher plays the host platform's part. It reads a run file, fills the store,
// opens the form from its layout as the platform does (plug-ins created, then initialize,
// registerListener, afterCreateNewData when the record is new, beforeBindData, afterBindData), or
// creates a host-entry class, sends the run file's events in order, and prints what came back as JSON.
package kd.bos.host;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.SaveAndNew;
import kd.bos.entity.operate.SubmitAndNew;
import kd.bos.entity.operate.UnSubmit;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.BindingContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.form.plugin.IMobFormPlugin;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.lang.Lang;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.metadata.entity.operation.AbstractOpParameterPlugin;
import kd.bos.mvc.bill.BillView;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.MobileBillView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.MobileFormView;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.event.ClickEventArgs;

public final class Launcher {
    /** Prints a DynamicObject as its values. */
    private static final SerializeConfig CONFIG = new SerializeConfig();

    static {
        CONFIG.put(DynamicObject.class, (serializer, object, fieldName, fieldType, features) -> serializer.write(((DynamicObject) object).getValues()));
    }

    private final JSONObject run;
    private final Map<String, Object> out = new LinkedHashMap<>();
    private final List<Object> results = new ArrayList<>();
    private FormView parent;
    private FormView view;
    private FormModel model;
    private Object entry;
    /** Forms shown by the form that events reached (see sendToPage), by form id. */
    private final Map<String, FormView> pages = new LinkedHashMap<>();

    private Launcher(JSONObject run) {
        this.run = run;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: Launcher <run file>");
            System.exit(2);
        }
        String text = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        System.out.println(JSON.toJSONString(run(text), SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue,
                SerializerFeature.WriteDateUseDateFormat, SerializerFeature.DisableCircularReferenceDetect));
    }

    /** Runs one run file (its JSON text) and gives what came back. */
    public static Map<String, Object> run(String runJson) {
        Launcher launcher = new Launcher(JSON.parseObject(runJson));
        launcher.execute();
        return JSON.parseObject(JSON.toJSONString(launcher.out, CONFIG, SerializerFeature.WriteMapNullValue,
                SerializerFeature.WriteDateUseDateFormat, SerializerFeature.DisableCircularReferenceDetect), Feature.OrderedField);
    }

    private void execute() {
        String step = "start";
        try {
            prepare();
            step = "open";
            open();
            JSONArray events = run.getJSONArray("events");
            for (int i = 0; events != null && i < events.size(); i++) {
                JSONObject event = events.getJSONObject(i);
                step = "event " + i + " (" + event.getString("type") + " " + keyOf(event) + ")";
                send(event);
            }
        } catch (Throwable e) {
            Throwable cause = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
            out.put("error", step + ": " + cause.getClass().getName() + ": " + cause.getMessage());
        }
        if (view != null) {
            out.put("view", describe(view));
            out.put("parent", parent == null ? null : describe(parent));
            out.put("model", model == null ? null : model.snapshot());
            if (!pages.isEmpty()) {
                Map<String, Object> shownPages = new LinkedHashMap<>();
                pages.forEach((formId, page) -> {
                    Map<String, Object> described = describe(page);
                    described.put("status", page.getFormShowParameter().getStatus());
                    shownPages.put(formId, described);
                });
                out.put("pages", shownPages);
            }
        }
        out.put("results", results);
        out.put("log", Store.getLog());
        out.put("changed", Store.changedRows());
        out.put("logged", LogFactory.getErrors());
    }

    private static String keyOf(JSONObject event) {
        for (String name : new String[] {"key", "operation", "callbackId", "actionId", "method", "entry"}) {
            if (event.containsKey(name)) {
                return event.getString(name);
            }
        }
        return "";
    }

    private static Map<String, Object> describe(FormView view) {
        Map<String, Object> result = new LinkedHashMap<>(view.getRecord().getValues());
        result.put("pageCache", view.getPageCacheValues());
        return result;
    }

    private void prepare() {
        Store.reset();
        Scheduler.reset();
        LogFactory.reset();
        FormView.clearViews();
        RequestContext.set(run.getString("user") == null ? "1" : run.getString("user"),
                run.getString("lang") == null ? Lang.zh_CN : Lang.valueOf(run.getString("lang")));
        if (run.getString("accountId") != null) {
            RequestContext.get().setAccountId(run.getString("accountId"));
        }
        if (run.get("orgId") != null) {
            RequestContext.get().setOrgId(run.getLongValue("orgId"));
        }
        JSONObject data = run.getJSONObject("data");
        if (data != null) {
            for (String entity : data.keySet()) {
                JSONArray rows = data.getJSONArray(entity);
                for (int i = 0; i < rows.size(); i++) {
                    Store.addRow(entity, rows.getJSONObject(i));
                }
            }
        }
        JSONObject tables = run.getJSONObject("tables");
        if (tables != null) {
            for (String table : tables.keySet()) {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (Object row : tables.getJSONArray(table)) {
                    rows.add((JSONObject) row);
                }
                Store.fillTable(table, rows);
            }
        }
        JSONArray perms = run.getJSONArray("perms");
        if (perms != null) {
            perms.forEach(Store::grant);
        }
        JSONObject config = run.getJSONObject("config");
        if (config != null) {
            Store.config().putAll(config);
        }
    }

    private void open() throws ReflectiveOperationException {
        String form = run.getString("form");
        Layout layout = Layout.load(form);
        if (layout == null) {
            // Not a form of the program: a host-entry class (a service, task or operation plug-in).
            entry = Class.forName(form).getDeclaredConstructor().newInstance();
            return;
        }
        FormShowParameter parentParameter = new FormShowParameter();
        parentParameter.setFormId(run.getString("parentForm") == null ? "parent" : run.getString("parentForm"));
        parentParameter.setPageId("parent");
        FormView grandparent = null;
        if (run.getString("grandparentForm") != null) {
            FormShowParameter grandparentParameter = new FormShowParameter();
            grandparentParameter.setFormId(run.getString("grandparentForm"));
            grandparent = new FormView(grandparentParameter, null, null);
        }
        parent = new FormView(parentParameter, null, grandparent);
        fill(parent, run.getJSONObject("parentPageCache"));
        JSONObject parentTrees = run.getJSONObject("parentTrees");
        if (parentTrees != null) {
            // Trees of the parent page with the node the user focused there.
            for (String key : parentTrees.keySet()) {
                TreeView tree = new TreeView();
                tree.setKey(key);
                tree.getTreeState().setFocusNodeId(parentTrees.getString(key));
                parent.addControl(tree);
            }
        }

        FormShowParameter parameter = "list".equals(layout.kind) ? new ListShowParameter()
                : "base".equals(layout.kind) ? new BaseShowParameter() : isBill(layout) ? new BillShowParameter()
                : "mobile".equals(layout.kind) ? new MobileFormShowParameter() : new FormShowParameter();
        parameter.setFormId(form);
        if (parameter instanceof ListShowParameter) {
            // A list shows the rows of its bill form: the run file's billFormId, by default the layout's entity.
            ((ListShowParameter) parameter).setBillFormId(run.getString("billFormId") != null ? run.getString("billFormId") : layout.entity);
        }
        parameter.initFormConfig();
        parameter.setParentPageId(parent.getPageId());
        parameter.setAppId(run.getString("appId"));
        JSONObject params = run.getJSONObject("params");
        if (params != null) {
            parameter.getCustomParams().putAll(convertLongs(params));
        }
        Object pkId = run.get("pkId");
        if (parameter instanceof BillShowParameter) {
            ((BillShowParameter) parameter).setPkId(pkId);
        }
        view = "list".equals(layout.kind) ? new ListView(parameter, layout, parent) : "mobilebill".equals(layout.kind) ? new MobileBillView(parameter, layout, parent)
                : "bill".equals(layout.kind) ? new BillView(parameter, layout, parent)
                : "mobile".equals(layout.kind) ? new MobileFormView(parameter, layout, parent) : new FormView(parameter, layout, parent);
        view.createControls();
        model = isBill(layout) ? new BillModel(layout, view) : new FormModel(layout, view);
        view.setModel(model);
        DynamicObject saved = pkId == null ? null : Store.find(layout.entity, pkId);
        if (saved != null) {
            parameter.setStatus(OperationStatus.EDIT);
            model.load(saved.getValues());
        }
        if (run.getJSONObject("model") != null) {
            model.load(run.getJSONObject("model"));
        }
        fill(view, run.getJSONObject("pageCache"));
        openPages(run.getJSONObject("pages"));
        if (view instanceof ListView) {
            selectListRows(run.getJSONObject("list"));
        }
        JSONArray openForms = run.getJSONArray("openForms");
        for (int i = 0; openForms != null && i < openForms.size(); i++) {
            // Forms this page opened before the run (by its own operations); their close reaches all plug-ins.
            FormShowParameter open = new FormShowParameter();
            open.setFormId(openForms.getJSONObject(i).getString("formId"));
            open.setCloseCallBack(new CloseCallBack(null, openForms.getJSONObject(i).getString("actionId")));
            view.getShownForms().add(open);
            JSONObject shown = openForms.getJSONObject(i);
            if (shown.getString("pageId") != null) {
                // A page still open inside this one (e.g. a card in a container): its page id, page cache and head values.
                open.setPageId(shown.getString("pageId"));
                FormView page = new FormView(open, null, view);
                fill(page, shown.getJSONObject("pageCache"));
                JSONObject values = shown.getJSONObject("model") == null ? new JSONObject() : shown.getJSONObject("model");
                JSONObject fields = new JSONObject();
                values.keySet().forEach(field -> fields.put(field, "text"));
                JSONObject pageLayout = new JSONObject();
                pageLayout.put("fields", fields);
                FormModel pageModel = new FormModel(Layout.of(shown.getString("formId"), pageLayout), page);
                pageModel.load(values);
                page.setModel(pageModel);
            }
        }
        JSONObject grids = run.getJSONObject("grids");
        if (grids != null) {
            for (String key : grids.keySet()) {
                selectRows(key, grids.getJSONObject(key));
            }
        }
        List<String> pluginNames = new ArrayList<>(layout.plugins);
        pluginNames.addAll(parameter.getCustPlugins());
        if (run.getJSONObject("extension") != null) {
            // A customer's extension plug-in of the form, set up by the run file.
            ExtensionPlugin.configure(run.getJSONObject("extension"));
            pluginNames.add(ExtensionPlugin.class.getName());
        }
        for (String name : pluginNames) {
            IFormPlugin plugin = (IFormPlugin) Class.forName(name).getDeclaredConstructor().newInstance();
            plugin.setView(view);
            view.getPlugins().add(plugin);
        }
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(parameter, parameter);
        String caption = String.valueOf(parameter.getCaption());
        String appId = parameter.getAppId();
        for (IFormPlugin plugin : view.getPlugins()) {
            plugin.preOpenForm(preOpen);
        }
        for (String name : new ArrayList<>(parameter.getCustPlugins())) {
            if (!pluginNames.contains(name)) {
                // A plug-in that a plug-in added to the show parameter before the form opened joins the form.
                IFormPlugin plugin = (IFormPlugin) Class.forName(name).getDeclaredConstructor().newInstance();
                plugin.setView(view);
                view.getPlugins().add(plugin);
                pluginNames.add(name);
                view.getRecord().add("addedPlugins", name);
            }
        }
        if (!caption.equals(String.valueOf(parameter.getCaption())) || !java.util.Objects.equals(appId, parameter.getAppId())) {
            // What the plug-ins made of the show parameter before the form opened.
            view.getRecord().put("opened", "caption", parameter.getCaption());
            view.getRecord().put("opened", "appId", parameter.getAppId());
        }
        for (IFormPlugin plugin : view.getPlugins()) {
            plugin.initialize();
        }
        for (IFormPlugin plugin : view.getPlugins()) {
            plugin.registerListener(view.event());
        }
        entityType(view, model);
        customControlMetas(view, parameter);
        JSONObject listeners = run.getJSONObject("listeners");
        if (listeners != null) {
            // Item-click listeners that a plug-in of the form registers on custom controls.
            for (String key : listeners.keySet()) {
                listen(key, "cancel".equals(listeners.getString(key)));
            }
        }
        if (view instanceof ListView) {
            // A list hands the clicks on its toolbars to its list plug-ins.
            for (IFormPlugin plugin : listPlugins()) {
                layout.controls.forEach((key, type) -> {
                    if ("Toolbar".equals(type)) {
                        Listeners.add(view, "itemClick", key, plugin);
                    }
                });
            }
        }
        JSONObject viewState = run.getJSONObject("viewState");
        if (viewState != null) {
            // What the client side of each control holds.
            for (String key : viewState.keySet()) {
                view.putViewState(key, plain(viewState.get(key)));
            }
        }
        if (saved == null) {
            createNewData(view, model);
            model.setCreating(true);
            try {
                for (IFormPlugin plugin : view.getPlugins()) {
                    plugin.afterCreateNewData(new EventObject(model));
                }
            } finally {
                model.setCreating(false);
            }
        }
        for (IFormPlugin plugin : view.getPlugins()) {
            plugin.beforeBindData(view.event());
        }
        bindControls();
        for (IFormPlugin plugin : view.getPlugins()) {
            plugin.afterBindData(view.event());
        }
    }

    /**
     * A plug-in of the form registers an item-click listener on the custom control (addCustomListListener):
     * it records each beforeItemClick and itemClick under "itemClicks" and cancels the before-event when asked.
     */
    private void listen(String key, boolean cancel) throws ReflectiveOperationException {
        Control control = view.getControl(key);
        ItemClickListener listener = new ItemClickListener() {
            @Override
            public void beforeItemClick(BeforeItemClickEvent evt) {
                heard("beforeItemClick", evt);
                evt.setCancel(cancel);
            }

            @Override
            public void itemClick(ItemClickEvent evt) {
                heard("itemClick", evt);
            }

            private void heard(String name, ItemClickEvent evt) {
                Map<String, Object> heard = new LinkedHashMap<>();
                heard.put("event", name);
                heard.put("key", key);
                heard.put("itemKey", evt.getItemKey());
                heard.put("operationKey", evt.getOperationKey());
                view.getRecord().add("itemClicks", heard);
            }
        };
        control.getClass().getMethod("addCustomListListener", ItemClickListener.class).invoke(control, listener);
    }

    private static boolean isBill(Layout layout) {
        return "bill".equals(layout.kind) || "mobilebill".equals(layout.kind);
    }

    /** The host binds the model's data to each control of the layout, in order. */
    private void bindControls() {
        for (String key : view.getLayout().controls.keySet()) {
            view.getControl(key).bindData(new BindingContext(model.getDataEntity()));
        }
    }

    /** Custom params keep whole numbers as Long, as the platform hands them on. */
    private static Map<String, Object> convertLongs(JSONObject params) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : params.entrySet()) {
            Object value = e.getValue();
            if (value instanceof List && !((List<?>) value).isEmpty() && ((List<?>) value).stream().allMatch(Integer.class::isInstance)) {
                // A list of keys arrives as a plain list of Long, as the platform passes it.
                List<Object> items = new ArrayList<>();
                ((List<?>) value).forEach(item -> items.add(Long.valueOf((Integer) item)));
                value = items;
            }
            result.put(e.getKey(), value instanceof Integer ? Long.valueOf((Integer) value) : value);
        }
        return result;
    }

    /**
     * Pages open beside the form, by page id (e.g. the bill page that an approval page shows): a bill view of the
     * page's form whose model holds the page's model values; its entity type is the form's (EntityMetadataCache).
     */
    private void openPages(JSONObject pages) {
        for (String pageId : pages == null ? new java.util.HashSet<String>() : pages.keySet()) {
            JSONObject page = pages.getJSONObject(pageId);
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId(page.getString("form"));
            parameter.setPageId(pageId);
            JSONObject values = page.getJSONObject("model") == null ? new JSONObject() : page.getJSONObject("model");
            JSONObject fields = new JSONObject();
            values.keySet().forEach(field -> fields.put(field, "string"));
            JSONObject layoutJson = new JSONObject();
            layoutJson.put("kind", "bill");
            layoutJson.put("fields", fields);
            FormView pageView = new BillView(parameter, Layout.of(page.getString("form"), layoutJson), parent);
            FormModel pageModel = new BillModel(pageView.getLayout(), pageView) {
                @Override
                public kd.bos.entity.MainEntityType getDataEntityType() {
                    return kd.bos.entity.EntityMetadataCache.getDataEntityType(page.getString("form"));
                }
            };
            pageView.setModel(pageModel);
            pageModel.load(values);
        }
    }

    private static void fill(FormView target, JSONObject cache) {
        if (cache != null) {
            for (String key : cache.keySet()) {
                target.getPageCache().put(key, cache.getString(key));
            }
        }
    }

    private void selectRows(String key, JSONObject state) {
        EntryGrid grid = view.getControl(key);
        if (state.containsKey("focus")) {
            grid.getEntryState().setFocusRow(state.getIntValue("focus"));
        }
        if (state.containsKey("selected")) {
            grid.getEntryState().setSelectedRows(state.getJSONArray("selected").toJavaObject(int[].class));
        }
    }

    private List<AbstractListPlugin> listPlugins() {
        List<AbstractListPlugin> plugins = new ArrayList<>();
        for (IFormPlugin plugin : view.getPlugins()) {
            if (plugin instanceof AbstractListPlugin) {
                plugins.add((AbstractListPlugin) plugin);
            }
        }
        return plugins;
    }

    /** The user selects list rows (primary keys) and focuses one (row key); absent keeps the selection. */
    private void selectListRows(JSONObject state) {
        if (state != null && state.containsKey("selected")) {
            ((ListView) view).select(state.getJSONArray("selected"), state.getInteger("focus"));
        }
    }

    private void listRowClick(JSONObject event, boolean twice) {
        selectListRows(event);
        ListRowClickEvent evt = new ListRowClickEvent(view);
        for (AbstractListPlugin plugin : listPlugins()) {
            if (twice) {
                plugin.listRowDoubleClick(evt);
            } else {
                plugin.listRowClick(evt);
            }
        }
        if (evt.isCancel()) {
            view.getRecord().add("cancelled", event.getString("type"));
        }
    }

    /**
     * The list builds its grid columns: its list plug-ins get the columns (none to start with) and the list's
     * container (its layout's controls) as source; the columns are recorded under "listColumns".
     */
    private void listColumns() {
        BeforeCreateListColumnsArgs args = new BeforeCreateListColumnsArgs(view.getRootControl());
        for (AbstractListPlugin plugin : listPlugins()) {
            plugin.beforeCreateListColumns(args);
        }
        for (IListColumn column : args.getListColumns()) {
            ListColumn listColumn = (ListColumn) column;
            Map<String, Object> described = new LinkedHashMap<>();
            described.put("key", listColumn.getKey());
            described.put("field", listColumn.getListFieldKey());
            described.put("caption", String.valueOf(listColumn.getCaption()));
            described.put("type", column.getClass().getSimpleName());
            described.put("parent", listColumn.getParentViewKey());
            described.put("hyperlink", listColumn.isHyperlink());
            described.put("visible", listColumn.getVisible());
            described.put("orderAndFilter", listColumn.isColumnOrderAndFilter());
            view.getRecord().add("listColumns", described);
        }
    }

    /**
     * The list reads a page of its data (from start, at most limit rows, in the order orderBy): its list plug-ins
     * may hand it a data provider, else the host's own reads the list's entity from the store; either gets the filters
     * that the list's plug-ins gave in setFilter. The provider's class,
     * the page's rows and the count the pager then asks for are recorded under "listData".
     */
    private void listData(JSONObject event) {
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(view);
        for (AbstractListPlugin plugin : listPlugins()) {
            plugin.beforeCreateListDataProvider(args);
        }
        ListDataProvider provider = args.getListDataProvider() != null ? args.getListDataProvider() : new ListDataProvider();
        provider.bind(((ListView) view).getEntityTypeId(), event.getString("orderBy"));
        // As on the platform, the list hands its plug-ins' filters (setFilter) to the provider.
        ((ListView) view).getFilters().forEach(provider::addQFilters);
        List<Object> rows = new ArrayList<>();
        provider.getData(event.getIntValue("start"), event.containsKey("limit") ? event.getIntValue("limit") : 20)
                .forEach(row -> rows.add(row.getValues()));
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("provider", provider.getClass().getSimpleName());
        data.put("rows", rows);
        data.put("count", provider.getRealCount());
        view.getRecord().set("listData", data);
    }

    /** Runs the host-entry task as the scheduler does, with the event's params. */
    private Map<String, Object> executeTask(JSONObject event) {
        JSONObject params = event.getJSONObject("params");
        return Scheduler.run(null, (AbstractTask) entry, params == null ? new JSONObject() : params, event.getBooleanValue("stop"));
    }

    /**
     * A click on a background task in the client's task bar: the task's state, the page that started it
     * ("list", "form" or "closed") and the main view come from the event.
     */
    private void taskClick(JSONObject event) {
        JSONObject state = event.getJSONObject("task") == null ? new JSONObject() : event.getJSONObject("task");
        TaskInfo task = new TaskInfo();
        // The task here always gets the id "task-1" and one of only two states, COMPLETED when the
        // run file's "end" is true and RUNNING otherwise. The platform's scheduler gives each task
        // its own id and also has states such as failed or aborted, so a task click cannot meet
        // those states through this path.
        task.setId("task-1");
        task.setTaskEnd(state.getBooleanValue("end"));
        task.setStatus(task.isTaskEnd() ? "COMPLETED" : "RUNNING");
        task.setProgress(state.getIntValue("progress"));
        Object data = state.get("data");
        task.setData(data == null || data instanceof String ? (String) data : JSON.toJSONString(data));
        Scheduler.put(task);
        FormShowParameter mainParameter = new FormShowParameter();
        mainParameter.setFormId("main");
        mainParameter.setPageId("main");
        view = new FormView(mainParameter, null, null);
        String parentKind = event.getString("parentView") == null ? "list" : event.getString("parentView");
        if (!"closed".equals(parentKind)) {
            FormShowParameter parentParameter = "list".equals(parentKind) ? new ListShowParameter() : new FormShowParameter();
            parentParameter.setFormId("parent");
            parentParameter.setPageId("parent");
            parent = "list".equals(parentKind) ? new ListView(parentParameter, null, view) : new FormView(parentParameter, null, view);
        }
        if (state.getBooleanValue("progressOpen")) {
            FormView progress = new FormView(new FormShowParameter(), null, parent);
            Scheduler.progressPage(task.getId(), progress.getPageId());
        }
        JobInfo job = new JobInfo();
        job.setAppId(event.getString("appId") == null ? "wf" : event.getString("appId"));
        JobFormInfo jobForm = new JobFormInfo(job);
        jobForm.setCaption(event.getString("caption"));
        if (event.getString("closeCallBack") != null) {
            jobForm.setCloseCallBack(new CloseCallBack(null, event.getString("closeCallBack")));
        }
        AbstractTaskClick click = (AbstractTaskClick) entry;
        click.bind(jobForm, task.getId(), view, parent);
        ClickEventArgs args = new ClickEventArgs(click);
        click.click(args);
        view.getRecord().set("clearTask", args.isClearTask());
    }

    private void send(JSONObject event) throws Exception {
        if (event.getString("page") != null) {
            sendToPage(event);
            return;
        }
        String type = event.getString("type");
        String key = event.getString("key");
        switch (type) {
            case "click":
                // The host first gets the clicked control, so a plug-in may supply one added at run time (onGetControl).
                control(key);
                for (Object listener : view.getListeners().get("click", key)) {
                    ((ClickListener) listener).click(new EventObject(control(key)));
                }
                break;
            case "itemClick":
                String toolbar = event.getString("toolbar") != null ? event.getString("toolbar") : view.getLayout().toolbarItems.get(key);
                control(toolbar == null ? key : toolbar);
                for (Object listener : view.getListeners().get("itemClick", toolbar == null ? key : toolbar)) {
                    ((ItemClickListener) listener).itemClick(new ItemClickEvent(control(toolbar == null ? key : toolbar), key, event.getString("operation")));
                }
                break;
            case "beforeF7Select":
                BeforeF7SelectEvent f7 = new BeforeF7SelectEvent(control(key));
                if (control(key) instanceof BasedataEdit) {
                    ((ListShowParameter) f7.getFormShowParameter()).getListFilterParameter().getQFilters().addAll(((BasedataEdit) control(key)).getQFilters());
                }
                for (Object listener : view.getListeners().get("beforeF7Select", key)) {
                    ((BeforeF7SelectListener) listener).beforeF7Select(f7);
                }
                Map<String, Object> picker = new LinkedHashMap<>();
                picker.put("key", key);
                picker.put("cancel", f7.isCancel());
                picker.put("customParams", f7.getFormShowParameter().getCustomParams());
                if (!((ListShowParameter) f7.getFormShowParameter()).getListFilterParameter().getQFilters().isEmpty()) {
                    picker.put("filters", ((ListShowParameter) f7.getFormShowParameter()).getListFilterParameter().getQFilters().toString());
                }
                view.getRecord().add("f7", picker);
                break;
            case "selectRows":
                selectRows(key, event);
                break;
            case "propertyChanged":
                if (event.containsKey("row")) {
                    model.setValue(key, event.get("value"), event.getIntValue("row"));
                } else {
                    model.setValue(key, event.get("value"));
                }
                break;
            case "afterAddRow":
                model.createNewEntryRow(event.getString("entry"));
                break;
            case "beforeDoOperation":
                beforeOperation(operation(event));
                break;
            case "afterDoOperation":
                OperationResult result = new OperationResult();
                result.setSuccess(!Boolean.FALSE.equals(event.getBoolean("success")));
                if (event.getJSONArray("pkIds") != null) {
                    result.setSuccessPkIds(new ArrayList<>(event.getJSONArray("pkIds")));
                }
                afterOperation(operation(event), result);
                break;
            case "doOperation":
                FormOperate declared = Operations.create(view.getLayout(), event.getString("operation"), view);
                doOperation(declared != null ? declared : operation(event));
                break;
            case "hyperLinkClick":
                for (Object listener : view.getListeners().get("hyperLinkClick", key)) {
                    ((HyperLinkClickListener) listener).hyperLinkClick(new HyperLinkClickEvent(control(key), event.getString("field"), event.getIntValue("row")));
                }
                break;
            case "showParameter":
                for (IFormPlugin plugin : view.getPlugins()) {
                    if (plugin instanceof AbstractOpParameterPlugin) {
                        ((AbstractOpParameterPlugin<?>) plugin).loadParameter(event.getJSONObject("parameter"));
                    }
                }
                break;
            case "returnParameter":
                for (IFormPlugin plugin : view.getPlugins()) {
                    if (plugin instanceof AbstractOpParameterPlugin) {
                        results.add(((AbstractOpParameterPlugin<?>) plugin).saveParameter());
                    }
                }
                break;
            case "confirmCallBack":
                confirmCallBack(event.getString("callbackId"), MessageBoxResult.valueOf(event.getString("result")));
                break;
            case "closedCallBack":
                closedCallBack(event.getString("actionId"), event.containsKey("selectedRows") ? listRows(event.getJSONArray("selectedRows"))
                        : event.getBooleanValue("json") ? json(event.get("returnData")) : plain(event.get("returnData")));
                break;
            case "selectListRows":
                selectShownListRows(event.getString("form"), listRows(event.getJSONArray("rows")));
                break;
            case "close":
                view.close();
                break;
            case "listRowClick":
                listRowClick(event, false);
                break;
            case "listRowDoubleClick":
                listRowClick(event, true);
                break;
            case "beforeCreateListColumns":
                listColumns();
                break;
            case "beforeCreateListDataProvider":
                listData(event);
                break;
            case "billListHyperLinkClick":
                selectListRows(event);
                ListView list = (ListView) view;
                HyperLinkClickArgs linkArgs = new HyperLinkClickArgs(new HyperLinkClickEvent(list, event.getString("field"), list.getFocusRow()));
                for (AbstractListPlugin plugin : listPlugins()) {
                    plugin.billListHyperLinkClick(linkArgs);
                }
                if (linkArgs.isCancel()) {
                    view.getRecord().add("cancelled", type);
                }
                break;
            case "setFilter":
                SetFilterEvent filterEvent = new SetFilterEvent(view);
                for (AbstractListPlugin plugin : listPlugins()) {
                    plugin.setFilter(filterEvent);
                }
                view.getRecord().set("filters", filterEvent.getQFilters().toString());
                if (view instanceof ListView) {
                    ((ListView) view).getFilters().clear();
                    ((ListView) view).getFilters().addAll(filterEvent.getQFilters());
                }
                break;
            case "filterContainerInit":
                FilterContainerInitArgs filterArgs = new FilterContainerInitArgs(view);
                for (Object column : event.getJSONArray("columns")) {
                    filterArgs.getCommonFilterColumns().add(new FilterColumn(column.toString()));
                }
                for (AbstractListPlugin plugin : listPlugins()) {
                    plugin.filterContainerInit(filterArgs);
                }
                for (FilterColumn column : filterArgs.getCommonFilterColumns()) {
                    view.getRecord().put("filterDefaults", column.getFieldName(), column.getDefaultValue());
                }
                break;
            case "execute":
                results.add(executeTask(event));
                break;
            case "taskClick":
                taskClick(event);
                break;
            case "control":
                results.add(call(view.getControl(key), event.getString("method"), event.getJSONArray("args")));
                break;
            case "bindData":
                if (key == null) {
                    bindControls();
                } else {
                    view.getControl(key).bindData(new BindingContext(model.getDataEntity()));
                }
                break;
            case "customEvent":
                CustomEventArgs custom = new CustomEventArgs(view, key, event.getString("eventName"), event.getString("eventArgs"));
                for (IFormPlugin plugin : view.getPlugins()) {
                    plugin.customEvent(custom);
                }
                break;
            case "pageRelease":
                for (IFormPlugin plugin : view.getPlugins()) {
                    plugin.pageRelease(view.event());
                }
                break;
            case "mobilePageClose":
                for (IFormPlugin plugin : view.getPlugins()) {
                    if (plugin instanceof IMobFormPlugin) {
                        ((IMobFormPlugin) plugin).afterMobilePageClose(view.event());
                    }
                }
                break;
            case "treeNodeCheck":
                // The user checks (or unchecks) a node of a tree; the tree's check listeners hear it.
                ((TreeView) control(key)).clientCheck(event.getString("node"), event.getBooleanValue("checked"));
                break;
            case "tabSelect":
                for (Object listener : view.getListeners().get("tabSelect", key)) {
                    ((TabSelectListener) listener).tabSelected(new TabSelectEvent(control(key), event.getString("tab")));
                }
                break;
            case "call":
                // With "plugin" (a class name), the call reaches that plug-in of the form.
                Object called = event.getString("plugin") == null ? null : new kd.bos.form.plugin.FormViewPluginProxy(view.getPlugins()).getPlugin(event.getString("plugin"));
                results.add(called != null ? call(called, event.getString("method"), event.getJSONArray("args")) : call(event.getString("method"), event.getJSONArray("args")));
                break;
            case "signCallback":
                // The client's answer to a sign request: success, the signatures by bill key (result) and the signed
                // texts by bill key (clearText); the plug-ins that asked for it hear it.
                Map<Object, Object> signatures = event.getJSONObject("result") == null ? null : new LinkedHashMap<>(event.getJSONObject("result"));
                Object clearText = event.get("clearText");
                kd.bos.form.SignCallbackEvent signed = new kd.bos.form.SignCallbackEvent(new kd.bos.form.ClientMethodResult(
                        event.getBoolean("success"), signatures), clearText == null || clearText instanceof String ? (String) clearText : JSON.toJSONString(clearText));
                for (IFormPlugin plugin : view.getPlugins()) {
                    if (plugin instanceof kd.bos.form.SignCallbackLisenter) {
                        ((kd.bos.form.SignCallbackLisenter) plugin).signCallback(signed);
                    }
                }
                break;
            default:
                throw new IllegalArgumentException("unknown event type " + type);
        }
    }

    /**
     * An event with "page": it reaches the form that the form showed last with that form id (e.g. the bill in an
     * approval page's panel) instead of the form. That form opens as the host opens it when the first event reaches
     * it (or the first after the form showed that form id again): its layout's plug-ins (if the program holds one)
     * and the custom plug-ins of its show parameter, then preOpenForm, initialize, registerListener,
     * afterCreateNewData, beforeBindData, afterBindData. When it closes, the form that showed it hears its close
     * callback with the data it returned.
     */
    private void sendToPage(JSONObject event) throws Exception {
        String formId = event.getString("page");
        FormView page = pages.get(formId);
        if (page == null || page.getFormShowParameter() != lastShown(formId)) {
            page = openShown(formId);
            pages.put(formId, page);
        }
        FormView form = view;
        FormModel formModel = model;
        boolean wasClosed = page.getRecord().getValues().containsKey("closed");
        JSONObject pageEvent = new JSONObject(new LinkedHashMap<>(event));
        pageEvent.remove("page");
        view = page;
        model = (FormModel) page.getModel();
        try {
            send(pageEvent);
        } finally {
            view = form;
            model = formModel;
        }
        CloseCallBack callBack = page.getFormShowParameter().getCloseCallBack();
        if (!wasClosed && page.getRecord().getValues().containsKey("closed") && callBack != null) {
            closedCallBack(callBack.getActionId(), plain(page.getRecord().getValues().get("returnData")));
        }
    }

    /** The show parameter of the form that the form showed last with that form id, or null. */
    private FormShowParameter lastShown(String formId) {
        FormShowParameter parameter = null;
        for (FormShowParameter shown : view.getShownForms()) {
            parameter = formId.equals(shown.getFormId()) ? shown : parameter;
        }
        return parameter;
    }

    private FormView openShown(String formId) throws ReflectiveOperationException {
        FormShowParameter parameter = lastShown(formId);
        if (parameter == null) {
            throw new IllegalStateException("no form " + formId + " is shown");
        }
        Layout layout = Layout.load(formId) != null ? Layout.load(formId) : Layout.of(formId, new JSONObject());
        // A shown form here is always a plain FormView with a plain FormModel, whatever kind its
        // layout declares. Even when its show parameter is a bill with a pkId, it never loads a
        // saved record: it always goes through createNewData and afterCreateNewData. The platform,
        // by contrast, opens a bill or list view for such forms and loads the saved bill in edit
        // status.
        FormView page = new FormView(parameter, layout, view);
        page.createControls();
        FormModel pageModel = new FormModel(layout, page);
        page.setModel(pageModel);
        List<String> names = new ArrayList<>(layout.plugins);
        names.addAll(parameter.getCustPlugins());
        for (String name : names) {
            IFormPlugin plugin = (IFormPlugin) Class.forName(name).getDeclaredConstructor().newInstance();
            plugin.setView(page);
            page.getPlugins().add(plugin);
        }
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(parameter, parameter);
        for (IFormPlugin plugin : page.getPlugins()) {
            plugin.preOpenForm(preOpen);
        }
        page.getPlugins().forEach(IFormPlugin::initialize);
        page.getPlugins().forEach(plugin -> plugin.registerListener(page.event()));
        entityType(page, pageModel);
        customControlMetas(page, parameter);
        createNewData(page, pageModel);
        page.getPlugins().forEach(plugin -> plugin.afterCreateNewData(new EventObject(pageModel)));
        page.getPlugins().forEach(plugin -> plugin.beforeBindData(page.event()));
        page.getPlugins().forEach(plugin -> plugin.afterBindData(page.event()));
        return page;
    }

    /** The model asks the plug-ins for the type of its data (getEntityType); a type given becomes the model's. */
    private static void entityType(FormView target, FormModel targetModel) {
        kd.bos.entity.datamodel.events.GetEntityTypeEventArgs args = new kd.bos.entity.datamodel.events.GetEntityTypeEventArgs(
                targetModel, targetModel.getDataEntityType());
        for (IFormPlugin plugin : target.getPlugins()) {
            plugin.getEntityType(args);
        }
        if (args.getNewEntityType() != null) {
            targetModel.setEntityType(args.getNewEntityType());
        }
    }

    /** The host asks the plug-ins for the metadata of the controls built at run time; recorded as customControlMetas. */
    private static void customControlMetas(FormView target, FormShowParameter parameter) {
        kd.bos.form.events.LoadCustomControlMetasArgs args = new kd.bos.form.events.LoadCustomControlMetasArgs(parameter);
        for (IFormPlugin plugin : target.getPlugins()) {
            plugin.loadCustomControlMetas(args);
        }
        if (!args.getItems().isEmpty()) {
            target.getRecord().set("customControlMetas", args.getItems());
        }
    }

    /** The model asks the plug-ins for the data of the new record (createNewData); data given becomes the model's. */
    private static void createNewData(FormView target, FormModel targetModel) {
        kd.bos.entity.datamodel.events.BizDataEventArgs args = new kd.bos.entity.datamodel.events.BizDataEventArgs(targetModel);
        for (IFormPlugin plugin : target.getPlugins()) {
            plugin.createNewData(args);
        }
        if (args.getDataEntity() instanceof DynamicObject) {
            targetModel.setDataEntity((DynamicObject) args.getDataEntity());
        }
    }

    private Control control(String key) {
        Control control = view.getControl(key);
        if (control == null) {
            control = new Control();
            control.setKey(key);
            control.setView(view);
        }
        return control;
    }

    private static FormOperate operation(JSONObject event) {
        String key = event.getString("operation");
        // Only the keys named here get their operation class. Any other key, including a custom
        // one, becomes a plain FormOperate with just that key set. The platform instead takes an
        // operation's class from the operation type declared in the form's metadata, whatever its
        // key.
        FormOperate operate = "save".equals(key) ? new Save() : "deleteentry".equals(key) ? new DeleteEntry()
                : "unsubmit".equals(key) ? new UnSubmit() : "submitandnew".equals(key) ? new SubmitAndNew()
                : "saveandnew".equals(key) ? new SaveAndNew() : "delete".equals(key) ? new kd.bos.entity.operate.Delete()
                : "enable".equals(key) || "disable".equals(key) ? new kd.bos.entity.operate.StatusConvert()
                : "newentry".equals(key) ? new kd.bos.form.operate.formop.NewEntry() : new FormOperate();
        operate.setOperateKey(key);
        if (operate instanceof DeleteEntry) {
            ((DeleteEntry) operate).setEntryKey(event.getString("entry"));
        }
        return operate;
    }

    private boolean beforeOperation(FormOperate operate) {
        BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(operate);
        if (view instanceof ListView) {
            // A list's operation runs on the list's selected rows.
            args.setListSelectedData(((ListView) view).getSelectedRows());
        }
        for (IFormPlugin plugin : view.getPlugins()) {
            plugin.beforeDoOperation(args);
        }
        view.getRecord().add("operations", operate.getOperateKey() + (args.cancel ? ": cancelled" : ": allowed"));
        return !args.cancel;
    }

    private void afterOperation(FormOperate operate, OperationResult result) {
        AfterDoOperationEventArgs args = new AfterDoOperationEventArgs(operate, result);
        for (IFormPlugin plugin : view.getPlugins()) {
            plugin.afterDoOperation(args);
        }
    }

    /**
     * Runs an operation as the platform does: before, then its plain effect (an operation that the layout
     * declares runs its class), then after.
     */
    private void doOperation(FormOperate operate) throws ReflectiveOperationException {
        if (!beforeOperation(operate)) {
            return;
        }
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        if (operate.getView() != null) {
            OperationResult returned = Operations.invoke(operate);
            result = returned != null ? returned : result;
        } else if (operate instanceof Save) {
            DynamicObject row = new DynamicObject(model.getDataEntity().getValues());
            row.getValues().replaceAll((field, value) -> value instanceof kd.bos.dataentity.entity.DynamicObjectCollection ? copyRows(value) : value);
            if (view.getFormShowParameter() instanceof BillShowParameter && ((BillShowParameter) view.getFormShowParameter()).getPkId() != null) {
                row.set("id", ((BillShowParameter) view.getFormShowParameter()).getPkId());
            }
            Object id = Store.save(view.getLayout().entity, row);
            // The saved record keeps its key, as the platform's model does after a save.
            model.getDataEntity().set("id", id);
            if (view.getFormShowParameter() instanceof BillShowParameter) {
                ((BillShowParameter) view.getFormShowParameter()).setPkId(id);
            }
            result.getSuccessPkIds().add(id);
        } else if (operate instanceof DeleteEntry) {
            String entry = ((DeleteEntry) operate).getEntryKey();
            model.deleteEntryRows(entry, ((EntryGrid) view.getControl(entry)).getSelectRows());
        }
        afterOperation(operate, result);
    }

    /** The entry rows as saved: copies, which later changes of the form's rows leave alone. */
    private static kd.bos.dataentity.entity.DynamicObjectCollection copyRows(Object rows) {
        kd.bos.dataentity.entity.DynamicObjectCollection copy = new kd.bos.dataentity.entity.DynamicObjectCollection();
        for (DynamicObject row : (kd.bos.dataentity.entity.DynamicObjectCollection) rows) {
            copy.add(new DynamicObject(row.getValues()));
        }
        return copy;
    }

    private void confirmCallBack(String callbackId, MessageBoxResult answer) {
        ConfirmCallBackListener listener = view.getConfirms().get(callbackId);
        String cached = view.getPageCache().get("ConfirmCallBackListener." + callbackId);
        if (listener == null && cached != null) {
            // A confirm that a client action showed: the listener the page cached for it hears the answer.
            listener = new ConfirmCallBackListener(callbackId, JSON.parseObject(cached).getString("className"));
        }
        if (listener == null) {
            throw new IllegalStateException("no confirm is open with callback " + callbackId);
        }
        MessageBoxClosedEvent evt = new MessageBoxClosedEvent(view, callbackId, answer);
        if (listener.getPlugin() != null) {
            listener.getPlugin().confirmCallBack(evt);
        } else {
            for (IFormPlugin plugin : view.getPlugins()) {
                if (listener.getClassName() == null || listener.getClassName().equals(plugin.getClass().getName())) {
                    plugin.confirmCallBack(evt);
                }
            }
        }
    }

    /** Rows {pk, number, name} of a list as the host hands them on. */
    private static ListSelectedRowCollection listRows(JSONArray rows) {
        ListSelectedRowCollection result = new ListSelectedRowCollection();
        for (int i = 0; i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            ListSelectedRow selected = new ListSelectedRow(row.get("pk") instanceof Integer ? Long.valueOf(row.getIntValue("pk")) : row.get("pk"), i);
            selected.setNumber(row.getString("number"));
            selected.setName(row.getString("name"));
            result.add(selected);
        }
        return result;
    }

    /** The user selects rows of the last shown list with that form id (a list inside this form). */
    private void selectShownListRows(String formId, ListSelectedRowCollection rows) {
        for (int i = view.getShownForms().size() - 1; i >= 0; i--) {
            if (formId.equals(view.getShownForms().get(i).getFormId())) {
                ((ListView) view.getView(view.getShownForms().get(i).getPageId())).select(rows, null);
                return;
            }
        }
        throw new IllegalStateException("no list " + formId + " is shown");
    }

    /**
     * Returned data as the platform's plain Java maps and lists; whole numbers as Long; {"$enum": "<enum class>.<name>"}
     * as that enum constant.
     */
    private static Object plain(Object value) {
        if (value instanceof Map && ((Map<?, ?>) value).get("$enum") != null) {
            return enumConstant(((Map<?, ?>) value).get("$enum").toString());
        }
        if (value instanceof Map) {
            Map<String, Object> map = new java.util.HashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> map.put(k.toString(), plain(v)));
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            ((List<?>) value).forEach(v -> list.add(plain(v)));
            return list;
        }
        return value instanceof Integer ? Long.valueOf((Integer) value) : value;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object enumConstant(String name) {
        int dot = name.lastIndexOf('.');
        try {
            return Enum.valueOf((Class<Enum>) Class.forName(name.substring(0, dot)), name.substring(dot + 1));
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("no enum " + name, e);
        }
    }

    /**
     * Returned data as the fastjson objects that the shown form's plug-in built (JSONObject, JSONArray;
     * whole numbers as Long); a map of texts by language (zh_CN, en_US, ...) inside is a LocaleString.
     */
    @SuppressWarnings("unchecked")
    private static Object json(Object value) {
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            boolean texts = !map.isEmpty();
            for (Object k : map.keySet()) {
                texts &= Arrays.stream(Lang.values()).anyMatch(lang -> lang.name().equals(k));
            }
            if (texts) {
                return LocaleString.fromMap((Map<String, String>) value);
            }
            JSONObject object = new JSONObject(true);
            map.forEach((k, v) -> object.put(k.toString(), json(v)));
            return object;
        }
        if (value instanceof List) {
            JSONArray array = new JSONArray();
            ((List<?>) value).forEach(v -> array.add(json(v)));
            return array;
        }
        return value instanceof Integer ? Long.valueOf((Integer) value) : value;
    }

    /** The shown form whose close callback has this action id closes; its plug-in hears it. */
    private void closedCallBack(String actionId, Object returnData) {
        for (int i = view.getShownForms().size() - 1; i >= 0; i--) {
            CloseCallBack callBack = view.getShownForms().get(i).getCloseCallBack();
            if (callBack != null && actionId.equals(callBack.getActionId())) {
                Object plugin = callBack.getPlugin();
                FormShowParameter shown = view.getShownForms().get(i);
                if (returnData == null && "sch_taskprogress".equals(shown.getFormId())) {
                    // The progress form returns the state of its task when it closes.
                    Map<String, Object> taskReturn = new LinkedHashMap<>();
                    taskReturn.put("taskinfo", SerializationUtils.toJsonString(Scheduler.task((String) shown.getCustomParam("sch_taskid"))));
                    returnData = taskReturn;
                }
                ClosedCallBackEvent evt = new ClosedCallBackEvent(view, actionId, returnData);
                if (callBack.getControlKey() != null) {
                    // A form that a control showed: the control hears it.
                    ((ICloseCallBack) view.getControl(callBack.getControlKey())).closedCallBack(evt);
                } else if (plugin instanceof IFormPlugin) {
                    ((IFormPlugin) plugin).closedCallBack(evt);
                } else {
                    for (IFormPlugin each : view.getPlugins()) {
                        each.closedCallBack(evt);
                    }
                }
                return;
            }
        }
        throw new IllegalStateException("no form is open with close callback " + actionId);
    }

    /**
     * A host call: a public method of the host-entry class, or of the form's first plug-in (as a parent
     * page calls the plug-in of a form embedded in it).
     */
    private Object call(String name, JSONArray args) throws Exception {
        return call(entry != null ? entry : view.getPlugins().get(0), name, args);
    }

    /** Calls the public method of the target with that name and number of arguments, converting the arguments to its parameter types. */
    private Object call(Object target, String name, JSONArray args) throws Exception {
        int count = args == null ? 0 : args.size();
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == count && fits(method, args)) {
                Type[] types = method.getGenericParameterTypes();
                Object[] values = new Object[count];
                for (int i = 0; i < count; i++) {
                    // A view argument names the form's view ("view") or its parent's ("parent").
                    values[i] = args.get(i) == null ? null : types[i] == IFormView.class ? ("parent".equals(args.get(i)) ? parent : view)
                            : types[i] == kd.bos.dataentity.entity.ILocaleString.class || types[i] == LocaleString.class ? localeText(args.get(i))
                            : JSON.parseObject(JSON.toJSONString(args.get(i)), types[i]);
                }
                return method.invoke(target, values);
            }
        }
        throw new NoSuchMethodException(target.getClass().getName() + "." + name + " with " + count + " arguments");
    }

    /** A multi-language text argument: a map of texts by language, or one text in the session's language. */
    @SuppressWarnings("unchecked")
    private static LocaleString localeText(Object arg) {
        if (arg instanceof Map) {
            return LocaleString.fromMap((Map<String, String>) arg);
        }
        LocaleString text = new LocaleString();
        text.put(RequestContext.get().getLang().name(), arg.toString());
        return text;
    }

    /** Whether the arguments suit the overload: no JSON object for a list or array, no JSON array for a map. */
    private static boolean fits(Method method, JSONArray args) {
        Class<?>[] types = method.getParameterTypes();
        for (int i = 0; i < types.length; i++) {
            Object arg = args.get(i);
            if (arg instanceof JSONObject && (java.util.Collection.class.isAssignableFrom(types[i]) || types[i].isArray())
                    || arg instanceof JSONArray && Map.class.isAssignableFrom(types[i])) {
                return false;
            }
        }
        return true;
    }
}
