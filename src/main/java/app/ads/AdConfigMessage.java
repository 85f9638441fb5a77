/*
 * Lite message type whose only state is an int bit field. One default instance is built and
 * registered with LiteMessage when the class loads; both getters return it and parsing starts from
 * it.
 */
package app.ads;

public final class AdConfigMessage extends LiteMessage<AdConfigMessage, ConfigBuilder> implements MessageContract {
    private static final AdConfigMessage DEFAULT_INSTANCE = new AdConfigMessage();
    private int bitField;

    static {
        LiteMessage.registerDefault(AdConfigMessage.class, DEFAULT_INSTANCE);
    }

    public static AdConfigMessage getDefault() {
        return DEFAULT_INSTANCE;
    }

    public static AdConfigMessage parseFrom(ByteSequence bytes, ExtensionLookup registry) {
        return LiteMessage.parse(DEFAULT_INSTANCE, bytes, registry);
    }

    public static AdConfigMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * Codes are shifted down by one before the switch: 1 yields byte 1, 3 the message info, 4 a
     * fresh instance, 5 a new builder and 6 the shared default; 2 and unknown codes yield null.
     */
    @Override
    public final Object dispatch(int action, Object first, Object second) {
        switch (action - 1) {
            case 0:
                return (byte) 1;
            case 1:
            default:
                return null;
            case 2:
                return new MessageInfo(DEFAULT_INSTANCE, "", new Object[]{""});
            case 3:
                return new AdConfigMessage();
            case 4:
                return new ConfigBuilder(3);
            case 5:
                return DEFAULT_INSTANCE;
        }
    }
}
