/*
 * Builds a stacked-card view for a batch of bills of one entity, taking the entity number and bill
 * ids from the form's custom parameters. afterCreateNewData makes one card per bill for up to ten
 * bills, each filled with bill data and permission flags from BizFlowGraphUtil. It can put a
 * summary panel first, whose up to three lines come from the stacked-card template, and it adds a
 * link panel last when the ids exceed the cap. All panels then replace the contents of
 * "mainpanel". showAll opens the full bill list when that link is used.
 */
package kd.bos.workflow.bpm.monitor.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.form.FormShowParameter;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.FieldControlRule;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bizflow.graph.model.BillCardConfig;
import kd.bos.workflow.bizflow.graph.model.BillCardData;
import kd.bos.workflow.bizflow.graph.model.BillCardPlugin;
import kd.bos.workflow.bizflow.graph.model.BillCardTpl;
import kd.bos.workflow.bizflow.graph.model.BillRelation;
import kd.bos.workflow.bizflow.graph.model.CardBillInfo;
import kd.bos.workflow.bizflow.graph.util.BizFlowGraphUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;

public class BpmBillRelationGraphViewStackedBillPlugin extends AbstractBpmBillRelationCardDetailPlugin {

	private static final String ENTITYNUMBER = "entityNumber";
	private static final String BILLIDS = "billIds";

	/**
	 * Aliases for the three summary lines; they are keys of the summary result map and also column
	 * aliases in the aggregate query, so a row value is read back by the same name.
	 */
	private static final String LINE_FIRST = "first";
	private static final String LINE_SECOND = "second";
	private static final String LINE_THIRD = "third";

	/**
	 * Joins a line's label and its value with one space, for example "Total 1,200.00".
	 */
	private static final String LINE_TEXT_TPL = "%s %s";

	@Override
	public void afterCreateNewData(EventObject e) {
		// Only this many cards are drawn; any further ids are reached through the link panel.
		int maxSize = 10;

		Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
		String entityNumber = (String) params.get(ENTITYNUMBER);
		List<String> billIds = (List<String>) params.get(BILLIDS);
		// With no ids the method returns before updateMetadata, so the main panel keeps its
		// designed contents.
		if (billIds == null || billIds.isEmpty()) {
			logger.debug(String.format("billIds is null. %s", entityNumber));
			return;
		}
		Set<String> entityNumbers = new HashSet<>();
		entityNumbers.add(entityNumber);
		String appId = this.getView().getFormShowParameter().getAppId();
		Map<String, BillCardPlugin> pluginMap = BizFlowGraphUtil.getBillRelationCardPlugin(entityNumbers);
		final MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
		String entityName = String.valueOf(entityType.getDisplayName());

		int size = Math.min(maxSize, billIds.size());
		// Only the capped prefix is queried for bill numbers; the map is keyed by BizFlowGraphUtil
		// unique keys, so lookups below build the same key.
		List<String> queryBillIds = billIds.subList(0, size);
		Map<String, String> billNoMap = this.getBillNoMap(entityType, queryBillIds);
		Map<String, List<BillRelation>> billCardMap = new HashMap<>(size);
		List<BillRelation> relations = new ArrayList<>(size);
		String billId;
		for (int i = 0; i < size; i++) {
			billId = billIds.get(i);
			String uniqueKey = BizFlowGraphUtil.getUniqueKey(entityNumber, billId);
			String billNo = billNoMap.get(uniqueKey);
			// Ids with no bill number found are dropped, so relations can hold fewer than size
			// entries; the panel array is sized from relations, not from size.
			if (billNo != null) {
				BillRelation relation = new BillRelation();
				relation.setBusinessKey(billId);
				relation.setEntityName(entityName);
				relation.setEntityNumber(entityNumber);
				relation.setUniqueKey(entityNumber, billId);
				relation.setBillNo(billNo);
				relations.add(relation);
			}
		}
		billCardMap.put(entityNumber, relations);

		// Falls back to "all" when the caller passes no permission strategy.
		String permStrategy = (String) params.get("permStrategy");
		if (permStrategy == null) {
			permStrategy = "all";
		}

		Map<String, CardBillInfo> billMap = BizFlowGraphUtil.getBillCardData(billCardMap, pluginMap, appId,
				permStrategy);

		boolean hasCustomRelation = hasCustomRelationEntityNumbers(entityNumber);
		// Example: 15 ids give size 10 and exceedLimit true, so length is the number of relations
		// found plus one link slot, plus one more if a summary is shown.
		boolean exceedLimit = billIds.size() > size;
		int length = exceedLimit ? relations.size() + 1 : relations.size();
		// The summary is computed over the full id list, not the capped one, so with 15 ids it
		// counts and sums all 15.
		FlexPanelAp summaryPanel = createSummaryPanel(entityNumber, billIds);
		boolean showSummary = summaryPanel != null;
		if (showSummary) {
			length += 1;
		}
		// Cards start after the summary slot when there is one.
		int index = 0;
		FlexPanelAp[] panels = new FlexPanelAp[length];
		if (showSummary) {
			panels[0] = summaryPanel;
			index = 1;
		}
		for (BillRelation relation : relations) {
			String uniqueKey = relation.getUniqueKey();
			relation.setHasCustomRelation(hasCustomRelation);
			// Expects billMap to hold an entry for every relation built above, since billInfo is
			// used without a null check.
			CardBillInfo billInfo = billMap.get(uniqueKey);
			relation.setHasPermission(billInfo.isHasPermission());
			BillCardData cardData = relation.getCardData();
			cardData.setBill(billInfo.getBill());
			cardData.addCanNotReadFields(billInfo.getCanNotReadFields());
			FlexPanelAp cardPanel = super.createCardPanel(relation);
			panels[index++] = cardPanel;
		}
		if (exceedLimit) {
			// The link panel takes the last array slot, reserved by the extra length when
			// exceedLimit is true.
			panels[index] = super.createLinkPanel("all", "stacked");
		}
		this.updateMetadata("mainpanel", panels);
	}

