// Stand-in for the host platform: the DingTalk to-do list of a user. The DingTalk server is not here:
// its to-dos are the store's dingtalk_todo rows (openId, taskId, instanceId, title, status), answered
// in pages as the server's API does (errcode, errmsg, has_more, result).
package kd.bos.servicehelper.message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class MessageServiceHelper {
    /** The to-dos of openId with that status (-1: all), from offset, at most count of them. */
    public static Map<String, Object> queryDDTask(String openId, long offset, long count, long status) {
        QFilter filter = new QFilter("openId", "=", openId);
        if (status != -1L) {
            filter.and(new QFilter("status", "=", status));
        }
        List<DynamicObject> todos = Store.query("dingtalk_todo", new QFilter[] {filter});
        List<Map<String, String>> page = new ArrayList<>();
        for (int i = (int) offset; i < todos.size() && i < offset + count; i++) {
            Map<String, String> item = new HashMap<>();
            item.put("taskId", todos.get(i).getString("taskId"));
            item.put("instanceId", todos.get(i).getString("instanceId"));
            item.put("title", todos.get(i).getString("title"));
            page.add(item);
        }
        Map<String, Object> answer = new HashMap<>();
        answer.put("errcode", 0L);
        answer.put("errmsg", "ok");
        answer.put("has_more", offset + count < todos.size());
        answer.put("result", page);
        return answer;
    }
}
