/*
 * Static helpers that open bills in a new main tab. showStackedBills builds a list parameter
 * filtered by primary keys, typed according to the entity's metadata. It then hands that parameter
 * to showBillForm, which opens it through a tab control view when one is found and through the
 * given view otherwise.
 */
package kd.bos.workflow.bpm.monitor.plugin;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.util.ViewFlowchartUtil;

/**
 *
 * 查看流程关系图工具类
 *
 */
public class ViewBillRelationGraphUtil {

    /**
     * Logs metadata lookup failures.
     */
    private static Log log = LogFactory.getLog(ViewBillRelationGraphUtil.class);

    /**
     * 打开堆叠的单据列表
     *
     * @param ids    单据主键id集合
     * @param title  列表页面标题
     * @param view   页面视图
     */
    public static void showStackedBills(String entityNumber, List<String> ids, Object title, IFormView view, String parentPageId) {
        // The caller's app id is copied onto the list, both as the app id and as the "appid"
        // custom parameter.
        String appId = view.getFormShowParameter().getAppId();
        ListShowParameter showParameter = null;
        showParameter = new ListShowParameter();
        showParameter.setBillFormId(entityNumber);
        ListFilterParameter filterParameter = new ListFilterParameter();

        Class<?> pkType = null;
        try {
            // If the lookup fails, the error is only logged and pkType stays null, so the ids are
            // added as strings below.
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
            pkType = entityType.getPrimaryKey().getPropertyType();
        } catch (Exception e) {
            log.error(WfUtils.getExceptionStacktrace(e));
        }

        if(ids == null || ids.isEmpty()) {
            // The always-false filter "1" != 1 matches no rows, so a null or empty id list opens
            // an empty list.
            filterParameter.setFilter(new QFilter("1", "!=", 1));
            showParameter.setListFilterParameter(filterParameter);
        } else {
            // 用addLinkQueryPkId进行主键过滤
            if(pkType != null && (long.class.isAssignableFrom(pkType) || Long.class.isAssignableFrom(pkType))) {
                // 主键为Long型时，预先转为Long型数据；此处判空由于前面已经做了，不再重复
                List<Long> longIds = BizFlowUtil.getLongBusinessKeys(ids);
                // For Long keys, the string ids are converted first; for example, "1001" is added
                // as 1001L.
                for(Long id : longIds) {
                    showParameter.addLinkQueryPkId(id);
                }
            } else {
                // Non-Long or unknown key types keep the ids as strings.
                for(String id : ids) {
                    showParameter.addLinkQueryPkId(id);
                }
            }
        }

        // Sets the hasright and isIgnoreLicense custom parameters to TRUE on the list being
        // opened.
        showParameter.setCustomParam("hasright", Boolean.TRUE);

        showParameter.setCustomParam("isIgnoreLicense", Boolean.TRUE);

        // 应用ID
        showParameter.setCustomParam("appid", appId);
        showParameter.setAppId(appId);
        showParameter.setParentPageId(parentPageId);
        // The title is inserted into the localized list-caption template.
        showBillForm(showParameter, String.format(ResManager.loadKDString("%s列表", "ViewBillRelationGraphUtil_1", "bos-wf-formplugin", new Object[0]), title), view);
    }

    /**
     * 打开单据表单页面
     *
     * @param caption    表单页面标题，为空时不设置
     */
    public static void showBillForm(FormShowParameter showParameter, String caption, IFormView view) {
        IFormView tabView = null;
        // The assignment in the condition both tests for a tab control view and keeps it for
        // opening the form.
        if((tabView = ViewFlowchartUtil.getTabControlView(view)) != null) {
            // Opens into the "_submaintab_" target as a new main tab.
            showParameter.getOpenStyle().setTargetKey("_submaintab_");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            if(caption != null)
                showParameter.setCaption(caption);
            tabView.showForm(showParameter); // 新打开页面，实际View为tabView
            // The form is opened through tabView, so sendFormAction is called with tabView on the
            // current view to push that view's actions.
            view.sendFormAction(tabView);
        } else {
            // Without a tab control, the form opens directly from this view as a new main tab.
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            if(caption != null)
                showParameter.setCaption(caption);
            view.showForm(showParameter);
        }
    }

}
