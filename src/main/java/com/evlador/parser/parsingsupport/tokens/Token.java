/*
 * A lexer token: its type and its matched text, both fixed at construction.
 */
package com.evlador.parser.parsingsupport.tokens;

public class Token {
    private final TokenType type;
    private final String text;

    public Token(TokenType type, String text) {
        this.type = type;
        this.text = text;
    }

    public TokenType getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    /**
     * The answer comes entirely from the token's type.
     */
    public boolean isPlayerAction() {
        return type.isPlayerAction();
    }
}
