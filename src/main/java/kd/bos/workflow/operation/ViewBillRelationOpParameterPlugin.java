/*
 * Parameter editor for the view-bill-relation operation. showParameter copies the stored mode and
 * permission strategy into the model, and returnParameter reads both back into the parameter
 * object. The note panel is hidden unless the request language is zh_CN, checked when the data is
 * created and again whenever the mode field changes. check accepts every input.
 */
package kd.bos.workflow.operation;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.lang.Lang;
import kd.bos.metadata.entity.operation.AbstractOpParameterPlugin;
import kd.bos.workflow.engine.WfUtils;

/**
 * 查看单据关系操作参数界面插件
 */
public class ViewBillRelationOpParameterPlugin extends AbstractOpParameterPlugin<ViewBillRelationParameter> {


    private static final String MODE = "mode";//查看模式
    private static final String PERMSTRATEGY = "permstrategy";//权限策略
    private static final String NOTE = "htmlap";//注意事项

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        hideNoteInNonZhCnEnv();
    }

    private void hideNoteInNonZhCnEnv() {
        // Language names are compared as enum names, so any language other than zh_CN hides the
        // note.
        if(!Lang.zh_CN.name().equals(RequestContext.get().getLang().name())){
            this.getView().setVisible(false, NOTE);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        String propName = property.getName();
        // Only the mode field triggers the check; other fields are ignored.
        switch (propName){
            case MODE:
                hideNoteInNonZhCnEnv();
                break;
        }
    }

    @Override
    public boolean check(StringBuilder errorMessage) {
        return true;
    }

    @Override
    protected IDataEntityType getDataEntityType() {
        return DataEntityType.getDataEntityType(ViewBillRelationParameter.class);
    }

    @Override
    protected ViewBillRelationParameter createNewOpParameter() {
        return new ViewBillRelationParameter();
    }

    @Override
    protected void showParameter(ViewBillRelationParameter parameter) {
        if (parameter == null) {
            return;
        }
        // Empty stored values are skipped, leaving the model's default for that field.
        if(WfUtils.isNotEmpty(parameter.getMode())) {
            this.getModel().setValue(MODE,parameter.getMode());
        }
        if(WfUtils.isNotEmpty(parameter.getPermStrategy())) {
            this.getModel().setValue(PERMSTRATEGY, parameter.getPermStrategy());
        }
    }

    @Override
    protected void returnParameter(ViewBillRelationParameter parameter) {
        // Values are copied back as they are, so an empty field becomes an empty or null value on
        // the parameter.
        parameter.setMode((String)this.getModel().getValue(MODE));
        parameter.setPermStrategy((String)this.getModel().getValue(PERMSTRATEGY));
    }
}