	/**
	 * Returns null when no summary line could be produced, which tells the caller to leave out the
	 * summary slot.
	 */
	private FlexPanelAp createSummaryPanel(String entityNumber, List<String> billIds) {
		Map<String, String> fieldMap = this.getSummaryFieldValue(entityNumber, billIds);
		if (fieldMap.isEmpty()) {
			return null;
		}
		FlexPanelAp panel = new FlexPanelAp();

		panel.setKey(this.getControlKey((ControlAp) panel));
		panel.setRadius("4px");
		Style cardPanelStyle = new Style();
		Margin cardPanelMargin = new Margin();
		cardPanelMargin.setBottom("10px");
		cardPanelStyle.setMargin(cardPanelMargin);
		panel.setStyle(cardPanelStyle);
		panel.setWidth(new LocaleString("100%"));
		panel.setHeight(new LocaleString("128px"));
		panel.setShrink(0);
		panel.setGrow(0);
		panel.setAlignItems("stretch");
		panel.setWrap(false);
		panel.setDirection("column");
		panel.setBackgroundImg("/workflow/images/pc/other/lcfwy_bpm_billrelationgraph_summary_294_128.png");

		// Any of the three aliases absent from fieldMap is passed as null.
		FlexPanelAp contentPanel = super.createContentPanel(fieldMap.get(LINE_FIRST), fieldMap.get(LINE_SECOND), fieldMap.get(LINE_THIRD));
		// Changes the padding object already on the content panel's style, so it relies on
		// createContentPanel having set a style with padding.
		Padding padding = contentPanel.getStyle().getPadding();
		padding.setTop("14px");
		padding.setBottom("25px");

		LabelAp label = new LabelAp();
		label.setKey(this.getControlKey((ControlAp) label));
		label.setName(new LocaleString(ResManager.loadKDString("汇总摘要信息", "BpmBillRelationGraphViewStackedBillPlugin_1",
				"bos-wf-formplugin", new Object[0])));
		label.setControlLoading(true);
		label.setFontSize(14);
		label.setFontWeight("400");
		label.setForeColor("#212121");
		Style labelStyle = new Style();
		Margin labelMargin = new Margin();
		labelMargin.setBottom("5px");
		labelStyle.setMargin(labelMargin);
		label.setStyle(labelStyle);
		// Inserted at index 0 so the title sits above the summary lines.
		contentPanel.getItems().add(0, label);

		panel.getItems().add(contentPanel);
		return panel;
	}

