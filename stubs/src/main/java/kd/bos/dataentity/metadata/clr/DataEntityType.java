// Stand-in for the host platform: the data type of a Java class.
package kd.bos.dataentity.metadata.clr;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DataEntityType implements IDataEntityType {
    private final Class<?> javaType;

    public DataEntityType(Class<?> javaType) {
        this.javaType = javaType;
    }

    /** The data type of the Java class (its stored properties are the getters marked SimplePropertyAttribute). */
    public static DataEntityType getDataEntityType(Class<?> javaType) {
        return new DataEntityType(javaType);
    }

    public Class<?> getJavaType() {
        return javaType;
    }
}
