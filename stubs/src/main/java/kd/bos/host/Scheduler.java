// Host stand-in: the scheduler of one run. It runs a task at once, keeps each task's state (TaskInfo) by
// task id with the progress it reported, and the page id of its open progress form.
package kd.bos.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;

public final class Scheduler {
    private static final Map<String, TaskInfo> TASKS = new LinkedHashMap<>();
    private static final Map<String, List<Object>> PROGRESS = new LinkedHashMap<>();
    private static final Map<String, String> PROGRESS_PAGES = new LinkedHashMap<>();

    private Scheduler() {
    }

    public static void reset() {
        TASKS.clear();
        PROGRESS.clear();
        PROGRESS_PAGES.clear();
    }

    /**
     * Runs the task with the params as the scheduler does (an error ends it as FAILED) and gives what it
     * did: task id, progress steps, custom data, status.
     */
    public static Map<String, Object> run(String jobId, AbstractTask task, Map<String, Object> params, boolean stopRequested) {
        TaskInfo info = new TaskInfo();
        info.setId(UUID.randomUUID().toString());
        info.setJobId(jobId);
        info.setStatus("RUNNING");
        put(info);
        task.bind(info, stopRequested);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("taskId", info.getId());
        try {
            task.execute(RequestContext.get(), params);
            if (!info.isTaskEnd()) {
                info.setStatus("COMPLETED");
            }
        } catch (RuntimeException e) {
            info.setStatus("FAILED");
            result.put("error", e.getClass().getName() + ": " + e.getMessage());
        }
        info.setTaskEnd(true);
        result.put("progress", PROGRESS.get(info.getId()));
        result.put("data", info.getData());
        result.put("status", info.getStatus());
        return result;
    }

    public static void put(TaskInfo info) {
        TASKS.put(info.getId(), info);
        PROGRESS.put(info.getId(), new ArrayList<>());
    }

    public static TaskInfo task(String taskId) {
        return TASKS.get(taskId);
    }

    public static void progress(String taskId, int progress, String desc) {
        Map<String, Object> step = new LinkedHashMap<>();
        step.put("progress", progress);
        step.put("desc", desc);
        PROGRESS.computeIfAbsent(taskId, k -> new ArrayList<>()).add(step);
    }

    public static String progressPage(String taskId) {
        return PROGRESS_PAGES.get(taskId);
    }

    public static void progressPage(String taskId, String pageId) {
        PROGRESS_PAGES.put(taskId, pageId);
    }
}
