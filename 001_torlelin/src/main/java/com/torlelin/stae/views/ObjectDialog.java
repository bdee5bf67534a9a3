/*
 * Edits how a repository object is named and located. setInput must be called before the dialog
 * opens: it supplies the Obj and its JSON DumpNode, which fills the checkbox property table and
 * decides which locator modes are offered. Databinding ties the radio buttons to byValue, the
 * checked rows to checkedProperties and the expression text to expressionValue. Listeners keep the
 * expression in step with the mode and the checked rows, and validators feed the title area and
 * the OK button. okPressed turns the final state into an ObjChange, applies it to the input and
 * keeps the result for getOutput.
 */
package com.torlelin.stae.views;

import com.torlelin.cloud.v2.dump.DumpNode;
import com.torlelin.cloud.v2.repo.Obj;
import com.torlelin.cloud.v2.repo.ObjChange;
import com.torlelin.cloud.v2.repo.ObjStatus;
import com.torlelin.stae.core.dump.Property;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.eclipse.core.databinding.Binding;
import org.eclipse.core.databinding.DataBindingContext;
import org.eclipse.core.databinding.UpdateValueStrategy;
import org.eclipse.core.databinding.ValidationStatusProvider;
import org.eclipse.core.databinding.observable.set.IObservableSet;
import org.eclipse.core.databinding.observable.set.WritableSet;
import org.eclipse.core.databinding.observable.value.ComputedValue;
import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.core.databinding.observable.value.SelectObservableValue;
import org.eclipse.core.databinding.observable.value.WritableValue;
import org.eclipse.core.databinding.validation.MultiValidator;
import org.eclipse.core.databinding.validation.ValidationStatus;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.databinding.dialog.TitleAreaDialogSupport;
import org.eclipse.jface.databinding.dialog.ValidationMessageProvider;
import org.eclipse.jface.databinding.fieldassist.ControlDecorationSupport;
import org.eclipse.jface.databinding.swt.WidgetProperties;
import org.eclipse.jface.databinding.viewers.ViewersObservables;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

public class ObjectDialog extends TitleAreaDialog {

    /**
     * Mode used only inside the dialog for a hand-written XPath; okPressed saves it as "xpath",
     * while "xpath" itself means an XPath built from checked attributes.
     */
    private static final String BY_XPATH_EXPR = "xpath-expr";
    private final DataBindingContext dbc = new DataBindingContext();
    private Text name;
    private Text expression;
    private CheckboxTableViewer propertiesViewer;
    private Button modeId;
    private Button modeName;
    private Button modeXpathProps;
    private Button modeXpathExpr;
    private Obj input;
    private Obj output;
    private DumpNode inputContents;
    /**
     * Kept equal to the viewer's checked rows through bindSet, so both the code and the user can
     * change the checked set.
     */
    private final IObservableSet checkedProperties = new WritableSet(Collections.emptySet(), Property.class);
    private SelectObservableValue byValue;
    private IObservableValue nameValue;
    private IObservableValue expressionValue;

    public ObjectDialog(Shell parentShell) {
        super(parentShell);
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Object properties");
    }

    @Override
    protected boolean isResizable() {
        return true;
    }

    @Override
    protected Control createDialogArea(Composite parent) {

        Composite dialogArea = (Composite) super.createDialogArea(parent);

        Composite clientArea = new Composite(dialogArea, SWT.NONE);
        clientArea.setLayoutData(new GridData(GridData.FILL_BOTH));
        clientArea.setLayout(
                GridLayoutFactory.swtDefaults().numColumns(2).spacing(10, 10).create());

        createClientArea(clientArea);

        expression.setFocus();
        // bindProperties creates the observables that setValues writes, so it must run first.
        bindProperties();
        setValues();

        return dialogArea;
    }

