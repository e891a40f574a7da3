/*
 * Builds the help text for a workflow condition-rule tips form as three HTML blocks: the overall
 * calculation rules, the guidance for configuring joint entry-row operation with worked
 * purchase-request scenarios, and one section per comparison operator. afterCreateNewData checks a
 * custom show parameter, then calls one builder per block and puts each result into its own Html
 * control. The three builders share the same opening markup and two helpers: getBlackSpaceHtml
 * pads rule lines, and buildHrefStr opens the "查看示例" example links. Those links are added only
 * when isChineseForCurrentLang is true. Every displayed sentence comes from
 * ResManager.loadKDString, which takes the Chinese wording, a resource key and the
 * bos-wf-formplugin project.
 */
package kd.bos.workflow.design.plugin;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Html;
import kd.bos.workflow.engine.WfUtils;

/**
 * The nine protected constants "1" to "9" are image-type codes. Each code is passed to
 * buildHrefStr exactly once and becomes the imageType query value of one example link: 1 is used
 * in the general rules, 2 to 5 in the scenario block, and 6 to 9 in the operator block.
 */
public class ConditionRuleTipsPlugin extends AbstractWorkflowPlugin {
    //图片src1
    protected static final String IMAGE_SRC_RULE_TIPS_1 = "1";
    //图片src2
    protected static final String IMAGE_SRC_RULE_TIPS_2 = "2";
    //图片src3
    protected static final String IMAGE_SRC_RULE_TIPS_3 = "3";
    //图片src4
    protected static final String IMAGE_SRC_RULE_TIPS_4 = "4";
    //图片src5
    protected static final String IMAGE_SRC_RULE_TIPS_5 = "5";
    //图片src6
    protected static final String IMAGE_SRC_RULE_TIPS_6 = "6";
    //图片src7
    protected static final String IMAGE_SRC_RULE_TIPS_7 = "7";
    //图片src8
    protected static final String IMAGE_SRC_RULE_TIPS_8 = "8";
    //图片src9
    protected static final String IMAGE_SRC_RULE_TIPS_9 = "9";

    /**
     * Fills the three tip controls once the form's new data is created. When the form was not
     * opened with the expected marker parameter, nothing is filled and the controls keep whatever
     * content the form defines.
     */
    @Override
    public void afterCreateNewData(EventObject evt) {
        // The opener's FormShowParameter carries the marker as a custom parameter.
        FormShowParameter parameter = getView().getFormShowParameter();
        // The key and the expected value are the same literal, "wf_conditionruletips_content".
        Object temp = parameter.getCustomParam("wf_conditionruletips_content");
        // The marker is compared by its string form. A null, any other text, or a non-string value
        // whose toString differs (for example Boolean true gives "true") returns early and leaves
        // all three controls unset.
        if (temp == null || !temp.toString().equals("wf_conditionruletips_content")) {
            return;
        }
        // This shared prefix opens the body and a 14px paragraph. Each builder starts its
        // StringBuilder from it and appends the closing </p></body> itself, so any change to this
        // opening markup must stay balanced with those closing tags.
        String commonHtml = "<body> <p style=\"font-size:14px; \">";
        /*
                【整体计算规则】
                1、按照条件中的规则设置逐行计算
                2、每行规则的计算结果再根据逻辑进行关系运算
                3、所有规则的关系运算结果作为条件的整体结果输出

                【分录的比较规则】
                1、计算每条规则时，若“参数”为单据分录字段且存在多行分录，按分录顺序逐行计算
                2、若计算结果为true，作为该条规则的结果返回
                3、若计算结果为false，继续取下一行分录进行计算
         */
        Html generalRuleHtml = (Html) getView().getControl("generalrule_html");
        // The cast assumes the form's control with key generalrule_html is an Html control;
        // setConent is the control's setter as named, and it receives the full body markup.
        generalRuleHtml.setConent(buildGeneralRuleHtml(commonHtml));

        /*
                【条件规则配置思路】

                非联合运算规则
                1、分录中的字段各自独立运算，逐行判断是否符合条件
                2、分录中，配置的字段中任一行的值满足条件即满足条件

                联合运算规则
                1、选中要进行联合运算的分录中，必须是同一行分录中的字段同时满足条件，这一行分录中的字段不满足条件，才计算下一行分录
                2、未选中进行联合运算的分录字段按照非联合运算规则各自独立运算
                3、联合运算支持两种满足条件的方式：任一行分录满足条件 和 全部行分录满足条件
                4、当分录中的字段使用了函数，则该分录不支持设置联合运算

                【使用场景】
                背景：采购申请单，需要以单据头中的字段“业务类型“和分录-物料明细中的物料名称、金额、收货组织3个字段为条件
                期望：满足条件时，走流程左侧分支
          */
        Html sceneHtml = (Html) getView().getControl("scene_html");
        // The scenario block goes into the control with key scene_html. This block is the longest
        // and has five example links in zh_CN.
        sceneHtml.setConent(buildSceneConfigHtml(commonHtml));

        /*
                【比较符】等于、不等于、大于、小于、大于等于、小于等于、为空、不为空
                计算每条规则时，若“参数”为单据分录字段且存在多行分录，按分录顺序逐行计算。若计算结果为true，作为该条规则的结果返回，若计算结果为false，继续取下一行分录进行计算
         */
        Html configHtml = (Html) getView().getControl("operator_html");
        // The operator block goes into operator_html, which is the last control filled on this
        // path.
        configHtml.setConent(buildOperatorHtml(commonHtml));
    }

