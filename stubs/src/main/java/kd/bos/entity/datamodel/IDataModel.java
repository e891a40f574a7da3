// Stand-in for the host platform: the data model of a form (head fields and entry rows).
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    DynamicObjectCollection getEntryEntity(String entry);

    DynamicObject getEntryRowEntity(String entry, int row);

    int getEntryRowCount(String entry);

    int createNewEntryRow(String entry);

    void deleteEntryRows(String entry, int[] rows);

    void deleteEntryRow(String entry, int row);

    void setDataChanged(boolean changed);

    boolean getDataChanged();

    String getChangeDesc();

    void deleteEntryData(String entry);

    int[] batchCreateNewEntryRow(String entry, int count);

    void setEntryCurrentRowIndex(String entry, int row);

    void beginInit();

    void endInit();

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntries);

    MainEntityType getDataEntityType();

    boolean isDataLoaded();

    /** Creates the form's data anew (defaults), as when the form opens; the plug-ins hear afterCreateNewData. */
    void createNewData();

    /** The rows of the type's entity with these keys, by key. */
    java.util.Map<Object, DynamicObject> loadReferenceDataBatch(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type, Object[] pkValues);
}
