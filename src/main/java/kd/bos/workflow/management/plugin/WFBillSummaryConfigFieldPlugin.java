/*
 * Lets a user choose which fields of a bill's entity appear in a workflow bill summary, and
 * returns the choice to the calling form. afterCreateNewData loads the entity metadata for the
 * bill number it is given and builds a field tree. Header fields hang under the root, and each
 * entry has one node holding its fields; field types are filtered by scene. Fields from the
 * existing configuration are then pre-checked. The serialized tree and the links between fields
 * and their reference parents go into the page cache, because later check, remove and confirm
 * events rebuild the tree from that cache. Checking or unchecking tree nodes adds or deletes rows
 * in the selected-field grid. Outside stacked-card scene it also pulls in a field's reference
 * parent or drops fields that depend on it. Confirm turns grid rows back into field maps taken
 * from node data, merges them with the old settings, enforces the flowchart-scene limits and
 * returns the list.
 */
package kd.bos.workflow.management.plugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataReader;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.businessfield.BillTypeField;
import kd.bos.metadata.entity.businessfield.FlexField;
import kd.bos.metadata.entity.businessfield.RefBillField;
import kd.bos.metadata.entity.businessfield.UserAvatarField;
import kd.bos.metadata.entity.commonfield.AttachmentField;
import kd.bos.metadata.entity.commonfield.DateRangeField;
import kd.bos.metadata.entity.commonfield.GeoPointField;
import kd.bos.metadata.entity.commonfield.LargeTextField;
import kd.bos.metadata.entity.commonfield.TimeRangeField;
import kd.bos.workflow.design.util.BillSummaryUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.util.BillSummaryType;

/**
 * <p>单据摘要-配置字段选择</p>
 **/