    /**
     * 构建整体计算规则
     * @param commonHtml
     * @return
     */
    private String buildGeneralRuleHtml(String commonHtml){
        // The builder starts with the shared <body><p> prefix, so the heading that follows appears
        // on the paragraph's first line without a leading break.
        StringBuilder content = new StringBuilder(commonHtml);
        //【整体计算规则】
        content.append(ResManager.loadKDString("【整体计算规则】", "ConditionRuleTipsPlugin_0", "bos-wf-formplugin", new Object[0]));
        // Each numbered point is preceded by <br/>, not followed by one, so the heading line and
        // the points stay on consecutive lines.
        content.append("<br/>").append(ResManager.loadKDString("1、按照条件中的规则设置逐行计算", "ConditionRuleTipsPlugin_1", "bos-wf-formplugin", new Object[0]));
        content.append("<br/>").append(ResManager.loadKDString("2、每行规则的计算结果再根据逻辑进行关系运算", "ConditionRuleTipsPlugin_2", "bos-wf-formplugin", new Object[0]));
        content.append("<br/>").append(ResManager.loadKDString("3、所有规则的关系运算结果作为条件的整体结果输出", "ConditionRuleTipsPlugin_3", "bos-wf-formplugin", new Object[0]));
        // Together with the next two <br/> appends, this gives three breaks in a row: one ends the
        // last point and two leave an empty line before the entry-comparison heading.
        content.append("<br/>");
        //【分录的比较规则】
        content.append("<br/>");
        // The entry-row heading is resource key ConditionRuleTipsPlugin_4, and its three points
        // use keys _41 to _43. Those keys are separate from the _1 to _3 keys above.
        content.append("<br/>").append(ResManager.loadKDString("【分录的比较规则】", "ConditionRuleTipsPlugin_4", "bos-wf-formplugin", new Object[0]));
        // This point says that a rule whose parameter is an entry field with several rows is
        // evaluated row by row in entry order.
        content.append("<br/>").append(ResManager.loadKDString("1、计算每条规则时，若“参数”为单据分录字段且存在多行分录，按分录顺序逐行计算", "ConditionRuleTipsPlugin_41", "bos-wf-formplugin", new Object[0]));
        content.append("<br/>").append(ResManager.loadKDString("2、若计算结果为true，作为该条规则的结果返回", "ConditionRuleTipsPlugin_42", "bos-wf-formplugin", new Object[0]));
        // Together with point 2, this describes a short-circuit rule: the first row that yields
        // true decides the rule, and a false row moves on to the next row.
        content.append("<br/>").append(ResManager.loadKDString("3、若计算结果为false，继续取下一行分录进行计算", "ConditionRuleTipsPlugin_43", "bos-wf-formplugin", new Object[0]));
        // This break ends the last point, so in zh_CN the example link begins on its own line.
        content.append("<br/>");
        //中文语言环境下，补充超链接
        if (isChineseForCurrentLang()) {
            // buildHrefStr appends only an opening <a ...> tag. The caller must append the link
            // text and "</a>" right after it, as the next line does, or the rest of the paragraph
            // would become part of the link.
            buildHrefStr(content, IMAGE_SRC_RULE_TIPS_1);
            // The link text "查看示例" uses the shared key ConditionRuleTipsPlugin_44, which every
            // example link in this class reuses.
            content.append(ResManager.loadKDString("查看示例", "ConditionRuleTipsPlugin_44", "bos-wf-formplugin", new Object[0])).append("</a>");
        }
        // Closing the paragraph and body here matches the prefix opened in commonHtml.
        content.append("</p>");
        content.append("</body>");
        // The result is a complete body fragment that is handed straight to setConent.
        return content.toString();
    }


