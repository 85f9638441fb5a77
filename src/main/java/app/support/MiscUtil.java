/*
 * Static helpers and small interface adapters used across the ad code. Precondition checks turn
 * false conditions or bad indexes into standard runtime exceptions. A bit-level parser reads an
 * AAC AudioSpecificConfig into sample rate, channel count and codec string through
 * readAudioObjectType and readSamplingRate. JSON rules map an ad unit id to an effective id by
 * regex. initTinkKeysets decodes and parses a keyset, then caches the handle in a static field.
 * The instance methods implement the adapter interfaces by casting or by returning their argument.
 */
package app.support;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import app.util.StringHelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

import app.services.AdServices;

import app.core.AdFlags;
import app.core.AppSettings;
import app.core.AudioConfig;
import app.core.Base64Codec;
import app.core.BitArray;
import app.core.Catalogue;
import app.core.CipherFactory;
import app.core.ClientServices;
import app.core.DebugLogFlags;
import app.core.DebugLogState;
import app.core.ErrorReporter;
import app.core.JsonConverter;
import app.core.JsonParser;
import app.core.KeyRegistry;
import app.core.KeyTypeEntry;
import app.core.Keyset;
import app.core.KeysetHandle;
import app.core.KeysetHandles;
import app.core.KeysetParser;
import app.core.LongMapper;
import app.core.MethodResolver;
import app.core.Monitor;
import app.core.ParsingException;
import app.core.PendingResult;
import app.core.Recycler;
import app.core.RegistryConfig;
import app.core.Releasable;

import app.debug.DebugLogUpdater;

import app.async.FutureLogger;

import org.json.JSONArray;
import org.json.JSONObject;

import app.config.FlagSource;

import app.flags.ConfigSupplier;