	/**
	 * Builds at most three lines from the first three stacked-card configs. Masked and non-sum
	 * lines are filled at once. Lines that sum a decimal property are collected and resolved by
	 * one aggregate query over all ids. An empty map means there is no summary.
	 */
	private Map<String, String> getSummaryFieldValue(String entityNumber, List<String> billIds) {
		Map<String, String> result = new HashMap<>();
		Set<String> entityNumbers = new HashSet<>();
		entityNumbers.add(entityNumber);
		Map<String, BillCardTpl> billCardTplMap = BizFlowGraphUtil.getBillCardDataFields(entityNumbers);
		// Only the stacked-card template feeds the summary; without it no lines are produced.
		BillCardTpl stackedCardTpl = billCardTplMap.get("bpm_billrelation_stkcard");
		if (stackedCardTpl == null) {
			return result;
		}
		List<BillCardConfig> configs = stackedCardTpl.getBillCardConfigs(entityNumber);
		if (configs == null || configs.isEmpty()) {
			return result;
		}
		// Stays empty when the permission service returns no field rule, so no line is masked.
		Set<String> canNotReadFields = new HashSet<>();
		long userId = RequestContext.get().getCurrUserId();
		PermissionService permissionService = ServiceFactory.getService(PermissionService.class);
		String appId = BizFlowGraphUtil.getAppId(entityNumber, this.getView().getFormShowParameter().getAppId());
		FieldControlRule fieldRule = permissionService.getFieldRulesSum(userId, appId, entityNumber);
		if (fieldRule != null) {
			canNotReadFields = fieldRule.getCanNotReadFields();
		}

		Set<String> sqlFields = new HashSet<>();
		Set<String> functionFields = new HashSet<>();
		int count = billIds.size();
		String alias = LINE_FIRST;
		// The first config is always handled; configs past the third are ignored.
		BillCardConfig config = configs.get(0);
		final Map<String, BillCardConfig> aliasConfigMap = new LinkedHashMap<>();
		final MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
		// A field the user cannot read shows its label with asterisks and is never queried.
		if (canNotReadFields.contains(config.getField())) {
			result.put(alias, this.getAsteriskText(config.getShowContent()));
		} else {
			// Only sum over a decimal property is deferred to the query; every other config shows
			// its label, with the id count appended for "count".
			if (this.isSumFunction(config, entityType)) {
				aliasConfigMap.put(alias, config);
				this.buildQuerySummaryFields(sqlFields, functionFields, alias, config, entityType);
			} else {
				result.put(alias, this.getShowValue(count, config));
			}
		}

		int size = configs.size();
		if (size > 1) {
			alias = LINE_SECOND;
			config = configs.get(1);
			if (canNotReadFields.contains(config.getField())) {
				result.put(alias, this.getAsteriskText(config.getShowContent()));
			} else {
				if (this.isSumFunction(config, entityType)) {
					aliasConfigMap.put(alias, config);
					this.buildQuerySummaryFields(sqlFields, functionFields, alias, config, entityType);
				} else {
					result.put(alias, this.getShowValue(count, config));
				}
			}
		}

		if (size > 2) {
			alias = LINE_THIRD;
			config = configs.get(2);
			if (canNotReadFields.contains(config.getField())) {
				result.put(alias, this.getAsteriskText(config.getShowContent()));
			} else {
				if (this.isSumFunction(config, entityType)) {
					aliasConfigMap.put(alias, config);
					this.buildQuerySummaryFields(sqlFields, functionFields, alias, config, entityType);
				} else {
					result.put(alias, this.getShowValue(count, config));
				}
			}
		}

		// Nothing needs querying when no line is a decimal sum.
		if (aliasConfigMap.isEmpty()) {
			return result;
		}

		String algoKey = "wf.billRelationGraph.queryStackedCardSummary";

		// Example: two sum configs give "sum(amount) first,sum(qty) second", in set order.
		String funcQueryField = WfUtils.listToString(functionFields, ",");
		Object billId= billIds.get(0);
		QFilter idFilter= new QFilter("id", "in",billIds);
		// Entities with a long primary key need numeric ids both in the in-filter and in the
		// single-bill filter below.
		boolean isLongType= BizFlowGraphUtil.isLongType(BizFlowGraphUtil.getEntityPKType(entityNumber));
		if(isLongType) {
			billId= Long.valueOf(billIds.get(0));
			idFilter= new QFilter("id", "in", WfUtils.stringListToLongArray(billIds));
		}
		try (DataSet ds = QueryServiceHelper.queryDataSet(algoKey, entityNumber, funcQueryField, new QFilter[] { idFilter }, null)) {
			// The aggregate query over all ids yields one row; with no row, only the lines already
			// set are returned.
			if (ds.hasNext()) {
				Row row = ds.next();
				// Only the first bill is loaded, with the fields and control properties from
				// buildQuerySummaryFields, to give the formatter its context.
				QFilter[] filters = new QFilter[] { new QFilter("id", "=", billId) };
				String queryField = WfUtils.listToString(sqlFields, ",");
				DynamicObject bill = BusinessDataServiceHelper.loadSingle(entityNumber, queryField, filters);
				for (Map.Entry<String, BillCardConfig> entry : aliasConfigMap.entrySet()) {
					String aliasField = entry.getKey();
					BillCardConfig cardConfig = entry.getValue();
					// The row column is read by the alias given in the select list.
					Object value = row.get(aliasField);
					Object formatedValue = this.getFormattedValue(bill, cardConfig.getField(), value);
					result.put(aliasField, String.format(LINE_TEXT_TPL, cardConfig.getShowContent(), formatedValue));
				}
			}
		} catch (Exception e) {
			logger.error(String.format("query stackedCard value failed: %s", WfUtils.getExceptionStacktrace(e)));
		}

		return result;
	}


