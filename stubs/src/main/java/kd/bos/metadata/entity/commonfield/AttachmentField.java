// Stand-in for the host platform: an attachment field.
package kd.bos.metadata.entity.commonfield;

public class AttachmentField extends Field<Object> {
}
