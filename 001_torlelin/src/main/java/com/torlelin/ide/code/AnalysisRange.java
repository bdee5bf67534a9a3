/*
 * Cursor over a slice of source text, used to parse one call expression step by step. The range
 * keeps a line span and an element span inside the shared code string, plus a current index that
 * only consume, consumeSpaces, newRange and init move. canConsume only looks ahead and leaves its
 * result in tmpMark, so a consume right after it commits exactly that lookahead. newRange carves
 * out a nested argument as its own range and moves the parent past the closing character.
 */
package com.torlelin.ide.code;

public class AnalysisRange {
    /**
     * line start index
     */
    private int lineStart;
    /**
     * line end index
     */
    private int lineEnd;
    /**
     * the element start index
     */
    private int elementStart;
    /**
     * the element end index
     */
    private int elementEnd;
    /**
     * the main code
     */
    private String code;

    /**
     * the current index
     */
    private int currentIndex = 0;

    /**
     * Scratch position written by every lookahead; consume and end read it right after it is set,
     * so it carries no lasting state between calls.
     */
    private int tmpMark = 0;

    public AnalysisRange(String code, int lineStart, int lineEnd, int elementStart, int elementEnd) {
        this.code = code;
        this.lineStart = lineStart;
        this.lineEnd = lineEnd;
        this.elementStart = elementStart;
        this.elementEnd = elementEnd;
        init();
    }

    public String getLine(String code) {
        return code.substring(lineStart, lineEnd).trim();
    }

    @Override
    public AnalysisRange clone() {
        return new AnalysisRange(code, lineStart, lineEnd, elementStart, elementEnd);
    }

    public void consume(String startText, ConsumeMode mode) throws AnalysisException {
        consumeSpaces();

        if (canConsume(startText, mode)) {
            // tmpMark was set by canConsume just above, after spaces were skipped, so the cursor
            // lands right after startText.
            currentIndex = tmpMark;
        } else {
            throw new AnalysisException("Fail to consume: " + startText);
        }
    }

    public AnalysisRange newRange(ExpressionClose expressionClose) throws AnalysisException {
        int rangeEnd = -1;
        if (expressionClose == ExpressionClose.RIGHT_PARENTHESIS) {
            rangeEnd = Utils.findExpressionClose(')', '(', code, currentIndex, elementEnd);
        } else if (expressionClose == ExpressionClose.QUOTATION) {
            // Escaped quotes become a two-character placeholder of the same length, so indexes
            // still line up with code while those quotes no longer count as the closing one.
            rangeEnd = Utils.findExpressionClose('"', (char) -1, code.replaceAll("\\\\\"", "##"), currentIndex, elementEnd);
        }

        if (rangeEnd == -1) {
            throw new AnalysisException("Could not create new range");
        } else {
            // The child spans from the current index up to but not including the closing
            // character; with remaining text abc"); the quote sits at offset 3, so the child holds
            // abc and the parent resumes at );.
            AnalysisRange range = clone();
            range.setElementStart(currentIndex);
            range.init();
            range.setElementEnd(rangeEnd);
            currentIndex = rangeEnd + 1;
            return range;
        }
    }

    public int getLineStart() {
        return lineStart;
    }

    public void setLineStart(int lineStart) {
        this.lineStart = lineStart;
    }

    public int getLineEnd() {
        return lineEnd;
    }

    public void setLineEnd(int lineEnd) {
        this.lineEnd = lineEnd;
    }

    public int getElementStart() {
        return elementStart;
    }

    public void setElementStart(int elementStart) {
        this.elementStart = elementStart;
    }

    public int getElementEnd() {
        return elementEnd;
    }

    public void setElementEnd(int elementEnd) {
        this.elementEnd = elementEnd;
    }

    /**
     * Reports whether only semicolons remain after leading spaces, without moving the cursor; a
     * range with nothing left also counts as ended.
     */
    public boolean end() {
        consumeSpaces(false);
        for (int i = tmpMark; i < elementEnd; ++i) {
            if (code.charAt(i) != ';') {
                return false;
            }
        }

        return true;
    }

    /**
     * consume repeats the lookahead already checked here from the same position, so the consume
     * cannot fail.
     */
    public boolean consumeIfYouCan(String startText, ConsumeMode mode) throws AnalysisException {
        if (canConsume(startText, mode)) {
            consume(startText, mode);
            return true;
        }

        return false;
    }

    public boolean canConsume(String startText, ConsumeMode mode) throws AnalysisException {

        switch (mode) {
            case AS_IS:
                tmpMark = consumeSpaces(false);
                // AS_IS matches only when startText begins right after the skipped spaces; tmpMark
                // then points just past it.
                if (code.substring(tmpMark, elementEnd).startsWith(startText)) {
                    tmpMark += startText.length();
                    return true;
                }
                break;
            case SEARCH_AS_IS:
                tmpMark = consumeSpaces(false);
                // SEARCH_AS_IS finds the first occurrence anywhere before elementEnd, skipping the
                // text in between; for remaining text x, 5) and a comma, tmpMark ends one past the
                // comma.
                int ind = code.substring(tmpMark, elementEnd).indexOf(startText);
                if (ind >= 0) {
                    tmpMark += (ind + startText.length());
                    return true;
                }
                break;
            // IGNORE_CASE and REG_EXP are declared but land here and throw.
            default:
                throw new AnalysisException("This mode is not supported");
        }

        return false;
    }

    public void consumeSpaces() {
        consumeSpaces(true);
    }

    /**
     * Skips spaces and tabs only, not line breaks; with changeMark false the cursor stays put and
     * only tmpMark advances.
     */
    private int consumeSpaces(boolean changeMark) {
        tmpMark = currentIndex;
        for (int i = currentIndex; i < elementEnd && (code.charAt(i) == ' ' || code.charAt(i) == '\t'); ++i) {
            if (changeMark) {
                currentIndex++;
            }
            tmpMark++;
        }

        return tmpMark;
    }

    /**
     * Strips spaces and single or double quotes from both ends of the remaining text, so a
     * remaining "abc" yields abc.
     */
    public String toCleanText() {
        int startIndex = -1;
        int endIndex = -1;
        for (startIndex = currentIndex; startIndex < elementEnd; ++startIndex) {
            char c = code.charAt(startIndex);
            if (c != ' ' && c != '\"' && c != '\'') {
                break;
            }
        }

        for (endIndex = elementEnd - 1; endIndex > startIndex; --endIndex) {
            char c = code.charAt(endIndex);
            if (c != ' ' && c != '\"' && c != '\'') {
                break;
            }
        }

        return code.substring(startIndex, endIndex + 1);
    }

    /**
     * Rewinds the cursor to elementStart; handlers call it to parse again from the start after
     * accept has looked ahead.
     */
    public void init() {
        currentIndex = elementStart;
    }

    public String getLeft() {
        return code.substring(currentIndex, elementEnd);
    }

    @Override
    public String toString() {
        return code.substring(currentIndex, elementEnd);
    }

    //
    //Embedded types
    //
    public static enum ConsumeMode {
        AS_IS,
        IGNORE_CASE,
        REG_EXP,
        SEARCH_AS_IS,
    }

    public static enum ExpressionClose {
        RIGHT_PARENTHESIS,
        QUOTATION
    }


}
