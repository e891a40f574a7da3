// Stand-in for the workflow engine: the handwritten signature of an approval (stored as an attachment path
// and shown by its full address). The task's control
// (page cache "taskcontrol", JSON) says whether the node asks for one (signature) and forces it
// (forceSignature).
package kd.bos.workflow.engine.impl.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

public class SignatureUtils {
    private static JSONObject control(IPageCache cache) {
        String text = cache.get("taskcontrol");
        return text == null || !text.trim().startsWith("{") ? new JSONObject() : JSON.parseObject(text);
    }

    /** Shows the signature field when the node asks for a signature. */
    public static void initSignatureFP(IFormView view, boolean pcShow) {
        view.setVisible(control(view.getPageCache()).getBooleanValue("signature"), "signaturefield");
    }

    public static void initSignatureFP(IFormView view, boolean pcShow, String panelKey, String fieldKey) {
        view.setVisible(control(view.getPageCache()).getBooleanValue("signature"), panelKey, fieldKey);
    }

    /** The full address of a stored signature picture (an attachment path); a full address stays. */
    private static String signatureUrl(String signature) {
        if (signature == null || signature.isEmpty() || signature.startsWith("http")) {
            return signature;
        }
        return kd.bos.context.RequestContext.get().getClientFullContextPath() + "attachment/download.do?path=" + signature;
    }

    public static void handleApprovalHisRecordSignatureUrl(java.util.List<kd.bos.workflow.engine.impl.cmd.model.ApprovalHistoryRecord> records) {
        for (kd.bos.workflow.engine.impl.cmd.model.ApprovalHistoryRecord record : records == null ? new java.util.ArrayList<kd.bos.workflow.engine.impl.cmd.model.ApprovalHistoryRecord>() : records) {
            record.setSignature(signatureUrl(record.getSignature()));
        }
    }

    public static void handleApprovalRecordSignatureUrl(java.util.List<kd.bos.workflow.component.approvalrecord.IApprovalRecordItem> records) {
        for (Object record : records == null ? new java.util.ArrayList<Object>() : records) {
            if (record instanceof kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordItem) {
                kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordItem item = (kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordItem) record;
                item.setSignature(signatureUrl(item.getSignature()));
            }
        }
    }

    /** The tip when the node forces a signature and none is given; otherwise null. */
    public static String checkForceSignature(IPageCache cache, String signature) {
        if (control(cache).getBooleanValue("forceSignature") && (signature == null || signature.trim().isEmpty())) {
            return ResManager.loadKDString("请签字后再提交。", "SignatureUtils_1", "bos-wf-engine");
        }
        return null;
    }
}
