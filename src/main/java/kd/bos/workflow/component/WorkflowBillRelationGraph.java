/*
 * A bill-relation graph control built on the workflow designer control; it dispatches client
 * events by their type string. Hyperlink clicks on single or stacked bills, card selection and
 * card deselection go to a card handler that the factory picks for each event from the stacked
 * flag, tenant, account and entity number. Icon-tip callbacks ask an external plugin for push
 * status and render the returned strings as tooltip data. Unknown event types go to the designer's
 * own handler. Hyperlink and icon-tip failures are caught, logged and shown as error
 * notifications, while select and deselect failures propagate to the caller.
 */
package kd.bos.workflow.component;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.workflow.bizflow.graph.handler.BillRelationCardHandlerFactory;
import kd.bos.workflow.bizflow.graph.handler.IBillRelationCardHandler;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.extitf.ExtItfCallerType;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;

public class WorkflowBillRelationGraph extends WorkflowDesigner {

    private static final String EVENT_SHOWBILL = "showBill";
    private static final String EVENT_SHOWSTACKEDBILLS = "showStackedBills";
    private static final String EVENT_SELECTCARD = "selectCard";
    private static final String EVENT_DESELECTCARD = "deselectCard";
    private static final String EVENT_AFTERSHOWICONTIP = "afterShowIconTip";

    /**
     * Instantiates a new workflow bill relation graph.
     *
     * @param key
     *            the key
     * @param view
     *            the view
     */
    public WorkflowBillRelationGraph(String key, IFormView view) {
        // Key and view must both be set here, because every event path reads this.getView() to
        // call handlers or show notifications.
        super();
        this.setKey(key);
        this.setView(view);
    }

    @Override
    public void handleEvent(String formId, String type, Map<String, Object> params) {
        switch (type) {
            // Both link events share one path; single and stacked bills are told apart by the
            // "isStacked" parameter, not by the event type.
            case EVENT_SHOWBILL:
            case EVENT_SHOWSTACKEDBILLS:
                this.clickHyperLink(params);
                break;
            case EVENT_SELECTCARD:
                this.selectCard(params);
                break;
            case EVENT_DESELECTCARD:
                this.deselectCard(params);
                break;
            case EVENT_AFTERSHOWICONTIP:
                afterShowIconTip(params);
                break;
            default:
                super.handleEvent(formId, type, params);
                break;
        }
    }

    private void clickHyperLink(Map<String, Object> params) {
        try {
            IBillRelationCardHandler handler = this.getCardHandler(params);
            handler.clickHyperLink(this.getView(), params);
        }
        catch (Exception e) {
            // The localized template's %s is filled with the exception message.
            this.getView().showErrorNotification(String.format(
                ResManager.loadKDString("操作失败，原因：%s", "WorkflowBillRelationGraph_1", "bos-wf-formplugin", new Object[0]),
                e.getMessage()));
            log.error(WfUtils.getExceptionStacktrace(e));
        }
    }

    private void selectCard(Map<String, Object> params) {
        Boolean lock = (Boolean)params.get("lock");
        // Only a Boolean true lock skips the selection; a null or false value continues to the
        // handler.
        if (Boolean.TRUE.equals(lock)) {
            return;
        }
        IBillRelationCardHandler handler = this.getCardHandler(params);
        handler.selectCard(this.getView(), params);
    }

    private void deselectCard(Map<String, Object> params) {
        IBillRelationCardHandler handler = this.getCardHandler(params);
        handler.deselectCard(this.getView(), params);
    }

    private IBillRelationCardHandler getCardHandler(Map<String, Object> params) {
        String tenantId = (String)params.get("tenantId");
        String accountId = (String)params.get("accountId");
        String entityNumber = (String)params.get("entityNumber");
        // String.valueOf lets a Boolean true or the string "true" both mean stacked; a missing
        // value becomes "null" and means not stacked.
        boolean stacked = "true".equals(String.valueOf(params.get("isStacked")));
        IBillRelationCardHandler handler =
            BillRelationCardHandlerFactory.getBillRelationCardHandler(stacked, tenantId, accountId, entityNumber);
        return handler;
    }

    /**
     * 显示icon时的回调，用于设置是否要显示推送提示
     */
    private void afterShowIconTip(Map<String, Object> params) {
        try {

            String entityNumber = (String)params.get("entityNumber");
            String businessKey = (String)params.get("businessKey");
            String plugin = (String)params.get("plugin");
            // With no valid plugin name the callback returns without touching params or rendering
            // anything.
            if (!ExternalInterfaceUtil.isValidValue(plugin)) {
                return;
            }
            Object result = ExternalInterfaceUtil.executeExtItf(ExtItfCallerType.GETPUSHSTATUS, plugin,
                new Object[] {entityNumber, businessKey});
            // Positions 0 to 2 of an array result map to "first", "second" and "third"; e.g. {"a",
            // 5} sets only "first", since 5 is not a String and index 2 is out of range. A
            // non-array result skips rendering entirely.
            if (result instanceof Object[]) {
                Object[] infos = (Object[])result;
                Object info = this.getStringInfo(infos, 0);
                if (info != null) {
                    params.put("first", info);
                }
                info = this.getStringInfo(infos, 1);
                if (info != null) {
                    params.put("second", info);
                }
                info = this.getStringInfo(infos, 2);
                if (info != null) {
                    params.put("third", info);
                }
                // Renders from params after the entries above have been added to it.
                this.renderTooltipData(params);
            }

        }
        catch (Exception e2) {
            log.error(WfUtils.getExceptionStacktrace(e2));
            this.getView().showErrorNotification(e2.getMessage());
        }
    }

    /**
     * Returns null both for an index past the array's end and for an element that is not a String.
     */
    private String getStringInfo(Object[] infos, int index) {
        int length = infos.length;
        if (length > index) {
            Object info = infos[index];
            if (info instanceof String) {
                return (String)info;
            }
        }
        return null;
    }
}
