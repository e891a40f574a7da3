// Stand-in for the workflow engine: the handlers of the bill-relation graph's cards. A card shows one bill
// (entityNumber, businessKey) or, stacked, several bills of one type (billIds). Its link opens the bill (or a
// list of the stacked bills) in a new tab; selecting it keeps the selection in the page cache
// ("selectedCard": the entity number and the bill or bills) and deselecting drops it. The bills are read from
// the store; a card of another tenant account cannot be worked on here. A stacked card that names its node
// (nodeId) and no bills gets the bills that the page cached for the node ("stackedBillIds.<nodeId>"). The page's
// plug-ins that handle the graph (IBillRelationGraphPluginHandler) hear each selection and deselection.
package kd.bos.workflow.bizflow.graph.handler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.exception.WFException;

public class BillRelationCardHandlerFactory {
    public static IBillRelationCardHandler getBillRelationCardHandler(boolean stacked, String tenantId, String accountId, String entityNumber) {
        return new CardHandler(stacked, accountId, entityNumber);
    }

    private static final class CardHandler implements IBillRelationCardHandler {
        private final boolean stacked;
        private final String accountId;
        private final String entityNumber;

        private CardHandler(boolean stacked, String accountId, String entityNumber) {
            this.stacked = stacked;
            this.accountId = accountId;
            this.entityNumber = entityNumber;
        }

        private void checkAccount() {
            if (accountId != null && !accountId.equals(RequestContext.get().getAccountId())) {
                throw new WFException(String.format("单据属于其他账套（%s）", accountId));
            }
        }

        @Override
        public void clickHyperLink(IFormView view, Map<String, Object> params) {
            checkAccount();
            FormShowParameter parameter;
            if (stacked) {
                Collection<?> billIds = (Collection<?>) params.get("billIds");
                if (billIds == null || billIds.isEmpty()) {
                    throw new WFException(WFMultiLangConstants.getNoDataSelectedTip());
                }
                ListShowParameter list = new ListShowParameter();
                list.setFormId("bos_list");
                list.setBillFormId(entityNumber);
                list.getListFilterParameter().setFilter(new QFilter("id", "in", billIds));
                parameter = list;
            } else {
                String businessKey = (String) params.get("businessKey");
                if (!WfUtils.exist(entityNumber, businessKey)) {
                    throw new WFException(WFMultiLangConstants.getBillNotExistTip());
                }
                BillShowParameter bill = new BillShowParameter();
                bill.setFormId(entityNumber);
                bill.setPkId(businessKey);
                parameter = bill;
            }
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            view.showForm(parameter);
        }

        @Override
        public void selectCard(IFormView view, Map<String, Object> params) {
            checkAccount();
            String cached = params.get("nodeId") == null ? null : view.getPageCache().get("stackedBillIds." + params.get("nodeId"));
            if (stacked && params.get("billIds") == null && cached != null) {
                params.put("billIds", JSON.parseArray(cached, String.class));
            }
            JSONObject card = new JSONObject(true);
            card.put("entityNumber", entityNumber);
            card.put(stacked ? "billIds" : "businessKey", params.get(stacked ? "billIds" : "businessKey"));
            view.getPageCache().put("selectedCard", card.toJSONString());
            for (IBillRelationGraphPluginHandler handler : handlers(view)) {
                if (stacked) {
                    handler.selectStackedCard(params);
                } else {
                    handler.selectCard(params);
                }
            }
        }

        @Override
        public void deselectCard(IFormView view, Map<String, Object> params) {
            view.getPageCache().remove("selectedCard");
            for (IBillRelationGraphPluginHandler handler : handlers(view)) {
                if (stacked) {
                    handler.deselectStackedCard(params);
                } else {
                    handler.deselectCard(params);
                }
            }
        }

        private static List<IBillRelationGraphPluginHandler> handlers(IFormView view) {
            List<IBillRelationGraphPluginHandler> handlers = new ArrayList<>();
            for (IFormPlugin plugin : view.getService(FormViewPluginProxy.class).getPlugIns()) {
                if (plugin instanceof IBillRelationGraphPluginHandler) {
                    handlers.add((IBillRelationGraphPluginHandler) plugin);
                }
            }
            return handlers;
        }
    }
}
