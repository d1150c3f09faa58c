package com.synerel.error;

/**
 * What went wrong in a BoardException.
 */
public enum ErrorCode {
    /**
     * Its name is the message of the BoardException.
     */
    FAILED_TO_DECODE_SBN
}
