// Stand-in for the host platform: the metadata of a field of a card entry's row.
package kd.bos.metadata.form.cardentry;

import kd.bos.metadata.form.control.FieldAp;

public class CardEntryFieldAp extends FieldAp {
}
