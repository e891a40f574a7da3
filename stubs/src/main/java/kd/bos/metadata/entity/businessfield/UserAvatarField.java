// Stand-in for the host platform: a user avatar field.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

public class UserAvatarField extends Field<Object> {
}
