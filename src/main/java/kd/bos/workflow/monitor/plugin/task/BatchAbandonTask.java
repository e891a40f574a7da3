/*
 * Abandons up to 100 workflow process instances as a scheduled task and reports the ones that
 * failed. execute loads the executions, subNodesGroupByRootId groups them by root instance and
 * resolves each one's superior instance, and buildTree links the members of each group into
 * parent-child trees. abandonProcesses then walks each tree level by level through
 * abandonOneProcessBySubTree, and abandonProcess calls the management service. The fields map,
 * msg, abandonMainProcess and hasSubProcTagRootInstIds are filled during execute and read by the
 * later steps, so those methods rely on execute having run first.
 */
package kd.bos.workflow.monitor.plugin.task;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.workflow.engine.ManagementService;
import kd.bos.workflow.engine.RuntimeService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.pojo.ErrorAbandonProcess;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * @Description: 批量终止
 */

public class BatchAbandonTask extends AbstractTask {

    /**
     * Both services are looked up once, when the task object is constructed, and reused for every
     * call.
     */
    private final ManagementService managementService = ((WorkflowService) ServiceFactory.getService(
            WorkflowService.class)).getManagementService();
    private final RuntimeService runtimeService = ((WorkflowService) ServiceFactory.getService(
            WorkflowService.class)).getRuntimeService();
    /**
     * Instance id to loaded execution, filled in execute; abandonProcess reads it to fill failure
     * details.
     */
    private LinkedHashMap<Long, ExecutionEntity> map;
    private LocaleString msg;
    private boolean abandonMainProcess;
    /**
     * Defaults to empty, so when the parameter is absent no root is tagged and forceAbortAll is
     * never chosen.
     */
    private List<Long> procInstIdsWithSubProcTag = new ArrayList<>();
    /**
     * Filled while grouping, and may hold the same root id more than once; only membership is
     * checked.
     */
    private List<Long> hasSubProcTagRootInstIds = new ArrayList<>();

	/**
	 * A missing or empty id list, or one longer than 100, ends the task without any progress or
	 * custom data being sent.
	 */
	@SuppressWarnings("unchecked")
    @Override
    public void execute(RequestContext context, Map<String, Object> params) throws KDException {

        List<Long> proInstanceIds = (List<Long>) params.get("proInstanceIds");
		if (proInstanceIds == null || proInstanceIds.isEmpty() ||proInstanceIds.size()>100 ) {
            return;
        }
        msg = LocaleString.fromMap((Map) params.get("msg"));
        abandonMainProcess = Boolean.TRUE.equals(params.get("abandonMainProcess"));

        String idsWithSubProcTagStr = (String)params.get("procInstIdsWithSubProcTag");
        if (StringUtils.isNotEmpty(idsWithSubProcTagStr)){
            procInstIdsWithSubProcTag =  SerializationUtils.fromJsonString(idsWithSubProcTagStr, List.class);
        }

        List<ExecutionEntity> instances = runtimeService.findExecutionListByIds(proInstanceIds);
        // Collectors.toMap throws if two loaded entities share an id.
        Map<Long, ExecutionEntity> collect = instances.stream().collect(Collectors.toMap(Entity::getId, item -> item));
        map = new LinkedHashMap<>(collect);
        LinkedHashMap<Long, List<SubTree>> treeGroupByRootId = buildTreeGroupByRootId(instances);
        ArrayList<ErrorAbandonProcess> result = new ArrayList<>();

        // 2. 进行逻辑处理
        // 2.1 取出对应的树 然后分别遍历终止->获取错误信息
        int size = treeGroupByRootId.values().size();
        int i = 0;
        for (List<SubTree> value : treeGroupByRootId.values()) {
            i++;
            String desc = String.format(ResManager.loadKDString("开始进行第  %1$s / %2$s 次循环", "BatchAbandonTask_1", "bos-wf-formplugin",
                    new Object[0]), i, size);
            // Progress is the share of root groups started, e.g. with 3 groups it reports 33, 66
            // and 100.
            feedbackProgress(100 * i / size, desc, null);
            if (isStop()) {
                stop();
                return;
            }
            // A stop request is only seen between groups, so a group that has started is always
            // finished.
            List<ErrorAbandonProcess> errorAbandonProcesses = abandonProcesses(value);
            result.addAll(errorAbandonProcesses);
        }

        // This local map shadows the field; it only carries the failure list and the requested
        // count back to the caller.
        Map<String, Object> map = new HashMap<>();
        map.put("errorAbandonProcesses", result);
        map.put("total", proInstanceIds.size());
        feedbackCustomdata(map);
    }

