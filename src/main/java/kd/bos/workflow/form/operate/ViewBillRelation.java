/*
 * Runs the "view business flow" operation, either for a list selection or for the bill open in a
 * bill view. It first works out one bill key, which is the selected bill's primary key or the bill
 * model's PK value. The "mode" parameter then picks the graph: "botpmode" always shows the BOTP
 * relation graph. Any other value uses mixed mode, which shows the process-instance graph when the
 * bill relation table holds a process instance id and otherwise falls back to BOTP. A list
 * selection that covers only some entry rows of a bill is shown row by row through
 * SelectedRowData, not by bill key.
 */
package kd.bos.workflow.form.operate;

import kd.bos.bec.engine.utils.StandardTips;
import kd.bos.bill.IBillView;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bizflow.graph.model.SelectedRowData;
import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFException;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * @Title: ViewBillRelation
 * @Description：查看业务流程
 */
public class ViewBillRelation extends FormOperate {

    private Log logger = LogFactory.getLog(this.getClass());

    @Override
    protected OperationResult invokeOperation() {
        IFormView iFormView = this.getView();
        String businessKey = null;
        // The parent operation runs first, and its result is what this method returns on every
        // path except the thrown exception.
        OperationResult operationResult = super.invokeOperation();
        //判断场景
        String mode = (String)getParameter().get("mode");
        if (iFormView instanceof IListView) {
            IListView iListView = (IListView)iFormView;
            ListSelectedRowCollection selectedRows = iListView.getSelectedRows();
            int selectedRowSize = selectedRows.size();
            if (selectedRowSize == 0) {
                StandardTips.view(iFormView).notSelectRow();
                return operationResult;
            }
            //封装选中行的实体数据
            SelectedRowData rowData = new SelectedRowData(selectedRows);
            //获取业务主键
            Object primaryKeyValue = selectedRows.get(0).getPrimaryKeyValue();
            // Several selected rows are accepted only when they all belong to one bill, such as
            // three entry rows of the same bill; rows from two different bills end with a
            // multi-row tip.
            if (selectedRowSize == 1) {
                businessKey = String.valueOf(primaryKeyValue);
            } else {
                boolean isSelectedSameBill = isSelectedSameBill(selectedRows, selectedRowSize);
                if (isSelectedSameBill) {
                    businessKey = String.valueOf(primaryKeyValue);
                } else {
                    StandardTips.view(iFormView).selectMultiRow(selectedRowSize);
                    return operationResult;
                }
            }
            //选中行实体主键
            if (!rowData.getEntryPrimaryKeyValues().isEmpty()) {
                boolean isSelectAllEntry =
                    isSelectAllEntry(primaryKeyValue, rowData.getEntryEntityKey(), rowData.getEntryPrimaryKeyValues().size());
                if (!isSelectAllEntry) {
                    if ("botpmode".equals(mode)) {
                        BizFlowUtil.showBillRelation(this.getView(), this.getEntityId(), rowData);
                    } else {
                        //根据单据ID，查询单据关联表中的流程实例ID，如果存在根据流程实例ID查询流程实例图，否则根据单据ID查询BOTP关联图
                        showBillRelationGraphByMixMode(rowData);
                    }
                    return operationResult;
                }
            }
        } else if (iFormView instanceof IBillView) {
            IBillModel model = (IBillModel)iFormView.getModel();
            businessKey = String.valueOf(model.getPKValue());
        } else {
            // Only list and bill views are supported; any other view type raises a WFException
            // that carries the view.
            throw new WFException(WFErrorCode.viewFlowchartBillIdError(), new Object[] {iFormView});
        }
        // The "botpmode" choice is made again here because the whole-bill path is reached both
        // from bill views and from full list selections.
        if (WfUtils.isNotEmpty(businessKey)) {
            if ("botpmode".equals(mode)) {
                //显示BOTP关联关系图
                showBillRelationGraphByBOTPMode(businessKey);
            } else {
                //显示综合流程图
                showBillRelationGraphByMixMode(businessKey);
            }
        } else {
            logger.debug("businessKey is null!");
        }
        return operationResult;
    }

