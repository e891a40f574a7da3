/*
 * Mobile form for sending feedback on an approval, built on the inherited approval plugin. The
 * form's app id defaults to "wf" when none is set. The send bar item, or a context menu item with
 * key "sendinfo" (checked ignoring case), calls setFeedbackInfo. That method requires a non-empty
 * feedback message, adds it to the form's custom parameters, saves them through the task service
 * and closes the view.
 */
package kd.bos.workflow.taskcenter.plugin;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.events.ContextMenuClickEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.workflow.engine.WfUtils;

/**
 * 云之家发送反馈意见界面
 */
public class FeedbackMobilePlugin extends ApprovalPluginNew{

    private static final String FEEDBACKMSG =  "feedbackmsg";
    private static final String MBARITEMAP_SEND = "mbaritemap_send";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e){

        FormShowParameter formShowParameter = (FormShowParameter)e.getSource();

        // Only fills in the app id when the caller gave none, so an explicit app id is kept.
        if (formShowParameter.getAppId() == null){
            formShowParameter.setAppId("wf");
        }
    }

    @Override
    public void initialize(){
        // Calls the parent initialize first, so its listeners stay registered before the send item
        // is added.
        super.initialize();
        this.addClickListeners(new String[]{MBARITEMAP_SEND});
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        // Overrides the inherited handler without calling super, so the parent's new-data setup
        // does not run on this form.
        this.getView().getFormShowParameter().getCustomParams();
    }

    public void contextMenuClick(ContextMenuClickEvent e){
        logger.debug("---sendInfo-----log云之家ItemKey：" + e.getItemKey());
        // The item key is lowercased, so "SendInfo" or "SENDINFO" also trigger sending.
        if (e.getItemKey().toLowerCase().equals("sendinfo")){
            logger.debug("---sendInfo-----云之家enter：back");
            setFeedbackInfo();
        }
    }

    private void setFeedbackInfo (){
        // The show parameter's custom parameter map is changed in place and passed whole, plus the
        // message, to saveFeedbackInfo.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        ILocaleString feedbackMsg = (ILocaleString)this.getModel().getValue(FEEDBACKMSG);
        // With an empty message a tip is shown, the form stays open and nothing is saved.
        if (WfUtils.isEmpty(feedbackMsg)){
            this.getView().showTipNotification(ResManager.loadKDString("请按要求填写“附加说明”。", "FeedbackMobilePlugin_1", "bos-wf-formplugin"));
            return;
        }
        customParams.put("feedbackMsg",feedbackMsg);

        getTaskService().saveFeedbackInfo(customParams);
        this.getModel().setDataChanged(false);
        this.getView().close();
    }

    @Override
    public void click(EventObject evt){

        Button btn = (Button)evt.getSource();
        // Keys are lowercased to match the constant. super.click is not called, so inherited click
        // handling does not run for this form.
        switch (btn.getKey().toLowerCase()){
            case MBARITEMAP_SEND:
                setFeedbackInfo();
                break;
            default:
                break;
        }

    }

}
