package com.ralnoro.finserv.creditfraud.common.util;

/**
 * Class to provide a generic model of SAS code generation to be used multiple ways.
 *
 */

public class SasBuffer {
    /**
     * StringBuilder is not synchronized, so fill one buffer from one thread at a time.
     */
    private final StringBuilder sb = new StringBuilder();
    /**
     * Line ends are always CR LF on every platform, and length() counts each one as two
     * characters.
     */
    public static final String CRLF = "\r\n";

    /**
     * Add a chunk of code and end it with a semicolon. Used to generate the actual code that runs
     * on SAS.
     *
     * @param sasStmts the pieces of the statement
     * @return this buffer
     */
    public SasBuffer appendSasStmt(String... sasStmts) {
        // Pieces are joined with no separator. For example, ("data ", "x") gives "data x;"
        // followed by CRLF.
        append(sasStmts);
        sb.append(";").append(CRLF);
        return this;
    }

    /**
     * Add a chunk of code and end it with a new line. Used mainly to tag comments, but can be used
     * in any way to end a chunk of code with a new line.
     *
     * @param lineEnds the pieces of the line
     * @return this buffer
     */
    public SasBuffer appendLineEnd(String... lineEnds) {
        append(lineEnds);
        sb.append(CRLF);
        return this;
    }

    public SasBuffer append(String... strs) {
        for (String str : strs) {
            // A null element is added as the text null.
            sb.append(str);
        }
        return this;
    }

    public SasBuffer append(final SasBuffer buffer) {
        // This copies the other buffer's current text. Passing this buffer to itself doubles its
        // content.
        sb.append(buffer.toString());
        return this;
    }

    /**
     * Generate a standalone comment block. This does not have a semicolon after it.
     *
     * @param comment the comment text
     * @return this buffer
     */
    public SasBuffer appendComment(String comment) {
        return appendLineEnd(CRLF, "/*------------------------------------------------------------*", CRLF, " * ", comment,
                CRLF, " */");
    }

    /**
     * Generate a comment block that looks like a box.
     * 
     * @param comment the comment text
     * @return this buffer
     */
    public SasBuffer appendCommentBox(String comment) {
        return appendLineEnd(CRLF, "/**************************************************************", CRLF, " * ", comment, CRLF,
                " **************************************************************/");
    }

    /**
     * Generate the final comment block for a bigger comment block structure in which the end of a
     * comment block is needed.
     *
     * @param comment the comment text
     * @return this buffer
     */
    public SasBuffer appendCommentFinal(String comment) {
        return appendLineEnd(CRLF, "/*", CRLF, " * ", comment, CRLF, " ", " *------------------------------------------------------------*/");
    }

    @Override
    public String toString() {
        return sb.toString();
    }

    public int length() {
        return sb.length();
    }
}
