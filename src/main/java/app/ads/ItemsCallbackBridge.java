/*
 * Adapts ItemsCallback to an ItemsReceiver: each onItems list is forwarded unchanged to the stored
 * listener.
 */
package app.ads;

import java.util.List;

public final class ItemsCallbackBridge extends ItemsCallback {
    public final ItemsReceiver listener;

    public ItemsCallbackBridge(ItemsReceiver listener) {
        this.listener = listener;
    }

    @Override
    public final void onItems(List<ItemInfo> list) {
        listener.receive(list);
    }
}
