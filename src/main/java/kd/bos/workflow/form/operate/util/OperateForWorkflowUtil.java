package kd.bos.workflow.form.operate.util;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.IBillView;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordGroup;
import kd.bos.workflow.operation.ViewApprovalRecordPlugin;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * Helpers of the workflow operations of list and bill forms: the selected bill, the business bill
 * behind it and the page of its approval records.
 */
public class OperateForWorkflowUtil {

    /** The form that lists the approval records of one bill. */
    public static final String FORM_VIEWAPPROVALRECORD = "wf_viewapprovalrecord";

    private OperateForWorkflowUtil() {
    }

    /**
     * The number of bills among the selected rows: several entry rows of one bill count once.
     */
    public static int getSelectedRowSize(ListSelectedRowCollection rows) {
        if (rows == null) {
            return 0;
        }
        Set<Object> bills = new LinkedHashSet<>();
        for (ListSelectedRow row : rows) {
            bills.add(row.getPrimaryKeyValue());
        }
        return bills.size();
    }

    /**
     * The primary key of the bill the view shows: of the one bill selected in a list, or of the
     * bill of a bill view. Null when a list has no bill or several bills selected, or for any
     * other view.
     */
    public static Object getSelectedRowId(IFormView view) {
        if (view instanceof IListView) {
            ListSelectedRowCollection rows = ((IListView) view).getSelectedRows();
            return getSelectedRowSize(rows) == 1 ? rows.get(0).getPrimaryKeyValue() : null;
        }
        if (view instanceof IBillView) {
            return ((IBillModel) view.getModel()).getPKValue();
        }
        return null;
    }

    /**
     * The id of the business bill. When the operation names a business entity and the field that
     * holds the business bill's id, that field of the record is read (a base-data field gives its
     * key); null when the record is missing or the field is empty. Otherwise the id is billId.
     */
    public static Object getRealBillId(Object billId, String entityName, String billIdField) {
        if (WfUtils.isEmpty(entityName) || WfUtils.isEmpty(billIdField)) {
            return billId;
        }
        DynamicObject record = QueryServiceHelper.queryOne(entityName, billIdField, new QFilter[] {new QFilter("id", "=", billId)});
        if (record == null) {
            return null;
        }
        Object value = record.get(billIdField);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return WfUtils.isEmptyString(value) ? null : value;
    }

    /**
     * The show parameter of the approval-record page of the bill, or null when the bill has no
     * approval record. The page gets the business key, the entity, the records it shows first (a
     * JSON array) and, as an Integer, the number of process instances those records come from.
     */
    public static FormShowParameter getApprovalRecordOpParameter(String businessKey, String entityNumber, IFormView view) {
        WorkflowService service = (WorkflowService) ServiceFactory.getService(WorkflowService.class);
        List<IApprovalRecordGroup> groups = service.getTaskService().queryApprovalRecord(businessKey, entityNumber, false, null);
        if (groups == null || groups.isEmpty()) {
            return null;
        }
        Set<Long> instances = new LinkedHashSet<>();
        for (IApprovalRecordGroup group : groups) {
            instances.add(((ApprovalRecordGroup) group).getProcessInstanceId());
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORM_VIEWAPPROVALRECORD);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam(ViewApprovalRecordPlugin.PAGECACHE_BUSINESSKEY, businessKey);
        parameter.setCustomParam(ViewApprovalRecordPlugin.PAGECACHE_ENTITYNUMBER, entityNumber);
        parameter.setCustomParam(ViewApprovalRecordPlugin.APPROVALRECORDGROUPS, JSON.toJSON(groups));
        parameter.setCustomParam(ViewApprovalRecordPlugin.PROCESSINSTANCECOUNT, Integer.valueOf(instances.size()));
        return parameter;
    }
}