    /**
     * 构建条件规则配置思路
     * @param commonHtml
     * @return
     */
    private String buildSceneConfigHtml(String commonHtml){
        // This builder also starts from the shared prefix. Unlike buildGeneralRuleHtml, it appends
        // <br/> after each line instead of before it.
        StringBuilder sceneContent = new StringBuilder(commonHtml);
        //【条件规则配置思路】
        sceneContent.append(ResManager.loadKDString("【条件规则配置思路】", "ConditionRuleTipsPlugin_56", "bos-wf-formplugin", new Object[0]));
        // Unlike the other sections, this link sits directly after the heading, with no &nbsp;
        // spacing before it.
        if (isChineseForCurrentLang()) {
            // Image type 2 links the configuration-approach heading to its example.
            buildHrefStr(sceneContent, IMAGE_SRC_RULE_TIPS_2);
            sceneContent.append(ResManager.loadKDString("查看示例", "ConditionRuleTipsPlugin_44", "bos-wf-formplugin", new Object[0])).append("</a>");
        }
        // The line break comes after the optional link, so the heading and the link share one line
        // in zh_CN.
        sceneContent.append("<br/>");
        //非联合运算规则
        sceneContent.append(ResManager.loadKDString("非联合运算规则", "ConditionRuleTipsPlugin_57", "bos-wf-formplugin", new Object[0])).append("<br/>");
        // The two non-joint points say that entry fields are evaluated independently row by row,
        // and that a match on any row satisfies the rule.
        sceneContent.append(ResManager.loadKDString("1、分录中的字段各自独立运算，逐行判断是否符合条件", "ConditionRuleTipsPlugin_58", "bos-wf-formplugin", new Object[0])).append("<br/>");
        sceneContent.append(ResManager.loadKDString("2、分录中，配置的字段中任一行的值满足条件即满足条件", "ConditionRuleTipsPlugin_59", "bos-wf-formplugin", new Object[0])).append("<br/>");
        sceneContent.append("<br/>");
        //联合运算规则
        sceneContent.append(ResManager.loadKDString("联合运算规则", "ConditionRuleTipsPlugin_60", "bos-wf-formplugin", new Object[0])).append("<br/>");
        // The four joint-operation points say that selected entry fields must match together on
        // the same row before the next row is tried. Unselected entry fields fall back to the
        // non-joint rules. Either any row or all rows can be required to match. An entry whose
        // field uses a function cannot use joint operation.
        sceneContent.append(ResManager.loadKDString("1、选中要进行联合运算的分录中，必须是同一行分录中的字段同时满足条件，这一行分录中的字段不满足条件，才计算下一行分录", "ConditionRuleTipsPlugin_61", "bos-wf-formplugin", new Object[0])).append("<br/>");
        sceneContent.append(ResManager.loadKDString("2、未选中进行联合运算的分录字段按照非联合运算规则各自独立运算", "ConditionRuleTipsPlugin_62", "bos-wf-formplugin", new Object[0])).append("<br/>");
        sceneContent.append(ResManager.loadKDString("3、联合运算支持两种满足条件的方式：任一行分录满足条件 和 全部行分录满足条件", "ConditionRuleTipsPlugin_63", "bos-wf-formplugin", new Object[0])).append("<br/>");
        // The extra empty line after point 4 separates the joint-operation rules from the
        // usage-scenario section.
        sceneContent.append(ResManager.loadKDString("4、当分录中的字段使用了函数，则该分录不支持设置联合运算", "ConditionRuleTipsPlugin_64", "bos-wf-formplugin", new Object[0])).append("<br/>");
        sceneContent.append("<br/>");

        //【使用场景】
        sceneContent.append(ResManager.loadKDString("【使用场景】", "ConditionRuleTipsPlugin_65", "bos-wf-formplugin", new Object[0])).append("<br/>");
        // The background line sets up the purchase-request example that all three scenarios below
        // reuse: one header field plus three material-detail entry fields.
        sceneContent.append(ResManager.loadKDString("背景：采购申请单，需要以单据头中的字段“业务类型“和分录-物料明细中的物料名称、金额、收货组织3个字段为条件", "ConditionRuleTipsPlugin_66", "bos-wf-formplugin", new Object[0])).append("<br/>");
        // Every scenario's expected outcome is the left branch of the process.
        sceneContent.append(ResManager.loadKDString("期望：满足条件时，走流程左侧分支", "ConditionRuleTipsPlugin_67", "bos-wf-formplugin", new Object[0])).append("<br/>");
        sceneContent.append("<br/>");

        //【场景1】物料名称、金额、收货组织 在不同行能满足
        sceneContent.append(ResManager.loadKDString("【场景1】物料名称、金额、收货组织 在不同行能满足", "ConditionRuleTipsPlugin_89", "bos-wf-formplugin", new Object[0])).append("&nbsp;&nbsp;");
        //中文语言环境下，补充超链接
        if (isChineseForCurrentLang()) {
            // Image type 3 links scenario 1, in which the three entry conditions may be satisfied
            // on different rows. Two &nbsp; separate the link from the heading.
            buildHrefStr(sceneContent, IMAGE_SRC_RULE_TIPS_3);
            sceneContent.append(ResManager.loadKDString("查看示例", "ConditionRuleTipsPlugin_44", "bos-wf-formplugin", new Object[0])).append("</a>");
        }
        // The break after the optional link keeps the expected-effect line below the heading in
        // every language.
        sceneContent.append("<br/>");
        //【期望效果】当 单据业务类型=办公类采购，且物料里面有中性笔，存在一行的金额超过30，并且收货组织里有B时，就走左侧分支
        sceneContent.append(ResManager.loadKDString("【期望效果】当 单据业务类型=办公类采购，且物料里面有中性笔，存在一行的金额超过30，并且收货组织里有B时，就走左侧分支", "ConditionRuleTipsPlugin_68", "bos-wf-formplugin", new Object[0])).append("<br/>");

        //【流程配置】（条件设置中包含4条规则）
        sceneContent.append(ResManager.loadKDString("【流程配置】（条件设置中包含4条规则）", "ConditionRuleTipsPlugin_69", "bos-wf-formplugin", new Object[0])).append("<br/>");
        //（规则1）业务类型 等于 办公类采购
        sceneContent.append(ResManager.loadKDString("（规则1）业务类型 等于 办公类采购", "ConditionRuleTipsPlugin_70", "bos-wf-formplugin", new Object[0]));
        // The &nbsp; counts (6, 13, 27) differ per line to pad each rule so the trailing "且" lands
        // at roughly the same column. They are tuned to the Chinese wording, so change them
        // together with the rule text.
        sceneContent.append(getBlackSpaceHtml(6)).append(ResManager.loadKDString("且", "ConditionRuleTipsPlugin_91", "bos-wf-formplugin", new Object[0])).append("<br/>");
        //（规则2）物料名称 等于 中性笔
        sceneContent.append(ResManager.loadKDString("（规则2）物料名称 等于 中性笔", "ConditionRuleTipsPlugin_71", "bos-wf-formplugin", new Object[0]));
        // Rule 2 gets 13 &nbsp; before "且". getBlackSpaceHtml(13) returns 13 × 6 = 78 characters
        // of markup.
        sceneContent.append(getBlackSpaceHtml(13)).append(ResManager.loadKDString("且", "ConditionRuleTipsPlugin_91", "bos-wf-formplugin", new Object[0])).append("<br/>");
        //（规则3）金额 大于 30
        sceneContent.append(ResManager.loadKDString("（规则3）金额 大于 30", "ConditionRuleTipsPlugin_72", "bos-wf-formplugin", new Object[0]));
        // Rule 3 gets the widest padding, 27 &nbsp;. Rule 4 is appended next without "且" because
        // it is the last of the four rules joined by AND.
        sceneContent.append(getBlackSpaceHtml(27)).append(ResManager.loadKDString("且", "ConditionRuleTipsPlugin_91", "bos-wf-formplugin", new Object[0])).append("<br/>");
        //（规则4）收货组织 等于 B
        sceneContent.append(ResManager.loadKDString("（规则4）收货组织 等于 B", "ConditionRuleTipsPlugin_73", "bos-wf-formplugin", new Object[0])).append("<br/>");

        // This empty line separates scenario 1 from scenario 2.
        sceneContent.append("<br/>");

        //【场景2】物料名称、金额、收货组织 在同一行能满足且任一行满足即可
        sceneContent.append(ResManager.loadKDString("【场景2】物料名称、金额、收货组织 在同一行能满足且任一行满足即可", "ConditionRuleTipsPlugin_74", "bos-wf-formplugin", new Object[0])).append("&nbsp;&nbsp;");
        //中文语言环境下，补充超链接
        if (isChineseForCurrentLang()) {
            // Image type 4 links scenario 2, in which all three entry conditions must hold on one
            // row and any single row may satisfy them.
            buildHrefStr(sceneContent, IMAGE_SRC_RULE_TIPS_4);
            sceneContent.append(ResManager.loadKDString("查看示例", "ConditionRuleTipsPlugin_44", "bos-wf-formplugin", new Object[0])).append("</a>");
        }
        // As in scenario 1, the heading and its optional link share a line, and the expected
        // effect starts on the next line.
        sceneContent.append("<br/>");
        //【期望效果】当 单据业务类型=办公类采购，且物料明细里有一行分录的 物料=中性笔，金额＞30，收货组织=B 时，就走左侧分支
        sceneContent.append(ResManager.loadKDString("【期望效果】当 单据业务类型=办公类采购，且物料明细里有一行分录的 物料=中性笔，金额＞30，收货组织=B 时，就走左侧分支", "ConditionRuleTipsPlugin_75", "bos-wf-formplugin", new Object[0])).append("<br/>");
        //【流程配置】（条件设置中包含4条规则）
        sceneContent.append(ResManager.loadKDString("【流程配置】（条件设置中包含4条规则）", "ConditionRuleTipsPlugin_76", "bos-wf-formplugin", new Object[0])).append("<br/>");
        //开启“分录字段进行联合运算”，设置 联合运算规则=“任一行分录数据满足条件”，联合运算作用分录=“物料明细”
        sceneContent.append(ResManager.loadKDString("开启“分录字段进行联合运算”，设置 联合运算规则=“任一行分录数据满足条件”，联合运算作用分录=“物料明细”", "ConditionRuleTipsPlugin_77", "bos-wf-formplugin", new Object[0])).append("<br/>");

        //（规则1）业务类型 等于 办公类采购
        sceneContent.append(ResManager.loadKDString("（规则1）业务类型 等于 办公类采购", "ConditionRuleTipsPlugin_78", "bos-wf-formplugin", new Object[0]));
        // Scenario 2 uses its own padding counts, 16, 8 and 22, and scenario 3 uses 20, 12 and 26.
        // The same rule 1 text therefore gets 6, 16 or 20 &nbsp; depending on the scenario. For
        // example, getBlackSpaceHtml(16) yields 16 × 6 = 96 characters.
        sceneContent.append(getBlackSpaceHtml(16)).append(ResManager.loadKDString("且", "ConditionRuleTipsPlugin_91", "bos-wf-formplugin", new Object[0])).append("<br/>");

        //（规则2）物料明细.物料名称 等于 中性笔
        sceneContent.append(ResManager.loadKDString("（规则2）物料明细.物料名称 等于 中性笔", "ConditionRuleTipsPlugin_79", "bos-wf-formplugin", new Object[0]));
        // Rule 2 here names the field with its entry prefix "物料明细.", which marks it as a
        // material-detail entry field under joint operation.
        sceneContent.append(getBlackSpaceHtml(8)).append(ResManager.loadKDString("且", "ConditionRuleTipsPlugin_91", "bos-wf-formplugin", new Object[0])).append("<br/>");

        //（规则3）物料明细.金额 大于 30
        sceneContent.append(ResManager.loadKDString("（规则3）物料明细.金额 大于 30", "ConditionRuleTipsPlugin_80", "bos-wf-formplugin", new Object[0]));
        // Rule 3 gets 22 &nbsp; before "且". Rule 4 below ends the list and so has no connector.
        sceneContent.append(getBlackSpaceHtml(22)).append(ResManager.loadKDString("且", "ConditionRuleTipsPlugin_91", "bos-wf-formplugin", new Object[0])).append("<br/>");

        //（规则4）物料明细.收货组织 等于 B
        sceneContent.append(ResManager.loadKDString("（规则4）物料明细.收货组织 等于 B", "ConditionRuleTipsPlugin_81", "bos-wf-formplugin", new Object[0])).append("<br/>");

        // This empty line separates scenario 2 from scenario 3.
        sceneContent.append("<br/>");

        //【场景3】希望同一行数据的物料名称、金额、收货组织同时满足，应该开启联合运算
        sceneContent.append(ResManager.loadKDString("【场景3】希望同一行数据的物料名称、金额、收货组织同时满足，应该开启联合运算", "ConditionRuleTipsPlugin_82", "bos-wf-formplugin", new Object[0])).append("&nbsp;&nbsp;");

        //中文语言环境下，补充超链接
        if (isChineseForCurrentLang()) {
            // Image type 5 links scenario 3, in which the joint-operation rule is set to all entry
            // rows.
            buildHrefStr(sceneContent, IMAGE_SRC_RULE_TIPS_5);
            sceneContent.append(ResManager.loadKDString("查看示例", "ConditionRuleTipsPlugin_44", "bos-wf-formplugin", new Object[0])).append("</a>");
        }
        // The expected effect of scenario 3 requires every material-detail row to satisfy all
        // three conditions, in contrast to scenario 2's "any row".
        sceneContent.append("<br/>");
        //【期望效果】当 单据业务类型=办公类采购，且物料明细里每一行分录都满足 物料=中性笔，金额＞30，收货组织=B 时，就走左侧分支
        sceneContent.append(ResManager.loadKDString("【期望效果】当 单据业务类型=办公类采购，且物料明细里每一行分录都满足 物料=中性笔，金额＞30，收货组织=B 时，就走左侧分支", "ConditionRuleTipsPlugin_83", "bos-wf-formplugin", new Object[0])).append("<br/>");

        //【流程配置】（条件设置中包含4条规则）
        sceneContent.append(ResManager.loadKDString("【流程配置】（条件设置中包含4条规则）", "ConditionRuleTipsPlugin_84", "bos-wf-formplugin", new Object[0])).append("<br/>");
        //开启“分录字段进行联合运算”，设置 联合运算规则=“全部行分录数据满足条件”，联合运算作用分录=“物料明细”
        sceneContent.append(ResManager.loadKDString("开启“分录字段进行联合运算”，设置 联合运算规则=“全部行分录数据满足条件”，联合运算作用分录=“物料明细”", "ConditionRuleTipsPlugin_90", "bos-wf-formplugin", new Object[0])).append("<br/>");
        //（规则1）业务类型 等于 办公类采购
        sceneContent.append(ResManager.loadKDString("（规则1）业务类型 等于 办公类采购", "ConditionRuleTipsPlugin_85", "bos-wf-formplugin", new Object[0]));
        // Scenario 3 pads rule 1 with 20 &nbsp;, which is 120 characters of markup.
        sceneContent.append(getBlackSpaceHtml(20)).append(ResManager.loadKDString("且", "ConditionRuleTipsPlugin_91", "bos-wf-formplugin", new Object[0])).append("<br/>");

        //（规则2）物料明细.物料名称 等于 中性笔
        sceneContent.append(ResManager.loadKDString("（规则2）物料明细.物料名称 等于 中性笔", "ConditionRuleTipsPlugin_86", "bos-wf-formplugin", new Object[0]));
        // Rule 2 in scenario 3 is padded with 12 &nbsp;.
        sceneContent.append(getBlackSpaceHtml(12)).append(ResManager.loadKDString("且", "ConditionRuleTipsPlugin_91", "bos-wf-formplugin", new Object[0])).append("<br/>");

        //（规则3）物料明细.金额 大于 30
        sceneContent.append(ResManager.loadKDString("（规则3）物料明细.金额 大于 30", "ConditionRuleTipsPlugin_87", "bos-wf-formplugin", new Object[0]));
        // Rule 3 in scenario 3 gets 26 &nbsp; before the final "且".
        sceneContent.append(getBlackSpaceHtml(26)).append(ResManager.loadKDString("且", "ConditionRuleTipsPlugin_91", "bos-wf-formplugin", new Object[0])).append("<br/>");

        //（规则4）物料明细.收货组织 等于 B
        sceneContent.append(ResManager.loadKDString("（规则4）物料明细.收货组织 等于 B", "ConditionRuleTipsPlugin_88", "bos-wf-formplugin", new Object[0])).append("<br/>");
        // A trailing empty line follows the last rule before the paragraph is closed.
        sceneContent.append("<br/>");

        sceneContent.append("</p>");
        sceneContent.append("</body>");
        // This string becomes the content of scene_html.
        return sceneContent.toString();
    }

