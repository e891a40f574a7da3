/*
 * Builds a hover tip for a list column holding a localized explanatory text with one embedded help
 * link, then attaches that tip to the given column.
 */
package kd.bos.workflow.taskcenter.plugin.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.Tips;
import kd.bos.list.ListColumn;

public class WorkflowTipsUtils {

    /**
     * 设置业务跟踪号控件Tips
     * */
    public static void setBiztracenoTips(ListColumn listColumn){
        Tips ctlTips = new Tips();
        // The text is looked up by resource key and resource project, with the literal as the
        // default; its #{0} marker lines up with the single link entry given index 0 below.
        LocaleString content = ResManager.getLocaleString ("业务跟踪号是端到端业务从发起到结束的重要信息，是业务流服务中一个流程的唯一身份标识，用户可以通过【业务跟踪号】快速定位业务流程；默认【业务跟踪号】为业务流程“首单”（第一个单据）的单据编号 #{0}", "WorkflowTipsUtils_0", "bos-wf-formplugin");
        ctlTips.setContent(content);
        ctlTips.setLink(true);
        List<Map<String,Object>> linkData = new ArrayList<>(1);
        Map<String,Object> map = new HashMap<>(1);
        map.put("index", 0);
        map.put("name", ResManager.getLocaleString ("帮助文档", "WorkflowTipsUtils_1", "bos-wf-formplugin"));
        // Here "name" is the localized link label and "code" is the link address.
        map.put("code", "https://help.example/knowledge/specialDetail/261847346642550272?category=433206245223354112&id=433186835024427264&productLineId=29");
        linkData.add(map);
        ctlTips.setLinkData(linkData);
        listColumn.setCtlTips(ctlTips);
    }
}
