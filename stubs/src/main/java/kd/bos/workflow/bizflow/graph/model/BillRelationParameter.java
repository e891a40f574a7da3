// Stand-in for the workflow engine: what the BOTP relation graph of a bill is built from: the bill (its key, or the
// rows selected in a list), the layout, whether the relations of the related bills are loaded too, and the
// permission strategy of the cards.
package kd.bos.workflow.bizflow.graph.model;

public class BillRelationParameter {
    private final String entityNumber;
    private final String appId;
    private final boolean horizontal;
    private final boolean loadOtherRelations;
    private final String permStrategy;
    private String businessKey;
    private SelectedRowData rowData;

    public BillRelationParameter(String entityNumber, String appId, boolean horizontal, boolean loadOtherRelations, String permStrategy) {
        this.entityNumber = entityNumber;
        this.appId = appId;
        this.horizontal = horizontal;
        this.loadOtherRelations = loadOtherRelations;
        this.permStrategy = permStrategy;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getAppId() {
        return appId;
    }

    public boolean isHorizontal() {
        return horizontal;
    }

    public boolean isLoadOtherRelations() {
        return loadOtherRelations;
    }

    public String getPermStrategy() {
        return permStrategy;
    }

    public String getBusinessKey() {
        return businessKey;
    }

    public void setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
    }

    public SelectedRowData getRowData() {
        return rowData;
    }

    public void setRowData(SelectedRowData rowData) {
        this.rowData = rowData;
    }
}
