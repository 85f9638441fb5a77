// Stand-in for the ads SDK's internals that the classes in app/ads call (the SDK is not rebuilt):
// only the members they call, doing no more than lets those calls run.
package app.ads;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;

import java.io.Reader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

import org.json.JSONObject;

import app.core.Flag;
import app.core.FlagStore;
import app.tasks.TaskSpec;

// Messages: parse() gives a new empty message (the bytes are not read).
abstract class LiteMessage<M, B> {
    static <T> void registerDefault(Class<T> type, T defaultInstance) {}
    @SuppressWarnings("unchecked")
    static <T> T parse(T defaultInstance, ByteSequence bytes, ExtensionLookup registry) { return (T) ((LiteMessage<?, ?>) defaultInstance).dispatch(4, null, null); }
    abstract Object dispatch(int action, Object first, Object second);
    final Object createBuilder() { return dispatch(5, null, null); }
}
interface MessageContract {}
interface MessageData { int serializedSize(); ByteSequence toBytes(); MessageData defaultInstance(); }
class ConfigBuilder { ConfigBuilder(int kind) {} }
class AdSignalsBuilder { AdSignalsBuilder(Object unused) {} }
class MessageInfo { MessageInfo(Object defaultInstance, String info, Object[] objects) {} }
class SignalData { static final SignalData DEFAULT = new SignalData(); static SignalData getDefault() { return DEFAULT; } }
class ByteSequence { static final ByteSequence EMPTY = new ArrayByteSequence(new byte[0]); }
class ArrayByteSequence extends ByteSequence { final byte[] bytes; ArrayByteSequence(byte[] bytes) { this.bytes = bytes; } }
class ExtensionLookup { final Map<Object, Object> extensions = new HashMap<>(); static void initialize() {} }
abstract class ExtensionHandler {
    abstract ExtensionFields extensionsOf(Object message);
    abstract ExtensionFields mutableExtensionsOf(Object message);
    abstract Object findExtension(ExtensionLookup registry, MessageData defaultInstance, int number);
    abstract <UT, UB> UB parseExtension(FieldReader reader, Object extension, ExtensionLookup registry, ExtensionFields extensions, UB unknownFields, UnknownFieldHandler<UT, UB> handler);
    abstract void makeImmutable(Object message);
    abstract void readSetItem(FieldReader reader, Object extension, ExtensionLookup registry, ExtensionFields extensions);
    abstract void readSetItemBytes(ByteSequence data, Object extension, ExtensionLookup registry, ExtensionFields extensions);
    abstract boolean hasExtensions(MessageData message);
}
class ExtensionFields {}
class ExtensibleMessage { ExtensionFields extensions; }
class MessageNumberKey { MessageNumberKey(MessageData message, int number) {} }
class ExtensionDescriptor<A, B> {}
interface FieldReader {}
interface UnknownFieldHandler<UT, UB> {}

// Rope bytes: a rope is a list of leaves.
abstract class ByteIteratorBase { ByteIteratorBase(int kind) {} abstract byte nextByte(); abstract boolean hasNext(); }
class LeafBytes { final byte[] bytes; LeafBytes(byte[] bytes) { this.bytes = bytes; } }
class RopeBytes { final LeafBytes[] leaves; RopeBytes(LeafBytes... leaves) { this.leaves = leaves; } }
class RopePieces {
    final RopeBytes rope; int index;
    RopePieces(RopeBytes rope) { this.rope = rope; }
    boolean hasNext() { return index < rope.leaves.length; }
    LeafBytes next() { return rope.leaves[index++]; }
}
class LeafByteIterator extends ByteIteratorBase {
    final LeafBytes leaf; int position;
    LeafByteIterator(LeafBytes leaf) { super(0); this.leaf = leaf; }
    byte nextByte() { return leaf.bytes[position++]; }
    boolean hasNext() { return position < leaf.bytes.length; }
}

// Flags answer their defaults.
final class Flags { static final Flag<Boolean> reportingOverrideEnabled = new Flag<>(false), reportingEnabled = new Flag<>(false), secondaryDispatchEnabled = new Flag<>(false); }
final class ReportingFlags { static final Flag<String> reportingLabel = new Flag<>(""); static final Flag<Double> sampleRate = new Flag<>(0.0); }
final class ClientServices { static final ClientServices instance = new ClientServices(); final FlagStore flagStore = new FlagStore(); }
final class ClientContext { static final ClientContext current = new ClientContext(); final Random random = new Random(); final ThreadUtil threadUtil = new ThreadUtil(); }
class ThreadUtil { boolean isMainThread() { return Looper.myLooper() == Looper.getMainLooper(); } }

