/*
 * Lite message with an int status, an optional SignalData and a byte payload. Static setters write
 * straight into the given instance, getters fill in defaults, and a default instance registered at
 * class load backs parsing and newBuilder.
 */
package app.ads;

import java.util.Objects;

public final class AdSignalsMessage extends LiteMessage<AdSignalsMessage, AdSignalsBuilder> implements MessageContract {
    private static final AdSignalsMessage DEFAULT_INSTANCE = new AdSignalsMessage();
    private int status;
    private SignalData signals;
    /**
     * Starts as EMPTY, so getData only returns null if setData, which does not check, is given
     * null.
     */
    private ByteSequence data = ByteSequence.EMPTY;

    static {
        LiteMessage.registerDefault(AdSignalsMessage.class, DEFAULT_INSTANCE);
    }

    @Override
    public final Object dispatch(int action, Object first, Object second) {
        // Same scheme after subtracting one: 0 gives byte 1, 2 the message info, 3 a new message,
        // 4 a new builder, 5 the default; all other codes give null.
        int action2 = action - 1;
        if (action2 == 0) {
            return (byte) 1;
        }
        if (action2 == 2) {
            return new MessageInfo(DEFAULT_INSTANCE, "", new Object[]{"", "", ""});
        }
        if (action2 == 3) {
            return new AdSignalsMessage();
        }
        if (action2 == 4) {
            return new AdSignalsBuilder(null);
        }
        if (action2 != 5) {
            return null;
        }
        return DEFAULT_INSTANCE;
    }

    public static AdSignalsMessage getDefault() {
        return DEFAULT_INSTANCE;
    }

    public static AdSignalsMessage parseFrom(ByteSequence data, ExtensionLookup extensionRegistry) {
        return LiteMessage.parse(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static AdSignalsMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static void clearStatus(AdSignalsMessage message) {
        message.status = 0;
    }

    public static void setData(AdSignalsMessage message, ByteSequence value) {
        message.data = value;
    }

    public static void setSignals(AdSignalsMessage message, SignalData value) {
        // Unlike setData, null is rejected, so the field is null only before the first call.
        Objects.requireNonNull(value);
        message.signals = value;
    }

    public final ByteSequence getData() {
        return this.data;
    }

    public final int getStatus() {
        return this.status;
    }

    public final SignalData getSignals() {
        SignalData current = this.signals;
        // An unset field reads as SignalData.getDefault() instead of null.
        return current == null ? SignalData.getDefault() : current;
    }

    public static AdSignalsBuilder newBuilder() {
        return (AdSignalsBuilder) DEFAULT_INSTANCE.createBuilder();
    }
}
