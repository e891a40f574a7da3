/*
 * Runs the batch approve or reject dialog of the task center. afterCreateNewData fills the opinion
 * field according to the batchoptype custom parameter, and the OK button calls submitDataForBatch,
 * which sorts the chosen tasks by their signature needs. It either submits at once or starts
 * client-side signing, in which case signCallback continues later using the batch state and
 * failure list it reads from the page cache. Every path ends in submitDataAndReturn, which
 * completes the tasks through the task service. returnDataToParent then merges business failures
 * with signing and verification failures, returns a JSON summary to the parent page and closes the
 * dialog.
 */
package kd.bos.workflow.taskcenter.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.ca.SignService;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ca.SignScheme;
import kd.bos.form.ClientCallback;
import kd.bos.form.ClientMethodResult;
import kd.bos.form.SignCallbackEvent;
import kd.bos.form.SignCallbackLisenter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.operate.SignOperateCallback;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.ca.SignServiceHelper;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.msg.quantitysum.LocalVariables;
import kd.bos.workflow.taskcenter.plugin.entity.SignInfoForBatch;
import kd.bos.workflow.taskcenter.plugin.util.SignServiceUtil;

/**
 * 任务中心批量审批
 */
public class ApprovalPageBatchPlugin extends AbstractWorkflowPlugin implements RowClickEventListener, SignCallbackLisenter {

    private static Log logger = LogFactory.getLog(ApprovalPageBatchPlugin.class);
    /**
     * Model field that holds the approval opinion; it is prefilled on creation and later sent with
     * the submitted tasks.
     */
    private final static String MSG_APPROVAL = "msg_approval";
    private final static String BTNCANCEL = "btncancel";
    private final static String BTNOK = "btnok";
    public final static String TASKIDS = "taskids";
    public final static String FORMID = "wf_approvalpage_batch";
    /**
     * Custom show parameter with the operation type; the exact value "approve" picks the approve
     * defaults and any other value, null included, is treated as a reject.
     */
    public final static String BATCHOPTYPE = "batchoptype";


    @Override
    public void initialize() {
        // Both buttons must be registered here, or click would never receive their events.
        this.addClickListeners(new String[]{BTNCANCEL, BTNOK});
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        String opType = (String) this.getView().getFormShowParameter().getCustomParam(BATCHOPTYPE);
        // Only the exact string "approve" gets the approve tip; anything else gets the localized
        // reject text.
        if ("approve".equals(opType)) {
            getModel().setValue(MSG_APPROVAL, WFMultiLangConstants.getApproveMsgTip());
        } else {
            getModel().setValue(MSG_APPROVAL, ResManager.loadKDString("驳回", "ApprovalPageBatchPlugin_0", "bos-wf-formplugin"));
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key) {
            case BTNOK:
                submitDataForBatch();
                break;
            case BTNCANCEL:
                // Clears the changed flag before closing, so the prefilled opinion is not reported
                // as unsaved edits when cancelling.
                this.getModel().setDataChanged(false);
                this.getView().close();
                break;
            default:
                break;
        }
    }

