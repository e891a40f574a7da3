// Stand-in for the workflow engine: entity numbers. This stand-in keeps each entity in one store (no
// separately stored copies), so an entity's real number is its own.
package kd.bos.workflow.engine;

public class EntityNumberConstant {
    public static String getRealEntityNumber(String entityNumber) {
        return entityNumber;
    }
}
