// Stand-in for the host platform: the data type of a Java class.
package kd.bos.dataentity.metadata.clr;

public class DataEntityType {
    private final Class<?> javaType;

    public DataEntityType(Class<?> javaType) {
        this.javaType = javaType;
    }

    public Class<?> getJavaType() {
        return javaType;
    }
}
