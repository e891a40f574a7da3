// Stand-in for the host platform: a location field.
package kd.bos.metadata.entity.commonfield;

public class GeoPointField extends Field<Object> {
}
