// Stand-in for Brigadier's CommandSyntaxException: message, then the input up to the failing position.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message, String input, int cursor) {
        super(message + " at position " + cursor + ": " + (cursor > 10 ? "..." : "")
                + input.substring(Math.max(0, cursor - 10), Math.min(cursor, input.length())) + "<--[HERE]");
    }
}
