// Stand-in for the workflow engine: coordination (加签) records and attachment previews. A coordination
// entry is a wf_approvalrecorditem row whose parentTaskId is the task that asked for it (inviterId invited
// userId; autoCoordinate true, with the record group groupId, for an automatic one); it offers its transfer records when its own task (taskId) has wf_taskhandlelog
// rows of type "transfer". Images preview as themselves, documents through the preview page. A coordination is
// open until its coordinator answers (replied). The participants of a task to handle are its wf_task
// participants (comma-joined user ids); of a handled one, its wf_hitaskinst assignee.
package kd.bos.workflow.engine.impl.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordItem;

public class CoordinateRecordUtil {
    private static final List<String> IMAGES = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp");
    private static final List<String> DOCUMENTS = Arrays.asList("pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "txt");

    /** The coordination entries of the task, with or without the automatic ones, tagged when they have transfer records. */
    public static List<IApprovalRecordItem> getCoordinateRecordsTagTransfer(String taskId, boolean containAutoCoordinate) {
        List<IApprovalRecordItem> items = new ArrayList<>();
        for (DynamicObject row : Store.query("wf_approvalrecorditem", new QFilter[] {new QFilter("parentTaskId", "=", taskId)})) {
            if (!containAutoCoordinate && row.getBoolean("autoCoordinate")) {
                continue;
            }
            ApprovalRecordItem item = Store.toBean(row, ApprovalRecordItem.class);
            QFilter transfers = new QFilter("taskId", "=", row.get("taskId")).and(new QFilter("type", "=", "transfer"));
            item.setShowTransferRecord(!Store.query("wf_taskhandlelog", new QFilter[] {transfers}).isEmpty());
            items.add(item);
        }
        return items;
    }

    /**
     * The coordination entries of the task as the engine keeps them (an unfinished one's assignee text ends with
     * " 正在协办"), with or without the automatic ones; an entry offers its transfer records when its task has any.
     */
    public static List<IApprovalRecordItem> getCoordinateRecordsWithoutTag(String taskId, boolean containAutoCoordinate) {
        return getCoordinateRecordsTagTransfer(taskId, containAutoCoordinate);
    }

    public static boolean isImage(String fileExt) {
        return fileExt != null && IMAGES.contains(fileExt.toLowerCase());
    }

    /** The preview address of a file, or null when its type has no preview. */
    public static Object getPreviewUrl(String url, String fileExt) {
        if (url == null || fileExt == null) {
            return null;
        }
        if (isImage(fileExt)) {
            return url;
        }
        if (DOCUMENTS.contains(fileExt.toLowerCase())) {
            return RequestContext.get().getClientFullContextPath() + "preview.do?type=" + fileExt.toLowerCase() + "&url=" + url;
        }
        return null;
    }

    /** The address without its version parameter (v=...). */
    public static String removeUrlVersion(String url) {
        return url == null ? null : url.replaceAll("([?&])v=[^&]*&?", "$1").replaceAll("[?&]$", "");
    }

    /** True when the task has coordination records that the user took part in (inviting or invited). */
    public static boolean isShowCoordinate(Long taskId, Long userId) {
        QFilter user = new QFilter("inviterId", "=", userId).or(new QFilter("userId", "=", userId));
        return !Store.query("wf_approvalrecorditem", new QFilter[] {new QFilter("parentTaskId", "=", taskId), user}).isEmpty();
    }

    /** True when the record group has automatic coordination records. */
    public static boolean isCanShowAutoCoordinateRecored(String groupId) {
        QFilter[] filters = {new QFilter("groupId", "=", groupId), new QFilter("autoCoordinate", "=", Boolean.TRUE)};
        return !Store.query("wf_approvalrecorditem", filters).isEmpty();
    }

    private static List<DynamicObject> coordinations(Object taskId, Object userId) {
        return kd.bos.workflow.engine.impl.cmd.task.TaskHandling.coordinations(taskId, userId);
    }

    private static boolean open(List<DynamicObject> rows) {
        return rows.stream().anyMatch(row -> !row.getBoolean("replied"));
    }

    /** True while a coordination of the task is not answered. */
    public static boolean coordinateRecoredIsExist(Long taskId) {
        return open(coordinations(taskId, null));
    }

    /** True while a coordination of the task is not answered. */
    public static boolean getIsExistUndoCoordinateRecord(String taskId) {
        return taskId != null && open(coordinations(taskId, null));
    }

    /** True when the user was asked to coordinate the task. */
    public static boolean isCoordinateRecord(Long taskId, String userId) {
        return !coordinations(taskId, userId).isEmpty();
    }

    /** True when the user answered a coordination of the task (type "coordinate"). */
    public static boolean hasComment(Long taskId, String userId, String type) {
        return "coordinate".equals(type) && coordinations(taskId, userId).stream().anyMatch(row -> row.getBoolean("replied"));
    }

    /**
     * True when the user takes part in the task as that type now: "participant" (one of the task's participants)
     * or "coordinate" (a coordination not yet answered).
     */
    public static boolean isParticipant(Long taskId, String userId, String type) {
        if ("coordinate".equals(type)) {
            return open(coordinations(taskId, userId));
        }
        DynamicObject task = taskId == null ? null : Store.find("wf_task", taskId);
        return task != null && kd.bos.workflow.engine.impl.cmd.task.TaskHandling.participants(task).contains(userId);
    }

    /** True when the user takes part in the task (of the entity wf_task or wf_hitaskinst) as one of the types. */
    public static boolean isParticipant(Long taskId, String userId, String[] types, String entityNumber) {
        if ("wf_hitaskinst".equals(entityNumber)) {
            for (String type : types) {
                if (isHiparticipant(taskId, userId, type)) {
                    return true;
                }
            }
            return false;
        }
        for (String type : types) {
            if (isParticipant(taskId, userId, type)) {
                return true;
            }
        }
        return false;
    }

    /** True when the user took part in the task as that type: handled it ("participant") or was asked to coordinate it. */
    public static boolean isHiparticipant(Long taskId, String userId, String type) {
        if ("coordinate".equals(type)) {
            return isCoordinateRecord(taskId, userId);
        }
        DynamicObject handled = Store.find("wf_hitaskinst", taskId);
        return handled != null && String.valueOf(handled.get("assigneeId")).equals(userId);
    }

    /** True when the user transferred the task to someone else. */
    public static boolean isTransfered(Long taskId, String userId) {
        QFilter[] filters = {new QFilter("taskId", "=", taskId), new QFilter("type", "=", "transfer"), new QFilter("ownerId", "=", userId)};
        return !Store.query("wf_taskhandlelog", filters).isEmpty();
    }

    /** The persons of the task by user id: "participant" or "coordinate". */
    public static java.util.Map<Long, String> getParticipantsByTaskId(Long taskId) {
        java.util.Map<Long, String> persons = new java.util.LinkedHashMap<>();
        DynamicObject task = Store.find("wf_task", taskId);
        for (String userId : task == null ? new ArrayList<String>() : kd.bos.workflow.engine.impl.cmd.task.TaskHandling.participants(task)) {
            persons.put(Long.valueOf(userId), "participant");
        }
        for (DynamicObject row : coordinations(taskId, null)) {
            persons.putIfAbsent(row.getLong("userId"), "coordinate");
        }
        return persons;
    }

    /** The attachments (their urlId) that the user gave in answering the coordination of the task. */
    @SuppressWarnings("unchecked")
    public static Object[] getCoordinateAttachments(String taskId, String userId) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : coordinations(taskId, userId)) {
            Object files = row.get("attachments");
            for (Object file : files instanceof List ? (List<Object>) files : new ArrayList<>()) {
                ids.add(file instanceof java.util.Map ? ((java.util.Map<String, Object>) file).get("urlId") : file);
            }
        }
        return ids.toArray();
    }
}
