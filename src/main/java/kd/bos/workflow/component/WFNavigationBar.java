/*
 * A server-side navigation tree control that sends navigation items to the client by queuing a
 * "SHOW_WFNAVIGATION" client action. The action carries the control key, the item lists, the
 * selected tab and the expanded item. Tree clicks are relayed to registered listeners as a
 * before-click event and then a click event. refreshNavData builds the item lists itself, but only
 * for the "wf_msg_center" form, using the workflow task service. It lets form plugins see the task
 * nodes through a custom event and consumes a one-shot "refreshData" page-cache entry to restore
 * the tab and the expanded item.
 */
package kd.bos.workflow.component;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.ControlTypes;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterNavigationEntity;
import kd.bos.workflow.engine.task.center.util.NavigationTreeNode;
import kd.bos.workflow.engine.task.center.util.Navigationutils;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.taskcenter.plugin.udlayout.entity.MCNavigationItemCustomEvent;

/**
 * 云之家左侧Tree控件Server类
 * 
 * */
@DataEntityTypeAttribute(name = "kd.bos.workflow.component.WFNavigationBar")
public class WFNavigationBar extends Control {
	/**
	 * 刷新左侧导航 数据
	 */
	public static final String ACTION_REFRESH = "refreshWfNavigation";

	/**
	 * Page-cache key that refreshNavData reads and then removes; its value is a JSON map whose
	 * non-empty "selectedTab" and "expandItem" entries are copied into the refresh action.
	 */
	public static final String REFRESHDATA = "refreshData";

	public WFNavigationBar() {
		// 注册控件
		ControlTypes.register(this.getClass());
	}

	/**
	 * Only setData assigns this; refreshNavData builds and sends its own map without storing it
	 * here.
	 */
	private Map<String, List> data;

	private String operationKey;

	public String getOperationKey() {
		return operationKey;
	}

	public void setOperationKey(String operationKey) {
		this.operationKey = operationKey;
	}

	protected List<ItemClickListener> barItemClickListeners = new ArrayList<ItemClickListener>();

	public void addCustomListListener(ItemClickListener listener) {
		barItemClickListeners.add(listener);
	}

	public Map<String, List> getData() {
		return data;
	}

