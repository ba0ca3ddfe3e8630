/*
 * Unchecked exception for read, bind and write failures. Its static factories build messages that
 * carry the tokenizer's current line number, column and line text, so errors can be located in the
 * input.
 */
package fr.bribelor.json;

import java.util.Formatter;

import fr.bribelor.json.JSONTokenizer.Token;

public class JSONException extends RuntimeException {

    public JSONException(String message) {
        super(message);
    }

    public JSONException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Also names the expected token, the token actually found and its text.
     */
    public static JSONException grammarError(JSONTokenizer tokenizer, Token expected) {
        Formatter fmt = new Formatter();
        fmt.format("error in json content : line %d column %d. expected %s and has %s. line is %s. token is %s",
                tokenizer.getLineNo(), tokenizer.getColumn(),
                expected.name(), tokenizer.currentToken().name(), tokenizer.getLine(), tokenizer.value());
        return new JSONException(fmt.toString());
    }

    /**
     * Unlike grammarError, the expected token is not part of the message.
     */
    public static JSONException syntaxError(JSONTokenizer tokenizer, Token expected) {
        String msg = new Formatter().format("syntax error in json content, line %d column %d. line is %s",
                tokenizer.getLineNo(), tokenizer.getColumn(), tokenizer.getLine()).toString();
        return new JSONException(msg);
    }

    public static JSONException parseError(String message, JSONTokenizer tokenizer) {
        Formatter fmt = new Formatter();
        fmt.format("%s, line %d column %d. line is %s",
                message, tokenizer.getLineNo(), tokenizer.getColumn(), tokenizer.getLine());
        return new JSONException(fmt.toString());
    }

    /**
     * Same message shape as parseError, but keeps ex as the cause.
     */
    public static JSONException bindError(String message,Exception ex, JSONTokenizer tokenizer) {
        Formatter fmt = new Formatter();
        fmt.format("%s, line %d column %d. line is %s",
                message, tokenizer.getLineNo(), tokenizer.getColumn(), tokenizer.getLine());
        return new JSONException(fmt.toString(),ex);
    }
}
