/*
 * Status messages shown when no flowchart can be opened yet, each wrapping a multi-language text
 * that getDesc loads on every call. ERROR's text holds a %s that callers fill with the business
 * key through String.format; the other three are used as returned.
 */
package kd.bos.workflow.form.operate.flowchart;

import kd.bos.workflow.engine.MultiLangEnumBridge;

/**
 * 工作流查看流程图出错状态描述
 * 
 * */
public enum ViewFlowChatStatus {
	/**
	 *正在寻找匹配的流程，请稍后再试。
	 */
	ADDRESSING(new MultiLangEnumBridge("正在寻找匹配的流程，请稍后再试。",
			"BusinessViewFlowchart_1", "bos-wf-formplugin")),
	
	/**
	 *调度异常，请联系管理员检查MQ。
	 */
	CHECK_MQ(new MultiLangEnumBridge("调度异常，请联系管理员检查MQ。",
			"BusinessViewFlowchart_3", "bos-wf-formplugin")),
	
	/**
	 *请前往“工作流>监控中心”或“业务流服务>监控中心”，查看异常流程信息，业务ID：%s。
	 */
	ERROR(new MultiLangEnumBridge("请前往“工作流>监控中心”或“业务流服务>监控中心”，查看异常流程信息，业务ID：%s。",
			"BusinessViewFlowchart_2", "bos-wf-formplugin")),
	
	/**
	 *该单据没有匹配的流程，请检查启动条件。
	 */
	FAIL(new MultiLangEnumBridge("该单据没有匹配的流程，请检查启动条件。",
			"BusinessViewFlowchart_0", "bos-wf-formplugin")),
	
	;
	private final MultiLangEnumBridge desc;
	
	private ViewFlowChatStatus(MultiLangEnumBridge desc) {
		this.desc = desc;
	}
	
	public String getDesc() {
		return this.desc.loadKDString();
	}
}
