/*
 * Drives the sidebar of the bill relation graph as cards are selected and deselected. selectCard
 * shows a tab layout for cards with custom relations, or else the plain bill summary and approval
 * record panels. It then has BpmFlowViewBillRelationGraphPlugin, found through the view's plugin
 * proxy, fill in the node details. selectStackedCard instead opens a stacked-bills form inside the
 * sidebar. Page ids of sidebar forms and the selected bill are kept in the page cache so the
 * deselect handlers can close those forms and clear the entries.
 */
package kd.bos.workflow.bpm.monitor.plugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.workflow.bizflow.graph.handler.IBillRelationGraphPluginHandler;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.WfUtils;

public class BpmBillRelationGraphHandlerPlugin extends AbstractWorkflowPlugin implements IBillRelationGraphPluginHandler {

    /**
     * Control keys of the sidebar title label and the panels whose visibility the select and
     * deselect handlers switch.
     */
    private static final String              LABEL_SIDEBARTITLE               = "labelap";
    private static final String              PANEL_BILLSUMMARY                = "billsummary";
    private static final String              PANEL_APPROVALRECORD             = "billapproval";
    private static final String              PANEL_STACKEDCARDS               = "stackedcardpanel";
    private static final String              PANEL_SUMMARYANDAPPROVAL         = "summaryandapproval";

    private static final String              TAB                              = "tabap";
    private static final String              TAB_APPROVALRECORD               = "approvalrecordtab";
    private static final String              TAB_CONTROL_APPROVALRECORD       = "approvalrecordintab";
    private static final String              TAB_CONTROL_BILLSUMMARYPANEL     = "summarypanelintab";

    /**
     * Page-cache keys for the ids of forms opened inside the sidebar, and the form id of the
     * stacked-bills form.
     */
    private static final String              PAGEID_VIEWSTACKEDBILLS          = "viewStackedBillsPageId";
    private static final String              PAGEID_CUSTOMRELATION            = "customRelationPageId";
    private static final String              FORMID_VIEWSTACKEDBILLS          = "bpm_viewstackedbills";

    /**
     * Model field holding the process instance id, and page-cache keys for the selected bill.
     */
    private static final String              KKEY_PROCINSTID                  = "procinstid";
    private static final String              KEY_SELECTED_BUSINESSKEY         = "selectedBusinessKey";
    private static final String              KEY_SELECTED_ENTITYNUMBER        = "selectedEntityNumber";

