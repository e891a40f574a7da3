// Host stand-in: an approval extension plug-in as a customer writes one, for run files whose node template binds
// it to the approval pages (wf_nodetemplate plugins: {"type": "auditListeners", "pluginNumber", "implementation":
// "kd.bos.host.CreditListenerPlugin"}): a credit check of the bill on submit. The bill is the store row of the
// page's entitynumber and businesskey; its "creditblock" text stops the submit with that text, else the submit
// carries creditchecked = true and, after the node checks, creditcontrol = "passed".
package kd.bos.host;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.workflow.taskcenter.plugin.udlayout.entity.BeforeSubmitCustomEvent;
import kd.bos.workflow.taskcenter.plugin.validate.BeforeSubmitCustomEventArgs;

public class CreditListenerPlugin extends AbstractFormPlugin {
    @Override
    public void customEvent(CustomEventArgs e) {
        if (e instanceof BeforeSubmitCustomEvent) {
            BeforeSubmitCustomEvent event = (BeforeSubmitCustomEvent) e;
            DynamicObject bill = Store.find(getPageCache().get("entitynumber"), getPageCache().get("businesskey"));
            String block = bill == null ? null : bill.getString("creditblock");
            if (block != null && !block.isEmpty()) {
                event.setCancel(true);
                event.setVerifyInformation(block);
            } else {
                event.getVariables().put("creditchecked", Boolean.TRUE);
            }
        } else if (e instanceof BeforeSubmitCustomEventArgs) {
            Map<String, Object> variables = new HashMap<>();
            variables.put("creditcontrol", "passed");
            ((BeforeSubmitCustomEventArgs) e).setCustomVariables(variables);
        }
    }
}
