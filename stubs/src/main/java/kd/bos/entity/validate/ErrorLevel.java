package kd.bos.entity.validate;

/**
 * Stand-in for the Cosmic platform's message levels.
 */
public enum ErrorLevel {
    Error, Warning, FatalError, Info
}
