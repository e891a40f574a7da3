package kd.bos.workflow.design.plugin.nodetemplatelibrary.util;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Helpers of the node template library.
 */
public class NodeTemplateLibraryUtil {

    private static final String NODETEMPLATE = "wf_nodetemplate";

    /**
     * Whether the task category is an approval extension node, that is, a node type for which the
     * library holds a node template (wf_nodetemplate.stenciltype). A blank category is not.
     */
    public static boolean isScalableNodes(String category) {
        if (StringUtils.isBlank(category)) {
            return false;
        }
        return QueryServiceHelper.exists(NODETEMPLATE, new QFilter[] { new QFilter("stenciltype", "=", category) });
    }
}
