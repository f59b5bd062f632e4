/* Stand-in of the ZenleNix script engine: a length of time. */
package dev.zenlenix.runtime;

public record DurationValue(double seconds) {
}
