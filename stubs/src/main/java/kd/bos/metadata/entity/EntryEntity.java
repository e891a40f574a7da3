// Stand-in for the host platform: an entry of a bill (rows of fields under the head).
package kd.bos.metadata.entity;

public class EntryEntity extends Entity {
}
