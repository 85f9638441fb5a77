/*
 * Builds an AdLoader on demand: wraps response and config in a loader request, pairs it with a
 * task spec, and takes the loader from the provider of the component the factory creates.
 */
package app.ads;

import java.util.Objects;
import java.util.concurrent.Callable;

import app.tasks.TaskSpec;

public final class ProviderCallable implements Callable {
    public final AdLoaderFactory factory;
    public final ParsedResponse response;
    public final AdConfig config;

    public ProviderCallable(AdLoaderFactory factory, ParsedResponse response, AdConfig config) {
        this.factory = factory;
        this.response = response;
        this.config = config;
    }

    @Override
    public final Object call() {
        LoaderRequest loaderRequest = new LoaderRequest(response, config, null);
        TaskSpec taskSpec = new TaskSpec(((RequestContext) response.source.value).resolve(), new LoaderCallback(factory, response, config, 0), 8);
        AdLoader loader = factory.builder.create(loaderRequest, taskSpec).provider.get();
        // A null loader fails here with NullPointerException and this message instead of being
        // returned.
        Objects.requireNonNull(loader, "Cannot return null from a non-@Nullable @Provides method");
        return loader;
    }
}