    /**
     * 构建操作符计算规则
     * @param commonHtml
     * @return
     */
    private String buildOperatorHtml(String commonHtml){
        // The operator block lists one section per comparison operator. Each section is a heading,
        // a rule text and, for four operators, an "【适用场景】" list with an example link in zh_CN.
        StringBuilder content = new StringBuilder(commonHtml);
        //【比较符】等于、不等于、大于、小于、大于等于、小于等于、为空、不为空
        content.append(ResManager.loadKDString("【比较符】等于、不等于、大于、小于、大于等于、小于等于、为空、不为空", "ConditionRuleTipsPlugin_6", "bos-wf-formplugin", new Object[0])).append("<br/>");
        //【规则】计算每条规则时，若“参数”为单据分录字段且存在多行分录，按分录顺序逐行计算
        content.append(ResManager.loadKDString("【规则】计算每条规则时，若“参数”为单据分录字段且存在多行分录，按分录顺序逐行计算", "ConditionRuleTipsPlugin_7", "bos-wf-formplugin", new Object[0]));
        // 若计算结果为true，作为该条规则的结果返回，若计算结果为false，继续取下一行分录进行计算
        content.append("");
        // This sentence follows the 【规则】 text directly, with no separator in between, so the two
        // are displayed as one run of text.
        content.append(ResManager.loadKDString("若计算结果为true，作为该条规则的结果返回；若计算结果为false，继续取下一行分录进行计算", "ConditionRuleTipsPlugin_45", "bos-wf-formplugin", new Object[0])).append("</br>");
        // The empty line ends the first section, which covers the eight basic comparison
        // operators.
        content.append("<br/>");
        //【比较符】包含
        content.append(ResManager.loadKDString("【比较符】包含", "ConditionRuleTipsPlugin_8", "bos-wf-formplugin", new Object[0])).append("<br/>");
        //【规则】集合A={a,b,c,d,e}，集合A“包含”{d,e}=集合A包含d&&集合A包含e。 计算每条规则时，若“参数”为单据分录字段且存在多行分录，按分录顺序逐行计算。 若有一行分录包含设置的值，则计算结果为true，作为该条规则的结果返回。若计算结果为false，继续取下一行分录进行计算。
        content.append(ResManager.loadKDString("【规则】集合A={a,b,c,d,e}，集合A“包含”{d,e}=集合A包含d&&集合A包含e。 计算每条规则时，若“参数”为单据分录字段且存在多行分录，按分录顺序逐行计算。 若有一行分录包含设置的值，则计算结果为true，作为该条规则的结果返回。若计算结果为false，继续取下一行分录进行计算。", "ConditionRuleTipsPlugin_9", "bos-wf-formplugin", new Object[0])).append("<br/>");
        //【适用场景】：
        content.append(ResManager.loadKDString("【适用场景】", "ConditionRuleTipsPlugin_46", "bos-wf-formplugin", new Object[0])).append("&nbsp;&nbsp;");
        //中文语言环境下，补充超链接
        if (isChineseForCurrentLang()) {
            // Image type 6 links the examples for "包含" (contains).
            buildHrefStr(content, IMAGE_SRC_RULE_TIPS_6);
            // In zh_CN the line break comes after the link. Otherwise only the two &nbsp; after
            // the heading separate it from the first scenario item.
            content.append(ResManager.loadKDString("查看示例", "ConditionRuleTipsPlugin_44", "bos-wf-formplugin", new Object[0])).append("</a>").append("<br/>");
        }
        // 1、当单据上的申请人是 二级部门经理 或者 财务总监角色时，流程走左侧分支
        content.append(ResManager.loadKDString("1、当单据上的申请人是 二级部门经理 或者 财务总监角色时，流程走左侧分支", "ConditionRuleTipsPlugin_47", "bos-wf-formplugin", new Object[0])).append("<br/>");
        // 2、当单据上的申请人既是 三级部门负责人又是二级部门经理角色时，流程走左侧分支
        content.append(ResManager.loadKDString("2、当单据上的申请人既是 三级部门负责人又是二级部门经理角色时，流程走左侧分支", "ConditionRuleTipsPlugin_48", "bos-wf-formplugin", new Object[0])).append("<br/>");
        // 【注意】场景-当单据上的申请人的每个角色都在 三级部门负责人、二级部门经理角色、一级部门总监 这个范围内时，流程走左侧分支 应使用“属于集合”比较符
        content.append(ResManager.loadKDString("【注意】场景-当单据上的申请人的每个角色都在 三级部门负责人、二级部门经理角色、一级部门总监这个范围内时，流程走左侧分支 应使用“属于集合”比较符", "ConditionRuleTipsPlugin_49", "bos-wf-formplugin", new Object[0])).append("<br/>");
        // The "包含" section ends with an empty line; each operator section below ends the same way.
        content.append("<br/>");
        //【比较符】不包含
        content.append(ResManager.loadKDString("【比较符】不包含", "ConditionRuleTipsPlugin_10", "bos-wf-formplugin", new Object[0])).append("<br/>");
        //【规则】集合A={a,b,c,d,e}，集合A“不包含”{d,e}=集合A不包含d || 集合A不包含e。计算每条规则时，若“参数”为单据分录字段且存在多行分录，按分录顺序逐行计算。若有一条分录不包含任一值，则计算结果为true，作为该条规则的结果返回
        content.append(ResManager.loadKDString("【规则】集合A={a,b,c,d,e}，集合A“不包含”{d,e}=集合A不包含d || 集合A不包含e。计算每条规则时，若“参数”为单据分录字段且存在多行分录，按分录顺序逐行计算。若有一条分录不包含任一值，则计算结果为true，作为该条规则的结果返回", "ConditionRuleTipsPlugin_11", "bos-wf-formplugin", new Object[0])).append("<br/>");
        //【适用场景】：
        content.append(ResManager.loadKDString("【适用场景】", "ConditionRuleTipsPlugin_46", "bos-wf-formplugin", new Object[0])).append("&nbsp;&nbsp;");
        //中文语言环境下，补充超链接
        if (isChineseForCurrentLang()) {
            // Image type 7 links the examples for "不包含". When the language is not zh_CN, point 1
            // follows the heading's two &nbsp; on the same line.
            buildHrefStr(content, IMAGE_SRC_RULE_TIPS_7);
            content.append(ResManager.loadKDString("查看示例", "ConditionRuleTipsPlugin_44", "bos-wf-formplugin", new Object[0])).append("</a>").append("<br/>");
        }
        // 1、当单据上的申请人不是 二级部门经理 或者 财务总监角色 时，流程走左侧分支。
        content.append(ResManager.loadKDString("1、当单据上的申请人不是 二级部门经理 或者 财务总监角色 时，流程走左侧分支。", "ConditionRuleTipsPlugin_50", "bos-wf-formplugin", new Object[0])).append("<br/>");
        // 【注意】场景-当单据上的申请人既不是 三级部门负责人又不是二级部门经理角色时，流程走左侧分支。应配置为“!(参数 包含 值)”
        content.append(ResManager.loadKDString("【注意】场景-当单据上的申请人既不是 三级部门负责人又不是二级部门经理角色时，流程走左侧分支。应配置为“!(参数 包含 值)”", "ConditionRuleTipsPlugin_51", "bos-wf-formplugin", new Object[0])).append("<br/>");
        // The section break comes before the "属于集合" operator, whose rule is split over two
        // resource keys, _13 and _14.
        content.append("<br/>");
        //【比较符】属于集合
        content.append(ResManager.loadKDString("【比较符】属于集合", "ConditionRuleTipsPlugin_12", "bos-wf-formplugin", new Object[0])).append("<br/>");
        // 【规则】集合A={a,b,c,d,e}，{d,e}“属于集合”A=d属于集合A && e属于集合A。 计算每条规则时，若“参数”为单据分录字段且存在多行分录，按分录顺序逐行计算。 若有一条分录属于设置的集合，则计算结果为true，作为该条规则的结果返回
        content.append(ResManager.loadKDString("【规则】集合A={a,b,c,d,e}，{d,e}“属于集合”A=d属于集合A && e属于集合A。 计算每条规则时，若“参数”为单据分录字段且存在多行分录，按分录顺序逐行计算。 若有一条分录属于设置的集合，则计算结果为true，作为该条规则的结果返回", "ConditionRuleTipsPlugin_13", "bos-wf-formplugin", new Object[0]));
        // 若计算结果为false，继续取下一行分录进行计算
        content.append(ResManager.loadKDString("若计算结果为false，继续取下一行分录进行计算", "ConditionRuleTipsPlugin_14", "bos-wf-formplugin", new Object[0])).append("<br/>");
        //【适用场景】：
        content.append(ResManager.loadKDString("【适用场景】", "ConditionRuleTipsPlugin_46", "bos-wf-formplugin", new Object[0])).append("&nbsp;&nbsp;");
        //中文语言环境下，补充超链接
        if (isChineseForCurrentLang()) {
            // Image type 8 links the examples for "属于集合".
            buildHrefStr(content, IMAGE_SRC_RULE_TIPS_8);
            // The trailing <br/> exists only in the zh_CN branch, so the line break after the
            // heading depends on the language.
            content.append(ResManager.loadKDString("查看示例", "ConditionRuleTipsPlugin_44", "bos-wf-formplugin", new Object[0])).append("</a>").append("<br/>");
        }
        // 1、当单据上的申请人的每个角色都在 三级部门负责人、二级部门经理角色、一级部门总监 这个范围内 时，流程走左侧分支
        content.append(ResManager.loadKDString("1、当单据上的申请人的每个角色都在 三级部门负责人、二级部门经理角色、一级部门总监这个范围内 时，流程走左侧分支", "ConditionRuleTipsPlugin_52", "bos-wf-formplugin", new Object[0])).append("<br/>");
        // 【注意】场景-当单据上的申请人既是 三级部门负责人又是二级部门经理角色时，流程走左侧分支 应使用“包含”比较符
        content.append(ResManager.loadKDString("【注意】场景-当单据上的申请人既是 三级部门负责人又是二级部门经理角色时，流程走左侧分支 应使用“包含”比较符", "ConditionRuleTipsPlugin_53", "bos-wf-formplugin", new Object[0])).append("<br/>");
        // This break ends the "属于集合" section; the "不属于集合" section that follows also splits its
        // rule over two keys, _16 and _17.
        content.append("<br/>");
        //【比较符】不属于集合
        content.append(ResManager.loadKDString("【比较符】不属于集合", "ConditionRuleTipsPlugin_15", "bos-wf-formplugin", new Object[0])).append("<br/>");
        //【规则】集合A={a,b,c,d,e}，{d,e}“任一不属于集合”A=d不属于集合A || e属不于集合A。 计算每条规则时，若“参数”为单据分录字段且存在多行分录，按分录顺序逐行计算
        content.append(ResManager.loadKDString("【规则】集合A={a,b,c,d,e}，{d,e}“任一不属于集合”A=d不属于集合A || e属不于集合A。 计算每条规则时，若“参数”为单据分录字段且存在多行分录，按分录顺序逐行计算", "ConditionRuleTipsPlugin_16", "bos-wf-formplugin", new Object[0]));
        //若有一条分录中的任一值不属于集合，则计算结果为true，作为该条规则的结果返回。 若计算结果为false，继续取下一行分录进行计算
        content.append(ResManager.loadKDString("若有一条分录中的任一值不属于集合，则计算结果为true，作为该条规则的结果返回。 若计算结果为false，继续取下一行分录进行计算", "ConditionRuleTipsPlugin_17", "bos-wf-formplugin", new Object[0])).append("<br/>");
        //【适用场景】
        content.append(ResManager.loadKDString("【适用场景】", "ConditionRuleTipsPlugin_46", "bos-wf-formplugin", new Object[0])).append("&nbsp;&nbsp;");
        //中文语言环境下，补充超链接
        if (isChineseForCurrentLang()) {
            // Image type 9 is the last example link in the class and belongs to "不属于集合".
            buildHrefStr(content, IMAGE_SRC_RULE_TIPS_9);
            content.append(ResManager.loadKDString("查看示例", "ConditionRuleTipsPlugin_44", "bos-wf-formplugin", new Object[0])).append("</a>").append("<br/>");
        }
        // 1、当单据上的申请人存在一个不在三级部门负责人、二级部门经理、一级部门总监这几个角色范围中的角色时，流程走左侧分支
        content.append(ResManager.loadKDString("1、当单据上的申请人存在一个不在三级部门负责人、二级部门经理、一级部门总监这几个角色范围中的角色时，流程走左侧分支", "ConditionRuleTipsPlugin_54", "bos-wf-formplugin", new Object[0])).append("<br/>");
        // 【注意】场景-当单据上的申请人的每个工作流角色都不在三级部门负责人、二级部门经理、一级部门总监这几个角色范围中时，流程走左侧分支 应配置为“!(参数 属于集合 值)”
        content.append(ResManager.loadKDString("【注意】场景-当单据上的申请人的每个工作流角色都不在三级部门负责人、二级部门经理、一级部门总监这几个角色范围中时，流程走左侧分支 应配置为“!(参数 属于集合 值)”", "ConditionRuleTipsPlugin_55", "bos-wf-formplugin", new Object[0])).append("<br/>");
        // The sections from here on, for workflow roles, organization categories, "包含全部", "包含任一"
        // and "任一属于", have no scenario list and no example link in any language.
        content.append("<br/>");
        //【比较符】属于工作流角色
        content.append(ResManager.loadKDString("【比较符】属于工作流角色", "ConditionRuleTipsPlugin_18", "bos-wf-formplugin", new Object[0])).append("<br/>");
        //【规则】所选人员存在于比较符后的工作流角色中时，该条件为true
        content.append(ResManager.loadKDString("【规则】所选人员存在于比较符后的工作流角色中时，该条件为true", "ConditionRuleTipsPlugin_19", "bos-wf-formplugin", new Object[0])).append("<br/>");
        // The rule for "不属于工作流角色" holds as soon as one selected person is outside the roles.
        content.append("<br/>");
        //【比较符】不属于工作流角色
        content.append(ResManager.loadKDString("【比较符】不属于工作流角色", "ConditionRuleTipsPlugin_39", "bos-wf-formplugin", new Object[0])).append("<br/>");
        //【规则】只要所选人员有一个不在比较符后的工作流角色中时，该条件就为true
        content.append(ResManager.loadKDString("【规则】只要所选人员有一个不在比较符后的工作流角色中时，该条件就为true", "ConditionRuleTipsPlugin_40", "bos-wf-formplugin", new Object[0])).append("<br/>");
        // The organization-category operators follow the same pattern as the role operators: the
        // positive form checks membership, and the negative form holds when any selected
        // organization is outside.
        content.append("<br/>");
        //【比较符】属于组织分类
        content.append(ResManager.loadKDString("【比较符】属于组织分类", "ConditionRuleTipsPlugin_20", "bos-wf-formplugin", new Object[0])).append("<br/>");
        //【规则】所选组织存在于比较符后的组织分类中时，该条件为true
        content.append(ResManager.loadKDString("【规则】所选组织存在于比较符后的组织分类中时，该条件为true", "ConditionRuleTipsPlugin_21", "bos-wf-formplugin", new Object[0])).append("<br/>");
        // This break ends the "属于组织分类" section.
        content.append("<br/>");
        //【比较符】不属于组织分类
        content.append(ResManager.loadKDString("【比较符】不属于组织分类", "ConditionRuleTipsPlugin_22", "bos-wf-formplugin", new Object[0])).append("<br/>");
        //【规则】只要所选组织有一个不在比较符后的组织分类中时，该条件就为true
        content.append(ResManager.loadKDString("【规则】只要所选组织有一个不在比较符后的组织分类中时，该条件就为true", "ConditionRuleTipsPlugin_23", "bos-wf-formplugin", new Object[0])).append("<br/>");
        // The last three operators each show their rule on two appended strings, the main rule and
        // its row-continuation sentence, which end with a single <br/>.
        content.append("<br/>");
        //【比较符】包含全部
        content.append(ResManager.loadKDString("【比较符】包含全部", "ConditionRuleTipsPlugin_24", "bos-wf-formplugin", new Object[0])).append("<br/>");
        //【规则】集合A={a,b,c,d,e}，集合A“包含全部”{d,e}=集合A包含d&&集合A包含e。计算每条规则时，若“参数”为单据分录字段且存在多行分录，按分录顺序逐行计算。若有一行分录包含设置的全部值，则计算结果为true，作为该条规则的结果返回
        content.append(ResManager.loadKDString("【规则】集合A={a,b,c,d,e}，集合A“包含全部”{d,e}=集合A包含d&&集合A包含e。计算每条规则时，若“参数”为单据分录字段且存在多行分录，按分录顺序逐行计算。若有一行分录包含设置的全部值，则计算结果为true，作为该条规则的结果返回", "ConditionRuleTipsPlugin_25", "bos-wf-formplugin", new Object[0]));
        //若计算结果为false，继续取下一行分录进行计算
        content.append(ResManager.loadKDString("若计算结果为false，继续取下一行分录进行计算", "ConditionRuleTipsPlugin_26", "bos-wf-formplugin", new Object[0])).append("<br/>");
        // The "包含全部" section ends here; its rule requires one row to contain all of the configured
        // values.
        content.append("<br/>");
        //【比较符】包含任一
        content.append(ResManager.loadKDString("【比较符】包含任一", "ConditionRuleTipsPlugin_27", "bos-wf-formplugin", new Object[0])).append("<br/>");
        //【规则】集合A={a,b,c,d,e}，集合A“包含”{d,e}=集合A包含d || 集合A包含e。计算每条规则时，若“参数”为单据分录字段且存在多行分录，按分录顺序逐行计算。若有一行分录包含设置的任一值，则计算结果为true，作为该条规则的结果返回
        content.append(ResManager.loadKDString("【规则】集合A={a,b,c,d,e}，集合A“包含”{d,e}=集合A包含d || 集合A包含e。计算每条规则时，若“参数”为单据分录字段且存在多行分录，按分录顺序逐行计算。若有一行分录包含设置的任一值，则计算结果为true，作为该条规则的结果返回", "ConditionRuleTipsPlugin_28", "bos-wf-formplugin", new Object[0]));
        //若计算结果为false，继续取下一行分录进行计算
        content.append(ResManager.loadKDString("若计算结果为false，继续取下一行分录进行计算", "ConditionRuleTipsPlugin_29", "bos-wf-formplugin", new Object[0])).append("<br/>");
        // The "包含任一" section ends here; its rule is satisfied by a row that contains any one of
        // the values.
        content.append("<br/>");
        //【比较符】任一属于
        content.append(ResManager.loadKDString("【比较符】任一属于", "ConditionRuleTipsPlugin_30", "bos-wf-formplugin", new Object[0])).append("<br/>");
        //【规则】集合A={a,b,c,d,e}，{d,e}“任一属于”A=d属于集合A || e属于集合A。计算每条规则时，若“参数”为单据分录字段且存在多行分录，按分录顺序逐行计算。若有一条分录中的任一值属于设置的值，则计算结果为true，作为该条规则的结果返回
        content.append(ResManager.loadKDString("【规则】集合A={a,b,c,d,e}，{d,e}“任一属于”A=d属于集合A || e属于集合A。计算每条规则时，若“参数”为单据分录字段且存在多行分录，按分录顺序逐行计算。若有一条分录中的任一值属于设置的值，则计算结果为true，作为该条规则的结果返回", "ConditionRuleTipsPlugin_31", "bos-wf-formplugin", new Object[0]));
        //若计算结果为false，继续取下一行分录进行计算
        content.append(ResManager.loadKDString("若计算结果为false，继续取下一行分录进行计算", "ConditionRuleTipsPlugin_32", "bos-wf-formplugin", new Object[0])).append("<br/>");
        // The empty line after "任一属于" is the last content line before the paragraph is closed.
        content.append("<br/>");

        // The closing tags match the commonHtml prefix, the same as in the other two builders.
        content.append("</p>");
        content.append("</body>");

        // The finished operator block is returned to afterCreateNewData for operator_html.
        return content.toString();
    }

