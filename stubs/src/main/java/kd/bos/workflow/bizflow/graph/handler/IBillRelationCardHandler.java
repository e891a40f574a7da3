// Stand-in for the workflow engine: what a card of the bill-relation graph does when the user works on it.
package kd.bos.workflow.bizflow.graph.handler;

import java.util.Map;

import kd.bos.form.IFormView;

public interface IBillRelationCardHandler {
    void clickHyperLink(IFormView view, Map<String, Object> params);

    void selectCard(IFormView view, Map<String, Object> params);

    void deselectCard(IFormView view, Map<String, Object> params);
}
