/* Stand-in of the ZenleNix script engine: the error a script line gives. */
package dev.zenlenix.lang;

public class ScriptException extends RuntimeException {
    public ScriptException(String message) {
        super(message);
    }
}
