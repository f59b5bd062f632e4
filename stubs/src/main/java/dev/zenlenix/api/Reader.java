/* Stand-in of the ZenleNix script engine: the tokens of one line, read left to right. */
package dev.zenlenix.api;

import dev.zenlenix.lang.Node;
import dev.zenlenix.lang.ScriptException;

import java.util.ArrayList;
import java.util.List;

public final class Reader {
    private enum Kind { WORD, TEXT, NUMBER, SYMBOL }

    private record Token(Kind kind, String text) {
    }

    private final List<Token> tokens = new ArrayList<>();
    private final String where;
    private int pos;

    Reader(String line, String where) {
        this.where = where;
        for (int i = 0; i < line.length(); ) {
            char c = line.charAt(i);
            int start = i;
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            }
            if (c == '"') {
                StringBuilder text = new StringBuilder();
                for (i++; i < line.length() && line.charAt(i) != '"'; i++) {
                    if (line.charAt(i) == '\\' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                        i++;
                    }
                    text.append(line.charAt(i));
                }
                if (i++ >= line.length()) {
                    throw new ScriptException(where + ": the text that starts at '" + line.substring(start) + "' has no closing \"");
                }
                tokens.add(new Token(Kind.TEXT, text.toString()));
            } else if (Character.isDigit(c) || (c == '-' || c == '+') && i + 1 < line.length()
                    && Character.isDigit(line.charAt(i + 1))) {
                for (i++; i < line.length() && (Character.isDigit(line.charAt(i)) || line.charAt(i) == '.'); i++) {
                }
                tokens.add(new Token(Kind.NUMBER, line.substring(start, i)));
            } else if (Character.isLetter(c) || c == '_') {
                for (; i < line.length() && (Character.isLetterOrDigit(line.charAt(i)) || line.charAt(i) == '_'); i++) {
                }
                tokens.add(new Token(Kind.WORD, line.substring(start, i)));
            } else {
                tokens.add(new Token(Kind.SYMBOL, String.valueOf(c)));
                i++;
            }
        }
    }

    private boolean is(int at, Kind kind, String text) {
        return at < tokens.size() && tokens.get(at).kind == kind && tokens.get(at).text.equalsIgnoreCase(text);
    }

    public boolean peekWord(String word) {
        return is(pos, Kind.WORD, word);
    }

    public boolean peekWordAt(int offset, String word) {
        return is(pos + offset, Kind.WORD, word);
    }

    public boolean matchWord(String word) {
        if (!peekWord(word)) {
            return false;
        }
        pos++;
        return true;
    }

    public void expectWord(String word) {
        if (!matchWord(word)) {
            throw error("Expected '" + word + "'");
        }
    }

    public boolean matchSymbol(String symbol) {
        if (!is(pos, Kind.SYMBOL, symbol)) {
            return false;
        }
        pos++;
        return true;
    }

    public boolean atEnd() {
        return pos >= tokens.size();
    }

    public ScriptException error(String message) {
        return new ScriptException(where + ", at " + (atEnd() ? "the end" : "'" + tokens.get(pos).text + "'") + ": " + message);
    }

    /** The bare word right after the last place the word stands in the rest of the line, else null. */
    public String wordAfterLast(String word) {
        for (int i = tokens.size() - 1; i >= pos; i--) {
            if (is(i, Kind.WORD, word)) {
                return i + 1 < tokens.size() && tokens.get(i + 1).kind == Kind.WORD ? tokens.get(i + 1).text : null;
            }
        }
        return null;
    }

    /** One value: text, a number, the player, or what the first expression rule that matches here reads. */
    public Node.Expression value() {
        if (atEnd()) {
            throw error("Expected a value");
        }
        Token t = tokens.get(pos);
        if (t.kind == Kind.TEXT || t.kind == Kind.NUMBER) {
            pos++;
            Object v = t.kind == Kind.TEXT ? t.text : Double.valueOf(t.text);
            return ctx -> v;
        }
        if (matchWord("player")) {
            return new Node.PlayerRef();
        }
        for (ZenleNixAPI.ExpressionRule rule : ZenleNixAPI.expressions()) {
            if (rule.matches(this)) {
                return rule.parse(this);
            }
        }
        throw error("Expected a value");
    }

    /** Whom a line is for: everyone, as "*", or a value. */
    public Node.Expression audience() {
        return matchWord("everyone") ? ctx -> "*" : value();
    }
}