    /**
     * 批量审批的方法
     */
    private void submitDataForBatch() {
        //本次需要签名的信息
        SignInfoForBatch signInfoForBatch = SignServiceUtil.collectionData(this.getView());
        logger.debug("ApprovalPageBatchPlugin.submitDataForBatch signInfoForBatch collectionData entityNumber: "
            + signInfoForBatch.getEntityNumber()
            + ";noSignTaskIds: " + signInfoForBatch.getNoSignTaskIds()
            + ";signTask: " + signInfoForBatch.getSignTask()
            + ";verifySignTask: " + signInfoForBatch.getVerifySignTask()
            + ";businessAndBillnoMapping: " + signInfoForBatch.getBusinessAndBillnoMapping()
            + ";signForSameEntity: " + signInfoForBatch.isSignForSameEntity());

        //无需签名的任务
        List<Long> noSignTaskIds = signInfoForBatch.getNoSignTaskIds();
        //支持多实例，不支持多单据
        Map<String, String> businessAndBillnoMapping = signInfoForBatch.getBusinessAndBillnoMapping();
        //签名或者验证失败的信息
        List<String> failList = new ArrayList<>();

        // When the tasks that need signing belong to different entities, they are left out of this
        // batch: only the no-sign tasks are submitted, and each bill number gets a message asking
        // the user to approve it from that bill's own menu.
        boolean signForSameEntity = signInfoForBatch.isSignForSameEntity();
        if (!signForSameEntity) {
            logger.debug("ApprovalPageBatchPlugin.submitDataForBatch signForSameEntity is false.");
            String formatErrMsg = ResManager.loadKDString("[%1$s]该任务需要添加或验证数字签名，请在左侧导航栏中点击进入该单据的子菜单完成审批。", "ApprovalPageBatchPlugin_01", "bos-wf-formplugin");
            submitDataAndReturn(noSignTaskIds, businessAndBillnoMapping, failList, formatErrMsg);
            return;
        }

        // When no task needs a signature, the no-sign tasks are submitted with no extra messages.
        boolean noSignTask = signInfoForBatch.isNoSignTask();
        if (noSignTask) {
            logger.debug("ApprovalPageBatchPlugin.submitDataForBatch noSignTask is true.");
            submitDataAndReturn(noSignTaskIds, businessAndBillnoMapping, failList, null);
            return;
        }
        // The sign scheme is looked up by the single entity number; reaching this point means all
        // the signing tasks share that entity.
        SignScheme signScheme = SignService.getSignScheme(signInfoForBatch.getEntityNumber());
        // Without a scheme nothing can be signed or verified, so this works like the mixed-entity
        // path but with a different message per bill.
        if (null == signScheme) {
            logger.debug("ApprovalPageBatchPlugin.submitDataForBatch signScheme is null.");
            String formatErrMsg = ResManager.loadKDString("[%1$s]没有签名方案，不能验证或添加数字签名。", "ApprovalPageBatchPlugin_02", "bos-wf-formplugin");
            submitDataAndReturn(noSignTaskIds, businessAndBillnoMapping, failList, formatErrMsg);
            return;
        }
        //验证需要验签的任务
        SignServiceUtil.verifySignsForBatch(signInfoForBatch, failList);
        // Verification runs first, so its failures are already in failList before signing starts.
        SignOperateCallback signOperateCallback = new SignOperateCallback(this.getView(), this, null, ClientCallback.SignClientType.Secondry, "signForApproval");
        // A true result means submission moves to signCallback after the client signs, so
        // returning here keeps the tasks from being submitted twice.
        boolean submitDataInSignCallBack = SignServiceUtil.signForBatch(signInfoForBatch, signScheme, signOperateCallback, failList,this.getView());
        if (submitDataInSignCallBack) {
            return;
        }
        // Otherwise the task ids now held by signInfoForBatch are submitted directly.
        noSignTaskIds = signInfoForBatch.getTaskIds();
        logger.debug("ApprovalPageBatchPlugin.submitDataForBatch noSignTaskIds: " + noSignTaskIds);
        submitDataAndReturn(noSignTaskIds, businessAndBillnoMapping, failList, null);
    }

    /**
     * 提交审批及返回的方法
     *
     * @param taskIdsNormal            无需签名 和 签名完成的任务ID
     * @param mappingForBusABill       支持多实例，不支持多单据
     * @param failList                 签名失败和验证失败的任务
     * @param formatErrMsg             提示信息"不支持多实例，不支持多单据或者其他"的模板
     */
    private void submitDataAndReturn(List<Long> taskIdsNormal, Map<String, String> mappingForBusABill, List<String> failList, String formatErrMsg) {
        // submitData returns null when there are no ids, and returnDataToParent reads that as
        // nothing submitted. The per-bill messages are added only after the submission.
        String submitDataResult = submitData(taskIdsNormal);
        // A null template means no per-bill messages are added, for example after a normal signing
        // pass.
        if (null != formatErrMsg) {
            logger.debug("ApprovalPageBatchPlugin.submitDataAndReturn formatErrMsg :" + formatErrMsg);
            packageFailList(mappingForBusABill, failList, formatErrMsg);
        }
        logger.debug("ApprovalPageBatchPlugin.submitDataAndReturn failList :" + failList);
        returnDataToParent(submitDataResult, failList);
    }