    //判断整单是否全选
    private boolean isSelectAllEntry(Object primaryKeyValue, String entryEntityKey, int entryPrimaryKeyCount) {
        // Without an entry entity key the selection is treated as partial, which sends the caller
        // down the row-level path.
        if (WfUtils.isEmpty(entryEntityKey)) {
            return false;
        }
        // The method counts the bill's entry rows in the database and compares that count with the
        // number of selected entry keys. For example, 5 rows with 5 selected gives true and 5 rows
        // with 3 selected gives false. A null query result counts as 0 rows.
        QFilter qFilter = new QFilter("id", "=", primaryKeyValue);
        DynamicObjectCollection query = QueryServiceHelper.query(this.getEntityId(), entryEntityKey, new QFilter[] {qFilter});
        int entryPrimaryKeyValuesSize = 0;
        if (query != null){
            entryPrimaryKeyValuesSize = query.size();
        }
        if (entryPrimaryKeyCount == entryPrimaryKeyValuesSize) {
            return true;
        }
        return false;
    }

    // 构造机制在botp中
    private void showBillRelationGraphByBOTPMode(final String businessKey) {
        // A business key of "0" is treated as a bill not yet saved. Mixed mode also reaches this
        // check through its fallback.
        if ("0".equals(businessKey)) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请先保存单据。", "ViewBillRelation_2", "bos-wf-formplugin"), 3000);
            return;
        }
        // botp业务流程图设置
        String permStrategy = (String)getParameter().get("permStrategy");
        BizFlowUtil.showBillRelation(this.getView(), this.getEntityId(), businessKey, permStrategy);
    }


    //根据单据ID，查询单据关联表中的流程实例ID，如果存在根据流程实例ID查询流程实例图，否则根据单据ID查询BOTP关联图
    private void showBillRelationGraphByMixMode(final String businessKey) {
        WorkflowService workflowService = ServiceFactory.getService(WorkflowService.class);
        // The process instance id is read from the bill relation table, and an empty result means
        // the bill has no workflow.
        final Long procInstId = workflowService.getRuntimeService().getProcInstIdFromBillRelation(businessKey);
        if (WfUtils.isNotEmpty(procInstId)) {// 有流程
            String permStrategy = (String)getParameter().get("permStrategy");
            BizFlowUtil.showBillRelation(procInstId, this.getView(), businessKey, permStrategy);
        } else {// 纯botp单据
            showBillRelationGraphByBOTPMode(businessKey);
        }
    }

    //根据单据ID，查询单据关联表中的流程实例ID，如果存在根据流程实例ID查询流程实例图，否则根据单据ID查询BOTP关联图
    private void showBillRelationGraphByMixMode(SelectedRowData rowData) {
        String businessKey = String.valueOf(rowData.getPrimaryKeyValue());
        WorkflowService workflowService = ServiceFactory.getService(WorkflowService.class);
        final Long procInstId = workflowService.getRuntimeService().getProcInstIdFromBillRelation(businessKey);
        if (WfUtils.isNotEmpty(procInstId)) {// 有流程
            String permStrategy = (String)getParameter().get("permStrategy");
            BizFlowUtil.showBillRelation(procInstId, this.getView(), businessKey, permStrategy);
        } else {// 纯botp单据
            BizFlowUtil.showBillRelation(this.getView(), this.getEntityId(), rowData);
        }
    }

    //列表页面校验是否选中相同的单据
    private boolean isSelectedSameBill(ListSelectedRowCollection selectedRows, int selectedRowSize) {
        // Each primary key is compared with the first one using equals, so pks A, A, B return
        // false at i = 2. A size of 1 or less returns false.
        if (selectedRowSize > 1) {
            final Object pkId1 = selectedRows.get(0).getPrimaryKeyValue();
            for (int i = 1; i < selectedRowSize; i++) {
                final Object pkId2 = selectedRows.get(i).getPrimaryKeyValue();
                if (!pkId1.equals(pkId2)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

}