    private void createClientArea(Composite clientArea) {

        Label nameLabel = new Label(clientArea, SWT.LEFT);
        nameLabel.setText("Name:");
        name = new Text(clientArea, SWT.BORDER);
        name.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        Label byLabel = new Label(clientArea, SWT.LEFT);
        byLabel.setText("By:");

        Composite modes = new Composite(clientArea, SWT.NONE);
        modes.setLayout(GridLayoutFactory.fillDefaults().numColumns(4).spacing(10, 5).create());
        modes.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        modeId = new Button(modes, SWT.RADIO);
        modeId.setText("ID");
        modeName = new Button(modes, SWT.RADIO);
        modeName.setText("Name");
        modeXpathProps = new Button(modes, SWT.RADIO);
        modeXpathProps.setText("Attributes");
        modeXpathExpr = new Button(modes, SWT.RADIO);
        modeXpathExpr.setText("XPath");

        Label propertiesLabel = new Label(clientArea, SWT.LEFT);
        propertiesLabel.setText("Properties:");
        propertiesLabel.setLayoutData(GridDataFactory.swtDefaults().align(SWT.BEGINNING, SWT.BEGINNING).create());
        propertiesViewer = new CheckboxTableViewer(createTable(clientArea));
        propertiesViewer.setLabelProvider(new DumpPropertiesLabelProvider());
        propertiesViewer.setContentProvider(new ObjectPropertiesContentProvider());

        Label expressionLabel = new Label(clientArea, SWT.LEFT);
        expressionLabel.setText("Expression:");
        expression = new Text(clientArea, SWT.BORDER | SWT.READ_ONLY);
        expression.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    }

    private Table createTable(Composite clientArea) {
        Composite composite = new Composite(clientArea, SWT.NONE);
        // A width hint of 1 keeps long property values from widening the dialog; the table grows
        // into the free space and starts 16 text lines high.
        composite.setLayoutData(GridDataFactory.fillDefaults()
                                        .grab(true, true)
                                        .hint(1, convertHeightInCharsToPixels(16))
                                        .create());
        Table table = new Table(composite,
                                SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL | SWT.CHECK);
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
        TableColumnLayout columnLayout = new TableColumnLayout();
        TableColumn keyColumn = new TableColumn(table, SWT.LEFT);
        keyColumn.setText("Key");
        columnLayout.setColumnData(keyColumn, new ColumnWeightData(1, true));
        TableColumn valueColumn = new TableColumn(table, SWT.LEFT);
        valueColumn.setText("Value");
        // The Value column gets twice the width of Key.
        columnLayout.setColumnData(valueColumn, new ColumnWeightData(2, false));
        composite.setLayout(columnLayout);
        return table;
    }

    private void updateXpathExpression() {
        // With nothing checked the previous expression is left as it is; the validator below
        // reports the error instead.
        if (!checkedProperties.isEmpty()) {
            expressionValue.setValue(checkedProperties.stream().collect(Property.joinToXpath()));
        }
    }

