package kd.bos.workflow.taskcenter.plugin;

/**
 * Plug-in of the mobile page that shows the progress of an approval.
 */
public class ApprovalProgressPageMobilePluginNew extends ApprovalPluginNew {
}
