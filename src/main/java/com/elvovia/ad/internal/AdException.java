/*
 * Describes a load or display failure as a chain of links. Each link holds an internal ErrorCode,
 * optional text, an optional throwable and an optional nested AdException as its cause.
 * getErrorCode reads the public code from the innermost link, while getDetailedMessage renders
 * every link in order by recursing into the cause.
 */
package com.elvovia.ad.internal;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.FiveAdListener;

/**
 * 広告の読み込みや表示において起きたエラーを示す。
 * 原因となったエラーは cause にチェインされる。
 */
public class AdException {
    @NonNull
    public final ErrorCode errorCode;
    @Nullable
    public final String information;
    @Nullable
    public final Throwable exception;
    @Nullable
    public final AdException cause;

    public AdException(@NonNull ErrorCode errorCode, @Nullable String information, @Nullable Throwable exception, @Nullable AdException cause) {
        this.errorCode = errorCode;
        this.information = information;
        this.exception = exception;
        this.cause = cause;
    }

    public AdException(@NonNull ErrorCode errorCode, @Nullable Throwable exception) {
        this(errorCode, null, exception, null);
    }

    public AdException(@NonNull ErrorCode errorCode, @Nullable String information) {
        this(errorCode, information, null, null);
    }

    public AdException(@NonNull ErrorCode errorCode) {
        this(errorCode, null, null, null);
    }

    /**
     * 呼び出し元に公開するエラーコード型を返す。
     * 一番原因になった場所の AdException のエラーコードを取って来る。
     */
    @NonNull
    public FiveAdListener.ErrorCode getErrorCode() {
        // Recurses down the cause links. For A caused by B caused by C, the result is C's public
        // code, and the codes of A and B are not used.
        if (this.cause != null) {
            return this.cause.getErrorCode();
        } else {
            return this.errorCode.fiveAdErrorCode;
        }
    }

    /**
     * エラー発生地点のエラー型と付加情報と例外を文字列に隣接したのちに、返す
     */
    @NonNull
    public String getDetailedMessage() {
        final String causeMessage;
        if (this.cause != null) {
            causeMessage = this.cause.getDetailedMessage();
        } else {
            // Literal text for the last link, so the rendered chain ends with "cause: null".
            causeMessage = "null";
        }
        // A two-link chain renders as "DetailedErrorCode: X, information: ..., exception: ...,
        // cause: DetailedErrorCode: Y, ..., cause: null", with the nested message placed inline.
        return String.format(
                "DetailedErrorCode: %s, information: %s, exception: %s, cause: %s",
                this.errorCode.name(),
                this.information,
                Log.getStackTraceString(this.exception),
                causeMessage);
    }
}