    /**
     * 设置空白字符
     * @param blackSpaceNum
     * @return
     */
    private String getBlackSpaceHtml(int blackSpaceNum){
        // Builds blackSpaceNum copies of "&nbsp;". For example, 3 gives "&nbsp;&nbsp;&nbsp;", and
        // 0 or a negative count gives "".
        StringBuilder stringBuilder = new StringBuilder();
        // The loop runs blackSpaceNum times, so the result length is always 6 × blackSpaceNum for
        // a positive count.
        for (int i = 0; i < blackSpaceNum; i++) {
            stringBuilder.append("&nbsp;");
        }
        // A new String is returned on each call; the callers append it right before the "且"
        // connector.
        return stringBuilder.toString();
    }

    /**
     * Opens an anchor whose href is a relative query string, for example
     * "?formId=wf_ruletips_showcase&imageType=3&accountId=" followed by the current account id,
     * and whose target is _blank. The tag is left open on purpose, so the caller supplies the text
     * and "</a>".
     */
    private void buildHrefStr (StringBuilder content, String imageType) {
        content.append("<a href='");
        // The form id is fixed. Only imageType changes between the nine links, and it selects
        // which example the showcase form displays.
        content.append("?formId=wf_ruletips_showcase").append("&imageType=").append(imageType);
        content.append("&accountId=");
        // The account id comes from getAccountId, which falls back to getOrCreate when there is no
        // current request context.
        content.append(getAccountId()).append("'target='_blank'>");
    }


