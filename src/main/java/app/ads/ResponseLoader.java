/*
 * Loads a response from a primary source and transforms it, switching to a fallback source when an
 * UnavailableException appears.
 */
package app.ads;

import java.io.InputStream;
import java.util.concurrent.ExecutionException;

import app.runtime.Services;

public final class ResponseLoader {
    public final TaskExecutor executor;
    public final ResponseStore store;
    public final LazyProvider<ResponseService> serviceProvider;

    public ResponseLoader(TaskExecutor executor, ResponseStore store, LazyProvider<ResponseService> serviceProvider) {
        this.executor = executor;
        this.store = store;
        this.serviceProvider = serviceProvider;
    }

    public final <RetT> ResultFuture<RetT> loadResponse(AdRequestParcel request, ResponseSource<InputStream> source, ResponseSource<InputStream> fallbackSource, AsyncTransform<InputStream, RetT> transform) {
        ResultFuture result;
        // Excluded request keys skip the fetch and fail at once with UnavailableException, which
        // the last catching step routes to the fallback loader.
        if (Services.current.adUtil.isExcluded(request.requestKey)) {
            result = new FailedFuture(new UnavailableException(1));
        } else {
            result = FutureUtil.catching(source.fetch(request), ExecutionException.class, ExecutionErrorMapper.INSTANCE, this.executor);
        }
        ResultFuture fluent = FluentResult.from(result);
        // All steps run on the same executor; an UnavailableException from the fetch path or from
        // the transform goes to FallbackLoader.
        return FutureUtil.catching(FutureUtil.transform(fluent, transform, this.executor), UnavailableException.class, new FallbackLoader(this, fallbackSource, request, transform, 0), this.executor);
    }
}
