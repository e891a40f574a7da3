/*
 * Builds a bill relation graph from a JSON list of bill cards cached by the page, where each card
 * lists its target cards. The cards are first checked for cycles by depth-first search. They are
 * then turned into BillRelation nodes keyed by entity number and business key, so a bill reached
 * twice becomes one shared node. Among one card's targets, same-entity bills numbering at least
 * the stack size collapse into one stacked node.
 */
package kd.bos.workflow.bpm.monitor.plugin.billrelation;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.workflow.api.model.BillCard;
import kd.bos.workflow.bizflow.graph.model.BillRelation;
import kd.bos.workflow.bizflow.graph.model.BillRelationGraphData;
import kd.bos.workflow.bizflow.graph.model.StackedBillRelation;
import kd.bos.workflow.bizflow.graph.util.BizFlowGraphUtil;
import kd.bos.workflow.engine.WfUtils;

public class CustomBillRelationGraphInitPlugin extends AbstractBillRelationGraphInitPlugin {

	/**
	 * Read once per plugin instance; a group of targets from one entity with at least this many
	 * cards is stacked.
	 */
	private int stackSize = BizFlowGraphUtil.getBillRelationGraphStackSize();

	@Override
	public BillRelationGraphData getInitGraphData(IFormView view, Map<String, Object> params) {

		String datas = (String) view.getPageCache().get("billCards");
		if(WfUtils.isNotEmpty(datas)) {
			// Stays null when the view has no parent.
			String appId = null;
			IFormView parentView = view.getParentView();
			if (parentView != null) {
				appId = parentView.getFormShowParameter().getAppId();
			}
			List<BillCard> billCards = JSON.parseArray(datas, BillCard.class);
			// The check must come first: getBillRelation registers a node only after its targets
			// are built, so a cycle would make it recurse without end.
			if(hasCycle(billCards)) {
				throw new KDBizException(ResManager.loadKDString("单据关系图数据中存在环路，请检查数据是否正确。","CustomBillRelationGraphInitPlugin_1","bos-wf-formplugin"));
			}
			List<BillRelation> billRelations = getBillRelations(billCards);
			String businessKey = (String) params.get("billId");
			String entityNumber = (String) params.get("entityNumber");
			return BizFlowGraphUtil.createCustomBillRelationModel(billRelations, entityNumber, businessKey, appId);
		}
		return null;
	}