// Pings, events and listeners: nothing is sent.
class UrlPinger { UrlPinger(String url) {} public void ping(String url) {} }
class HttpTransport {}
interface ParamsEncoder { String encode(Map<String, String> params); }
final class TaskRunnable implements Runnable {
    final AdEventReporter reporter; final String url;
    TaskRunnable(AdEventReporter reporter, String url, int kind, Object unused) { this.reporter = reporter; this.url = url; }
    public void run() { reporter.pinger.ping(url); }
}
interface MessageHandler<T> { void handle(T target, Map<String, String> params); }
class ExtrasStore { String extras; long expiresAt; void onChanged() {} }
class AdEventHub { final ListenerSet primaryListeners = new ListenerSet(), secondaryListeners = new ListenerSet(); }
class ListenerSet { void broadcast(Object event) {} }
enum PrimaryEvent { INSTANCE }
enum SecondaryEvent { INSTANCE }
class OverlayState { boolean showing, visible; }
class NativeOverlayController { final OverlayState overlayState = new OverlayState(); }
class OverlayHideHandler { final OverlayState overlayState = new OverlayState(); }
class ItemInfo {}
abstract class ItemsCallback { abstract void onItems(List<ItemInfo> items); }
interface ItemsReceiver { void receive(List<ItemInfo> items); }

// Ad periods: an ad group with no ads.
final class AdGroupsState { static final AdGroupsState NONE = new AdGroupsState(); AdGroupInfo getAdGroup(int index) { return new AdGroupInfo(); } }
final class AdGroupInfo { final int count = -1; final long[] durationsUs = new long[0]; int nextIndexAfter(int index) { return index + 1; } }
final class ObjectUtil { static boolean areEqual(Object a, Object b) { return Objects.equals(a, b); } }

// Futures complete with their values.
class ResultFuture<T> extends CompletableFuture<T> {
    void addListener(Runnable listener, Executor executor) { whenCompleteAsync((value, error) -> listener.run(), executor); }
}
class PendingResult<T> extends ResultFuture<T> {}
class FailedFuture<T> extends ResultFuture<T> { FailedFuture(Throwable error) { completeExceptionally(error); } }
final class FluentResult { static <T> ResultFuture<T> from(ResultFuture<T> future) { return future; } }
interface AsyncTransform<I, O> { ResultFuture<O> apply(I input) throws android.os.RemoteException, ResponseException; }
interface TaskExecutor extends Executor { <T> ResultFuture<T> submit(Callable<T> task); }
interface ResponseSource<T> { ResultFuture<T> fetch(AdRequestParcel request); }
@SuppressWarnings({"rawtypes", "unchecked"})
final class FutureUtil {
    static <T> ResultFuture<T> immediate(T value) { ResultFuture<T> future = new ResultFuture<>(); future.complete(value); return future; }
    static ResultFuture transform(ResultFuture input, AsyncTransform transform, Executor executor) {
        return wrap(input.thenComposeAsync(value -> call(transform, value), executor));
    }
    static ResultFuture catching(ResultFuture input, Class<?> type, AsyncTransform fallback, Executor executor) {
        return wrap(input.handleAsync((value, error) -> error != null && type.isInstance(cause((Throwable) error)) ? call(fallback, cause((Throwable) error)) : input, executor).thenCompose(future -> (CompletableFuture) future));
    }
    static CompletableFuture call(AsyncTransform transform, Object input) {
        try { return transform.apply(input); } catch (Exception e) { return new FailedFuture(e); }
    }
    static ResultFuture wrap(CompletableFuture<?> future) {
        ResultFuture result = new ResultFuture();
        future.whenComplete((value, error) -> { if (error == null) result.complete(value); else result.completeExceptionally(cause(error)); });
        return result;
    }
    static Throwable cause(Throwable error) { return error instanceof CompletionException ? error.getCause() : error; }
}
final class ExecutionErrorMapper implements AsyncTransform<Throwable, Object> {
    static final ExecutionErrorMapper INSTANCE = new ExecutionErrorMapper();
    public ResultFuture<Object> apply(Throwable error) { return new FailedFuture<>(error.getCause()); }
}
@SuppressWarnings({"rawtypes", "unchecked"})
final class FallbackLoader implements AsyncTransform {
    final ResponseLoader loader; final ResponseSource source; final AdRequestParcel request; final AsyncTransform transform;
    FallbackLoader(ResponseLoader loader, ResponseSource source, AdRequestParcel request, AsyncTransform transform, int kind) {
        this.loader = loader; this.source = source; this.request = request; this.transform = transform;
    }
    public ResultFuture apply(Object error) { return FutureUtil.transform(source.fetch(request), transform, loader.executor); }
}

