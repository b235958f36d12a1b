/*
 * Loads the OMID measurement library's classes, enum constants and methods by name, through
 * reflection, in one static initializer, so the rest of the SDK can use the library when it is on
 * the classpath and skip it otherwise. The lookup steps run in dependency order: classes first,
 * then enum constants, then Method handles, because later lookups use earlier classes as parameter
 * types. If any step throws, the catch block resets every field to null. Callers pass the stored
 * Method handles to invokeMethod, which reports failure as a Result instead of throwing.
 */
package com.elvovia.ad.internal.omid;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.AdException;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.exception.UnknownErrorCodeException;
import com.elvovia.ad.internal.util.Result;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.List;

public class OmidReflection {

    // True when every OMID class, enum constant and method below was found.
    public static final boolean isAvailable;

    // Static Methods

    @NonNull
    public static Result<?> createAdSessionConfiguration(
            @NonNull Object creativeTypeEnum,
            @NonNull Object impressionTypeEnum,
            @NonNull Object ownerEnum,
            @NonNull Object mediaOwnerEnum,
            boolean isolateVerificationScripts
    ) {
        // The target is called with a null receiver, so it must be static. Because the static
        // block sets or clears everything together, an unavailable library fails here on the null
        // method with OMID_METHOD_NOT_FOUND before the class check. Otherwise the value is cast to
        // adSessionConfigurationClass, which is known only at runtime, hence Result<?>.
        return invokeMethod(
                createAdSessionConfigurationMethod,
                adSessionConfigurationClass,
                null,
                creativeTypeEnum,
                impressionTypeEnum,
                ownerEnum,
                mediaOwnerEnum,
                isolateVerificationScripts);
    }

    /**
     * Calls the method on the given adSession. A purposeEnum that is not a
     * friendlyObstructionPurposeClass constant (for example otherPurpose) makes Method.invoke
     * throw IllegalArgumentException, which comes back as OMID_METHOD_INVOCATION_EXCEPTION.
     */
    @NonNull
    public static Result<Void> addFriendlyObstruction(
            @NonNull Object adSession, @NonNull View view, @NonNull Object purposeEnum, @Nullable String debugReason) {
        // void.class is passed as the result type. A void method returns null from Method.invoke,
        // and Class.cast(null) returns null for any class, so success yields a Result holding
        // null.
        return invokeMethod(
                addFriendlyObstructionMethod,
                void.class,
                adSession,
                view,
                purposeEnum,
                debugReason);
    }

    /**
     * Wraps Method.invoke so that a missing method or class, a wrong receiver or arguments, a
     * failure thrown inside the target (wrapped in InvocationTargetException) and a failed cast
     * all become error Results. Only Errors, which are not Exceptions, escape.
     */
    @NonNull
    public static <T> Result<T> invokeMethod(
            @Nullable Method method, @Nullable Class<T> clz, @Nullable Object receiver, @Nullable Object... args
    ) {
        // The method is checked before the result class, so when both are null the error is
        // OMID_METHOD_NOT_FOUND.
        if (method == null) {
            return Result.ofError(new AdException(ErrorCode.OMID_METHOD_NOT_FOUND));
        }

        if (clz == null) {
            return Result.ofError(new AdException(ErrorCode.OMID_RETURN_TYPE_CLASS_NOT_FOUND));
        }

        try {
            // clz.cast needs the reference type of the result. A primitive Class such as
            // void.class lets only null through, so a primitive return value, which invoke boxes,
            // fails the cast and lands in the catch below.
            return Result.ofValue(clz.cast(method.invoke(receiver, args)));
        } catch (Exception e) {
            // Catch every Exception instead of each exception type.
            return Result.ofError(new AdException(ErrorCode.OMID_METHOD_INVOCATION_EXCEPTION, e));
        }
    }

    /**
     * Scans the constants linearly and matches on toString() rather than name(), so the string
     * must equal what the enum prints, for example "nativeDisplay". The first match wins.
     */
    @NonNull
    public static Object findEnumConstant(@NonNull Class<?> enumClz, @NonNull String enumStr)
            throws UnknownErrorCodeException{
        // getEnumConstants returns null when the class is not an enum. The loop then throws
        // NullPointerException, which the static block's catch turns into isAvailable == false.
        for (Object value : enumClz.getEnumConstants()) {
            if (value.toString().equals(enumStr)) {
                return value;
            }
        }
        // UnknownErrorCodeException must be an Exception subclass for the static block to compile,
        // so a missing constant is caught there like a missing class.
        throw new UnknownErrorCodeException(ErrorCode.OMID_ENUM_UNKNOWN_VALUE, enumStr);
    }