public class MiscUtil implements JsonParser, JsonConverter, CipherFactory, LongMapper, Recycler, ConfigSupplier {
	/**
	 * Cached by initTinkKeysets; once it is non-null, later calls return true at once.
	 */
	public static KeysetHandle keysetHandle;
	public static final Monitor monitor = new Monitor(2);
	public static final MiscUtil INSTANCE = new MiscUtil();
	/**
	 * Indexed by the 4-bit sampling frequency index, covering indexes 0 to 12; index 3 gives
	 * 48000.
	 */
	public static final int[] SAMPLING_RATES = new int[]{96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
	/**
	 * Indexed by the 4-bit channel configuration (0 to 15); -1 marks a configuration that
	 * parseAudioConfig rejects as malformed.
	 */
	public static final int[] CHANNEL_COUNTS = new int[]{0, 1, 2, 3, 4, 5, 6, 8, -1, -1, -1, 7, 8, -1, 8, -1};
	public static final MiscUtil DEFAULT_INSTANCE = new MiscUtil();

	/**
	 * Returns value when it is at least 1; otherwise throws, e.g. "count > 0 required but it was
	 * 0".
	 */
	public static int checkPositive(int value, String name) {
		if (value > 0) {
			return value;
		} else {
			throw new IllegalArgumentException(name + " > 0 required but it was " + value);
		}
	}

	public static int checkIndex(int index, int size) {
		if (index >= 0 && index < size) {
			return index;
		} else {
			throw new IndexOutOfBoundsException();
		}
	}

	/**
	 * Throws with a message built from "at index " and the index when element is null; otherwise
	 * returns it.
	 */
	public static Object checkNotNullAtIndex(Object element, int index) {
		if (element == null) {
			throw new NullPointerException(StringHelper.concat(20, "at index ", index));
		}
		return element;
	}

	/**
	 * Returns effective_ad_unit_id from the first rule, in array order, whose including patterns
	 * match and whose excluding patterns do not. A null config, a missing array or no match gives
	 * an empty string. A rule without including never matches, while a missing excluding excludes
	 * nothing.
	 */
	public static String getEffectiveAdUnitId(JSONObject configJson, String adUnitId, String key) {
		if (configJson == null) {return "";}
		JSONArray rules = configJson.optJSONArray(key);
		if (rules == null) {return "";}
		for (int i = 0; i < rules.length(); i++) {
			JSONObject rule = rules.optJSONObject(i);
			if (rule == null) {continue;}
			JSONArray including = rule.optJSONArray("including");
			JSONArray excluding = rule.optJSONArray("excluding");
			if (matchesAnyRegex(including, adUnitId) && !matchesAnyRegex(excluding, adUnitId)) {
				return rule.optString("effective_ad_unit_id", "");
			}
		}
		return "";
	}

	/**
	 * Parses the whole array without the full validation pass.
	 */
	public static AudioConfig parseAudioSpecificConfig(byte[] audioSpecificConfig) throws ParsingException {
		BitArray bitArray = new BitArray(audioSpecificConfig, audioSpecificConfig.length);
		return parseAudioConfig(bitArray, false);
	}

	/**
	 * Starts an update only if the flag is on, device developer settings are enabled and logging
	 * is not already on. A failed settings read counts as disabled.
	 */
	public static void updateAdDebugLogging(Context context) {
		if (!DebugLogFlags.enabled.getValue()) {return;}
		boolean debugEnabled = false;
		try {
			if (Settings.Global.getInt(context.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) != 0) {
				debugEnabled = true;
			}
		} catch (Exception e) {
			AdLog.warn("Fail to determine debug setting.", e);
		}

		if (!debugEnabled) {
			return;
		}

		// The lock covers only the read and is released before the update starts.
		synchronized (DebugLogState.lock) {
			if (DebugLogState.enabled) {
				return;
			}
		}

		PendingResult adDebugLogUpdateRequest = new DebugLogUpdater(context).update();
		AdLog.info("Updating ad debug logging enablement.");
		// Failures of the pending update go to FutureLogger under this label.
		FutureLogger.logFailures(adDebugLogUpdateRequest, "AdDebugLogUpdater.updateEnablement");
	}

	public static void logOmidError(String msg, Exception exception) {
		Log.e("OMIDLIB", msg, exception);
	}

	/**
	 * Tries to initialize the keyset handle from the configured value or, when
	 * that is empty, from a method found through the given resolver; returns
	 * whether the initialization succeeds.
	 */
	public static boolean initTinkKeysets(MethodResolver tinkProxy) throws
			IllegalAccessException, InvocationTargetException {
		if (keysetHandle != null) {
			return true;
		}
		String value = ClientServices.instance.flags.read(AdFlags.KEYSET);
		// If the flag value is empty or missing, a method found through the resolver is invoked
		// with a null receiver. No resolver, no method or a null result returns false.
		if (value == null || value.length() == 0) {
			value = null;
			if (tinkProxy != null) {
				Method readKeysetsMethod = tinkProxy.resolve(
						"PDJGtr7hH5z8kziZtOwKBHfUklGaxsnuMOcaf4/XJNQXH5uqgOnO+ZxxlrN1G5R2",
						"8jFByxLLStK1ZA6Q/SQPKITUmXlRJfaQf0bJ+6rt27M=");
				if (readKeysetsMethod != null) {
					value = (String) readKeysetsMethod.invoke(null);
				}
			}
			if (value == null) {
				return false;
			}
		}
		byte[] bytesArr;
		try {
			bytesArr = Base64Codec.decode(value, true);
		} catch (IllegalArgumentException e) {
			return false;
		}

		try {
				Keyset readNoSecret = KeysetParser.parse(bytesArr);
				// Any entry missing a type URL, primitive or catalogue name makes the call return
				// false via the handler below.
				for (KeyTypeEntry keyData : RegistryConfig.current.getEntries()) {
					if (keyData.getTypeUrl().isEmpty()) {
						throw new GeneralSecurityException("Missing type_url.");
					}
					if (keyData.getPrimitiveName().isEmpty()) {
						throw new GeneralSecurityException("Missing primitive_name.");
					}
					if (keyData.getCatalogueName().isEmpty()) {
						throw new GeneralSecurityException("Missing catalogue_name.");
					}
					// Only catalogues outside the listed names are looked up and have their
					// wrapper and key manager registered.
					if (!keyData.getCatalogueName().equals("TinkAead")
							&& !keyData.getCatalogueName().equals("TinkMac")
							&& !keyData.getCatalogueName().equals("TinkHybridDecrypt")
							&& !keyData.getCatalogueName().equals("TinkHybridEncrypt")
							&& !keyData.getCatalogueName().equals("TinkPublicKeySign")
							&& !keyData.getCatalogueName().equals("TinkPublicKeyVerify")
							&& !keyData.getCatalogueName().equals("TinkStreamingAead")
							&& !keyData.getCatalogueName().equals("TinkDeterministicAead")) {
						Catalogue<?> wrapper = KeyRegistry.getCatalogue(keyData.getCatalogueName());
						KeyRegistry.registerPrimitiveWrapper(wrapper.getPrimitiveWrapper());
						KeyRegistry.registerKeyManager(wrapper.getKeyManager(), keyData.isNewKeyAllowed());
					}
				}
				// Stored before the null check, so a null result leaves the field null and a later
				// call tries again.
				keysetHandle = KeysetHandles.fromKeyset(readNoSecret);
				if (keysetHandle != null) {
					return true;
				}
		} catch (GeneralSecurityException e) {
			return false;
		}
		return false;
	}

	public static void checkArgument(boolean expression) { if (!expression) {throw new IllegalArgumentException();}}

	/**
	 * Reads object type, sampling rate and channel configuration in stream order. For types 5 and
	 * 29, an extension rate and a second type follow and replace the first values. The codec
	 * string keeps the first type, so type 5 still gives "mp4a.40.5". With parseFully false,
	 * configuration 0 yields 0 channels instead of the exception thrown in full mode.
	 */
	public static AudioConfig parseAudioConfig(BitArray bitArray, boolean parseFully) throws ParsingException {
		int audioObjectType = readAudioObjectType(bitArray);
		int samplingFrequency = readSamplingRate(bitArray);
		int channelConfiguration = bitArray.readBits(4);
		String codecs = StringHelper.concat(19, "mp4a.40.", audioObjectType);

		if (audioObjectType == 5 || audioObjectType == 29) {
			samplingFrequency = readSamplingRate(bitArray);
			audioObjectType = readAudioObjectType(bitArray);
			// Only extension type 22 carries its own channel configuration, which overrides the
			// earlier one.
			if (audioObjectType == 22) {
				channelConfiguration = bitArray.readBits(4);
			}
		}
		if (parseFully) {
			// Rejects types outside 1-4, 6, 7, 17 and 19-23 with an unsupported ParsingException.
			switch (audioObjectType) {
				case 1:
				case 2:
				case 3:
				case 4:
				case 6:
				case 7:
				case 17:
					break;
				default:
					switch (audioObjectType) {
						case 19:
						case 20:
						case 21:
						case 22:
						case 23:
							break;
						default:
							StringBuilder sb3 = new StringBuilder(42);
							sb3.append("Unsupported audio object type: ");
							sb3.append(audioObjectType);
							throw ParsingException.unsupported(sb3.toString());
					}
			}
			// Each read advances the bit position, so the order must follow the stream: frame
			// length flag, an optional 14-bit skip, then the extension flag.
			if (bitArray.readBit()) {
				Log.w("AacUtil", "Unexpected frameLengthFlag = 1");
			}
			if (bitArray.readBit()) {
				bitArray.skipBits(14);
			}
			boolean extensionFlag = bitArray.readBit();
			if (channelConfiguration == 0) {
				throw new UnsupportedOperationException();
			}
			if (audioObjectType == 6 || audioObjectType == 20) {
				bitArray.skipBits(3);
			}
			if (extensionFlag) {
				if (audioObjectType == 22) {
					bitArray.skipBits(16);
				}
				if (audioObjectType == 17 || audioObjectType == 19 || audioObjectType == 20 || audioObjectType == 23) {
					bitArray.skipBits(3);
				}
				bitArray.skipBits(1);
			}
			// Types 17 and 19-23 carry a 2-bit epConfig; values 2 and 3 are rejected.
			switch (audioObjectType) {
				case 17:
				case 19:
				case 20:
				case 21:
				case 22:
				case 23:
					int epConfig = bitArray.readBits(2);
					if (epConfig == 2 || epConfig == 3) {
						StringBuilder sb = new StringBuilder(33);
						sb.append("Unsupported epConfig: ");
						sb.append(epConfig);
						throw ParsingException.unsupported(sb.toString());
					}
					break;
			}
		}
		// Example: configuration 2 gives 2 channels, 7 gives 8, and 8 gives -1, which throws as
		// malformed.
		int channelCount = CHANNEL_COUNTS[channelConfiguration];
		if (channelCount == -1) {
			throw ParsingException.malformed(null, null);
		}
		return new AudioConfig(samplingFrequency, channelCount, codecs);
	}

	/**
	 * Five bits give the type; the escape value 31 means six more bits follow, offset by 32, so
	 * types 32 to 95 are reachable.
	 */
	public static int readAudioObjectType(BitArray bitArray) {
		int audioObjectType = bitArray.readBits(5);
		if (audioObjectType == 31) {
			return bitArray.readBits(6) + 32;
		}
		return audioObjectType;
	}

	/**
	 * Index 15 means an explicit 24-bit rate follows; indexes 13 and 14 throw as malformed.
	 */
	public static int readSamplingRate(BitArray bitArray) throws ParsingException {
		int samplingRate;
		int samplingFrequencyIndex = bitArray.readBits(4);
		if (samplingFrequencyIndex == 15) {
			samplingRate = bitArray.readBits(24);
		} else if (samplingFrequencyIndex < 13) {
			samplingRate = SAMPLING_RATES[samplingFrequencyIndex];
		} else {
			throw ParsingException.malformed(null, null);
		}
		return samplingRate;
	}

	/**
	 * errorMessage is cast to String, so a non-String message raises ClassCastException when the
	 * check fails.
	 */
	public static void checkArgumentWithMessage(boolean expression, Object errorMessage) {
		if (!expression) {
			throw new IllegalArgumentException((String) errorMessage);
		}
	}

	public static void checkState(boolean expression) {
		if (!expression) {
			throw new IllegalStateException();
		}
	}

	public static void checkStateWithMessage(boolean expression, Object errorMessage) {
		if (!expression) {
			throw new IllegalStateException((String) errorMessage);
		}
	}

	/**
	 * Returns true at the first pattern that matches at the start of testValue; lookingAt does not
	 * need a full match, so "ban" matches "banner_1". Invalid patterns are reported and skipped.
	 */
	public static boolean matchesAnyRegex(JSONArray regexArray, String testValue) {
		if (regexArray == null || testValue == null) {
			return false;
		}
		for (int i = 0; i < regexArray.length(); i++) {
			String regex = regexArray.optString(i);
			try {
				Pattern pattern = ClientServices.instance.flags.read(AdFlags.REGEX_CASE_INSENSITIVE) ?
						Pattern.compile(regex, Pattern.CASE_INSENSITIVE) :
						Pattern.compile(regex);
				Matcher matcher = pattern.matcher(testValue);
				if (matcher.lookingAt()) {
					return true;
				}
			} catch (PatternSyntaxException e) {
				AppSettings settings = AdServices.instance.settings;
				ErrorReporter.forContext(settings.appContext, settings.versionInfo).report(e, "RtbAdapterMap.hasAtleastOneRegexMatch");
			}
		}
		return false;
	}

	/**
	 * Checks only the first length entries and returns the same array; a length beyond the array
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public static Object[] checkNotNullElements(Object[] array, int length) {
		for (int i = 0; i < length; ++i) {
			checkNotNullAtIndex(array[i], i);
		}

		return array;
	}

	@Override
	public Object getCipher(String name, Provider provider)
			throws NoSuchAlgorithmException, NoSuchPaddingException {
		if (provider == null) {
			return Cipher.getInstance(name);
		} else {
			return Cipher.getInstance(name, provider);
		}
	}

	@Override
	public JSONObject asJsonObject(Object o) {
		return (JSONObject) o;
	}

	@Override
	public Object getConfigSnapshot() {
		// Fetches on every call, so no snapshot is cached here.
		return (FlagSource.instance.fetch()).snapshot();
	}

	@Override
	public void recycle(Object arg) {
		((Releasable) arg).release();
	}

	/**
	 * Maps known states 0, 1 and 2 to 1, 2 and 3; any other value maps to 0.
	 */
	public static int mapAdRequestState(int loadState) {
		switch (loadState) {
			case 0:
				return 1;
			case 1:
				return 2;
			case 2:
				return 3;
			default:
				return 0;
		}
	}

	/**
	 * Only codes 1 to 8 have names; any other code returns "WRONG_EXP_SETUP".
	 */
	public static String customTabsErrorName(int code) {
		switch (code) {
			case 1:
				return "PLATFORM_VERSION_TOO_LOW";
			case 2:
				return "CONTEXT_NOT_AN_ACTIVITY";
			case 3:
				return "CONTEXT_NULL";
			case 4:
				return "CCT_NOT_SUPPORTED";
			case 5:
				return "CCT_READY_TO_OPEN";
			case 6:
				return "ACTIVITY_NOT_FOUND";
			case 7:
				return "EMPTY_URL";
			case 8:
				return "UNKNOWN";
			default:
				return "WRONG_EXP_SETUP";
		}
	}

	@Override
	public long passThroughLong(long o) {
		return o;
	}

	@Override
	public Object passThroughJson(JSONObject configJson) {
			return configJson;
	}
}
