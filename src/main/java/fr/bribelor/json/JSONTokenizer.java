/*
 * Turns a character stream into JSON tokens on demand: each nextToken call skips whitespace,
 * consumes one token through next and the single character of lookahead held by peek, and records
 * it in current and value for currentToken and value to return. Every consumed character also
 * updates lineNo, column and the line buffer, which error messages read, and depth follows the
 * nesting of braces and brackets. One instance reads its stream forward once.
 */
package fr.bribelor.json;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

/**
 * Splits JSON text into tokens, one at a time, and keeps the position for error messages.
 */
public class JSONTokenizer {

    public enum Token {

        START_MAP("{"), END_MAP("}"), START_ARRAY("["), END_ARRAY("]"), COMMA(","), SEMICOLON(":"),
        STRING("string"), NUMBER("number"), BOOLEAN("boolean"), NULL("null"), EOF("end of input");

        private final String name;

        Token(String name) {
            this.name = name;
        }

        /**
         * The JSON text of a punctuation token.
         */
        public String getName() {
            return name;
        }
    }

    private Reader reader;
    private int ahead = -2;
    private Token current;
    private String value;
    private int lineNo = 1;
    private int column;
    private StringBuilder line = new StringBuilder();
    /**
     * Number of '{' and '[' opened and not yet closed, the current token included.
     */
    int depth;

    public JSONTokenizer(Reader reader) {
        this.reader = reader;
    }

    public JSONTokenizer(String jsonData) {
        this(new StringReader(jsonData));
    }

    /**
     * -2 in ahead means that no character is read ahead, -1 is the end of input.
     */
    private int peek() {
        // Reads only when nothing is buffered, so repeated peeks return the same character and the
        // number and word loops can look ahead without consuming.
        if (ahead == -2) {
            try {
                ahead = reader.read();
            } catch (IOException ex) {
                // A failing Reader is reported through JSONException with the current position.
                throw JSONException.bindError("unable to read json content", ex, this);
            }
        }
        return ahead;
    }

    private int next() {
        int c = peek();
        // Clearing the buffer consumes the character; the next peek reads a fresh one.
        ahead = -2;
        if (c == '\n') {
            lineNo++;
            column = 0;
            line.setLength(0);
        } else if (c >= 0) {
            // Column counts the characters consumed on the current line, so in {"value":#} the '#'
            // is reported at column 10.
            column++;
            line.append((char) c);
        }
        return c;
    }

    public Token nextToken() {
        int c = next();
        while (c == ' ' || c == '\t' || c == '\r' || c == '\n') {
            c = next();
        }
        value = String.valueOf((char) c);
        switch (c) {
            case -1:
                value = null;
                return current = Token.EOF;
            case '{':
                depth++;
                return current = Token.START_MAP;
            case '}':
                depth--;
                return current = Token.END_MAP;
            case '[':
                depth++;
                return current = Token.START_ARRAY;
            case ']':
                depth--;
                return current = Token.END_ARRAY;
            case ',':
                return current = Token.COMMA;
            case ':':
                return current = Token.SEMICOLON;
            case '"':
                value = readString();
                return current = Token.STRING;
        }
        StringBuilder sb = new StringBuilder(value);
        if (c == '-' || (c >= '0' && c <= '9')) {
            // Takes any following run of sign, digit, dot and exponent characters, kept as written
            // such as -2.5e3; the stopping character stays unread for the next token, and end of
            // input stops the loop because indexOf(-1) is -1.
            while ("+-.eE0123456789".indexOf(peek()) >= 0) {
                sb.append((char) next());
            }
            value = sb.toString();
            return current = Token.NUMBER;
        }
        // Letters only, so nul or True end as unknown word errors.
        if (Character.isLetter(c)) {
            while (Character.isLetter(peek())) {
                sb.append((char) next());
            }
            value = sb.toString();
            if (value.equals("true") || value.equals("false")) {
                return current = Token.BOOLEAN;
            }
            if (value.equals("null")) {
                return current = Token.NULL;
            }
            throw JSONException.parseError("unknown word " + value, this);
        }
        throw JSONException.parseError("unexpected character '" + value + "'", this);
    }

    /**
     * Reads up to the closing quote, with the escapes decoded.
     */
    private String readString() {
        StringBuilder sb = new StringBuilder();
        int c;
        // The opening quote is already consumed; an escaped quote is handled below and never ends
        // the loop.
        while ((c = next()) != '"') {
            if (c == -1) {
                throw JSONException.parseError("unterminated string", this);
            }
            if (c != '\\') {
                sb.append((char) c);
                continue;
            }
            c = next();
            // The position among the escape letters picks the decoded character at the same
            // position, e.g. n at index 5 gives a newline.
            int escape = "\"\\/bfnrt".indexOf(c);
            if (escape >= 0) {
                sb.append("\"\\/\b\f\n\r\t".charAt(escape));
            } else if (c == 'u') {
                String hex = "";
                for (int i = 0; i < 4; i++) {
                    hex += (char) next();
                }
                try {
                    sb.append((char) Integer.parseInt(hex, 16));
                } catch (NumberFormatException ex) {
                    throw JSONException.parseError("bad escape \\u" + hex, this);
                }
            } else {
                throw JSONException.parseError("bad escape \\" + (char) c, this);
            }
        }
        return sb.toString();
    }

    public Token currentToken() {
        // Null until nextToken is first called.
        return current;
    }

    /**
     * The decoded text of a string, a number as written, true or false, or the punctuation.
     */
    public String value() {
        return value;
    }

    public int getLineNo() {
        return lineNo;
    }

    public int getColumn() {
        return column;
    }

    /**
     * The current line, up to where the tokenizer stands.
     */
    public String getLine() {
        return line.toString();
    }
}
