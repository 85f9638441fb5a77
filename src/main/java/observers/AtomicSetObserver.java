/*
 * Relays a Single's success or error to the downstream observer, while storing the upstream
 * Disposable in a shared AtomicReference rather than handing it downstream.
 */
package observers;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.internal.disposables.DisposableHelper;
import io.reactivex.rxjava3.core.SingleObserver;

import java.util.concurrent.atomic.AtomicReference;

public final class AtomicSetObserver<T> implements SingleObserver<T> {
    public final SingleObserver<? super T> downstream;
    public final AtomicReference<Disposable> reference;

    public AtomicSetObserver(AtomicReference<Disposable> reference, SingleObserver<? super T> downstream) {
        this.reference = reference;
        this.downstream = downstream;
    }

    @Override
    public void onError(Throwable error) {
        this.downstream.onError(error);
    }

    @Override
    public void onSubscribe(Disposable disposable) {
        // replace does not dispose a previous Disposable; if the reference already holds the
        // disposed marker, the incoming one is disposed instead.
        DisposableHelper.replace(this.reference, disposable);
    }

    @Override
    public void onSuccess(T value) {
        this.downstream.onSuccess(value);
    }
}
