// Stand-in for the host platform: the title of a batch summary (action, total, succeeded, failed).
package kd.bos.bec.engine.utils;

import kd.bos.dataentity.resource.ResManager;

public class BatchStandardTipsTitleBuilder {
    private String handleName;
    private int total;
    private int successCount;
    private int failCount;

    public BatchStandardTipsTitleBuilder setHandleName(String handleName) {
        this.handleName = handleName;
        return this;
    }

    public BatchStandardTipsTitleBuilder setTotal(int total) {
        this.total = total;
        return this;
    }

    public BatchStandardTipsTitleBuilder setSuccessCount(int successCount) {
        this.successCount = successCount;
        return this;
    }

    public BatchStandardTipsTitleBuilder setFailCount(int failCount) {
        this.failCount = failCount;
        return this;
    }

    public String build() {
        return String.format(ResManager.loadKDString("%1$s：共%2$s条，成功%3$s条，失败%4$s条。", "StandardTips_3", "bos-bec-engine"), handleName, total, successCount, failCount);
    }
}
