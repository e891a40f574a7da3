/*
 * Static helpers for a group chat feature. invokeBizPlugin wraps a class name in a small
 * descriptor and passes it, together with the input map, to the external-interface executor. It
 * returns the result as a map, or null. isResetGroupName reads a config-center entry and reports
 * whether it carries an expression or a plugin class. Both methods swallow every exception, so
 * callers only ever see null or false.
 */
package kd.bos.workflow.component.yzj;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.extitf.ExtItfCallerType;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;

public class YZJGroupUtil {

	
	private YZJGroupUtil() {
		
	}
	
	private static Log logger = LogFactory.getLog(YZJGroupUtil.class);
	private static final String TYPE = "type";
	private static final String VALUE = "value";
	private static final String CLASSSTR = "class";
	private static final String EXPRESSION = "expression";
	private static final String GROUPNAME = "groupName";
	
	/**
	 * 调用业务插件类方法
	 */
	public static Map<String, Object> invokeBizPlugin(ExtItfCallerType type,String className,Map<String, Object> inParam) {
		
		logger.debug(String.format("invoke yzj groupChat biz plugin,params: [%s]-[%s]-[%s]",type,className,inParam));
		
		try{
			// The descriptor serializes to two entries, for example
			// {"type":"class","value":className}, which the executor receives as its JSON
			// argument.
			Map<String, String> map = new HashMap<>(2);
			map.put(TYPE, CLASSSTR);
			map.put(VALUE, className);
			
			Object object = ExternalInterfaceUtil.executeExtItf(
					type, SerializationUtils.toJsonString(map), new Object[] { inParam });
			if(object == null){
				return null;
			}
			// This cast is unchecked. If the plugin returns something other than a map, the
			// failure surfaces inside the try, and the catch turns it into a null return.
			Map<String, Object> ret = (Map<String, Object>)object;
			logger.debug(String.format("invokeBizPlugin,result:[%s]", SerializationUtils.toJsonString(ret)));
			return ret;
		} catch(Exception e){
			// Failures are logged only at debug level, so callers cannot tell a failure apart from
			// a plugin that returned null.
			logger.debug("invokeBizPlugin occurred exception" + e.getMessage());
		}
		return null;
	}
	
	/**
	 * 是否开启了动态配置化
	 */
	public static boolean isResetGroupName(){
		try {
			Object configCenterVal = WfConfigurationUtil.getConfigCenterVal("workflow.groupNameForApprovalRecord");
			if(!WfUtils.isNotNullObject(configCenterVal))
				return false;
			String jsonValue = configCenterVal.toString();
			if(jsonValue.length() <= 0)
				return false;
			JSONObject jsonObject = SerializationUtils.fromJsonString(jsonValue, com.alibaba.fastjson.JSONObject.class);
			jsonValue = jsonObject.getString(EXPRESSION);
			String pluginClass = jsonObject.getString(CLASSSTR);
			// The method returns false only when both fields are empty. For example, {"class":"x"}
			// with no expression still yields true. Malformed JSON throws, and the catch also maps
			// that to false.
			if(!WfUtils.isNotEmpty(jsonValue) && !WfUtils.isNotEmpty(pluginClass)){
				return false;
			}
			return Boolean.TRUE;
		} catch (Exception e) {
			return false;
		}
	}
	
	
}
