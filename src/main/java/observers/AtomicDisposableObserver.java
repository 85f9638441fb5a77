package observers;

import disposal.DisposableResource;
import errors.UnhandledErrorException;
import helpers.DisposalHelper;
import plugins.ErrorHooks;
import reactive.CompletionObserver;

import java.util.concurrent.atomic.AtomicReference;

public final class AtomicDisposableObserver extends AtomicReference<DisposableResource> implements CompletionObserver, DisposableResource {
    @Override
    public void onError(Throwable error) {
        // Either terminal event marks this disposed; an error has no downstream, so it goes
        // wrapped to the global hook.
        lazySet(DisposalHelper.DISPOSED);
        ErrorHooks.onError(new UnhandledErrorException(error));
    }

    @Override
    public void onComplete() {
        lazySet(DisposalHelper.DISPOSED);
    }

    @Override
    public void onSubscribe(DisposableResource disposable) {
        // The upstream is held in this reference so dispose() can reach it.
        DisposalHelper.setOnce(this, disposable);
    }

    @Override
    public void dispose() {
        DisposalHelper.dispose(this);
    }
}
