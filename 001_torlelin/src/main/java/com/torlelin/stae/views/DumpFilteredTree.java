/*
 * Extends the workbench filtered tree with a match navigator: beside the filter text it shows an
 * editable 1-based index, a total count and left/right arrow buttons. Whenever the filter text
 * changes, updateTreeSelection walks the whole dump from its root, collects every node the pattern
 * filter matches into items, and selects the match at the current index. The index text, the count
 * label and the button states all come from items and the index text, so updateFilterControls runs
 * after either one changes. The count label's placeholder also marks that no filter is active.
 */
package com.torlelin.stae.views;

import com.torlelin.cloud.v2.dump.DumpNode;
import com.torlelin.cloud.v2.dump.DumpSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.dialogs.FilteredTree;
import org.eclipse.ui.dialogs.PatternFilter;

public class DumpFilteredTree extends FilteredTree {

    /**
     * Placeholder shown in the count label when no filter is active; the modify listener compares
     * against it before anything parses the label as a number.
     */
    private static String NO_FILTER = " -      ";
    /**
     * Matching nodes in depth-first pre-order, parents before their children; null means no active
     * filter, while an empty list means the filter matched nothing.
     */
    List<DumpNode> items;
    Button leftButton;
    Button rightButton;
    Text indexText;
    Label ofLabel;

    /**
     * Last index text that passed validation, restored when the user types an out-of-range number.
     */
    String lastIndex = "";
    /**
     * Re-entrancy guard, set while the modify listener itself rewrites the index text so that its
     * own setText does not run the listener again.
     */
    boolean textUpdate = false;

    public DumpFilteredTree(Composite parent, int treeStyle, PatternFilter filter, boolean useNewLook) {
        super(parent, treeStyle, filter, useNewLook);
    }