    private void bindProperties() {

        propertiesViewer.setInput(inputContents);

        IObservableSet checkedElementsObservable =
                ViewersObservables.observeCheckedElements(propertiesViewer, Property.class);
        dbc.bindSet(checkedElementsObservable, checkedProperties);

        // byValue is read when the event fires, so this listener relies on byValue being assigned
        // further down before checked rows change.
        checkedProperties.addChangeListener(ev -> {
            if ("xpath".equals(byValue.getValue())) {
                updateXpathExpression();
            }
        });
        // MultiValidator runs validate again whenever an observable read inside it changes, here
        // byValue and checkedProperties.
        dbc.addValidationStatusProvider(new MultiValidator() {
            protected IStatus validate() {
                if ("xpath".equals(byValue.getValue()) && checkedProperties.isEmpty()) {
                    return ValidationStatus.error("Select properties");
                }
                return ValidationStatus.ok();
            }
        });

        nameValue = new WritableValue(input.getQualifiedName(), String.class);

        // Only the widget-to-model direction is validated, through validateName; the decoration
        // shows its message beside the name field.
        Binding nameBinding = dbc.bindValue(WidgetProperties.text(SWT.Modify).observe(name), nameValue,
                                   new UpdateValueStrategy().setAfterGetValidator(this::validateName), null);

        ControlDecorationSupport.create(nameBinding, SWT.LEFT | SWT.TOP);

        // Holds the option string of the selected radio button, or null when none is selected.
        byValue = new SelectObservableValue(String.class);
        byValue.addOption("xpath", WidgetProperties.selection().observe(modeXpathProps));
        byValue.addOption(BY_XPATH_EXPR, WidgetProperties.selection().observe(modeXpathExpr));

        // id and name modes are offered only when the element JSON has that key; otherwise the
        // radio is disabled and gets no option.
        if (inputContents.has("id")) {
            byValue.addOption("id", WidgetProperties.selection().observe(modeId));
        } else {
            modeId.setEnabled(false);
        }
        if (inputContents.has("name")) {
            byValue.addOption("name", WidgetProperties.selection().observe(modeName));
        } else {
            modeName.setEnabled(false);
        }

        byValue.addValueChangeListener(ev -> {
            String newBy = (String) ev.diff.getNewValue();
            // The property table can be used only in Attributes mode.
            propertiesViewer.getTable().setEnabled("xpath".equals(newBy));
            // For id or name, the checked set is narrowed to exactly that one attribute and the
            // expression becomes its raw value; e.g. an id of "login" gives the expression
            // "login".
            if ("id".equals(newBy) || "name".equals(newBy)) {
                if (inputContents.has(newBy)) {
                    Property property = Property.create(newBy, inputContents.getString(newBy));
                    checkedProperties.add(property);
                    checkedProperties.retainAll(Collections.singleton(property));
                    expressionValue.setValue(inputContents.getString(newBy));
                } else {
                    // Reached when setValues sets a mode whose key the JSON lacks; the empty
                    // expression then fails validation.
                    expressionValue.setValue("");
                }
            } else {
                // Attributes mode rebuilds the XPath from the checked rows; XPath mode does the
                // same, which seeds the editable expression from whatever is checked.
                updateXpathExpression();
            }
        });

        // Expression is editable only in XPath mode
        IObservableValue expressionEditableValue = WidgetProperties.editable().observe(expression);
        // ComputedValue tracks byValue, so the expression field becomes editable as soon as XPath
        // mode is chosen and read-only otherwise.
        dbc.bindValue(expressionEditableValue, new ComputedValue() {
            @Override
            protected Object calculate() {
                return BY_XPATH_EXPR.equals(byValue.getValue());
            }
        });
        dbc.addValidationStatusProvider(new MultiValidator() {
            @Override
            protected IStatus validate() {
                String value = (String) byValue.getValue();
                return value != null && !value.isEmpty() ? ValidationStatus.ok() : ValidationStatus
                        .error("By is required");
            }
        });
        dbc.addValidationStatusProvider(new MultiValidator() {
            protected IStatus validate() {
                String value = (String) expressionValue.getValue();
                return value != null && !value.isEmpty() ? ValidationStatus.ok() : ValidationStatus
                        .error("Specify expression");
            }
        });

        // expressionValue is the model for the expression text and expressionTextValue is the widget
        // observable; the two are bound both ways.
        expressionValue = WritableValue.withValueType(String.class);
        IObservableValue expressionTextValue = WidgetProperties.text(SWT.Modify).observe(expression);
        dbc.bindValue(expressionTextValue, expressionValue);

        // a binding providing ok/details/messages to dialog's title area
        TitleAreaDialogSupport.create(this, dbc)
                .setValidationMessageProvider(new ValidationMessageProvider() {
                    @Override
                    public int getMessageType(ValidationStatusProvider statusProvider) {
                        int type = super.getMessageType(statusProvider);
                        // The OK button is null while the dialog area is being built, before the
                        // button bar exists.
                        Button ok = getButton(IDialogConstants.OK_ID);
                        if (ok != null) {
                            ok.setEnabled(type != IMessageProvider.ERROR);
                        }
                        return type;
                    }
                });
    }

