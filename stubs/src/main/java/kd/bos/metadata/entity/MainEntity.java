// Stand-in for the host platform: the head of an entity's metadata: its head fields and its entries.
package kd.bos.metadata.entity;

public class MainEntity extends Entity {
}