    @Override
    public Composite createFilterControls(Composite parent) {
        // Row holding the inherited filter controls, a spacer label and the index navigator.
        Composite control = new Composite(parent, SWT.NONE);
        control.setLayout(GridLayoutFactory.fillDefaults().numColumns(4).create());
        control.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).create());

        super.createFilterControls(control);
        Label separator = new Label(control, SWT.CENTER | SWT.SHADOW_OUT);
        separator.setText(" ");

        Composite searchIndex = new Composite(control, SWT.NONE);
        searchIndex.setLayout(GridLayoutFactory.swtDefaults().numColumns(5).create());
        indexText = new Text(searchIndex, SWT.SINGLE | SWT.RIGHT);
        indexText.setMessage("     1");
        Label separatorOf = new Label(searchIndex, SWT.NONE);
        separatorOf.setText("/");
        ofLabel = new Label(searchIndex, SWT.NONE);
        ofLabel.setText(NO_FILTER);

        leftButton = new Button(searchIndex, SWT.ARROW | SWT.LEFT);
        rightButton = new Button(searchIndex, SWT.ARROW | SWT.RIGHT);
        // Controls are created while items is still null, so this starts them in the disabled,
        // no-filter state.
        updateFilterControls();
        initEventHandling();
        return control;
    }

    private void initEventHandling() {
        // Allows an edit only if the current text with the inserted text appended still parses as
        // an integer, so letters are rejected; an edit that inserts nothing is always allowed,
        // e.g. clearing the field fails to parse an empty string but e.text is empty, so doit
        // stays true.
        indexText.addVerifyListener(e -> {
            try {
                Integer.parseInt(indexText.getText() + e.text);
                e.doit = true;
            } catch (NumberFormatException nfe) {
                // We didn't get a digit
                e.doit = e.text.isEmpty();
            }
        });
        indexText.addModifyListener(e -> {
            // isValidIndex parses the count label, so nothing below may run while the label still
            // shows the placeholder.
            if (ofLabel.getText().equals(NO_FILTER)) {
                return;
            } else if (!textUpdate) {
                try {
                    textUpdate = true;
                    // With 5 matches, typing 7 fails the range check and the text reverts to
                    // lastIndex, while typing 3 selects the third match.
                    if (isValidIndex()) {
                        lastIndex = indexText.getText();
                        updateSelectionByIndex();
                    } else {
                        indexText.setText(lastIndex);
                    }
                } finally {
                    textUpdate = false;
                }
            }
        });

        // Both arrows only rewrite the index text; the modify listener then validates it and moves
        // the selection.
        leftButton.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                indexText.setText(String.valueOf(getSelectedIndex() - 1));
            }
        });

        rightButton.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                indexText.setText(String.valueOf(getSelectedIndex() + 1));
            }
        });
    }

    /**
     * An empty index text counts as 1, so an empty field is valid whenever at least one match
     * exists.
     */
    private boolean isValidIndex() {
        int index = getSelectedIndex();
        int of = Integer.parseInt(ofLabel.getText());
        if (index > 0 && index <= of) {
            return true;
        }
        return false;
    }

    /**
     * Called by the view when it swaps in a different dump source; resets the filter text to
     * empty.
     */
    protected void contentUpdated() {
        getFilterControl().setText("");
    }

    /**
     * Falls back to a fresh filter instance when the installed filter is of another type, so
     * matching always goes through the dump-specific isLeafMatch.
     */
    private DumpTreePatternFilter getDumpPatternFilter() {
        PatternFilter filter = getPatternFilter();
        if (filter instanceof DumpTreePatternFilter) {
            return (DumpTreePatternFilter) filter;
        } else {
            return new DumpTreePatternFilter();
        }
    }

    protected void updateTreeSelection(boolean setFocus) {
        Tree tree = getViewer().getTree();
        // An empty tree or an empty pattern ends filtering: items becomes null and the navigator
        // shows the placeholder.
        if (tree.getItemCount() == 0 || getFilterString().isEmpty()) {
            items = null;
        } else {
            // When no focus is requested the tree counts as focused; matches are recomputed only
            // when the text differs from the initial prompt text.
            final boolean hasFocus = setFocus ? tree.setFocus() : true;
            final boolean textChanged = !getInitialText().equals(filterText.getText().trim());

            if (hasFocus && textChanged) {
                if (filterText.getText().trim().length() > 0) {
                    items = getMatchingItems();
                    // An empty index means 1, so each new filter text starts at the first match.
                    indexText.setText("");
                }
            }
        }
        updateSelectionByIndex();
    }

    private void updateSelectionByIndex() {
        if (items != null && items.size() > 0) {
            // getSelectedIndex is 1-based, hence the minus one: index 3 selects items.get(2).
            getViewer().setSelection(new StructuredSelection(items.get(getSelectedIndex() - 1)));
        }
        updateFilterControls();
    }

    private void updateFilterControls() {
        boolean enabled = false;
        if (items == null) {
            ofLabel.setText(NO_FILTER);
            indexText.setText("");
        } else {
            ofLabel.setText(String.valueOf(items.size()));
            enabled = items.size() > 0;
        }
        indexText.setEnabled(enabled);
        // Left is enabled only past the first match and right only before the last; when items is
        // null, enabled is false and the && short-circuit keeps items.size() from being evaluated.
        leftButton.setEnabled(enabled && getSelectedIndex() > 1);
        rightButton.setEnabled(enabled && getSelectedIndex() < items.size());
    }

    private int getSelectedIndex() {
        return indexText.getText().isEmpty() ? 1 : Integer.parseInt(indexText.getText());
    }

    private List<DumpNode> getMatchingItems() {
        // The search starts from the root node of the DumpSource held as the tree control's data.
        final DumpSource src = (DumpSource) getViewer().getTree().getData();
        final ITreeContentProvider treeProvider = (ITreeContentProvider) getViewer().getContentProvider();
        final List<DumpNode> matches = new ArrayList<>();
        getMatchingItems(treeProvider, Arrays.asList(src.get()), matches);
        return matches;
    }

    private void getMatchingItems(final ITreeContentProvider provider, List<DumpNode> items,
            final List<DumpNode> matches) {
        if (items.size() > 0) {
            for (DumpNode item : items) {
                // Each node is tested before its children are visited, which gives the pre-order
                // that the index numbers follow.
                if (getDumpPatternFilter().isLeafMatch(getViewer(), item)) {
                    matches.add(item);
                }
                // The provider's return value is not used; the descent continues through the
                // node's own getChildren list.
                provider.getChildren(item);
                getMatchingItems(provider, item.getChildren(), matches);
            }
        }
    }

}