    // Classes

    @Nullable public static Class<?> omidClass;

    @Nullable public static Class<?> partnerClass;

    @Nullable public static Class<?> verificationScriptResourceClass;

    @Nullable public static Class<?> adSessionContextClass;

    @Nullable public static Class<?> adSessionConfigurationClass;

    @Nullable public static Class<?> adSessionClass;

    @Nullable public static Class<?> adEventsClass;

    @Nullable public static Class<?> mediaEventsClass;

    /**
     * creativeTypeClass through interactionTypeClass are enum classes. The static block reads
     * their constants with findEnumConstant and also uses them as exact parameter types in
     * getMethod.
     */
    @Nullable public static Class<?> creativeTypeClass;

    @Nullable public static Class<?> impressionTypeClass;

    @Nullable public static Class<?> ownerClass;

    @Nullable public static Class<?> friendlyObstructionPurposeClass;

    @Nullable public static Class<?> playerStateClass;

    @Nullable public static Class<?> interactionTypeClass;

    static {
        // A local is needed because isAvailable is a blank final. It can be assigned only once,
        // after both the try and catch paths have set this flag.
        boolean foundAllClasses;
        try {
            // The first statement that throws jumps straight to the catch. Fields assigned before
            // it would otherwise keep partial values, which is why the catch clears every field.
            omidClass = Class.forName("com.iab.omid.library.linecorp1.Omid");

            partnerClass = Class.forName("com.iab.omid.library.linecorp1.adsession.Partner");

            verificationScriptResourceClass =
                    Class.forName("com.iab.omid.library.linecorp1.adsession.VerificationScriptResource");

            adSessionContextClass =
                    Class.forName("com.iab.omid.library.linecorp1.adsession.AdSessionContext");

            adSessionConfigurationClass =
                    Class.forName("com.iab.omid.library.linecorp1.adsession.AdSessionConfiguration");

            adSessionClass = Class.forName("com.iab.omid.library.linecorp1.adsession.AdSession");

            adEventsClass = Class.forName("com.iab.omid.library.linecorp1.adsession.AdEvents");

            mediaEventsClass = Class.forName("com.iab.omid.library.linecorp1.adsession.media.MediaEvents");

            creativeTypeClass =
                    Class.forName("com.iab.omid.library.linecorp1.adsession.CreativeType");

            impressionTypeClass =
                    Class.forName("com.iab.omid.library.linecorp1.adsession.ImpressionType");

            ownerClass = Class.forName("com.iab.omid.library.linecorp1.adsession.Owner");

            friendlyObstructionPurposeClass =
                    Class.forName("com.iab.omid.library.linecorp1.adsession.FriendlyObstructionPurpose");

            playerStateClass =
                    Class.forName("com.iab.omid.library.linecorp1.adsession.media.PlayerState");

            interactionTypeClass =
                    Class.forName("com.iab.omid.library.linecorp1.adsession.media.InteractionType");

            // Constant lookups must follow the class lookups, since findEnumConstant needs a
            // non-null class. A missing constant disables the whole library, just like a missing
            // class.
            nativeDisplayCreativeType = findEnumConstant(creativeTypeClass, "nativeDisplay");

            videoCreativeType = findEnumConstant(creativeTypeClass, "video");

            onePixelImpressionType = findEnumConstant(impressionTypeClass, "onePixel");

            viewableImpressionType = findEnumConstant(impressionTypeClass, "viewable");

            otherImpressionType = findEnumConstant(impressionTypeClass, "other");

            noneOwner = findEnumConstant(ownerClass, "none");

            nativeOwner = findEnumConstant(ownerClass, "native");

            videoControlsPurpose = findEnumConstant(friendlyObstructionPurposeClass,
                    "VIDEO_CONTROLS");

            closeAdPurpose = findEnumConstant(friendlyObstructionPurposeClass,
                    "CLOSE_AD");

            notVisiblePurpose = findEnumConstant(friendlyObstructionPurposeClass,
                    "NOT_VISIBLE");

            otherPurpose = findEnumConstant(friendlyObstructionPurposeClass,
                    "OTHER");

            collapsedPlayerState = findEnumConstant(playerStateClass, "collapsed");

            expandedPlayerState = findEnumConstant(playerStateClass, "expanded");

            clickInteractionType = findEnumConstant(interactionTypeClass, "click");

            // Methods

            getVersionMethod = omidClass.getMethod("getVersion");

            // getMethod finds only public methods, and parameter types must match exactly. A
            // signature change in the library raises NoSuchMethodException and disables
            // everything.
            activateMethod = omidClass.getMethod("activate", Context.class);

            createPartnerMethod =
                    partnerClass.getMethod("createPartner", String.class, String.class);

            createVerificationScriptResourceWithParametersMethod =
                    verificationScriptResourceClass.getMethod(
                            "createVerificationScriptResourceWithParameters", String.class, URL.class, String.class
                    );

            createVerificationScriptResourceWithoutParametersMethod =
                    verificationScriptResourceClass.getMethod(
                            "createVerificationScriptResourceWithoutParameters", URL.class
                    );

            // List.class matches the declared parameter whatever its generic element type, because
            // generics are erased at runtime.
            createNativeAdSessionContextMethod =
                    adSessionContextClass.getMethod(
                            "createNativeAdSessionContext",
                            partnerClass, String.class, List.class, String.class, String.class
                    );

            // ownerClass appears twice. createAdSessionConfiguration passes ownerEnum and then
            // mediaOwnerEnum in that order, so the two must stay aligned with this signature.
            createAdSessionConfigurationMethod =
                    adSessionConfigurationClass.getMethod(
                            "createAdSessionConfiguration",
                            creativeTypeClass, impressionTypeClass, ownerClass, ownerClass, boolean.class
                    );

            // Uses two classes loaded earlier as parameter types, so this lookup cannot be moved
            // above their Class.forName calls.
            createAdSessionMethod =
                    adSessionClass.getMethod(
                            "createAdSession", adSessionConfigurationClass, adSessionContextClass
                    );

            createAdEventsMethod = adEventsClass.getMethod("createAdEvents", adSessionClass);

            createMediaEventsMethod =
                    mediaEventsClass.getMethod("createMediaEvents", adSessionClass);

            registerAdViewMethod = adSessionClass.getMethod("registerAdView", View.class);

            addFriendlyObstructionMethod =
                    adSessionClass.getMethod(
                            "addFriendlyObstruction",
                            View.class, friendlyObstructionPurposeClass, String.class
                    );

            startSessionMethod = adSessionClass.getMethod("start");

            finishSessionMethod = adSessionClass.getMethod("finish");

            loadedMethod = adEventsClass.getMethod("loaded");

            impressionOccurredMethod =
                    adEventsClass.getMethod("impressionOccurred");

            // The primitive float.class is required. Float.class would not match the signature and
            // would make the lookup fail.
            startMediaMethod =
                    mediaEventsClass.getMethod("start", float.class, float.class);

            firstQuartileMethod = mediaEventsClass.getMethod("firstQuartile");

            midpointMethod = mediaEventsClass.getMethod("midpoint");

            thirdQuartileMethod = mediaEventsClass.getMethod("thirdQuartile");

            completeMethod = mediaEventsClass.getMethod("complete");

            pauseMethod = mediaEventsClass.getMethod("pause");

            resumeMethod = mediaEventsClass.getMethod("resume");

            bufferStartMethod = mediaEventsClass.getMethod("bufferStart");

            bufferFinishMethod = mediaEventsClass.getMethod("bufferFinish");

            // Only checks that the method exists.
            mediaEventsClass.getMethod("skipped");

            volumeChangeMethod = mediaEventsClass.getMethod("volumeChange", float.class);

            playerStateChangeMethod =
                    mediaEventsClass.getMethod("playerStateChange", playerStateClass);

            adUserInteractionMethod =
                    mediaEventsClass.getMethod("adUserInteraction", interactionTypeClass);

            // Reached only when every lookup above succeeded, so true here means all fields are
            // non-null.
            foundAllClasses = true;
        } catch (Exception e) {
            // Catch every Exception instead of each exception type.

            foundAllClasses = false;
            // After a failure no field keeps a value from the steps that succeeded. invokeMethod
            // then returns OMID_METHOD_NOT_FOUND for any stored method, even when callers do not
            // check isAvailable.
            omidClass = null;
            partnerClass = null;
            verificationScriptResourceClass = null;
            adSessionContextClass= null;
            adSessionConfigurationClass= null;
            adSessionClass= null;
            adEventsClass= null;
            mediaEventsClass= null;
            creativeTypeClass= null;
            impressionTypeClass= null;
            ownerClass= null;
            friendlyObstructionPurposeClass= null;
            playerStateClass= null;
            interactionTypeClass = null;

            // The enum constants are cleared too, so they are null whenever isAvailable is false.
            nativeDisplayCreativeType = null;
            videoCreativeType = null;
            onePixelImpressionType = null;
            viewableImpressionType = null;
            otherImpressionType = null;
            noneOwner = null;
            nativeOwner = null;
            videoControlsPurpose = null;
            closeAdPurpose = null;
            notVisiblePurpose = null;
            otherPurpose = null;
            collapsedPlayerState = null;
            expandedPlayerState = null;
            clickInteractionType = null;

            getVersionMethod = null;
            activateMethod = null;
            createPartnerMethod = null;
            createVerificationScriptResourceWithParametersMethod = null;
            createVerificationScriptResourceWithoutParametersMethod = null;
            createNativeAdSessionContextMethod = null;
            createAdSessionConfigurationMethod = null;
            createAdSessionMethod = null;
            createAdEventsMethod = null;
            createMediaEventsMethod = null;
            registerAdViewMethod = null;
            addFriendlyObstructionMethod = null;
            startSessionMethod = null;
            finishSessionMethod = null;
            loadedMethod = null;
            impressionOccurredMethod = null;
            startMediaMethod = null;
            firstQuartileMethod = null;
            midpointMethod = null;
            thirdQuartileMethod = null;
            completeMethod = null;
            pauseMethod = null;
            resumeMethod = null;
            bufferStartMethod = null;
            bufferFinishMethod = null;
            volumeChangeMethod = null;
            playerStateChangeMethod = null;
            adUserInteractionMethod = null;
        }

        // This is the single assignment the blank final requires. It runs on both the success and
        // the failure paths.
        isAvailable = foundAllClasses;
    }

