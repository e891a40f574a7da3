// Stand-in for the workflow engine: a usage indicator (its type and name).
package kd.bos.workflow.devopos.info;

public class IndicatorInfo {
    private final String type;
    private final String name;

    public IndicatorInfo(String type, String name) {
        this.type = type;
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }
}
