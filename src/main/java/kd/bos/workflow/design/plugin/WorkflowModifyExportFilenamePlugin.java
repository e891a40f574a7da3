/*
 * Dialog for editing an export file name. It is pre-filled from the "key" show parameter, and on
 * confirm it checks the name, returns it to the parent form and closes.
 */
package kd.bos.workflow.design.plugin;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.workflow.design.util.PluginUtil;

public class WorkflowModifyExportFilenamePlugin extends AbstractWorkflowPlugin{
	
	public static final String FILENAME = "filename";
	public static final String CONFIRMBTN = "confirmbtn";
	
	@Override
	public void initialize() {
		addClickListeners(new String[] {CONFIRMBTN});
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The current file name arrives in the "key" custom parameter.
		String filename = (String)getView().getFormShowParameter().getCustomParam("key");
		getModel().setValue(FILENAME, filename);
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control)evt.getSource()).getKey().toLowerCase();
		if(key.equals(CONFIRMBTN)) {
			returnDataToParent();
		}
	}
	
	private void returnDataToParent() {
		String filename = (String) getModel().getValue(FILENAME);
		// The name is checked only when the request language is zh_CN. In any other language the
		// value is returned unchecked.
		if("zh_CN".equals(RequestContext.get().getLang().toString())){
			// The first character cannot be whitespace, and later characters may include spaces.
			// For example, "report 1" passes but " report" fails.
			if(!PluginUtil.matchPattern("^([\\w\\u4e00-\\u9fa5\\-\\(\\)\\uFF08\\uFF09]+[\\w\\u4e00-\\u9fa5\\-\\(\\)\\s]*)$", filename)){
				getView().showErrorNotification(ResManager.loadKDString("“文件名称”应使用字母、中文、数字、下划线、括号或横线的组合方式。","WorkflowModifyExportFilenamePlugin_1","bos-wf-formplugin",new Object[0]));
				return;
			}
		}
		// The value is returned before closing so the parent's close callback receives it.
		getView().returnDataToParent(filename);
		getView().close();	
	}
}