	private String getAsteriskText(String showContent) {
		return String.format(LINE_TEXT_TPL, showContent, "******");
	}

	/**
	 * Formatting failures are logged, and the raw aggregate value is returned in their place.
	 */
	private Object getFormattedValue(DynamicObject bill, String field, Object value) {
		Object formattedValue = value;
		try {
			formattedValue = ExpressionCalculatorUtil.numberOrCurrencyFormatIncludeEntryType(bill, field, value, true);
		} catch (Exception fe) {
			logger.info(WfUtils.getExceptionStacktrace(fe));
		}
		return formattedValue;
	}

	/**
	 * Example: a "count" config with label "Bills" and 15 ids gives "Bills 15"; any other function
	 * gives the label alone.
	 */
	private String getShowValue(int count, BillCardConfig config) {
		if ("count".equals(config.getAggregateFunction())) {
			return String.format(LINE_TEXT_TPL, config.getShowContent(), count);
		} else {
			return config.getShowContent();
		}
	}

	/**
	 * For amount and quantity properties, the control property name is also loaded so the
	 * formatter can read it from the bill; the aggregate is added under the line's alias.
	 */
	private void buildQuerySummaryFields(Set<String> sqlFields, Set<String> functionFields, String alias,
			BillCardConfig config, MainEntityType entityType) {
		String field = config.getField();
		DynamicProperty property = entityType.getProperty(field);
		if (property instanceof AmountProp) {
			AmountProp amountProp = (AmountProp) property;
			String propName = amountProp.getControlPropName();
			if (WfUtils.isNotEmpty(propName)) {
				sqlFields.add(propName);
			}
		} else if (property instanceof QtyProp) {
			QtyProp qtyProp = (QtyProp) property;
			String propName = qtyProp.getControlPropName();
			if (WfUtils.isNotEmpty(propName)) {
				sqlFields.add(propName);
			}
		}
		sqlFields.add(field);

		functionFields.add(String.format("%s(%s) %s", config.getAggregateFunction(), field, alias));
	}

	/**
	 * A "sum" over a property that is not a DecimalProp returns false, so that line is shown as a
	 * plain label.
	 */
	private boolean isSumFunction(BillCardConfig config, MainEntityType entityType) {
		boolean isSumFunction = "sum".equals(config.getAggregateFunction());
		if (isSumFunction) {
			DynamicProperty property = entityType.getProperty(config.getField());
			return property instanceof DecimalProp;
		}
		return isSumFunction;
	}


	/**
	 * True when at least one enabled relation model of a type other than botp or dap has this
	 * entity as source or target bill.
	 */
	private boolean hasCustomRelationEntityNumbers(String entityNumber) {
		QFilter[] filters = new QFilter[] { 
				new QFilter("enable", "=", true),
				new QFilter("relationtype", "not in", new String[] { "botp", "dap" }),
				new QFilter("srcbill", "=", entityNumber).or(new QFilter("targetbill", "=", entityNumber)) };

		Long count = getRepositoryService().getEntityCountByFilter("bpm_billrelationmodel", filters);
		return count != null && count > 0;
	}

	/**
	 * Uses the full id list from the show parameters, not the capped one, so every bill is listed.
	 */
	@Override
	protected void showAll(String key) {
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		String entityNumber = (String) showParameter.getCustomParam(ENTITYNUMBER);
		List<String> billIds = (List<String>) showParameter.getCustomParam(BILLIDS);
		showBillList(entityNumber, billIds);
	}

}
