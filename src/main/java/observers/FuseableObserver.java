/*
 * Base for Observer operators that sit between an upstream and a downstream and can take part in
 * operator fusion. It keeps the upstream Disposable, captures the upstream as a queue when it
 * supports fusion, and presents itself to the downstream as that queue. The done flag makes
 * termination happen once: a second error goes to RxJavaPlugins and a second completion is
 * dropped. Subclasses supply onNext, poll and requestFusion.
 */
package observers;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.operators.QueueDisposable;
import io.reactivex.rxjava3.internal.disposables.DisposableHelper;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.core.Observer;

public abstract class FuseableObserver<T, R> implements Observer<T>, QueueDisposable<R> {
    public boolean done;
    public final Observer<? super R> downstream;
    public QueueDisposable<T> queue;
    public int sourceMode;
    public Disposable upstream;

    public FuseableObserver(Observer<? super R> downstream) {
        this.downstream = downstream;
    }

    @Override
    public void onError(Throwable error) {
        if (this.done) {
            RxJavaPlugins.onError(error);
            return;
        }
        this.done = true;
        this.downstream.onError(error);
    }

    @Override
    public void onComplete() {
        if (this.done) {
            return;
        }
        this.done = true;
        this.downstream.onComplete();
    }

    @Override
    public final void onSubscribe(Disposable disposable) {
        // validate rejects a second subscription, disposing the new Disposable and forwarding
        // nothing.
        if (DisposableHelper.validate(this.upstream, disposable)) {
            this.upstream = disposable;
            if (disposable instanceof QueueDisposable) {
                this.queue = (QueueDisposable) disposable;
            }
            // The queue must be captured before this call, because the downstream may request
            // fusion from inside onSubscribe.
            this.downstream.onSubscribe(this);
        }
    }

    /**
     * clear and isEmpty delegate to the upstream queue, so they are valid only after one has been
     * captured.
     */
    @Override
    public void clear() {
        this.queue.clear();
    }

    public final int requestSourceFusion(int mode) {
        QueueDisposable<T> queue = this.queue;
        // Fusion is refused without an upstream queue or when the BOUNDARY bit is set; a granted mode is
        // kept in sourceMode.
        if (queue == null || (mode & BOUNDARY) != 0) {
            return NONE;
        }
        int fusionMode = queue.requestFusion(mode);
        if (fusionMode != NONE) {
            this.sourceMode = fusionMode;
        }
        return fusionMode;
    }

    @Override
    public void dispose() {
        this.upstream.dispose();
    }

    @Override
    public boolean isEmpty() {
        return this.queue.isEmpty();
    }

    @Override
    public final boolean offer(R value) {
        throw new UnsupportedOperationException("Should not be called!");
    }
}
