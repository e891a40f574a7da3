/*
 * A chat control that opens chats for a set of user open IDs and picks a phone or PC path from an
 * "isPC" flag. setParameters writes that flag into the page cache. State passes through the page
 * cache: share parameters, bill ID, feature code, scene and process instance ID are stored there
 * and read when a chat opens. A single-person PC chat looks up user names and calls
 * "createAndChat". Multi-person chats use the returning variant, whose group ID is saved as a
 * "wf_yzjchat" record. On phone, a cached share map turns the person selection into a "share" call
 * instead of a chat.
 */
package kd.bos.workflow.component;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IPageCache;
import kd.bos.form.TipsSupport;
import kd.bos.form.plugin.YzjContextMenuClickPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.taskcenter.plugin.util.PictureResourceEnum;

@DataEntityTypeAttribute(name = "kd.bos.workflow.component.YzjChat")
public class YzjChat extends TipsSupport {
	protected Log logger = LogFactory.getLog(this.getClass());

	private final static String PCCHATTYPE = "chat_pc";

	private final static String PHONECHATTYPE = "chat";

	private final static String SHAREPARAMS = "shareParams";

	private final static String SCENE = "scene";

	private final static String OPENID = "openId";

	private final static String USERNAME = "userName";

	/**
	 * Key read from the caller's param; its value is appended to the business key in
	 * yzjInterfaceWithRerurn.
	 */
	public final static String CLICKSCENE = "clickScene";

	/**
	 * 云之家聊天入口场景
	 */
	public final static String CLICKSCENE_YZJ = "yzj";

	/**
	 * 更多聊天入口场景，即选择通讯录
	 */
	public final static String CLICKSCENE_MORECHAT = "moreChat";

	public final static String CLICKSCENE_CHAT = "chat";

	/**
	 * openChat reads the "isPC" flag copied into the page cache by setParameters, not this field.
	 */
	private Map<String, Object> parameters;

	private Map<String, Object> shareParams;

	public Map<String, Object> getParameters() {
		return parameters;
	}

	public Map<String, Object> getShareParams() {
		return shareParams;
	}

	public void setShareParams(Map<String, Object> shareParams) {
		this.shareParams = shareParams;
		IPageCache pageCache = this.getView().getService(IPageCache.class);
		// A null map stores null, so the phone paths then find no share parameters and fall back
		// to ordinary chat.
		pageCache.put(SHAREPARAMS, shareParams == null ? null : SerializationUtils.toJsonString(shareParams));
	}

	/**
	 * 云之家打开群聊所需参数：单据ID、功能类型、场景（scene，见上面的常量）
	 */
	public void setYzjParameter(String billId, String featureCode, String scene) {
		// saveGroupId reads these three values later, so they must be set before a group chat is
		// created for the saved record to carry them.
		IPageCache pageCache = this.getView().getService(IPageCache.class);
		pageCache.put("billId", billId);
		pageCache.put("featureCode", featureCode);
		pageCache.put(SCENE, scene);
	}

	public void setParameters(Map<String, Object> parameters) {
		this.parameters = parameters;
		IPageCache pageCache = this.getView().getService(IPageCache.class);
		// parameters must not be null; "isPC" must be a String or absent.
		pageCache.put("isPC", (String) parameters.get("isPC"));
	}

	@Deprecated
	public String openChat(String[] openIds, String groupName) {
		// True when groupName is null or empty; only the phone path uses it.
		boolean isGroupChat = StringUtils.isEmpty(groupName);

		IPageCache pageCache = this.getView().getService(IPageCache.class);

		String isPC = pageCache.get("isPC");

		// 是否是手机端
		if (isPC != null && "false".equalsIgnoreCase(isPC)) {

			openPhoneChat(openIds, isGroupChat, null);
		} else if (openIds.length == 1) {

			// A one-person PC chat is created from names looked up in bos_user.
			yzjInterfaceOpenChat(openIds, PCCHATTYPE);
		} else {
			yzjInterfaceWithRerurn(openIds, PCCHATTYPE, null);
		}
		return null;
	}

	/**
	 * Routes like the deprecated overload, but forwards param to the phone path and to
	 * multi-person PC chats; a one-person PC chat ignores it.
	 */
	public String openChat(String[] openIds, String groupName, LinkedHashMap param) {
		boolean isGroupChat = StringUtils.isEmpty(groupName);

		IPageCache pageCache = this.getView().getService(IPageCache.class);
		String isPC = pageCache.get("isPC");
		if (isPC != null && "false".equalsIgnoreCase(isPC)) {
			openPhoneChat(openIds, isGroupChat, param);
		} else if (openIds.length == 1) {
			yzjInterfaceOpenChat(openIds, PCCHATTYPE);
		} else {
			yzjInterfaceWithRerurn(openIds, PCCHATTYPE, param);
		}
		return null;
	}

