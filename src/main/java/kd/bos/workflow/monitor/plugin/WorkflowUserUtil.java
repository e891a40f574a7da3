/*
 * Adds a listener to each named basedata field found in the view, and nothing when
 * WfUtils.isEmptyForArrays reports the keys empty. Before a selection form opens, the listener
 * fills its show parameter through UserShowFormUtil and cancels the selection when that call
 * returns false. Keys with no matching control are skipped.
 */
package kd.bos.workflow.monitor.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.util.UserShowFormUtil;

public class WorkflowUserUtil {
	
	
    /**
     * 对人员字段添加F7选择前的显示参数设置，不允许显示时取消选择
     * @param view
     * @param fieldkeys 人员字段的id
     */
	public static final void showUsersAddCustomParam(IFormView view, String... fieldkeys) {
		if(!WfUtils.isEmptyForArrays(fieldkeys)) {
			for(int i=0;i<fieldkeys.length;i++) {
				BasedataEdit bosUserF7 = (BasedataEdit)view.getControl(fieldkeys[i]);
				if(bosUserF7!=null) {
					bosUserF7.addBeforeF7SelectListener(beforeF7SelectEvent ->{
							FormShowParameter parameter = beforeF7SelectEvent.getFormShowParameter();
							List<QFilter> qFilters = new ArrayList<>(1);
							boolean isShow = UserShowFormUtil.setUserFormShowParameter(parameter,qFilters,view);
							if (!isShow) {
								beforeF7SelectEvent.setCancel(true);
							}
					});
				}
			}
		}
	}
}
