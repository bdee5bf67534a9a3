/*
 * Checks that a range opened at a quotation ends at the last quote in the code, passing over the
 * quotes that are escaped with a backslash inside the text.
 */
package com.torlelin.ide.code;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torlelin.ide.code.AnalysisRange.ConsumeMode;
import com.torlelin.ide.code.AnalysisRange.ExpressionClose;

import org.junit.jupiter.api.Test;

class AnalysisRangeTest {

	@Test
	void quotedTextEndsAtTheClosingQuoteAfterEscapedQuotes() throws AnalysisException {
		// Inside the call, the text holds two backslash-escaped quotes before its closing quote.
		String code = "sendKeys(\"say \\\"hi\\\"\");";
		AnalysisRange range = new AnalysisRange(code, 0, code.length(), 0, code.length());
		range.consume("sendKeys(\"", ConsumeMode.AS_IS);
		AnalysisRange text = range.newRange(ExpressionClose.QUOTATION);
		assertEquals(code.lastIndexOf('"'), text.getElementEnd());
	}
}