	/**
	 * Stores the items and queues the show action under this control's own key; selectedTab and
	 * expandItem are passed through as given, null included.
	 */
	public void setData(Map<String, List> data, String selectedTab, String expandItem) {
		// 将服务端要写入Page的数据，放入data属性中，并指定客户端可以接受这个属性
		this.data = data;
		Map<String, Object> param = new HashMap<String, Object>();
		// 定义方法需要的参数
		param.put("wfNavigationItems", data);
		param.put("selectedTab", selectedTab);
		param.put("expandItem", expandItem);
		// 控件的ID
		param.put("key", this.getKey());
		((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction("SHOW_WFNAVIGATION", param);
	}

	/**
	 * Passes a null operation key, so the audit-log branch in the two-argument overload is never
	 * taken from here.
	 */
	public void itemClick(LinkedHashMap<?, ?> id) {
		this.itemClick(id, null);
	}

	// 更新数据
	public void refreshData(IFormView view) {
		// Carries only the key and no items, and is queued on the view passed in rather than on
		// this control's view.
		Map<String, Object> param = new HashMap<String, Object>();
		// 定义方法需要的参数
		// 控件的ID
		param.put("key", this.getKey());
		((IClientViewProxy) view.getService(IClientViewProxy.class)).addAction("refreshWfNavigation", param);
	}

	public void refreshNavData() {

		String uid = RequestContext.get().getUserId();
		// The request user id must be numeric, or Long.parseLong throws NumberFormatException.
		long userId = Long.parseLong(uid);
		WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
		// 定义方法需要的参数
		Map<String, Object> param = new HashMap<String, Object>();
		Map<String, List<?>> data = new HashMap<String, List<?>>();
		// For any other form the action is still sent, but with an empty "wfNavigationItems" map.
		if (this.getView().getEntityId().equals("wf_msg_center")) {
			HashMap<String, List<TaskCenterNavigationEntity>> taskData = wfService.getTaskService()
					.getMCNavigationData(userId);
			List<NavigationTreeNode> taskNodes = Navigationutils.getNavigationNodes(taskData.get("task"));
			List<NavigationTreeNode> transfer = Navigationutils.getNavigationNodes(taskData.get("transfer"));
			// The task tab shows one list concatenated in this order: task, transfer, delegate,
			// then custom nodes; message nodes go under their own key.
			taskNodes.addAll(transfer);
			List<NavigationTreeNode> delegate = Navigationutils.getNavigationNodes(taskData.get("delegate"));
			taskNodes.addAll(delegate);

			List<NavigationTreeNode> customs = Navigationutils.getNavigationNodes(taskData.get("custom"));
			taskNodes.addAll(customs);
			data.put("task", taskNodes);

			List<NavigationTreeNode> msgNodes = Navigationutils.getNavigationNodes(taskData.get("message"));
			data.put("message", msgNodes);

			// 触发自定义事件
			MCNavigationItemCustomEvent args = new MCNavigationItemCustomEvent(this.getView(), "MCNavigationItemInit",
					"MCNavigationItemInitEvent", null, userId, taskNodes);
			// The event is built with taskNodes, the same list already stored under "task" in the
			// outgoing data.
			FormViewPluginProxy proxy = (FormViewPluginProxy) this.getView().getService(FormViewPluginProxy.class);
			proxy.fireCustomEvent(args);
		}
		// 定义方法需要的参数
		param.put("wfNavigationItems", data);
		// Hard-coded control key, unlike setData, which uses this.getKey().
		param.put("key", "wfnavigationbarap");
		IPageCache pageCache = this.getView().getPageCache();
		// One-shot restore: the entry is removed after reading, so a later refresh sends no tab or
		// expanded item unless the cache is set again.
		if (pageCache.get(REFRESHDATA) != null) {
			Map<String, String> refreshData = (Map<String, String>) SerializationUtils
					.fromJsonString(pageCache.get(REFRESHDATA), Map.class);
			if (WfUtils.isNotEmpty(refreshData.get("selectedTab"))) {
				param.put("selectedTab", refreshData.get("selectedTab"));
			}
			if (WfUtils.isNotEmpty(refreshData.get("expandItem"))) {
				param.put("expandItem", refreshData.get("expandItem"));
			}
			pageCache.remove(REFRESHDATA);
		}
		((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction("SHOW_WFNAVIGATION", param);
	}

	// 树 点击
	public void itemClick(LinkedHashMap<?, ?> id, String operationKey) {
		// 删除自定义文件夹时记录审计日志
		if ("deleteCustomFolder".equals(operationKey)) {
			WfUtils.addOpLog("", "delete",
					new MultiLangEnumBridge("删除", "WFNavigationBar_2", "bos-wf-formplugin"),
					new MultiLangEnumBridge("删除文件夹，名称为：%s", "WFNavigationBar_1", "bos-wf-formplugin"),
					new Object[] { id.get("name") });
		}

		// The clicked node map serialized to JSON becomes the item key; the click event takes its
		// key from the before event.
		String jsonString = SerializationUtils.toJsonString(id);
		BeforeItemClickEvent evt = new BeforeItemClickEvent(this, jsonString, operationKey);
		this.fireBeforeItemClick(evt);
		// If any listener cancels the before event, no listener receives the click event.
		if (!evt.isCancel()) {
			ItemClickEvent itemClickEvent = new ItemClickEvent(this, evt.getItemKey(), operationKey);
			this.fireItemClick(itemClickEvent);
		}
	}

	private void fireBeforeItemClick(BeforeItemClickEvent e) {
		for (ItemClickListener l : this.barItemClickListeners)
			l.beforeItemClick(e);
	}

	private void fireItemClick(ItemClickEvent e) {
		for (ItemClickListener l : this.barItemClickListeners)
			l.itemClick(e);
	}

}
