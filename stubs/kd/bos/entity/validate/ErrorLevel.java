// Stand-in for the host platform: how grave a validator's message is.
package kd.bos.entity.validate;

public enum ErrorLevel {
    /** the bill is dropped from the operation */
    Error,
    /** the whole operation stops */
    FatalError
}