    /**
     * @Description: 将传过来的流程按照它爷爷 + 是否有子父流程标示位处理成 {爷爷的id: [流程1,流程2,流程3]}类似的结构返回
     */
    public LinkedHashMap<Long, List<SubTree>> subNodesGroupByRootId(List<ExecutionEntity> instances) {

        // Each execution becomes one SubTree node; its root instance id, used below as the group
        // key, comes from SubTree.
        List<SubTree> subNodes = instances.stream().map(SubTree::fromEntity).collect(Collectors.toList());

        LinkedHashMap<Long, SubTree> hasSuperInstanceMap = new LinkedHashMap<>();

        // subNode deal
        for (SubTree item : subNodes) {
            // A null or 0 superExecutionId marks a top-level instance, which needs no superior
            // lookup.
            if (item.getSuperExecutionId() == null || item.getSuperExecutionId().equals(0L)) {
                continue;
            }
            // Keyed by the superior execution id, so if two nodes share one superior only the
            // later node gets its superInstanceId set.
            hasSuperInstanceMap.put(item.getSuperExecutionId(), item);
        }
        // All superiors are fetched in one query, and each is translated from execution id to its
        // process instance id.
        List<ExecutionEntity> executionListByIds = runtimeService.findExecutionListByIds(
                new ArrayList<>(hasSuperInstanceMap.keySet()));
        for (ExecutionEntity item : executionListByIds) {
            SubTree subTree = hasSuperInstanceMap.get(item.getId());
            subTree.setSuperInstanceId(item.getProcessInstanceId());
        }

        // 映射
        LinkedHashMap<Long, List<SubTree>> rootMap = new LinkedHashMap<>();
        // Insertion order keeps the groups in the order their first member appears in the input.
        for (SubTree item : subNodes) {
            Long rooInstanceId = item.getRooInstanceId();
            if (rootMap.containsKey(rooInstanceId)) {
                rootMap.get(rooInstanceId)
                        .add(item);
            } else {
                List<SubTree> subTrees = Lists.newArrayList(item);
                rootMap.put(rooInstanceId, subTrees);
            }
            Long instanceId = item.getInstanceId();
            // A group is tagged when any of its members was passed in procInstIdsWithSubProcTag.
            if (procInstIdsWithSubProcTag.contains(instanceId)) {
                hasSubProcTagRootInstIds.add(rooInstanceId);
            }
        }
        return rootMap;
    }

    /**
     * @Description: 将同根父流程树的所有子流程封装为一棵树
     */
    public List<SubTree> buildTree(List<SubTree> nodes) {
        // Only nodes of the same root group are candidates for parent, keyed by instance id.
        HashMap<Long, SubTree> map = new HashMap<>();
        List<SubTree> head = new ArrayList<>();
        for (SubTree node : nodes) {
            map.put(node.getInstanceId(), node);
        }
        // Drops the entry for a node without an instance id so it can never be picked as a parent.
        map.remove(null);
        for (SubTree node : nodes) {
            SubTree parent = null;

            Long superExecutionId = node.getSuperExecutionId();
            // Climbs one superior execution per query until it reaches an instance inside this
            // group. For example, a grandchild whose direct parent was not selected attaches to
            // the selected grandparent.
            while (superExecutionId != null) {
                List<Long> ids = new ArrayList<>(1);
                ids.add(superExecutionId);
                List<ExecutionEntity> executionListByIds = runtimeService.findExecutionListByIds(ids);
                if (!WfUtils.isNotEmptyForCollection(executionListByIds)) {
                    // 上级执行不存在，无法继续向上查找
                    break;
                }
                ExecutionEntity superExecution = executionListByIds.get(0);
                Long superProcessInstId = superExecution.getProcessInstanceId();
                if (map.get(superProcessInstId) != null) {
                    parent = map.get(superProcessInstId);
                    break;
                } else {
                    superExecutionId = superExecution.getSuperExecutionId();
                }
            }
            // A node with no ancestor in the group becomes a head, so one group may yield several
            // trees.
            if (parent == null) {
                head.add(node);
            } else {
                parent.getChildren()
                        .add(node);
            }
        }
        return head;
    }

