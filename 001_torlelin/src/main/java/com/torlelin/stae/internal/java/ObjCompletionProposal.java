/*
 * Builds a content-assist proposal that inserts an Obj's qualified name, optionally wrapped in
 * double quotes, over the given range.
 */
package com.torlelin.stae.internal.java;

import com.torlelin.cloud.v2.repo.Obj;

import org.eclipse.jdt.internal.ui.text.java.AbstractJavaCompletionProposal;

@SuppressWarnings("restriction")
public class ObjCompletionProposal extends AbstractJavaCompletionProposal {
    @SuppressWarnings("deprecation")
    public ObjCompletionProposal(Obj obj, boolean addQuotes, int replacementOffset, int replacementLength) {
        String fqName = obj.getQualifiedName();
        setDisplayString(fqName);
        setSortString(fqName);
        setReplacementString(addQuotes ? '"' + fqName + '"' : fqName);
        setReplacementOffset(replacementOffset);
        setReplacementLength(replacementLength);
        // Puts the cursor right after the inserted text, past any closing quote.
        setCursorPosition(getReplacementString().length());
        setRelevance(500 + 60);
    }
}
