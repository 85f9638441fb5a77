package observers;

import disposal.DisposableResource;
import helpers.DisposalHelper;
import reactive.ResultObserver;

import java.util.concurrent.atomic.AtomicReference;

public final class AtomicSetObserver<T> implements ResultObserver<T> {
    public final ResultObserver<? super T> downstream;
    public final AtomicReference<DisposableResource> reference;

    public AtomicSetObserver(AtomicReference<DisposableResource> reference, ResultObserver<? super T> downstream) {
        this.reference = reference;
        this.downstream = downstream;
    }

    @Override
    public void onError(Throwable error) {
        this.downstream.onError(error);
    }

    @Override
    public void onSubscribe(DisposableResource disposable) {
        // The upstream goes into the caller's shared reference so its holder can dispose this
        // subscription; results pass straight through.
        DisposalHelper.replace(this.reference, disposable);
    }

    @Override
    public void onSuccess(T value) {
        this.downstream.onSuccess(value);
    }
}
