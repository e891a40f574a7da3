package kd.bos.workflow.monitor.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.control.Control;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.message.MessageServiceHelper;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.WfUtils;

/**
 * 查询钉钉任务列表数据，与酷流推送到钉钉上的数据进行比对，显示是否存在。
 */
public class WorkflowSearchDDTaskListPlugin extends AbstractWorkflowPlugin{
	
	/** 任务列表分录标识 */
	private static final String ENTRY_ENTITY = "entryentity";
	/** 用户字段 */
	private static final String USER_ID = "user";
	/** 按钮：查询 */
	private static final String BTN_QUERY = "btnquery";
	/** 按钮：再查一次 */
	private static final String BTN_QUERY_AGAIN = "btnqueryagain";
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Only the query button gets a click listener, so it is the only key click() is set up to
		// receive.
		this.addClickListeners(BTN_QUERY);
		// 为用户字段添加自定义参数
		WorkflowUserUtil.showUsersAddCustomParam(this.getView(), USER_ID);
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// 不显示【再查一次】按钮
		this.getView().setVisible(false, BTN_QUERY_AGAIN);
		// 设置分录当前行
		this.getModel().setEntryCurrentRowIndex(ENTRY_ENTITY, 1);
	}
	
	@Override
	public void click(EventObject evt) {
		Control ctrl = (Control)evt.getSource();
		String key = ctrl.getKey();
		if(BTN_QUERY.equals(key)){
			query();
		}
	}
	
	/**
	 * 查询工作流任务待办并显示结果
	 * 
	 */
	private void query(){
		// 清空之前的分录
		this.getModel().deleteEntryData(ENTRY_ENTITY);
		
		// 判断酷流用户字段值是否已经录入
		DynamicObject userObject = (DynamicObject)this.getModel().getValue(USER_ID);
		if(null == userObject){
			this.getView().showErrorNotification(ResManager.loadKDString("用户不可为空", "WorkflowSearchDDTaskListPlugin_1", "bos-wf-formplugin", new Object[0]));
			return;
		}
		String userId = userObject.getPkValue().toString();
		// 根据用户ID查询OpenID
		String openId = this.getOpenIdByUserId(userId);
		// getOpenIdByUserId returns an empty string when the user has no mapping row, and that
		// case stops here.
		if(WfUtils.isEmpty(openId)){
			this.getView().showErrorNotification(ResManager.loadKDString("该用户的钉钉账号不能为空。", "WorkflowSearchDDTaskListPlugin_2", "bos-wf-formplugin", new Object[0]));
			return;
		}
		
		// 判断钉钉任务状态
		boolean statusZero = true;
		// The status field must hold a numeric string. It is passed unchanged to the DingTalk
		// query, and the value -1 also turns off the comparison with local records below.
		long status = Long.parseLong((String)this.getModel().getValue("status"));
		if((status == -1L)){
			statusZero = false;
		}
		
		// 分页调用接口查询钉钉任务列表
		boolean hasMore = false;
		long offSet = 0L;
		int pageSize = 0;
		long count = 50L;
		List<Map<String, String>> resultData = new ArrayList<Map<String, String>>();
		Set<String> todoIds = new HashSet<String>();
		do{
			// offSet is the running count of tasks already received, not a page number. With
			// 50-row pages, a first call returning 50 rows with has_more true makes the second
			// call use offset 50. If that call returns 20, pageSize becomes 70 and the loop stops.
			offSet = pageSize;
			Map<String, Object> retObject = MessageServiceHelper.queryDDTask(openId, offSet, count, status);
			// A null response, or one without errcode, sets hasMore to false, so the loop stops
			// there.
			if(null != retObject && null != retObject.get("errcode")){
				// A non-zero errcode ends the whole query after the notification, and the grid
				// stays empty because it was cleared at the start.
				long errcode = (Long)retObject.get("errcode");
				if(0L != errcode){
					this.getView().showErrorNotification(String.format(ResManager.loadKDString("接口调用失败，错误代码：%1$s，错误信息：%2$s。", "WorkflowSearchDDTaskListPlugin_3", "bos-wf-formplugin", new Object[0]), 
							errcode, retObject.get("errmsg") == null ? "" : retObject.get("errmsg").toString()));
					return;
				}
				hasMore = (Boolean)retObject.get("has_more");
				List<Map<String, String>> results = (List<Map<String, String>>)retObject.get("result");
				if(null != results && results.size() > 0){
					int retSize = results.size();
					// 调用一次接口就追加到List中
					resultData.addAll(results);
					for(int i = 0; i < retSize; i++){
						Map<String, String> m = results.get(i);
						// The task IDs collected here are the keys later matched against local
						// dtodoid values.
						todoIds.add(m.get("taskId"));
					}
					pageSize += retSize;
					// 返回记录数小于50时视为没有更多数据
					if(retSize < 50){
						hasMore = false;
					}
				} else {
					// 接口无结果返回时退出循环
					hasMore = false;
				}
			} else {
				hasMore = false;
			}
		} while (hasMore);
		
		/* 比对钉钉上的列表和任务表数据 */
		
		// A组数据，是钉钉端和任务表中都有的数据
		Map<String, Map<String, Object>> partA = new HashMap<String, Map<String,Object>>();
		// B组数据，是任务表中存在、钉钉端不存在的数据
		List<Map<String, Object>> partB = new ArrayList<Map<String,Object>>();
		if(statusZero){
			// 状态不是 -1 时，查询任务表，区分A组和B组数据
			List<Map<String, Object>> records = this.getDingTodoRecords(userId);
			if(null != records && records.size() > 0){
				for(Map<String, Object> aMap : records){
					String todoId = aMap.get("todoid").toString();
					if(todoIds.contains(todoId)){
						partA.put(todoId, aMap);
					} else {
						partB.add(aMap);
					}
				}
			}
		}
		// Rows 0 to pageSize-1 hold DingTalk tasks and B rows follow them. For 70 tasks and 3
		// local-only records, 73 rows are created and B fills indexes 70 to 72. With no tasks and
		// no B records the grid stays empty.
		int totalSize = pageSize + partB.size();
		if(totalSize == 0){
			return;
		}
		this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY, totalSize);
		for(int i = 0; i < pageSize; i++){
			Map<String, String> item = resultData.get(i);
			this.getModel().setValue("todoid", item.get("taskId"), i);
			this.getModel().setValue("dprocinstid", item.get("instanceId"), i);
			this.getModel().setValue("title", item.get("title"), i);
			// Local task, process instance and creation date are written only for DingTalk tasks
			// that matched a local record. Unmatched tasks keep those cells blank, which shows
			// they are absent locally.
			Map<String, Object> aMap = partA.get(item.get("taskId"));
			if(statusZero){
				// 将部分A列表的信息写入列表
				if(null != aMap){
					this.getModel().setValue("taskid", aMap.get("taskid"), i);
					this.getModel().setValue("procinstid", aMap.get("procinstid"), i);
					this.getModel().setValue("createdate", aMap.get("createdate"), i);
				}
			}
		}
		// B组数据
		int signIndex = pageSize;
		if(null != partB && partB.size() > 0){
			for(Map<String, Object> bMap : partB){
				// B rows get no DingTalk instance ID or title, which marks them as recorded
				// locally but missing on DingTalk.
				this.getModel().setValue("todoid", bMap.get("todoid"), signIndex);
				this.getModel().setValue("taskid", bMap.get("taskid"), signIndex);
				this.getModel().setValue("procinstid", bMap.get("procinstid"), signIndex);
				this.getModel().setValue("createdate", bMap.get("createdate"), signIndex);
				signIndex++;
			}
		}
	}

	/**
	 * 根据用户ID查询OpenID
	 * 
	 * @param userId 用户ID
	 * @return 钉钉OpenID，查不到时为空字符串
	 */
	private String getOpenIdByUserId(String userId){
		String openId = "";
		List<Object> params = new ArrayList<Object>();
    	StringBuilder sb = new StringBuilder();
    	// The user ID is bound as a query parameter, and only the first matching row's FOpenID is
    	// used.
    	sb.append("SELECT FOpenID FROM t_bas_immapping WHERE FIMTypeID =2 AND FUserID = ?");
    	params.add(Long.parseLong(userId));
        DynamicObjectCollection objectCollection = null;
    	// try-with-resources closes the DataSet once its rows are copied into a plain collection.
    	try (DataSet ds = DB.queryDataSet("DingdingCommonUtil.getOpenIds.queryDingOpenId", DBRoute.base, sb.toString(), params.toArray())) {
    		objectCollection = ORM.create().toPlainDynamicObjectCollection(ds);
    	} 
		if (objectCollection != null && !objectCollection.isEmpty()) {
			openId = objectCollection.get(0).getString("FOpenID");
		}
		return openId;
	}
	
	/**
	 * 获取酷流推送到钉钉的任务消息
	 * 
	 * @param userId 用户ID
	 * @return 该用户的钉钉待办记录
	 */
	private List<Map<String, Object>> getDingTodoRecords(String userId){
		List<Map<String, Object>> retList = new ArrayList<Map<String, Object>>();
		// 查询该用户的钉钉待办记录
		String selectFields = "userid,procinstid,taskid,dtodoid,createdate";
		// userId must parse as a long, since it comes from the selected user's primary key.
		QFilter idFilter = new QFilter("userid", "=", Long.parseLong(userId));
		QFilter[] filters = {idFilter};
		
		DynamicObjectCollection ObjectCollection = QueryServiceHelper.query("wf_msg_dingtodo", selectFields, filters);
		if(null != ObjectCollection && !ObjectCollection.isEmpty()){
			for(DynamicObject dObject : ObjectCollection){
				Map<String, Object> m = new HashMap<String, Object>();
				m.put("procinstid", dObject.getString("procinstid"));
				m.put("taskid", dObject.getString("taskid"));
				m.put("todoid", dObject.getString("dtodoid"));
				m.put("createdate", dObject.getDate("createdate"));
				retList.add(m);
			}
		}
		return retList;
	}
	
}