    // Enum Members

    @Nullable public static Object nativeDisplayCreativeType;

    /**
     * The fields from here on are declared after the static block, but they keep its assignments
     * because they have no initializers. Adding an initializer such as = null would run after the
     * block and overwrite the found values.
     */
    @Nullable public static Object videoCreativeType;

    @Nullable public static Object onePixelImpressionType;

    @Nullable public static Object viewableImpressionType;

    @Nullable public static Object otherImpressionType;

    @Nullable public static Object noneOwner;

    /**
     * nativeOwner and noneOwner are the values meant for the two ownerClass parameters of
     * createAdSessionConfiguration.
     */
    @Nullable public static Object nativeOwner;

    /**
     * The four purpose constants are the values accepted for purposeEnum in
     * addFriendlyObstruction.
     */
    @Nullable public static Object videoControlsPurpose;

    @Nullable public static Object closeAdPurpose;

    @Nullable public static Object notVisiblePurpose;

    @Nullable public static Object otherPurpose;

    @Nullable public static Object collapsedPlayerState;

    @Nullable public static Object expandedPlayerState;

    @Nullable public static Object clickInteractionType;

    // Methods

    @Nullable public static Method getVersionMethod;

    @Nullable public static Method activateMethod;

    @Nullable public static Method createPartnerMethod;

