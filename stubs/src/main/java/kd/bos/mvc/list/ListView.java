// Stand-in for the host platform: the in-memory view of a list form. Its selected rows (primary keys, the
// row key being the position) and its focused row are set by the launcher from the run file.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Layout;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

public class ListView extends FormView implements IListView {
    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();
    private int focusRow = -1;
    /** The data filters that the list's plug-ins gave in setFilter; the list hands them to its data provider. */
    private final List<kd.bos.orm.query.QFilter> filters = new ArrayList<>();

    /** A list opens with the rows its show parameter preselects. */
    public ListView(FormShowParameter parameter, Layout layout, FormView parent) {
        super(parameter, layout, parent);
        if (parameter instanceof ListShowParameter && ((ListShowParameter) parameter).getSelectedRows() != null) {
            for (Object pk : ((ListShowParameter) parameter).getSelectedRows()) {
                selected.add(new ListSelectedRow(pk, selected.size()));
            }
        }
    }

    /**
     * The user selects these rows (primary keys; whole numbers become Long) and focuses one, by row key. An
     * entry row of a list that shows entries is {"pk", "entry", "entryPk"}; a row with its number {"pk", "number"}.
     */
    public void select(List<?> pks, Integer focus) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            if (pk instanceof java.util.Map) {
                java.util.Map<?, ?> entryRow = (java.util.Map<?, ?>) pk;
                ListSelectedRow row = new ListSelectedRow(longOf(entryRow.get("pk")), rows.size());
                row.setNumber((String) entryRow.get("number"));
                row.setEntryEntityKey((String) entryRow.get("entry"));
                row.setEntryPrimaryKeyValue(longOf(entryRow.get("entryPk")));
                rows.add(row);
                continue;
            }
            rows.add(new ListSelectedRow(longOf(pk), rows.size()));
        }
        select(rows, focus);
    }

    /** The user selects these rows and focuses one, by row key (the last one when none is given). */
    public void select(ListSelectedRowCollection rows, Integer focus) {
        selected.clear();
        selected.addAll(rows);
        focusRow = focus != null ? focus : selected.size() - 1;
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.addAll(selected);
        return rows;
    }

    public List<kd.bos.orm.query.QFilter> getFilters() {
        return filters;
    }

    public int getFocusRow() {
        return focusRow;
    }

    @Override
    public Object getFocusRowPkId() {
        return focusRow >= 0 && focusRow < selected.size() ? selected.get(focusRow).getPrimaryKeyValue() : null;
    }

    @Override
    public String getBillFormId() {
        String billFormId = getFormShowParameter() instanceof ListShowParameter
                ? ((ListShowParameter) getFormShowParameter()).getBillFormId() : null;
        return billFormId != null ? billFormId : getLayout().entity;
    }

    private static Object longOf(Object value) {
        return value instanceof Integer ? Long.valueOf((Integer) value) : value;
    }

    /** The entity of the list's rows: its layout's, else its bill form's. */
    public String getEntityTypeId() {
        return getLayout() != null ? getLayout().entity : getBillFormId();
    }

    @Override
    public kd.bos.entity.datamodel.IListModel getListModel() {
        return this::getEntityTypeId;
    }

    @Override
    public void clearSelection() {
        getRecord().set("selectionCleared", Boolean.TRUE);
        selected.clear();
        focusRow = -1;
    }

    @Override
    public void refresh() {
        getRecord().add("refreshed", Boolean.TRUE);
    }
}