    /**
     * Returns without change when businessKey is missing. Details are shown when there is a real
     * activity instance (non-empty and not "0") or an entity number; since && binds tighter than
     * ||, an entity number alone is enough. Otherwise the sidebar is closed through
     * hideNodeDetailPanel.
     */
    public void selectCard(Map<String, Object> params) {
        String businessKey = (String)params.get("businessKey");
        if(WfUtils.isEmpty(businessKey)){
            return;
        }
        String entityNumber = (String)params.get("entityNumber");
        // The default title is "Approval records"; cards with custom relations replace it with
        // "Node details".
        String text = ResManager.loadKDString("审批记录", "BpmBillRelationGraphHandlerPlugin_1", "bos-wf-formplugin", new Object[0]);
        String procInstId = (String)getModel().getValue(KKEY_PROCINSTID);
        String activityInstId = (String)params.get("activityInstId");
        if (WfUtils.isNotEmpty(activityInstId) && !"0".equals(activityInstId) || WfUtils.isNotEmpty(entityNumber) ){
            FormViewPluginProxy pluginProxy =  (FormViewPluginProxy) this.getView().getService(FormViewPluginProxy.class);
            BpmFlowViewBillRelationGraphPlugin graphPlugin = (BpmFlowViewBillRelationGraphPlugin)pluginProxy.getPlugin(BpmFlowViewBillRelationGraphPlugin.class
                .getCanonicalName());
            Object hasCustomRelation = params.get("hasCustomRelation");
            // String.valueOf accepts the flag as either a Boolean or the string "true"; null or
            // any other value falls to the plain layout.
            if ("true".equals(String.valueOf(hasCustomRelation)) ) {
                text = ResManager.loadKDString("节点详情", "BpmBillRelationGraphHandlerPlugin_2", "bos-wf-formplugin", new Object[0]);
                // The selected bill is cached only for the custom relation layout;
                // hidePanelAndClearCache clears it again.
                this.getPageCache().put(KEY_SELECTED_ENTITYNUMBER, entityNumber);
                this.getPageCache().put(KEY_SELECTED_BUSINESSKEY, businessKey);
                this.getView().setVisible(Boolean.FALSE, new String[] { PANEL_BILLSUMMARY, PANEL_APPROVALRECORD,
                        PANEL_STACKEDCARDS });
                this.getView().setVisible(Boolean.TRUE, new String[] { TAB });
                // Hands the graph plugin the keys of the approval record and summary controls
                // inside the tab.
                graphPlugin.dynamicSetControlKey(TAB_CONTROL_APPROVALRECORD, TAB_CONTROL_BILLSUMMARYPANEL);
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[] { TAB, PANEL_STACKEDCARDS });
                this.getView().setVisible(Boolean.TRUE, new String[] { PANEL_BILLSUMMARY, PANEL_APPROVALRECORD });
            }
            Label sidebarTitle = this.getControl(LABEL_SIDEBARTITLE);
            sidebarTitle.setText(text);
            graphPlugin.showNodeDetailInfo(procInstId, activityInstId, entityNumber, businessKey);
        }else {
            hideNodeDetailPanel();
        }
    }

    public void selectStackedCard(Map<String, Object> params){
        String entityNumber = (String)params.get("entityNumber");
        this.showStackedBillsInSidebar(entityNumber, params);
        Label sidebarTitle = this.getControl(LABEL_SIDEBARTITLE);
        sidebarTitle.setText(ResManager.loadKDString("查看单据组", "BpmBillRelationGraphHandlerPlugin_3", "bos-wf-formplugin", new Object[0]));
    }

    /**
     * Hides the single-bill panels and opens bpm_viewstackedbills in the stacked panel with the
     * entity number, the billIds list from params and this view's permStrategy param, passed on
     * even when null. The returned page id is cached so closeStackedBillPage can close the form.
     */
    private void showStackedBillsInSidebar(String entityNumber, Map<String, Object> params) {
        this.getView().setVisible(Boolean.FALSE,
            new String[] { PANEL_APPROVALRECORD, TAB, PANEL_BILLSUMMARY });
        this.getView().setVisible(Boolean.TRUE,
            new String[] { PANEL_SUMMARYANDAPPROVAL, PANEL_STACKEDCARDS });
        List<String> ids = (List<String>)params.get("billIds");
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("entityNumber", entityNumber);
        parameters.put("billIds", ids);
        String permStrategy = (String)this.getView().getFormShowParameter().getCustomParam("permStrategy");
        parameters.put("permStrategy", permStrategy);
        String pageId = this.showFormInContainer(FORMID_VIEWSTACKEDBILLS, PANEL_STACKEDCARDS, parameters);
        this.getPageCache().put(PAGEID_VIEWSTACKEDBILLS, pageId);
    }

    public void deselectCard(Map<String, Object> params){
        closeCustomRelationPage();
        hidePanelAndClearCache();
    }

    /**
     * Acts only when a page id is cached under PAGEID_CUSTOMRELATION and that view still exists.
     * sendFormAction pushes the close to the client, and the tab is switched back to the approval
     * record tab.
     */
    private void closeCustomRelationPage() {
        IFormView customRelationView = null;
        String customRelationPageId = this.getPageCache().get(PAGEID_CUSTOMRELATION);
        if (customRelationPageId != null && (customRelationView = this.getView().getView(customRelationPageId)) != null) {
            customRelationView.close();
            this.getView().sendFormAction(customRelationView);
            this.getPageCache().remove(PAGEID_CUSTOMRELATION);
            Tab tab = this.getControl(TAB);
            tab.activeTab(TAB_APPROVALRECORD);
        }

    }

    private void hidePanelAndClearCache(){
        this.getView().setVisible(Boolean.FALSE, new String[] { PANEL_SUMMARYANDAPPROVAL });
        this.getPageCache().remove(KEY_SELECTED_BUSINESSKEY);
        this.getPageCache().remove(KEY_SELECTED_ENTITYNUMBER);
    }

    public void deselectStackedCard(Map<String, Object> params){
        closeStackedBillPage();
        hidePanelAndClearCache();
    }

    /**
     * Same close pattern as the custom relation page, without the tab switch.
     */
    private void closeStackedBillPage() {
        IFormView stackedBillsView = null;
        String stackedBillsPageId = this.getPageCache().get(PAGEID_VIEWSTACKEDBILLS);
        if (stackedBillsPageId != null && (stackedBillsView = this.getView().getView(stackedBillsPageId)) != null) {
            stackedBillsView.close();
            this.getView().sendFormAction(stackedBillsView);
            this.getPageCache().remove(PAGEID_VIEWSTACKEDBILLS);
        }
    }

    /**
     * Closes both kinds of sidebar form, so it works whichever kind of card was selected, then
     * hides the sidebar and clears the selected bill.
     */
    public void hideNodeDetailPanel(){
        closeCustomRelationPage();
        closeStackedBillPage();
        hidePanelAndClearCache();
    }

    /**
     * Clears the cached stacked page id and selected bill; the sidebar forms themselves are not
     * closed here.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        this.getPageCache().remove(PAGEID_VIEWSTACKEDBILLS);
        this.getPageCache().remove(KEY_SELECTED_BUSINESSKEY);
        this.getPageCache().remove(KEY_SELECTED_ENTITYNUMBER);
    }
}
