// Stand-in for the workflow engine: the handwritten signature of an approval (stored as an attachment path
// and shown by its full address). The task's control
// (page cache "taskcontrol", JSON) says whether the node asks for one (signature) and forces it
// (forceSignature). A signature of an approval record entry is stored as an attachment path.
package kd.bos.workflow.engine.impl.util;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.url.UrlService;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordItem;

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

    /** The item shows the signature (the stored picture's address) when there is one. */
    public static void handleApprovalRecordSignatureUrl(ApprovalRecordItem item, String signature) {
        if (signature != null && !signature.trim().isEmpty()) {
            item.setSignature(signature);
        }
    }

    /** Puts the full address of the stored signature into the record's row (signature), when there is one. */
    public static void handleApprovalRecordSignatureUrl(java.util.Map<String, Object> row, String signature) {
        if (signature != null && !signature.trim().isEmpty()) {
            row.put("signature", UrlService.getAttachmentFullUrl(signature));
        }
    }

    /** Turns the stored signature paths of the entries into full addresses. */
    public static void handleApprovalRecordSignatureUrl(List<IApprovalRecordItem> items) {
        for (IApprovalRecordItem item : items == null ? new ArrayList<IApprovalRecordItem>() : items) {
            if (item instanceof ApprovalRecordItem && ((ApprovalRecordItem) item).getSignature() != null
                    && !((ApprovalRecordItem) item).getSignature().isEmpty()) {
                ((ApprovalRecordItem) item).setSignature(UrlService.getAttachmentFullUrl(((ApprovalRecordItem) item).getSignature()));
            }
        }
    }

    public static void handleApprovalHisRecordSignatureUrl(List<kd.bos.workflow.engine.impl.cmd.model.ApprovalHistoryRecord> records) {
        for (kd.bos.workflow.engine.impl.cmd.model.ApprovalHistoryRecord record : records == null ? new ArrayList<kd.bos.workflow.engine.impl.cmd.model.ApprovalHistoryRecord>() : records) {
            if (record.getSignature() != null && !record.getSignature().isEmpty()) {
                record.setSignature(UrlService.getAttachmentFullUrl(record.getSignature()));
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

    /** The handwritten signature in the view's signature field (signaturefield), or null. */
    public static String getSignatureFromModel(IFormView view) {
        return getSignatureFromModel(view, "signaturefield");
    }

    public static String getSignatureFromModel(IFormView view, String fieldKey) {
        Object value = view.getModel() == null ? null : view.getModel().getValue(fieldKey);
        return value == null || value.toString().isEmpty() ? null : value.toString();
    }

    /** The signature given, else the one the page signed earlier (page cache "signature"). */
    public static String getSignatureByCache(IPageCache cache, String signature) {
        return signature != null && !signature.isEmpty() ? signature : cache.get("signature");
    }

    /** The entry shows its stored signature by its full address. */
    public static void handleApprovalRecordSignatureUrl(IApprovalRecordItem item) {
        List<IApprovalRecordItem> items = new ArrayList<>();
        items.add(item);
        handleApprovalRecordSignatureUrl(items);
    }
}
