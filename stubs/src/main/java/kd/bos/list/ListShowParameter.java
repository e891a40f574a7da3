// Stand-in for the host platform: what a list is opened with.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private boolean multiSelect;
    private boolean lookUp;
    private Object[] selectedRows;
    private final java.util.List<Object> linkQueryPkIds = new java.util.ArrayList<>();

    /** The list shows only the rows with the keys added here (when any is). */
    public void addLinkQueryPkId(Object pkId) {
        linkQueryPkIds.add(pkId);
    }

    public java.util.List<Object> getLinkQueryPkIdCollection() {
        return linkQueryPkIds;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(Boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(Boolean lookUp) {
        this.lookUp = lookUp;
    }

    public Object[] getSelectedRows() {
        return selectedRows;
    }

    /** The rows that the list opens with selected. */
    public void setSelectedRows(Object[] selectedRows) {
        this.selectedRows = selectedRows;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }
}
