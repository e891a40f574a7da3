// Stand-in for the host platform: the metadata of the view of a card entry (it holds the card's row).
package kd.bos.metadata.form.cardentry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;

public class CardEntryViewAp extends ControlAp<CardEntryViewAp> {
    private final List<ControlAp<?>> items = new ArrayList<>();

    public List<ControlAp<?>> getItems() {
        return items;
    }

    @Override
    public Map<String, Object> createControl() {
        return CardEntryAp.withItems(super.createControl(), items);
    }

    @Override
    public Control buildRuntimeControl() {
        return CardEntryAp.withItems(keyed(new CardEntry()), items);
    }
}