    /**
     * A model warning is accepted only when the name is unchanged: keeping the object's current
     * qualified name passes, while a warning for any other name becomes an error.
     */
    private IStatus validateName(Object newName) {
        ObjStatus status = input.getModel().validateQualifiedObjName((String) newName);
        if (status.isWarning()) {
            if (input.getQualifiedName().equals(newName)) {
                return ValidationStatus.OK_STATUS;
            }
            return ValidationStatus.error(status.getMessage());
        }
        if (status.isOK()) {
            return ValidationStatus.OK_STATUS;
        }
        // Any status that is neither a warning nor OK is returned as an error, even with
        // assertions disabled.
        assert status.isError();
        return ValidationStatus.error(status.getMessage());
    }

    private void setValues() {
        nameValue.setValue(input.getQualifiedName());
        String by = input.getBy();
        List<Property> initialProperties;
        // A stored attribute XPath is parsed back into properties. If parsing fails or any value
        // differs from the element's current JSON, e.g. @text='OK' while the JSON text is now
        // "Cancel", the dialog falls back to XPath mode with the stored expression.
        if ("xpath".equals(by)) {
            try {
                initialProperties = Property.parseXpath(input.getExpression());
                for (Property property : initialProperties) {
                    if (!Objects.equals(property.getValue(), inputContents.getString(property.getType()))) {
                        throw new IllegalArgumentException(property + " not found");
                    }
                }
            } catch (IllegalArgumentException ex) {
                // switch back to expression
                initialProperties = Collections.emptyList();
                by = BY_XPATH_EXPR;
            }
        } else {
            // id and name objects start with one checked property built from the stored mode and
            // expression.
            initialProperties =
                    Collections.singletonList(Property.create(input.getBy(), input.getExpression()));
        }
        // Setting byValue fires the mode listener, which fills in the expression for id and name;
        // in XPath mode the stored text then replaces it.
        byValue.setValue(by);
        if (BY_XPATH_EXPR.equals(by)) {
            expressionValue.setValue(input.getExpression());
        }
        // Replacing the checked set fires the change listener, which in Attributes mode builds the
        // expression from the parsed properties.
        checkedProperties.clear();
        checkedProperties.addAll(initialProperties);
    }

    /**
     * Must be called before the dialog opens, because createDialogArea reads input and
     * inputContents; failures from getJson reach the caller.
     */
    public void setInput(Obj input) throws CoreException, IOException {
        this.input = input;
        this.inputContents = input.getJson();
    }

    public Obj getOutput() {
        return output;
    }

    @Override
    protected void okPressed() {
        // A single checked id or name attribute is saved as that simpler mode; setting byValue
        // makes the listener replace the XPath with the raw attribute value.
        if ("xpath".equals(byValue.getValue()) && checkedProperties.size() == 1) {
            Property[] properties = (Property[]) checkedProperties.toArray(new Property[1]);
            if (properties[0].isIdOrName()) {
                // simplify xpath to id or name
                byValue.setValue(properties[0].getType());
            }
        }
        try {
            ObjChange change = new ObjChange();
            change.qName = (String) nameValue.getValue();
            // Both attribute and hand-written XPath modes are saved with by set to "xpath".
            change.by = BY_XPATH_EXPR.equals(byValue.getValue()) ? "xpath" : (String) byValue.getValue();
            change.expression = (String) expressionValue.getValue();
            // If updateObj fails, the message goes to the title area and the dialog stays open,
            // leaving output unchanged.
            output = input.updateObj(change);
        } catch (IOException ex) {
            setErrorMessage(ex.getMessage());
            return;
        }

        super.okPressed();
    }

}