	/**
	 * 手机调用
	 */
	private void openPhoneChat(String[] openIds, boolean isGroupChat, LinkedHashMap param) {
		// Null or empty ID arrays do nothing.
		if (openIds == null || openIds.length < 1) {
			return;
		}
		YzjContextMenuClickPlugin yzj = new YzjContextMenuClickPlugin();
		yzj.setView(this.getView());
		// A direct chat with one person needs a non-empty groupName; caller param entries are
		// merged after openId and so can overwrite it.
		if (openIds.length == 1 && !isGroupChat) {
			Map<String, Object> mData = new HashMap<>();
			mData.put(OPENID, openIds[0]);
			if (param != null) {
				mData.putAll(param);
			}
			yzj.yzjInterface(PHONECHATTYPE, mData);
		} else {
			// 判断是否是分享场景,是则直接调用分享方法并返回结果
			IPageCache pageCache = this.getView().getService(IPageCache.class);
			String shareParams = pageCache.get(SHAREPARAMS);

			// 参数为空则直接走以往逻辑
			if (StringUtils.isEmpty(shareParams)) {
				// With no share parameters, one ID opens a plain chat without param, and several
				// IDs create a group.
				if (openIds.length == 1) {
					Map<String, Object> mData = new HashMap<>();
					mData.put(OPENID, openIds[0]);
					yzj.yzjInterface(PHONECHATTYPE, mData);

				} else {
					yzjInterfaceWithRerurn(openIds, PHONECHATTYPE, param);
				}
			} else {
				Map<String, Object> shareMap = (Map<String, Object>) SerializationUtils.fromJsonString(shareParams,
						Map.class);
				// 从js获取到shareMap,将选择的人放入到Map中

				shareMap.put("selected", Arrays.asList(openIds));
				yzj.yzjInterface("share", shareMap);
			}
		}
	}

	/**
	 * PC调用
	 */
	private void yzjInterfaceOpenChat(String[] openIds, String chattype) {

		YzjContextMenuClickPlugin yzj = new YzjContextMenuClickPlugin();
		yzj.setView(this.getView());

		Map<String, Object> mData = new HashMap<>();

		List<Map<String, Object>> userInfos = getUserInfos(openIds);
		// Only users found in bos_user are included; if none are found, nothing is sent.
		if (userInfos != null && userInfos.size() > 0) {
			StringBuilder openIdsSb = new StringBuilder();
			StringBuilder namesSb = new StringBuilder();
			for (Map<String, Object> userInfo : userInfos) {
				openIdsSb.append(userInfo.get(OPENID)).append(',');
				namesSb.append(userInfo.get(USERNAME)).append(',');
			}
			// Trailing commas are dropped, e.g. u1 and u2 give "u1,u2"; names follow the same row
			// order, so the two lists pair up by position.
			mData.put(OPENID, openIdsSb.substring(0, openIdsSb.length() - 1));
			mData.put(USERNAME, namesSb.substring(0, namesSb.length() - 1));
			mData.put("chattype", chattype);
			yzj.yzjInterface("createAndChat", mData);
		}

	}

	public void yzjInterfaceWithRerurn(String[] openIds, String chattype, Map param) {
		YzjContextMenuClickPlugin yzj = new YzjContextMenuClickPlugin();
		yzj.setView(this.getView());
		Map<String, Object> iData = new HashMap<>();
		if (WfUtils.isNotEmptyForMap(param)) {
			iData.putAll(param);
		}
		// IDs are joined with commas; an empty array gives no value and returns before anything is
		// sent. E.g. {"u1","u2"} gives "u1,u2", sent as "u1,u2," while the saved record gets
		// "u1,u2".
		Optional<String> optional = Arrays.asList(openIds).stream().reduce((acc, openId) -> {
			return acc + "," + openId;
		});
		if (!optional.isPresent()) {
			return;
		}
		String allOpenIds = optional.get();
		iData.put(OPENID, allOpenIds + ",");

		iData.put("chattype", chattype);
		// 微聊所需参数，这里业务类型为"wf"
		iData.put("businessType", "wf");
		// Card parameters from the process instance are added only when the caller gave no
		// webpageUrl, and businessKey is then replaced by the caller's value.
		if (WfUtils.isEmptyString(iData.get("webpageUrl"))) {
			this.getParameterForYzjChat(iData);
			iData.put("businessKey", param != null ? param.get("businessKey") : null);
		}

		// The click scene is appended to the business key, e.g. "B1" and "yzj" give "B1yzj".
		StringBuilder businessKeyScene = new StringBuilder();
		businessKeyScene.append(iData.get("businessKey"));
		if (param != null) {
			businessKeyScene.append(param.get(CLICKSCENE));
		}
		iData.put("businessKey", businessKeyScene.toString());
		logger.info("YzjChat.yzjInterfaceWithRerurn iData:" + iData);
		// 返回groupid,存入自定义实体中
		Map<String, String> groupIdMap = yzj.yzjInterfaceWithRerurn("createAndChat", iData);
		// A record is saved only when a non-empty group ID comes back.
		if (WfUtils.isNotEmpty(groupIdMap.get("groupId"))) {
			this.saveGroupId(groupIdMap.get("groupId"), allOpenIds);
		}
	}