    /**
     * @Description: 将所有子流程按照同根进程分配处理
     */
    public LinkedHashMap<Long, List<SubTree>> buildTreeGroupByRootId(List<ExecutionEntity> instances) {
        LinkedHashMap<Long, List<SubTree>> groupByinstances = subNodesGroupByRootId(instances);
        LinkedHashMap<Long, List<SubTree>> result = new LinkedHashMap<>();
        for (Map.Entry<Long, List<SubTree>> item : groupByinstances.entrySet()) {
            List<SubTree> subTrees = this.buildTree(item.getValue());
            result.put(item.getKey(), subTrees);
        }
        return result;
    }

    /**
     * @Description: 根据构造好的流程树，依次终止各流程树
     */
    public List<ErrorAbandonProcess> abandonProcesses(List<SubTree> heads) {
        ArrayList<ErrorAbandonProcess> result = new ArrayList<>();
        for (SubTree item : heads) {
            List<ErrorAbandonProcess> errorAbandonProcesses = abandonOneProcessBySubTree(item);
            result.addAll(errorAbandonProcesses);
        }
        return result;
    }

    /**
     * @Description: 根据构造好的流程树，逐层地终止整颗流程树中的业务流程
     */
    public List<ErrorAbandonProcess> abandonOneProcessBySubTree(SubTree tree) {
        // 定义一个队列
        Queue<SubTree> nodes = new LinkedList<>();

        nodes.add(tree);
        ArrayList<ErrorAbandonProcess> result = new ArrayList<>();

        // Counts levels; a sixth level is treated as a cycle in the superior links.
        int deep = 0;
        // 遍历队列
        while (!nodes.isEmpty()) {
            deep++;
            // On that case any failures already gathered for this tree are dropped and only the
            // single cycle message is returned.
            if (deep > 5) {
                ErrorAbandonProcess errorAbandonProcess = new ErrorAbandonProcess();
                errorAbandonProcess.setErrMsg("Cyclic data");
                return Lists.newArrayList(errorAbandonProcess);
            }
            // 每次取出当前队列的长度，也即每层的孩子结点的数量

            int size = nodes.size();

            for (int i = 0; i < size; i++) {
                SubTree poll = nodes.poll();
                if (poll != null) {
                    // 选择终止方式：设置了终止主流程且根流程带子流程标记时强制全部终止
                    Long rooInstanceId = poll.getRooInstanceId();
                    ErrorAbandonProcess errorAbandonProcess = null;
                    // The forced mode applies only when the caller asked to abandon main processes
                    // and this node's root was tagged.
                    if(abandonMainProcess && WfUtils.isNotEmpty(rooInstanceId) && hasSubProcTagRootInstIds.contains(rooInstanceId)){
                        // 终止根流程及所有子流程
                        errorAbandonProcess = abandonProcess(poll.getInstanceId(), "forceAbortAll");
                    }else{
                        errorAbandonProcess =  abandonProcess(poll.getInstanceId());
                    }
                    // A result equal to EMPTY adds nothing and stops descent below this node. Any
                    // other result is recorded, and that node's children are queued for the next
                    // level.
                    if (!ErrorAbandonProcess.EMPTY.equals(errorAbandonProcess)) {
                        nodes.addAll(poll.getChildren());
                        result.add(errorAbandonProcess);
                    }
                }
            }
        }
        return result;
    }

    /**
     * @Description: 根据流程实例ID调用系统现有功能终止流程，同时获取并配置错误信息
     */
    public ErrorAbandonProcess abandonProcess(Long intanceId, String dynType) {
        // Every tree node came from the same loaded instances, so the lookup finds the entity used
        // for the failure details.
        ExecutionEntity executionEntity = map.get(intanceId);
        ErrorAbandonProcess errorMsg = new ErrorAbandonProcess();
        try {
            managementService.abandonProcessInstance(intanceId, msg, dynType);
        } catch (Exception e) {
            // Any exception is caught, so one failing instance does not stop the rest of the
            // batch; a successful call returns an object with no fields set.
            errorMsg.setErrMsg(e.getMessage());
            errorMsg.setProcessInstanceId(intanceId);
            errorMsg.setBillNo(executionEntity.getBillNo());
            errorMsg.setBusinessKey(executionEntity.getBusinessKey());
            errorMsg.setName(executionEntity.getName());
            errorMsg.setEntraBillName(executionEntity.getEntraBillName());
        }
        return errorMsg;
    }

    /**
     * Passes a null dynType, which is the plain abandon used when forceAbortAll is not selected.
     */
    public ErrorAbandonProcess abandonProcess(Long intanceId) {
        return this.abandonProcess(intanceId, null);
    }

}