    /**
     * Runs in a later client round trip after signing, so the batch state and earlier failures are
     * rebuilt from the JSON kept in the page cache, not from fields.
     */
    @Override
    public void signCallback(SignCallbackEvent evt) {
        // Passes false to showLoading before any result is processed.
        SignServiceUtil.showLoading(this.getView(), "", false);
        //本次签名的信息
        String signInfoForBatchStr = getPageCache().get("signInfoForBatch");
        logger.debug("ApprovalPageBatchPlugin.signCallback signInfoForBatchStr: " + signInfoForBatchStr);
        SignInfoForBatch signInfoForBatch = SerializationUtils.fromJsonString(signInfoForBatchStr, SignInfoForBatch.class);
        logger.debug("ApprovalPageBatchPlugin.signCallback signInfoForBatch : " + signInfoForBatch.getEntityNumber()
            + ";noSignTaskIds: " + signInfoForBatch.getNoSignTaskIds()
            + ";signTask: " + signInfoForBatch.getSignTask()
            + ";verifySignTask: " + signInfoForBatch.getVerifySignTask()
            + ";businessAndBillnoMapping: " + signInfoForBatch.getBusinessAndBillnoMapping()
            + ";signForSameEntity: " + signInfoForBatch.isSignForSameEntity());
        //签名或者验证失败的信息
        String failListStr = getPageCache().get("failList");
        logger.debug("ApprovalPageBatchPlugin.signCallback failListStr: " + failListStr);
        // Deserialized as a raw List whose elements are the failure message strings.
        List<String> failList = SerializationUtils.fromJsonString(failListStr, List.class);
        logger.debug("ApprovalPageBatchPlugin.signCallback failList: " + failList);
        //签名和验证完成的任务id
        List<Long> taskIds = null;
        //支持多实例，不支持多单据
        Map<String, String> businessAndBillnoMapping = signInfoForBatch.getBusinessAndBillnoMapping();

        ClientMethodResult ret = evt.getResult();
        logger.debug("ApprovalPageBatchPlugin.signCallback() ret.getSuccess(): " + ret.getSuccess());
        // If client signing failed, signInfoForBatch is given failList to drop the signing tasks,
        // and the remaining task ids are still submitted.
        if (!ret.getSuccess()) {
            signInfoForBatch.removeTaskForSignFailed(failList);
            taskIds = signInfoForBatch.getTaskIds();
            submitDataAndReturn(taskIds, businessAndBillnoMapping, failList, null);
            return;
        }

        try {
            logger.debug("ApprovalPageBatchPlugin.signCallback() save signInfo begin.");
            // The signatures from the client result and the clear text parsed from JSON are saved
            // together under the batch's entity number.
            Map<Object, Object> signTextsMap = (Map) ret.getResult();
            String clearTextStr = evt.getClearText();
            Map<Object, Object> clearTextMap = SerializationUtils.fromJsonString(clearTextStr, Map.class);
            logger.debug("ApprovalPageBatchPlugin.signCallback() save signInfo begin entityNumber: "
                + signInfoForBatch.getEntityNumber()
                + ";signTextsMap: " + signTextsMap
                + ";clearTextMap: " + clearTextMap);

            SignServiceHelper.saveSignMessage(signInfoForBatch.getEntityNumber(), signTextsMap, clearTextMap);

            taskIds = signInfoForBatch.getTaskIds();
            logger.debug("ApprovalPageBatchPlugin.signCallback() save signInfo end.");
        } catch (Exception e) {
            logger.warn("ApprovalPageBatchPlugin.signCallback() save signInfo exception: " + WfUtils.getExceptionStacktrace(e));
            signInfoForBatch.removeTaskForSignFailed(failList);
            taskIds = signInfoForBatch.getTaskIds();
            logger.warn(WfUtils.getExceptionStacktrace(e));
        }

        // Both the success path and the exception path submit from here, each with the task ids it
        // took from signInfoForBatch.
        submitDataAndReturn(taskIds, businessAndBillnoMapping, failList, null);
    }


