package app.ads;

import java.util.List;

public final class ItemsCallbackBridge extends ItemsCallback {
    public final ItemsReceiver listener;

    public ItemsCallbackBridge(ItemsReceiver n) {
        this.listener = n;
    }

    @Override
    public final void onItems(List<ItemInfo> list) {
        listener.receive(list);
    }
}
