// Stand-in for the workflow engine: a new process category, stored by RepositoryService.saveOrUpdateEntity.
package kd.bos.workflow.engine.impl.persistence.entity.design;

public class ProcessCategoryEntityImpl extends ProcessCategoryEntity {
}
