/*
 * Runs as a scheduled task that enables a batch of delegation settings passed as JSON under
 * "delegateSettingDTOs". Each setting gets a DelegateSettingBatchResult. It fails with a message
 * when an identical setting already exists, when a delegation ring is found, or when activation
 * throws; otherwise the setting is activated and succeeds. Progress is reported before each item,
 * and a stop request ends the run early with the results gathered so far. A finished run writes an
 * operation log of the activated ids and sends the results back as a JSON string under "results"
 * in the task's custom data.
 */
package kd.bos.workflow.management.plugin.delegatesetting;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.task.TaskDelegateUtil;
import kd.bos.workflow.management.plugin.util.DelegateSettingUtil;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

public class EnableDelegateSettingTask extends AbstractTask {
    private static final Log log = LogFactory.getLog(EnableDelegateSettingTask.class);

    @Override
    public void execute(RequestContext context, Map<String, Object> params) throws KDException {
        feedbackProgress(0, ResManager.loadKDString("开始执行启动委托设置任务",
                "EnableDelegateSettingTask_1", "bos-wf-formplugin", new Object[0]), null);
        int progress = 0;
        Integer time = (Integer) params.get("time");
        List<DelegateSettingDTO> delegateSettingDTOs = getDTOs((String) params.get("delegateSettingDTOs"));
        ArrayList<DelegateSettingBatchResult> results = new ArrayList<>();

        // The count of settings sets both the progress divisor and the collection sizes; an empty
        // batch falls back to 100 so that neither is zero.
        time = delegateSettingDTOs.size();
        if (time == null || time == 0) {
            time = 100;
        }

        Map<String, Object> resultMap = new HashMap<>(time);
        List<Long> delegateIdList = new ArrayList<>(time);
        try {
            WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
            RepositoryService repositoryService = wfService.getRepositoryService();
            for (int i = 0; i < delegateSettingDTOs.size(); i++) {
                DelegateSettingBatchResult result = new DelegateSettingBatchResult();
                String desc = String.format(ResManager.loadKDString("开始进行第  %1$s / %2$s 次循环", "EnableDelegateSettingTask_2",
                        "bos-wf-formplugin", new Object[0]), i + 1, time);
                // Integer percentage of items done before this one: with 4 settings, i = 0..3
                // gives 0, 25, 50 and 75.
                progress = 100 * i / time;
                feedbackProgress(progress, desc, null);
                // The stop check runs before item i is handled, so the reported results cover only
                // items 0 to i-1.
                if (isStop()) {
                    resultMap.put("results", SerializationUtils.toJsonString(results));
                    feedbackCustomdata(resultMap);
                    stop();
                    return;
                }

                DelegateSettingDTO dto = delegateSettingDTOs.get(i);
                Long delegateId = dto.getId();
                // The result is added to the list before any check, so every handled setting is
                // reported whether it succeeds or fails.
                result.from(dto);
                results.add(result);
                //已存在完全一致的委托设置，启用时需要提示“委托设置已存在，无需重复启用”
                if (TaskDelegateUtil.existSameDelegateSetting(delegateId)) {
                    String message = ResManager.loadKDString("该委托设置已存在，无需重复启用。", "WorkflowDelegateSettingListPlugin_8",
                            "bos-wf-formplugin", new Object[0]);
                    result.setSuccess(false);
                    result.setMessage(message);
                    continue;
                }
                //若已启用的委托设置存在委托环时给出提示
                Map<String, Object> existDelegateRingMap = DelegateSettingUtil.existDelegateRing(delegateId, null, null, true);
                // existDelegateRing returns a map whose "reslut" entry flags a ring and whose
                // "message" entry explains it.
                if ((Boolean) existDelegateRingMap.get("reslut")) {
                    String message = (String) existDelegateRingMap.get("message");
                    result.setSuccess(false);
                    result.setMessage(message);
                    continue;
                }
                // Catching here keeps one failing activation from ending the batch; its exception
                // message becomes the item's message.
                try {
                    repositoryService.activateDelegationSettings(delegateId);
                } catch (Exception e) {
                    log.error(WfUtils.getExceptionStacktrace(e));
                    result.setSuccess(false);
                    result.setMessage(e.getMessage());
                    continue;
                }
                // Only activated ids are collected, and only they appear in the operation log.
                delegateIdList.add(delegateId);
                result.setSuccess(true);
            }
        } catch (Exception e) {
            log.error(WfUtils.getExceptionStacktrace(e));
        }
        resultMap.put("results", SerializationUtils.toJsonString(results));
        WfUtils.addOpLog("wf_delegatesetting",
                "enable",
                ResManager.getLocaleString("委托启用", "WorkflowDelegateSettingListPlugin_18", "bos-wf-formplugin").getLocaleValue_zh_CN(),
                new MultiLangEnumBridge("成功启用id为%s的委托", "WorkflowDelegateSettingListPlugin_19", "bos-wf-formplugin"), new Object[]{delegateIdList});
        feedbackCustomdata(resultMap);
    }

    /**
     * A null or unparseable string gives an empty list, after which the loop does nothing and an
     * empty result list is reported.
     */
    private List<DelegateSettingDTO> getDTOs(String json) {
        if (json == null) {
            return new ArrayList<>(0);
        }
        try {
            return new ObjectMapper().readValue(json, new TypeReference<List<DelegateSettingDTO>>() {
            });
        } catch (JsonProcessingException e) {
            log.warn(e);
            return new ArrayList<>(0);
        }
    }
}
