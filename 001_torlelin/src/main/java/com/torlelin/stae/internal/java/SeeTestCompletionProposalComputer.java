/*
 * Supplies Java content assist for obj(...) calls in projects that pass STCore's nature check.
 * Inside a string literal whose opening quote follows such a call, it proposes the qualified names
 * of all Objs on the project model's pages that start with the typed text, ignoring case. In code
 * just after the call's parenthesis, it proposes every name in quotes. isObjMethod confirms the
 * call by scanning back through the document and resolving the identifier with codeSelect.
 */
package com.torlelin.stae.internal.java;

import com.torlelin.cloud.v2.repo.Page;
import com.torlelin.cloud.v2.repo.ProjectModel;
import com.torlelin.stae.STPlugin;
import com.torlelin.stae.core.STCore;
import com.torlelin.stae.model.ProjectModelProvider;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.Flags;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.ui.text.IJavaPartitions;
import org.eclipse.jdt.ui.text.java.ContentAssistInvocationContext;
import org.eclipse.jdt.ui.text.java.IJavaCompletionProposalComputer;
import org.eclipse.jdt.ui.text.java.JavaContentAssistInvocationContext;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.BadPartitioningException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentExtension3;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContextInformation;

@SuppressWarnings("restriction")
public class SeeTestCompletionProposalComputer implements IJavaCompletionProposalComputer
{
	public SeeTestCompletionProposalComputer()
	{
	}

	@Override
	public void sessionStarted()
	{
	}

	@Override
	public List<ICompletionProposal> computeCompletionProposals(ContentAssistInvocationContext context, IProgressMonitor monitor)
	{
		if (context instanceof JavaContentAssistInvocationContext) {
			JavaContentAssistInvocationContext javaContext = (JavaContentAssistInvocationContext) context;
			if (hasSeeTestNature(javaContext.getProject())) {
				try {
					return internalComputeCompletionProposals(context.getInvocationOffset(), javaContext);
				} catch (BadLocationException e) {
					return Collections.emptyList();
				}
			}
		}

		return Collections.emptyList();
	}

	private boolean hasSeeTestNature(IJavaProject jproject) {
	    // A null project counts as lacking the nature.
	    return !(jproject == null || !STCore.hasSeeTestNature(jproject.getProject()));
	}

	private List<ICompletionProposal> internalComputeCompletionProposals(int invocationOffset, JavaContentAssistInvocationContext javaContext) throws BadLocationException
	{
		IDocument document = javaContext.getDocument();

		ITypedRegion partition;
		try {
			partition = ((IDocumentExtension3)document).getPartition(IJavaPartitions.JAVA_PARTITIONING, invocationOffset, true);
		} catch (BadPartitioningException e) {
			return Collections.emptyList();
		}

		if (IJavaPartitions.JAVA_STRING == partition.getType()) {
			int start = partition.getOffset();
			// start is the literal's first character. Requiring an opening quote there, with an
			// obj( call ending just before it, ties the literal to the call's first argument.
			if (document.getChar(start) != '"' || !isObjMethod(javaContext.getCompilationUnit(), document, start - 1))
				return Collections.emptyList();

			// Example: in Repo.obj("log| the prefix is log, and each proposal replaces those three
			// characters starting just after the quote.
			start += 1;
			String prefix = document.get(start, invocationOffset - start).toLowerCase();
			int replacementOffset = start;

			return Stream.of(getProjectScreens(javaContext.getProject())).flatMap(p -> p.getObjs().stream())
					.filter(o -> o.getQualifiedName().toLowerCase().startsWith(prefix))
					.map(obj -> new ObjCompletionProposal(obj, false, replacementOffset, invocationOffset - replacementOffset))
					.collect(Collectors.toList());
		}

		if (IDocument.DEFAULT_CONTENT_TYPE == partition.getType()) {
			// At the document's end, getChar throws BadLocationException, which
			// computeCompletionProposals turns into an empty list. Otherwise the next character
			// must be ')' or whitespace, and proposals insert at the caret with zero length.
			char ch = document.getChar(invocationOffset);
			if ((ch != ')' && !Character.isWhitespace(ch)) || !isObjMethod(javaContext.getCompilationUnit(), document, invocationOffset - 1))
				return Collections.emptyList();

			return Stream.of(getProjectScreens(javaContext.getProject())).flatMap(p -> p.getObjs().stream())
					.map(obj -> new ObjCompletionProposal(obj, true, invocationOffset, 0))
					.collect(Collectors.toList());
		}

		return Collections.emptyList();
	}

	private Page[] getProjectScreens(IJavaProject jproject)
	{
	    ProjectModel<?> model = ProjectModelProvider.getInstance().getModel(jproject.getProject());
	    try {
	        // Any exception from getPages, including one from a null model, is logged and treated
	        // as no pages.
	        return model.getPages();
	    } catch (Exception e) {
	        STPlugin.log(e);
	        return new Page[0];
	    }
	}

	// Checks whether the text ending at offset is the opening of a call to the static in.Repo.obj(...)
	private boolean isObjMethod(ICompilationUnit unit, IDocument document, int offset) throws BadLocationException
	{
		if (unit == null)
			return false;

		// Skips whitespace back to the opening parenthesis, then skips whitespace again to reach
		// the end of the method name.
		while (offset >= 0 && Character.isWhitespace(document.getChar(offset)))
			--offset;
		if (offset < 0 || document.getChar(offset) != '(')
			return false;

		--offset;
		while (offset >= 0 && Character.isWhitespace(document.getChar(offset)))
			--offset;
		int identEnd = offset;

		int identStart = offset;
		// Walks back over identifier characters; for in.Repo.obj( identStart stops on the dot, and
		// the slice after it is obj.
		while (identStart >= 0 && Character.isJavaIdentifierPart(document.getChar(identStart)))
			--identStart;
		if (!"obj".equals(document.get(identStart + 1, identEnd - identStart)))
			return false;

		if (offset < 0)
			return false;

		try {
			// The text match alone accepts any obj method, so resolving the identifier keeps only
			// a static obj declared in in.Repo.
			for (IJavaElement element : unit.codeSelect(offset, 0)) {
				try {
					if (element.getElementType() == IJavaElement.METHOD) {
						IMethod method = (IMethod)element;
						if ("obj".equals(method.getElementName()) &&
								"in.Repo".equals(method.getDeclaringType().getFullyQualifiedName()) &&
								(method.getFlags() & Flags.AccStatic) != 0)
							return true;
					}
				} catch (JavaModelException e) {
					// Elements that no longer exist are skipped; other model errors reach the
					// outer catch, are logged and give false.
					if (!e.isDoesNotExist())
						throw e;
				}
			}
		} catch (JavaModelException e) {
			STPlugin.log(e);
			return false;
		}

		return false;
	}

	@Override
	public List<IContextInformation> computeContextInformation(ContentAssistInvocationContext context, IProgressMonitor monitor)
	{
		return Collections.emptyList();
	}

	@Override
	public String getErrorMessage()
	{
		return null;
	}

	@Override
	public void sessionEnded()
	{
	}
}