	// 构造共享卡片所需的参数
	private void getParameterForYzjChat(Map<String, Object> iData) {
		IPageCache pageCache = this.getView().getService(IPageCache.class);
		String procInstIdStr = pageCache.get("procInstId");
		// Without a cached process instance ID, no card parameters are added.
		if (WfUtils.isEmpty(procInstIdStr)) {
			return;
		}

		WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);

		Map<String, Object> parameterForYzjChat = wfService.getTaskService()
				.getParameterForYzjChatCmd(Long.valueOf(procInstIdStr));

		if (null == parameterForYzjChat || parameterForYzjChat.isEmpty()) {
			return;
		}
		// The thumbnail entry is put into the returned map before merging, so it replaces any
		// thumbUrl the service supplied.
		parameterForYzjChat.put("thumbUrl", PictureResourceEnum.DISCUSS_YZJ_YDSP.getValue());
		iData.putAll(parameterForYzjChat);
	}

	private void saveGroupId(String groupId, String allOpenIds) {
		IPageCache pageCache = this.getView().getService(IPageCache.class);
		MainEntityType type = EntityMetadataCache.getDataEntityType("wf_yzjchat");
		// Combines the cached bill ID, scene and feature code with the group ID, the joined IDs
		// and the current user's open ID; missing cache values are stored as null.
		DynamicObject yzjEntity = new DynamicObject(type);
		yzjEntity.set("groupid", groupId);
		yzjEntity.set("billid", pageCache.get("billId"));
		yzjEntity.set("scene", pageCache.get(SCENE));
		yzjEntity.set("featurecode", pageCache.get("featureCode"));
		yzjEntity.set("openids", allOpenIds);
		yzjEntity.set("currenteropenid", RequestContext.get().getUserOpenId());
		yzjEntity.set("createdate", WfUtils.now());
		SaveServiceHelper.save(new DynamicObject[] { yzjEntity });
	}

	private List<Map<String, Object>> getUserInfos(String[] openIds) {
		// Loads only users whose open ID is in the given array, reading open ID and name.
		QFilter filter = new QFilter("useropenid", "in", openIds);
		QFilter[] qFilters = { filter };
		String fields = "useropenid,name";
		DynamicObject[] dynObjs = BusinessDataServiceHelper.load("bos_user", fields, qFilters);
		List<Map<String, Object>> userInfos = new ArrayList<>(dynObjs.length);
		for (int i = 0; i < dynObjs.length; i++) {
			Map<String, Object> userInfo = new HashMap<>();
			userInfo.put(OPENID, dynObjs[i].get("useropenid"));
			userInfo.put(USERNAME, dynObjs[i].get("name"));
			userInfos.add(userInfo);
		}
		return userInfos;
	}

	/**
	 * Field list for loading wf_yzjchat records; it includes record and identitykey, which
	 * saveGroupId does not set.
	 */
	public static String getSelectFields() {
		return "id,groupid,billid,featurecode,scene,createdate,openids,record,currenteropenid,identitykey";
	}

	public void openPhoneChat(String[] openIds, Map param) {

		if (openIds == null || openIds.length < 1) {
			return;
		}
		YzjContextMenuClickPlugin yzj = new YzjContextMenuClickPlugin();
		yzj.setView(this.getView());
		// param must be non-null, because groupName is read from it before any null check.
		String groupName = (String) param.get("groupName");
		boolean isGroupChat = StringUtils.isEmpty(groupName);
		// Unlike the private overload, a direct chat here does not merge param, but the single-ID
		// fallback below does.
		if (openIds.length == 1 && !isGroupChat) {
			Map<String, Object> mData = new HashMap<>();
			mData.put(OPENID, openIds[0]);
			yzj.yzjInterface("chat", mData);
		} else {
			// 判断是否是分享场景,是则直接调用分享方法并返回结果
			IPageCache pageCache = this.getView().getService(IPageCache.class);
			String shareParams = pageCache.get(SHAREPARAMS);

			// 参数为空则直接走以往逻辑
			if (StringUtils.isEmpty(shareParams)) {
				if (openIds.length == 1) {
					Map<String, Object> mData = new HashMap<>();
					mData.put(OPENID, openIds[0]);
					if (param != null) {
						mData.putAll(param);
					}
					yzj.yzjInterface("chat", mData);

				} else {
					yzjInterfaceWithRerurn(openIds, "chat", param);
				}
			} else {
				Map<String, Object> shareMap = (Map<String, Object>) SerializationUtils.fromJsonString(shareParams,
						Map.class);
				// 从js获取到shareMap,将选择的人放入到Map中

				shareMap.put("selected", Arrays.asList(openIds));
				yzj.yzjInterface("share", shareMap);
			}
		}

	}
}
