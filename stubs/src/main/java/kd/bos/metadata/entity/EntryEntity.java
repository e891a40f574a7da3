// Stand-in for the host platform: an entry of an entity's metadata (rows of fields under the head), with its fields.
package kd.bos.metadata.entity;

public class EntryEntity extends Entity {
}