// Requests, responses and errors.
class AdRequestParcel { String requestKey; }
class ResponseStore {}
class ResponseService {}
interface LazyProvider<T> {}
class AdRequestError extends Exception { AdRequestError(int code) { this(code, null); } AdRequestError(int code, String message) { super(message); } }
class AdErrorInfo { String description; }
class AdLoadError extends Exception { AdLoadError(int code, String message) { super(message); } }
class UnavailableException extends Exception { UnavailableException(int reason) {} }
class ResponseException extends Exception {}
class RequestContext { Object resolve() { return this; } }
class TaggedValue { final Object value; TaggedValue(RequestContext value, int tag) { this.value = value; } }
class ResponseJson { static ResponseJson parse(Reader reader) { return new ResponseJson(); } }
class ParsedResponse { final TaggedValue source; ParsedResponse(TaggedValue source, ResponseJson json) { this.source = source; } }
class ResponseParser { RequestContext requestContext; }
class AdConfig {}
class AdLoader {}
class LoaderRequest { LoaderRequest(ParsedResponse response, AdConfig config, Object unused) {} }
class LoaderCallback { LoaderCallback(AdLoaderFactory factory, ParsedResponse response, AdConfig config, int kind) {} }
class LoaderComponent { final Supplier<AdLoader> provider = AdLoader::new; }
class LoaderBuilder { LoaderComponent create(LoaderRequest request, TaskSpec spec) { return new LoaderComponent(); } }
class AdLoaderFactory { final LoaderBuilder builder = new LoaderBuilder(); }
interface AdDatabaseHelper { SQLiteDatabase getWritableDatabase(); }
interface Operation<I, O> {}
final class FutureCallbackRunner implements Runnable { FutureCallbackRunner(ResultFuture<?> future, app.callbacks.CallbackAdapter callback, int kind) {} public void run() {} }

// Script engine on a web view: no script runs.
interface ScriptEngine {}
interface ScriptMessenger {
    void postString(String name, String message);
    void postJsonString(String name, JSONObject json);
    void addListener(String name, MessageHandler<? super ScriptTarget> handler);
    void evaluate(String script);
    void destroy();
    boolean isDestroyed();
    ScriptSession newSession();
    void postParams(String name, Map params);
    void postJson(String name, JSONObject json);
    void removeListener(String name, MessageHandler<? super ScriptTarget> handler);
}
class ScriptTarget {}
class VersionInfo {}
class ViewSpec { static ViewSpec standard() { return new ViewSpec(); } }
class WebViewSettings {}
class WebViewCreationException extends Exception {}
class AdWebView extends View {
    boolean destroyed;
    AdWebView(Context context) { super(context); }
    View getView() { return this; }
    void addHandler(String name, HandlerWrapper handler) {}
    void removeHandlers(String name, HandlerMatcher matcher) {}
    void destroy() { destroyed = true; }
    boolean isDestroyed() { return destroyed; }
}
final class WebViewFactory {
    static AdWebView create(Context context, ViewSpec spec, String a, boolean b, boolean c, Object d, Object e, VersionInfo version, Object f, Object g, Object h, WebViewSettings settings, Object i, Object j) throws WebViewCreationException {
        return new AdWebView(context);
    }
}
final class ScriptBridges { static void postString(ScriptMessenger bridge, String name, String message) {} static void postJson(ScriptMessenger bridge, String name, JSONObject json) {} }
final class HandlerWrapper { HandlerWrapper(ScriptMessenger bridge, MessageHandler<?> handler) {} }
final class HandlerMatcher { HandlerMatcher(MessageHandler<?> handler, int kind) {} }
final class CallbackRunnable implements Runnable { CallbackRunnable(ScriptMessenger bridge, String script, int kind) {} public void run() {} }
final class ScriptSession { ScriptSession(ScriptMessenger bridge) {} }
final class ScriptResultCallback { ScriptResultCallback(PendingResult<?> result) {} }
class RemoteProxy { IBinder remote; Parcel obtainParcel() { return Parcel.obtain(); } }
class RemoteScriptService extends RemoteProxy {}
class ScriptRequest {}
final class ParcelWriter { static void writeParcelable(Parcel parcel, ScriptRequest request) {} static void writeBinder(Parcel parcel, ScriptResultCallback callback) {} }