    /**
     * 拼接提示信息"不支持多实例，不支持多单据或者其他"
     *
     * @param mappingForBusABill
     * @param failList
     * @param formatErrMsg
     */
    private void packageFailList(Map<String, String> mappingForBusABill, List<String> failList, String formatErrMsg) {
        // Adds one message for each non-null bill number. With mapping {a: "B001", b: null} and
        // the template "[%1$s]...", only "[B001]..." is added.
        Collection<String> values = mappingForBusABill.values();
        for (String v : values) {
            if (null == v) {
                continue;
            }
            failList.add(String.format(formatErrMsg, v));
        }
    }

    /**
     * 返回到上级页面
     *
     * @param submitDataResult 提交任务的结果
     * @param failList         签名失败和验证失败的任务
     */
    private void returnDataToParent(String submitDataResult, List<String> failList) {
        JSONObject jsonObject = new JSONObject();
        // totalCount must be in the page cache as a decimal string; if it is missing, parseInt
        // throws NumberFormatException.
        int totalCount = Integer.parseInt((String) getPageCache().get("totalCount"));
        int successCount = 0;
        int failedCount = 0;
        List<String> failListForSubmitData = new ArrayList<>(0);
        // A null result means nothing was submitted, so successCount stays 0 and only the signing
        // and verification failures are reported.
        if (null != submitDataResult) {
            logger.debug("ApprovalPageBatchPlugin.returnDataToParent submitDataResult: " + submitDataResult);
            jsonObject = (JSONObject) JSON.parse(submitDataResult);
            successCount = jsonObject.getIntValue("successCount");
            failedCount = jsonObject.getIntValue("failedCount");
            //业务错误信息
            if (failedCount > 0) {
                JSONArray failListJSON = jsonObject.getJSONArray("failList");
                failListForSubmitData = failListJSON.stream().map(item -> item.toString()).collect(Collectors.toList());
            }

        }
        //合并提交任务后得到的失败信息和签名、验证失败的信息
        if (!failList.isEmpty()) {
            // Signing and verification failures are added after the business failures from the
            // submission.
            failListForSubmitData.addAll(failList);
        }
        jsonObject.put("successCount", successCount);
        // Tasks that were never submitted count as failed. With totalCount 5 and successCount 3,
        // failedCount is 2, whatever the submission reported.
        jsonObject.put("failedCount", totalCount - successCount);
        jsonObject.put("failList", failListForSubmitData);
        // Returns the operation type so the parent can tell an approve result from a reject
        // result.
        jsonObject.put("opType", this.getView().getFormShowParameter().getCustomParam(BATCHOPTYPE));
        this.getView().returnDataToParent(jsonObject.toJSONString());
        this.getView().close();
    }

    private String submitData(List<Long> taskIds) {
        // An empty batch skips the task service call, and the caller treats null as nothing
        // submitted.
        if (null == taskIds || taskIds.isEmpty()) {
            return null;
        }
        StringBuilder taskIdsStr = new StringBuilder();
        for (Long taskId : taskIds) {
            taskIdsStr.append(taskId).append(",");
        }
        logger.debug("ApprovalPageBatchPlugin.submitData(List<Long>) taskIdsStr: " + taskIdsStr);
        LocalVariables.putLocalVariables(true, new String[]{"tohandle", "handled"});
        String opType = (String) this.getView().getFormShowParameter().getCustomParam(BATCHOPTYPE);
        Map<String, Object> variables = new HashMap<>();
        // The same opinion is passed as the completion message and inside the variables as
        // auditMessage; the operation type goes in as both batchOpType and auditType.
        ILocaleString msg = (ILocaleString) getModel().getValue(MSG_APPROVAL);
        variables.put("batchOpType", opType);
        variables.put("auditType", opType);
        variables.put("auditMessage", msg);
        // Strips the trailing separator, so ids [11, 12] build "11,12," and are sent as "11,12".
        return getTaskService().updateBillAndCompleteForBatch(taskIdsStr.substring(0, taskIdsStr.lastIndexOf(",")), msg, variables);
    }
}