public class WFBillSummaryConfigFieldPlugin extends AbstractFormPlugin
        implements RowClickEventListener, TreeNodeCheckListener {

    /**
     * Key in a tree node's data map holding the id of the field this field depends on as its
     * reference parent; confirm copies it into each result map.
     */
    private static final String REF_PARENT_PROP_FIELD_ID = "refparentpropfieldid";
    private static final String FIELDTREE = "fieldtree"; // 字段树
    /**
     * Grid column holding the tree node id of each selected row; rows are matched back to tree
     * nodes through it.
     */
    private static final String FTID = "ftid";
    /**
     * Page cache key for the comma-joined ids already added while pre-checking the existing
     * configuration.
     */
    private static final String CONFIG_FIELDS = "configFields";
    private static final String FTARGETPROPS = "ftargetprops"; // 字段列表
    private static final String BTNOK = "btnok"; // 确定
    private static final String BTNREMOVE = "btnremove"; // 移除
    /**
     * Also the page cache key under which the whole tree is stored as JSON.
     */
    private static final String TREEROOTNODE = "treerootnode";//根节点
    private static final String FIELDID = "fieldid";
    private static final String FTNAME = "ftname";
    private static final String FIELDNAME = "fieldname";
    private static final String FIELDFULLNAME = "fieldfullname";
    private static final String FIELDKEY = "fieldkey";
    private static final String FIELDTYPE = "fieldtype";
    private static final String ISHEADFIELD = "isheadfield";
    private static final String ISDEFAULTSHOW = "isdefaultshow";
    private static final String ENTRYLOCATION = "entrylocation";
    private static final String ENTRYLOCATIONID = "entrylocationid";
    private static final String ENTRYLOCATIONNAME = "entrylocationname";

    @Override
    public void initialize() {
        // Both button clicks arrive in click(), and check events from the field tree arrive in
        // treeNodeCheck().
        addClickListeners(BTNOK, BTNREMOVE);
        EntryGrid grid = this.getControl(FTARGETPROPS);
        grid.addRowClickListener(this);
        TreeView fieldtree = getView().getControl(FIELDTREE);
        fieldtree.addTreeNodeCheckListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The caller must pass a "billtype" JSON object carrying the bill number; when the number
        // is blank a message is shown and the tree is never built.
        JSONObject billInfo =
                (JSONObject)getView().getFormShowParameter().getCustomParam("billtype");
        String number = billInfo.getString("number");
        if (StringUtils.isBlank(number)) {
            getView().showMessage(ResManager.loadKDString("\u201c\u5355\u636e\u7f16\u7801\u201d\u4e3a\u7a7a\uff0c\u8bf7\u68c0\u67e5\u6240\u9009\u5355\u636e\u3002",
                    "WFBillSummaryConfigFieldPlugin_1", "bos-wf-formplugin", new Object[0]));
            return;
        }

        // 加载实体
        MetadataReader reader = new MetadataReader();
        // The entity id is resolved from the number before its runtime metadata is read; only the
        // root entity's items feed the tree.
        String fid = reader.loadIdByNumber(number, MetaCategory.Entity);
        EntityMetadata entityMetadata =
                (EntityMetadata)MetadataDao.readRuntimeMeta(fid, MetaCategory.Entity);

        // 1、获取所有字段和子实体
        List<EntityItem<?>> entities = entityMetadata.getRootEntity().getItems();
        //设置字段树
        List<Object> listHead = new ArrayList<>();
        List<Object> listEntry = new ArrayList<>();
        String scene = (String)getView().getFormShowParameter().getCustomParam("scene");
        boolean isStackedCard = BillSummaryUtil.isBillRelationStackedCardSummary(scene);
        // Entries are kept only when they have items and the scene is neither float-layer nor
        // stacked-card, attachment fields only in mobile scene, and every other item becomes a
        // header field. For example, in float-layer scene an entry with five fields is left out
        // completely.
        for (EntityItem<?> field : entities) {
            if (field instanceof EntryEntity) {
                /**
                 * 如果单据模板是浮窗卡片的，不显示分录字段。
                 */
                if (!((EntryEntity)field).getItems().isEmpty()
                        && !BillSummaryType.floatlayerSummary.name().equals(scene) && !isStackedCard) {
                    listEntry.add(field);
                }
            } else if (field instanceof AttachmentField && !BillSummaryType.mobileSummary.name().equals(scene)) {
                // 附件字段只在移动端显示
                continue;
            } else {
                listHead.add(field);
            }
        }
        // The root id is the entity id; head field nodes are its direct children, and each entry
        // node under it has that entry's fields as children.
        TreeView tree = getView().getControl(FIELDTREE);
        //设置根节点
        TreeNode root = new TreeNode();
        root.setId(entityMetadata.getId());
        root.setLongNumber(entityMetadata.getKey());
        root.setText(entityMetadata.getName().toString());
        root.setIsOpened(true);
        //单据头字段
        setHeadTreeNode(root, listHead, scene);
        //单据分录字段
        setEntryTreeNode(root, listEntry, scene);
        tree.addNode(root);
        // Cached after both helpers have filled the node data and before any event can need it;
        // the event handlers and confirm deserialize this copy instead of reloading metadata.
        this.getPageCache().put(TREEROOTNODE, SerializationUtils.toJsonString(root));
        // configfields is the earlier selection passed in by the caller; when it is absent or
        // blank nothing is pre-checked.
        Object configFields = getView().getFormShowParameter().getCustomParams().get("configfields");
        if (configFields == null || StringUtils.isBlank(configFields)) {
            return;
        }
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> fields = (List<Map<String, Object>>)configFields;
        List<TreeNode> checkNodes = new ArrayList<>(fields.size());
        // The grid is cleared before it is refilled from the configuration so that rows are not
        // doubled.
        this.getModel().deleteEntryData("ftargetprops");
        String fieldCompatible = null;
        Object fieldType = null;
        // Stored fields go through a type filter per scene, so a field saved under another scene
        // and not allowed here is not brought back.
        for (Map<String, Object> field : fields) {
            fieldType = field.get(FIELDTYPE);
            if (!StringUtils.equals(BillSummaryType.mobileSummary.name(), scene)) {
                if ("DateRangeField".equals(fieldType) || "TimeRangeField".equals(fieldType) || "GeoPointField"
                        .equals(fieldType) || "UserAvatarField".equals(fieldType) || "BillTypeField"
                        .equals(fieldType)) {
                    continue;
                }
            } else {
                // 移动端排除头像、单据类型、位置、关联单据、弹性域字段
                if ("UserAvatarField".equals(fieldType) || "BillTypeField".equals(fieldType) || "GeoPointField"
                        .equals(fieldType) || "RefBillField".equals(fieldType) || "FlexField".equals(fieldType)) {
                    continue;
                }
            }
            String fieldId = (String)field.get(FIELDID);
            //大文本字段不在字段树中或不可用时跳过
            if ("LargeTextField".equals(fieldType)) {
                // Large text fields in large-text editing mode never enter the tree, so a stored
                // one is not found here and is skipped; disabled nodes are skipped as well.
                TreeNode node = root.getTreeNode(fieldId, 16);
                if (node == null || node.isDisabled()) {
                    continue;
                }
            }
            this.setCheckedField(fieldId, root, checkNodes, field.get(FIELDNAME));
            // The "compatible" entry written while building the tree maps this field to its
            // reference parent. Outside stacked-card scene that parent is also checked, unless the
            // stored map has a key equal to the parent id.
            fieldCompatible = this.getPageCache().get(fieldId + "compatible");
            // 堆叠卡片不要动态添加的父字段
            if (!isStackedCard && null != fieldCompatible && !field.containsKey(fieldCompatible)) {
                this.setCheckedField(fieldCompatible, root, checkNodes, null);
            }
        }
        if (checkNodes.isEmpty()) {
            return;
        }
        tree.checkNodes(checkNodes);
    }

    /**
     * 处理分录字段
     *
     * @param root      根节点
     * @param listEntry 分录列表
     * @param scene     场景
     */
    private void setEntryTreeNode(TreeNode root, List<Object> listEntry, String scene) {
        // Each entry node uses the entry's localized name as long number and text. Only the
        // entry's direct fields go through setTreeNodeInfo; nested sub-entries are skipped, so
        // their fields never appear.
        if (listEntry.isEmpty()) {
            return;
        }
        int listEntrySize = listEntry.size();
        Map<String, String> cacheMap = new HashMap<>(listEntrySize);
        for (int i = 0; i < listEntrySize; i++) {
            EntryEntity field = (EntryEntity)listEntry.get(i);
            TreeNode node = new TreeNode();
            node.setParentid(root.getId());
            node.setId(field.getId());
            node.setLongNumber(field.getName().getLocaleValue());
            node.setText(field.getName().getLocaleValue());
            List<EntityItem<?>> entryItems = field.getItems();
            for (EntityItem<?> entryField : entryItems) {
                if (entryField instanceof EntryEntity) {
                    // 跳过子分录
                    continue;
                }
                setTreeNodeInfo(node, entryField, field, cacheMap, scene);
            }
            root.addChild(node);
        }
        if (cacheMap.isEmpty()) {
            return;
        }
        // Reference links found in entries are written to the page cache only when there are some.
        this.getPageCache().put(cacheMap);
    }

    /**
     * 处理单据头字段
     *
     * @param root     根节点
     * @param listHead 头字段列表
     * @param scene    场景
     */
    private void setHeadTreeNode(TreeNode root, List<Object> listHead, String scene) {
        // Header fields are added straight under the root; their reference links are cached the
        // same way as entry fields.
        if (listHead.isEmpty()) {
            return;
        }
        int listHeadSize = listHead.size();
        Map<String, String> cacheMap = new HashMap<>(listHeadSize);
        for (int i = 0; i < listHeadSize; i++) {
            EntityItem<?> field = (EntityItem<?>)listHead.get(i);
            setTreeNodeInfo(root, field, null, cacheMap, scene);
        }
        if (cacheMap.isEmpty()) {
            return;
        }
        this.getPageCache().put(cacheMap);
    }

    /**
     * LocaleString转String
     */
    private String changeLocaleStringToString(LocaleString localeString) {
        // Builds a map from each supported language name to the text in that language and
        // serializes it; for two supported languages the JSON object has two keys.
        Map<String, String> map = new HashMap<>(WfUtils.getSupportLangs().length);
        for (Lang lang : WfUtils.getSupportLangs()) {
            map.put(lang.name(), localeString.get(lang.name()));
        }
        return SerializationUtils.toJsonString(map);
    }

    /**
     * 字符串转为LocaleString
     */
    private LocaleString changeMapToLocaleString(String mapString) {
        // Reverse of changeLocaleStringToString: a blank string gives an empty LocaleString, and
        // each supported language is filled from the JSON by its name.
        LocaleString localeString = new LocaleString();
        if (WfUtils.isNotEmpty(mapString)) {
            @SuppressWarnings("unchecked")
            Map<String, String> map = (Map<String, String>)SerializationUtils.fromJsonString(mapString, Map.class);
            for (Lang lang : WfUtils.getSupportLangs()) {
                localeString.put(lang.name(), map.get(lang.name()));
            }
        }
        return localeString;
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control)evt.getSource()).getKey();
        if (BTNREMOVE.equals(key)) {
            this.delete();
        } else if (BTNOK.equals(key)) {
            this.confirm();
        }
    }

    /**
     * 点击确认
     */
    private void confirm() {
        List<Map<String, Object>> listFields = new ArrayList<>();
        DynamicObjectCollection fields = this.getModel().getEntryEntity(FTARGETPROPS);
        // The tree is rebuilt from the cache because node data, not the grid, holds the key, type
        // and entry details of each field.
        TreeNode root = (TreeNode)SerializationUtils.fromJsonString(this.getPageCache().get(TREEROOTNODE),
                TreeNode.class);
        Map<String, Map<String, Object>> oldConfigFields = this.getOldConfigFields();
        // 规则: 头字段不能超过40个；每个分录下分录字段个数不能超过30个
        int headField = 0;
        Map<String, Integer> entryColumn = new HashMap<>();
        for (DynamicObject field : fields) {
            String fieldId = field.getString(FTID);
            // Grid rows whose id is not found in the cached tree are dropped from the result
            // without notice.
            TreeNode node = root.getTreeNode(fieldId, 16);
            if (node != null) {
                Map<String, Object> map = new HashMap<>(30);
                @SuppressWarnings("unchecked")
                Map<String, Object> nodeData = (Map<String, Object>)node.getData();
                // The tree stores names as JSON strings, and they go back to the parent as
                // LocaleString.
                map.put(FIELDNAME, this.changeMapToLocaleString((String)nodeData.get(FIELDFULLNAME)));
                map.put(FIELDID, fieldId);
                map.put(FIELDKEY, nodeData.get(FIELDKEY));
                map.put(FIELDTYPE, nodeData.get(FIELDTYPE));
                map.put(ISHEADFIELD, nodeData.get(ISHEADFIELD));
                map.put(ENTRYLOCATION, nodeData.get(ENTRYLOCATION));
                map.put(ENTRYLOCATIONID, nodeData.get(ENTRYLOCATIONID));
                map.put(ENTRYLOCATIONNAME, this.changeMapToLocaleString((String)nodeData.get(ENTRYLOCATIONNAME)));
                map.put(ISDEFAULTSHOW, nodeData.get(ISDEFAULTSHOW));
                map.put(REF_PARENT_PROP_FIELD_ID, nodeData.get(REF_PARENT_PROP_FIELD_ID));
                // 合并
                Map<String, Object> oldConfigField = oldConfigFields.get(fieldId);
                // 如果找到老的字段，合并
                if (oldConfigField != null) {
                    if (oldConfigField.get(FIELDNAME) != null) {
                        map.put(FIELDNAME, oldConfigField.get(FIELDNAME));
                    }
                    map.put(ISDEFAULTSHOW, oldConfigField.get(ISDEFAULTSHOW));
                    map.put("fieldpercent", oldConfigField.get("fieldpercent"));
                    map.put("fontcolor", oldConfigField.get("fontcolor"));
                    map.put("fontsize", oldConfigField.get("fontsize"));
                    map.put("editable", oldConfigField.get("editable"));
                    map.put("showcontent", oldConfigField.get("showcontent"));
                    map.put("showcontent_mul", oldConfigField.get("showcontent_mul"));
                    map.put("aggregatefunction", oldConfigField.get("aggregatefunction"));
                }
                // Counting example: two header rows and three rows from entry e1 give headField 2
                // and entryColumn {e1=3}.
                if ((Boolean)map.get(ISHEADFIELD)) { // 头字段
                    headField++;
                } else { // 分录字段
                    String entryKey = (String) map.get(ENTRYLOCATION);
                    Integer entryCount = entryColumn.get(entryKey);
                    if (entryCount != null) {
                        entryColumn.put(entryKey, ++entryCount);
                    } else {
                        entryColumn.put(entryKey, 1);
                    }
                }
                listFields.add(map);
            }
        }
        // 每个分录下分录字段个数不能超过30个, 头字段不能超过40个 （流程图场景）
        String scene = (String)this.getView().getFormShowParameter().getCustomParam("scene");
        // Limits apply only in flowchart scene. A header count of 40 or more, or any entry above
        // 30 fields, shows a tip and returns early, so nothing goes back and the form stays open.
        // For example, exactly 40 header fields is blocked, while exactly 30 fields in one entry
        // passes.
        if (BillSummaryType.flowchartSummary.name().equals(scene)) {
            if (headField >= 40) {
                this.getView().showTipNotification(ResManager.loadKDString("\u5355\u636e\u5934\u5b57\u6bb5\u4e0d\u80fd\u8d85\u8fc740\u4e2a\u3002",
                        "WfBillSummaryMobCfg_13", "bos-wf-formplugin", new Object[0]));
                return;
            }
            for (Map.Entry<String, Integer> entry : entryColumn.entrySet()) {
                if (entry.getValue() > 30) {
                    this.getView().showTipNotification(String
                            .format(ResManager.loadKDString("\u5206\u5f55(%s)\u5b57\u6bb5\u4e0d\u80fd\u8d85\u8fc730\u4e2a\u3002", "WfBillSummaryMobCfg_14",
                                    "bos-wf-formplugin", new Object[0]), entry.getKey()));
                    return;
                }
            }
        }
        // The list keeps grid row order; data is handed back before the form closes.
        this.getView().returnDataToParent(listFields);
        this.getView().close();
    }

    /**
     * 取原有的配置字段信息，按字段id索引
     *
     * @return 原有的配置字段信息
     */
    private Map<String, Map<String, Object>> getOldConfigFields() {
        // Indexes the earlier selection by field id. When an id appears twice the later map wins,
        // and when there is no configuration the map is empty, so confirm merges nothing.
        Object configFields = getView().getFormShowParameter().getCustomParams().get("configfields");
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> fields = (List<Map<String, Object>>)configFields;
        if (fields == null) {
            return new HashMap<>(0);
        }
        Map<String, Map<String, Object>> oldconfigFields = new HashMap<>(fields.size());
        for (Map<String, Object> field : fields) {
            oldconfigFields.put((String)field.get(FIELDID), field);
        }
        return oldconfigFields;
    }

    /**
     * 删除
     */
    private void delete() {
        AbstractGrid grid = (AbstractGrid)this.getView().getControl(FTARGETPROPS);
        // Ids are read before the delete because deleteEntryRows shifts row indexes, after which
        // getValue would read other rows; negative indexes are left out of the id list.
        int[] rows = grid.getEntryState().getSelectedRows();
        if (rows == null || rows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u8981\u79fb\u9664\u7684\u884c\u3002",
                    "WFBillSummaryConfigFieldPlugin_2", "bos-wf-formplugin", new Object[0]));
            return;
        }
        List<String> nodeIds = new ArrayList<>();
        for (int row : rows) {
            if (row >= 0) {
                nodeIds.add((String)this.getModel().getValue(FTID, row));
            }
        }
        // 删除列表
        this.getModel().deleteEntryRows(FTARGETPROPS, rows);
        // 取消选中
        TreeView tree = (TreeView)this.getView().getControl("FieldTree");
        // Tree nodes are unchecked to match the removed rows, and then fields that depend on each
        // removed field are unchecked too.
        tree.uncheckNodes(nodeIds);
        // 处理父节点取消勾选
        DynamicObjectCollection fields = this.getModel().getEntryEntity(FTARGETPROPS);
        TreeNode root = (TreeNode)SerializationUtils.fromJsonString(this.getPageCache().get(TREEROOTNODE),
                TreeNode.class);
        for (String fieldId : nodeIds) {
            setUnCheckRefPropField(fieldId, fields, root.getId());
        }

    }

    @Override
    public void treeNodeCheck(TreeNodeCheckEvent evt) {
        // The node id is looked up in the cached tree, not in the live control.
        String fieldId = evt.getNodeId().toString();
        // 选中
        if (evt.getChecked()) {
            TreeNode root = (TreeNode)SerializationUtils.fromJsonString(this.getPageCache().get("treerootnode"),
                    TreeNode.class);
            TreeNode node = root.getTreeNode(fieldId, 16);
            // A leaf gets one new grid row with its id and text; checking the root itself adds
            // nothing.
            if (node.getChildren() == null) {
                if (fieldId.equals(root.getId())) {
                    //如果是根节点，直接返回
                    return;
                }
                int index = this.getModel().createNewEntryRow(FTARGETPROPS);
                this.getModel().setValue(FTID, node.getId(), index);
                this.getModel().setValue(FTNAME, node.getText(), index);
            } else {
                // For a non-leaf node, all enabled leaves below it are collected. Any existing
                // rows for them are deleted first so that re-adding gives no duplicates, then one
                // row per leaf is appended in tree order. Example: an entry with fields a, b and c
                // where b is already in the grid ends with rows a, b, c at the end.
                List<String> childrenNodeIds = new ArrayList<>();
                List<TreeNode> childrenNodes = new ArrayList<>();
                this.getChildrenNodeIds(childrenNodeIds, childrenNodes, node);

                List<Integer> deleteFieldIndexs = new ArrayList<>();
                DynamicObjectCollection fields = this.getModel().getEntryEntity(FTARGETPROPS);
                for (int i = 0; i < fields.size(); i++) {
                    DynamicObject field = fields.get(i);
                    if (field != null && childrenNodeIds.contains(field.get(FTID))) {
                        deleteFieldIndexs.add(i);
                    }
                }

                int[] delFieldIndexs = new int[deleteFieldIndexs.size()];
                for (int i = 0; i < deleteFieldIndexs.size(); i++) {
                    delFieldIndexs[i] = deleteFieldIndexs.get(i);
                }
                this.getModel().deleteEntryRows(FTARGETPROPS, delFieldIndexs);

                // 添加所有子节点字段
                for (TreeNode childNode : childrenNodes) {
                    int index = this.getModel().createNewEntryRow(FTARGETPROPS);
                    this.getModel().setValue(FTID, childNode.getId(), index);
                    this.getModel().setValue(FTNAME, childNode.getText(), index);
                }

            }
            // After the rows are added, a field whose node data names a reference parent also
            // pulls that parent in.
            setCheckRefPropField(node, root);
        } else {// 取消
            TreeNode root = (TreeNode)SerializationUtils.fromJsonString(this.getPageCache().get(TREEROOTNODE),
                    TreeNode.class);
            TreeNode node = root.getTreeNode(fieldId, 16);
            List<String> childrenNodeIds = new ArrayList<>();
            // On uncheck, a leaf removes only itself. For a non-leaf, each child's id is taken,
            // or, if that child has children, their ids instead, going one extra level down.
            if (node.getChildren() == null) {
                childrenNodeIds.add(fieldId);
            } else {
                List<TreeNode> childrenNodes = node.getChildren();
                for (TreeNode childNode : childrenNodes) {
                    if (null == childNode) {
                        continue;
                    }
                    // 多一层子节点
                    List<TreeNode> childrenNodez = childNode.getChildren();
                    if (null != childrenNodez && !childrenNodez.isEmpty()) {
                        for (TreeNode childrenNode : childrenNodez) {
                            if (null != childNode && !childNode.isDisabled()) {
                                childrenNodeIds.add(childrenNode.getId());
                            }
                        }
                        continue;
                    }
                    childrenNodeIds.add(childNode.getId());
                }
            }

            // Matching row indexes are gathered in ascending order and deleted in one call.
            List<Integer> deleteFieldIndexs = new ArrayList<>();
            DynamicObjectCollection fields = this.getModel().getEntryEntity(FTARGETPROPS);
            for (int i = 0; i < fields.size(); i++) {
                DynamicObject field = fields.get(i);
                if (field != null && childrenNodeIds.contains(field.get(FTID))) {
                    deleteFieldIndexs.add(i);
                }
            }

            int[] delFieldIndexs = new int[deleteFieldIndexs.size()];
            for (int i = 0; i < deleteFieldIndexs.size(); i++) {
                delFieldIndexs[i] = deleteFieldIndexs.get(i);
            }
            this.getModel().deleteEntryRows(FTARGETPROPS, delFieldIndexs);
            // Fields that depend on the unchecked field through a reference are unchecked as well.
            setUnCheckRefPropField(fieldId, fields, root.getId());
        }
    }

    /**
     * 递归获取子孙节点id
     *
     * @param childrenNodeIds 子孙节点id
     * @param nodes           子孙节点
     * @param node            node
     */
    private void getChildrenNodeIds(List<String> childrenNodeIds, List<TreeNode> nodes, TreeNode node) {
        // Depth-first walk: null and disabled children are skipped along with everything below
        // them, and only leaves (no or empty children) are added, to both lists in the same order.
        List<TreeNode> childrenNodes = node.getChildren();
        if (null == childrenNodes || childrenNodes.isEmpty()) {
            return;
        }
        for (TreeNode childNode : childrenNodes) {
            if (null == childNode) {
                continue;
            }
            if (childNode.isDisabled()) {
                continue;
            }
            if (childNode.getChildren() != null && !childNode.getChildren().isEmpty()) {
                getChildrenNodeIds(childrenNodeIds, nodes, childNode);
            } else {
                childrenNodeIds.add(childNode.getId());
                nodes.add(childNode);
            }
        }
    }

    /**
     * 设置字段信息
     *
     * @param parentNode      父节点
     * @param entryItemField  选中字段
     * @param entryEntityField 分录
     * @param cacheMap         缓存集合
     * @param scene    场景
     */
    private void setTreeNodeInfo(TreeNode parentNode, EntityItem<?> entryItemField, EntryEntity entryEntityField,
            Map<String, String> cacheMap, String scene) {
        // Adds one field node under parentNode, or nothing when the field type is excluded for the
        // scene; entryEntityField is null for header fields.
        if (null == parentNode || null == entryItemField) {
            return;
        }
        if (StringUtils.equals(BillSummaryType.mobileSummary.name(), scene)) {
            // 移动端排除关联单据、头像、单据类型、弹性域、位置字段和大文本编辑模式的大文本字段
            if (entryItemField instanceof RefBillField || entryItemField instanceof UserAvatarField || entryItemField
                    instanceof BillTypeField
                    || entryItemField instanceof FlexField || entryItemField instanceof GeoPointField
                    || (entryItemField instanceof LargeTextField && "largeText".equals(
                    ((LargeTextField)entryItemField).getEditingMode()))) {
                return;
            }
        } else {
            // In every scene other than mobile, date range, time range, avatar, bill type and
            // position fields are excluded, and so are large text fields in large-text editing
            // mode.
            if (entryItemField instanceof DateRangeField || entryItemField instanceof TimeRangeField
                    || entryItemField instanceof UserAvatarField
                    || entryItemField instanceof BillTypeField
                    || entryItemField instanceof GeoPointField
                    || (entryItemField instanceof LargeTextField && "largeText".equals(
                    ((LargeTextField)entryItemField).getEditingMode()))) {
                return;
            }
        }
        TreeNode treeNode = new TreeNode();
        treeNode.setParentid(parentNode.getId());
        treeNode.setId(entryItemField.getId());
        treeNode.setText(entryItemField.getName().getLocaleValue());
        // The data map carries what confirm copies out later. The type is the simple class name,
        // so a large text field stores "LargeTextField", the value afterCreateNewData compares
        // against; the full name is stored as per-language JSON.
        Map<String, Object> data = new HashMap<>();
        data.put(FIELDKEY, entryItemField.getKey());
        data.put(FIELDTYPE, entryItemField.getClass().getSimpleName());
        data.put(FIELDFULLNAME, this.changeLocaleStringToString(entryItemField.getName()));

        // 判断该字段是否是头字段
        Boolean isEntryTreeNode = null == entryEntityField ? Boolean.FALSE : Boolean.TRUE;
        data.put(ISHEADFIELD, !isEntryTreeNode);
        // 对于分录字段，默认显示
        data.put(ISDEFAULTSHOW, isEntryTreeNode);
        if (isEntryTreeNode) {
            treeNode.setLongNumber(entryItemField.getName().getLocaleValue());
            data.put(ENTRYLOCATION, entryEntityField.getKey());
            data.put(ENTRYLOCATIONID, entryEntityField.getId());
            data.put(ENTRYLOCATIONNAME, this.changeLocaleStringToString(entryEntityField.getName()));
        }
        // When the field has a reference parent p, cacheMap maps p to a comma-joined list of the
        // fields that depend on it, and maps the field id plus "compatible" to p. Example: fields
        // a and b with parent p give p to "a,b", "acompatible" to p and "bcompatible" to p.
        String refPropFieldId = WFBillSummaryUtil.getRefPropFieldId(entryItemField);
        if (WfUtils.isNotEmpty(refPropFieldId)) {
            data.put(REF_PARENT_PROP_FIELD_ID, refPropFieldId);
            String refPropFieldIdCaCheValue = cacheMap.get(refPropFieldId);
            if (WfUtils.isEmpty(refPropFieldIdCaCheValue)) {
                refPropFieldIdCaCheValue = entryItemField.getId();
            } else {
                refPropFieldIdCaCheValue = refPropFieldIdCaCheValue + ',' + entryItemField.getId();
            }
            cacheMap.put(refPropFieldId, refPropFieldIdCaCheValue);
            cacheMap.put(entryItemField.getId() + "compatible", refPropFieldId);
        }
        treeNode.setData(data);
        parentNode.addChild(treeNode);
    }

    /**
     * 如果勾选字段的父字段是引用属性，则勾选同时数据模型引用属性的父字段（树节点会自动勾选）
     *
     * @param node 当前节点
     * @param root 根节点
     */
    private void setCheckRefPropField(TreeNode node, TreeNode root) {
        // Not used in stacked-card scene. Nothing happens when the node has no data map, names no
        // parent, the parent already has a grid row, or the parent is not in the tree. Otherwise
        // the parent node is checked and a check event is raised for it, so treeNodeCheck adds its
        // row.
        if (isStackedCardTpl()) return;

        Object nodeDataObj = node.getData();
        if (!(nodeDataObj instanceof Map)) {
            return;
        }
        Object refPropFieldId = ((Map<?, ?>)nodeDataObj).get(REF_PARENT_PROP_FIELD_ID);
        if (null == refPropFieldId) {
            return;
        }
        DynamicObjectCollection fields = this.getModel().getEntryEntity(FTARGETPROPS);
        for (int i = 0; i < fields.size(); i++) {
            DynamicObject field = fields.get(i);
            if (field != null && refPropFieldId.equals(field.get(FTID))) {
                // 已经存在不需要再添加
                return;
            }
        }
        TreeNode refPropFieldNode = root.getTreeNode(refPropFieldId.toString(), 16);
        if (null == refPropFieldNode) {
            return;
        }
        TreeView tree = this.getView().getControl(FIELDTREE);
        // 逻辑选中字段
        tree.checkNode(refPropFieldNode);
        // 触发父字段的勾选事件
        tree.treeNodeCheck(root.getId(), refPropFieldId.toString(), Boolean.TRUE);
    }

    /**
     * 如果取消勾选字段的父字段是引用属性，并且存在同属性的子字段，则取消勾选因父字段是引用属性自动勾选的字段（树节点会自动取消勾选）
     *
     * @param parentFieldId    勾选字段
     * @param targetPropFields 目标属性
     * @param rootId           根节点id
     */
    private void setUnCheckRefPropField(String parentFieldId, DynamicObjectCollection targetPropFields, String rootId) {
        // Not used in stacked-card scene. The page cache entry under the unchecked field's id
        // lists the fields that depend on it. Each one present in the grid gets an uncheck event,
        // so treeNodeCheck deletes its row, and then all of them are unchecked in the tree in one
        // call. Example: unchecking p with cache "a,b" where only a has a row raises one event,
        // for a.
        if (isStackedCardTpl()) return;

        String refPropFieldIdCaCheValue = this.getPageCache().get(parentFieldId); // 引用属性子字段（可多个）
        if (null == refPropFieldIdCaCheValue || refPropFieldIdCaCheValue.isEmpty()) {
            return;
        }
        TreeView tree = this.getView().getControl(FIELDTREE);
        String[] refPropFieldIdCaCheValues = refPropFieldIdCaCheValue.split(",");
        List<String> refPropFieldIdCaCheValueL = new ArrayList<>(refPropFieldIdCaCheValues.length);
        for (String refPropFieldId : refPropFieldIdCaCheValues) {
            for (int i = 0; i < targetPropFields.size(); i++) {
                DynamicObject field = targetPropFields.get(i);
                if (null != field && refPropFieldId.equals(field.get(FTID))) {
                    refPropFieldIdCaCheValueL.add(refPropFieldId);
                    // 触发子字段的取消勾选事件
                    tree.treeNodeCheck(rootId, refPropFieldId, Boolean.FALSE);
                }
            }
        }
        if (refPropFieldIdCaCheValueL.isEmpty()) {
            return;
        }
        tree.uncheckNodes(refPropFieldIdCaCheValueL);
    }

    /**
     * 逻辑选中字段
     *
     * @param fieldId    选中的字段id
     * @param root       根节点
     * @param checkNodes 选中的字段节点
     * @param fieldName  选中的字段名称
     */
    private void setCheckedField(String fieldId, TreeNode root, List<TreeNode> checkNodes, Object fieldName) {
        // The CONFIG_FIELDS cache keeps the ids already handled during pre-checking, so a field
        // reached both directly and as a reference parent gets only one row; ids found in that
        // string, null ids and ids missing from the tree are skipped.
        String configFieldsCache = this.getPageCache().get(CONFIG_FIELDS);
        if (null == fieldId || (null != configFieldsCache && configFieldsCache.contains(fieldId))) {
            return;
        }
        TreeNode node = root.getTreeNode(fieldId, 16);
        if (null == node) {
            return;
        }
        // 缓存
        configFieldsCache += "," + fieldId;
        this.getPageCache().put(CONFIG_FIELDS, configFieldsCache);
        // 逻辑选中字段
        checkNodes.add(node);

        // 处理展示
        int rowindex = this.getModel().createNewEntryRow(FTARGETPROPS);
        // 字段名称
        Object fieldNameText = null;
        // A stored name is a JSON object keyed by language and is read with the current language;
        // without one, the node text is used.
        if (fieldName instanceof JSONObject) {
            fieldNameText = ((JSONObject)fieldName).get(Lang.get().toString());
        } else {
            fieldNameText = node.getText();
        }
        this.getModel().setValue(FTNAME, fieldNameText, rowindex);
        // 字段id
        this.getModel().setValue(FTID, node.getId(), rowindex);
    }

    /**
     * 是否堆叠卡片模版
     * @return true 堆叠卡片
     */
    private boolean isStackedCardTpl() {
        // Reads the scene on each call; both reference-link helpers return early when this is
        // true.
        String scene = (String) this.getView().getFormShowParameter().getCustomParam("scene");
        return BillSummaryUtil.isBillRelationStackedCardSummary(scene);
    }
}