    /**
     * 获取服务端根路径
     * @return
     */
    private String getRootPath(){
        String rootPatch = "";
        // The full client context path is read from the current RequestContext.
        String fullContextPath = RequestContext.get().getClientFullContextPath();
        // Both checks must pass before any substring is taken, so a path without '/' keeps the
        // empty default.
        if (WfUtils.isNotEmpty(fullContextPath) && fullContextPath.contains("/")) {
            // Dropping the last character removes the trailing '/', so that lastIndexOf finds the
            // slash before the final segment and not the trailing one.
            String temp = fullContextPath.substring(0, fullContextPath.length() - 1);
            // The substring runs from that slash up to temp's length, which includes the leading
            // '/' and excludes the trailing one.
            rootPatch = fullContextPath.substring(temp.lastIndexOf('/'), temp.length());
        }
        // The result is either "" or a segment that starts with '/'.
        return rootPatch;
    }

    /**
     * 获取当前租户id
     * @return
     */
    private String getAccountId(){
        // The current request's context is used when one exists.
        if (RequestContext.get() != null) {
            return RequestContext.get().getAccountId();
        }
        // When there is no current context, getOrCreate supplies one, so this method does not
        // dereference a null context.
        return RequestContext.getOrCreate().getAccountId();
    }

    /**
     * 判断当前语言环境是否为中文
     * @return
     */
    private boolean isChineseForCurrentLang(){
        // The match is exact against "zh_CN", so locales such as "zh_TW" or "en_US" return false
        // and every "查看示例" link is left out of all three blocks.
        return "zh_CN".equals(RequestContext.get().getLang().toString());
    }
}