	/**
	 * Starts a search from each top-level card whose key no earlier search has reached; a key
	 * marked TRUE or FALSE is skipped.
	 */
	private boolean hasCycle(List<BillCard> cards) {
		Map<String, Boolean> visitStatus = new HashMap<>(cards.size());
		for(BillCard card : cards) {
			String uniqueKey = BizFlowGraphUtil.getUniqueKey(card.getEntityNumber(), card.getBusinessKey());
			Boolean status = visitStatus.get(uniqueKey);
			if(status == null) {
				if(depthFirstSearch(card, visitStatus)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * TRUE marks a key on the current search path and FALSE a finished one, so meeting a TRUE
	 * target means a back edge. For example, with A→B→A, A and B become TRUE and B's target A is
	 * found TRUE, so true is returned.
	 */
	private boolean depthFirstSearch(BillCard card, Map<String, Boolean> visitStatus) {
		String uniqueKey = BizFlowGraphUtil.getUniqueKey(card.getEntityNumber(), card.getBusinessKey());
		visitStatus.put(uniqueKey, Boolean.TRUE);
		List<BillCard> targets = card.getTargets();
		if(targets !=null && !targets.isEmpty()) {
			for(BillCard target : targets) {
				String key = BizFlowGraphUtil.getUniqueKey(target.getEntityNumber(), target.getBusinessKey());
				Boolean status = visitStatus.get(key);
				if(status == null) {
					if(depthFirstSearch(target, visitStatus)) {
						return true;
					}
				} else if(Boolean.TRUE.equals(status)) {
					return true;
				}
			}
		}
		visitStatus.put(uniqueKey, Boolean.FALSE);
		return false;
	}

	/**
	 * Top-level cards already in relationMap are skipped, whether listed twice or already built as
	 * a nested target. For example, with A→B and the list [A, B], B is built under A and the
	 * result holds only A, while [B, A] holds both.
	 */
	private List<BillRelation> getBillRelations(List<BillCard> billCards) {
		List<BillRelation> billRelations = new ArrayList<>(billCards.size());
		Map<String, BillRelation> relationMap = new HashMap<>(billCards.size());
		for(BillCard billCard : billCards) {
			String uniqueKey = getUniqueKey(billCard);
			BillRelation relation = relationMap.get(uniqueKey);
			if(relation != null) {
				log.debug(String.format("%s %s is repeated.", billCard.getEntityNumber(), billCard.getBusinessKey()));
				continue;
			}
			relation = getBillRelation(billCard, relationMap);
			relationMap.put(uniqueKey, relation);
			billRelations.add(relation);
		}
		return billRelations;
	}

	private BillRelation getBillRelation(BillCard billCard, Map<String, BillRelation> relationMap) {
		BillRelation relation = new BillRelation();
		relation.setBillNo(billCard.getBillNo());
		relation.setEntityName(billCard.getEntityName());
		relation.setEntityNumber(billCard.getEntityNumber());
		relation.setBusinessKey(billCard.getBusinessKey());
		relation.setUniqueKey(billCard.getEntityNumber(), billCard.getBusinessKey());
		relation.setStatus("complete");
		List<BillCard> cards = billCard.getTargets();
		if(cards !=null && !cards.isEmpty()) {
			// Targets are grouped by entity number, and the HashMap gives the groups no fixed
			// order.
			Map<String, List<BillCard>> entityRelationMap = new HashMap<>(16);
			for(BillCard card : cards) {
				String entityNumber = card.getEntityNumber();
				List<BillCard> relations = entityRelationMap.get(entityNumber);
				if(relations == null) {
					relations = new ArrayList<>();
					entityRelationMap.put(entityNumber, relations);
				}
				relations.add(card);
			}

			for(Map.Entry<String, List<BillCard>> entry : entityRelationMap.entrySet()) {
				List<BillCard> children = entry.getValue();
				int size = children.size();
				// For example, with stack size 3 and targets B1, B2, B3 of entity b plus C1, the B
				// cards become one stacked node and C1 stays a plain target.
				if(size >= stackSize) {
					//堆叠关联单据处理
					boolean reused = relationMap.get(getUniqueKey(children.get(0))) instanceof StackedBillRelation;
					StackedBillRelation stackedBillRelation = createStackedBillRelation(relationMap, children);

					for(BillCard card : children) {
						List<BillCard> targets = card.getTargets();
						// reused was taken before createStackedBillRelation mapped the cards to
						// the stack. If the cards were already stacked, their targets were added
						// when that stack was first built, so they are not added again.
						if(!reused && targets !=null && !targets.isEmpty()) {
							for(BillCard target : targets) {
								addBillRelationTargets(relationMap, stackedBillRelation, target);
							}
						}
					}
					relation.getTargets().add(stackedBillRelation);
					continue;
				}

				for(BillCard child : children) {
					addBillRelationTargets(relationMap, relation, child);
				}
			}

			return relation;
		}
		return relation;
	}

	/**
	 * Links the existing node for the child's key if there is one. Otherwise it builds the node
	 * recursively and registers it once its own targets are done.
	 */
	private void addBillRelationTargets(Map<String, BillRelation> relationMap, BillRelation relation, BillCard child) {
		String uniqueKey = getUniqueKey(child);
		BillRelation target = relationMap.get(uniqueKey);
		if(target != null) {
			log.debug(String.format("%s %s already handled.", relation.getEntityNumber(), relation.getBusinessKey()));
		} else {
			target = getBillRelation(child, relationMap);
			relationMap.put(uniqueKey, target);
		}
		relation.getTargets().add(target);
	}

	private StackedBillRelation createStackedBillRelation(Map<String, BillRelation> relationMap,
			List<BillCard> children) {
		
		BillCard tplCard = children.get(0);
		BillRelation relation = relationMap.get(getUniqueKey(tplCard));
		// If this group was already stacked under another parent, that same stacked node is
		// shared.
		if(relation instanceof StackedBillRelation) {
			return (StackedBillRelation)relation;
		}
		
		StackedBillRelation stackedBillRelation = new StackedBillRelation();
		//To keep same with BillRelation unique key
		stackedBillRelation.setBillNo(tplCard.getBillNo());
		stackedBillRelation.setBusinessKey(tplCard.getBusinessKey());
		stackedBillRelation.setEntityName(tplCard.getEntityName());
		stackedBillRelation.setEntityNumber(tplCard.getEntityNumber());
		
		for(BillCard card : children) {
			stackedBillRelation.addStackedBusKey(card.getBusinessKey());
			//every stacked card maps to the same stacked relation, for handling repetition
			String uniqueKey = getUniqueKey(card);
			relationMap.put(uniqueKey, stackedBillRelation);
		}
		return stackedBillRelation;
	}

	private String getUniqueKey(BillCard card) {
		return BizFlowGraphUtil.getUniqueKey(card.getEntityNumber(), card.getBusinessKey());
	}

}
