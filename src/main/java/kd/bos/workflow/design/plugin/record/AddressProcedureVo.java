package kd.bos.workflow.design.plugin.record;

import java.util.Date;

import kd.bos.workflow.engine.impl.log.entity.RuntimeParseLogEntity;

/**
 * One step of the process-addressing log of a bill, as the addressing log page shows it.
 */
public class AddressProcedureVo {

    private Integer step;
    private String type;
    private String content;
    private Date createDate;

    /**
     * The view of one log entry of the engine.
     */
    public static AddressProcedureVo fromEntity(RuntimeParseLogEntity entity) {
        AddressProcedureVo vo = new AddressProcedureVo();
        vo.step = entity.getStep();
        vo.type = entity.getType();
        vo.content = entity.getContent();
        vo.createDate = entity.getCreateDate();
        return vo;
    }

    public Integer getStep() {
        return step;
    }

    public String getType() {
        return type;
    }

    public String getContent() {
        return content;
    }

    public Date getCreateDate() {
        return createDate;
    }
}
