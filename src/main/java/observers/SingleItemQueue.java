package observers;

import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.internal.observers.BasicIntQueueDisposable;

// State values: 4 = disposed, 8 = fused and waiting, 16 = value ready, 32 = value consumed.
public class SingleItemQueue<T> extends BasicIntQueueDisposable<T> {
    public final Observer<? super T> downstream;
    public T item;

    public SingleItemQueue(Observer<? super T> downstream) {
        this.downstream = downstream;
    }

    @Override
    public final void clear() {
        lazySet(32);
        this.item = null;
    }

    @Override
    public final boolean isEmpty() {
        return get() != 16;
    }

    @Override
    public final int requestFusion(int mode) {
        // Only the ASYNC mode bit is accepted; state 8 means nothing is ready until a value arrives.
        if ((mode & ASYNC) == 0) {
            return NONE;
        }
        lazySet(8);
        return ASYNC;
    }

    @Override
    public final T poll() {
        // Each value can be polled once; state 32 then makes the queue empty.
        if (get() != 16) {
            return null;
        }
        T value = this.item;
        this.item = null;
        lazySet(32);
        return value;
    }

    @Override
    public final void dispose() {
        set(4);
        this.item = null;
    }

    @Override
    public final boolean isDisposed() {
        return get() == 4;
    }
}
