package kd.bos.workflow.management.plugin;

import kd.bos.form.control.EntryGrid;

/**
 * The server side of the entry grid of the mobile entry-detail page (wf_entrydetail). Its columns are
 * not part of the page's layout: the page builds their editors at run time from the bill summary
 * configuration and adds them to the grid's items, and the grid shows the rows of the page's entry.
 * The client opens it full screen ("gridFullScreen") and reports leaving full screen as the custom
 * event "gridExitFullScreen".
 */
public class WfEntryGrid extends EntryGrid {
}
