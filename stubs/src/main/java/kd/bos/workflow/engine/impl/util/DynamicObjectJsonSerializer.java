// Stand-in for the workflow engine: a bill carried as JSON.
package kd.bos.workflow.engine.impl.util;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicObjectJsonSerializer {
    public static DynamicObject parseDynamicObjectJson(String json, String entityNumber) {
        return json == null ? null : new DynamicObject(JSON.parseObject(json));
    }

    public static String convertDynamicObjectToJson(DynamicObject bill) {
        return bill == null ? null : JSON.toJSONString(bill.getValues());
    }
}