    @Nullable public static Method createVerificationScriptResourceWithParametersMethod;

    @Nullable public static Method createVerificationScriptResourceWithoutParametersMethod;

    @Nullable public static Method createNativeAdSessionContextMethod;

    /**
     * This is used by createAdSessionConfiguration with a null receiver, so the method it names
     * must be static.
     */
    @Nullable public static Method createAdSessionConfigurationMethod;

    @Nullable public static Method createAdSessionMethod;

    @Nullable public static Method createAdEventsMethod;

    @Nullable public static Method createMediaEventsMethod;

    @Nullable public static Method registerAdViewMethod;

    /**
     * Its signature is (View, purpose, String), matching the argument order that
     * addFriendlyObstruction passes after the receiver.
     */
    @Nullable public static Method addFriendlyObstructionMethod;

    @Nullable public static Method startSessionMethod;

    @Nullable public static Method finishSessionMethod;

    @Nullable public static Method loadedMethod;

    @Nullable public static Method impressionOccurredMethod;

    /**
     * Its two float arguments arrive boxed as Float in invokeMethod's varargs array, and
     * Method.invoke unboxes them to the primitive parameters.
     */
    @Nullable public static Method startMediaMethod;

    @Nullable public static Method firstQuartileMethod;

    @Nullable public static Method midpointMethod;

    @Nullable public static Method thirdQuartileMethod;

    @Nullable public static Method completeMethod;

    @Nullable public static Method pauseMethod;

    @Nullable public static Method resumeMethod;

    @Nullable public static Method bufferStartMethod;

    @Nullable public static Method bufferFinishMethod;

    /**
     * It takes one float, boxed and unboxed the same way as for startMediaMethod.
     */
    @Nullable public static Method volumeChangeMethod;

    /**
     * Its argument must be a playerStateClass constant, such as collapsedPlayerState or
     * expandedPlayerState.
     */
    @Nullable public static Method playerStateChangeMethod;

    /**
     * Its argument must be an interactionTypeClass constant. clickInteractionType is the only one
     * looked up.
     */
    @Nullable public static Method adUserInteractionMethod;
}
