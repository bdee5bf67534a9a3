/*
 * Renders the current input as generated test code in a read-only text area. The code is shaped by
 * a CodeContext whose language, driver and framework the user picks from three drop-down toolbar
 * actions. Each pick updates the context and calls refreshCode. refreshCode passes the input, the
 * context, and the cloud URL and access key from plugin preferences to
 * TranslationManager.translateFile. Framework menus are built per language and cached, so
 * switching back to a language restores the framework chosen earlier. A label below the code shows
 * the context's text form.
 */
package com.torlelin.stae.views;

import com.torlelin.cloud.v2.recorder.translate.CodeContext;
import com.torlelin.cloud.v2.recorder.translate.TranslationManager;
import com.torlelin.stae.STPlugin;
import com.torlelin.stae.ui.ViewId;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PartInitException;
import org.osgi.service.prefs.Preferences;

@ViewId(CodeExportView.ID)
public class CodeExportView extends TestDataViewPart {

    public static final String ID = "com.torlelin.stae.views.CodeExportView";
    /**
     * Only languages with more than one framework get an entry. Each menu is created once and
     * reused, so its checked item is remembered.
     */
    private final Map<CodeContext.Language, CodeContextMenu> frameworkMenus = new HashMap<>();
    private Action copyAllAction;
    private StyledText codeArea;
    /**
     * Must stay declared above the three drop-down action fields. Field initializers run in source
     * order, and those actions read this context's defaults for their first labels.
     */
    private CodeContext context = new CodeContext();
    private Label contextLabel;

    @Override
    public void init(IViewSite site) throws PartInitException {
        super.init(site);
    }

    @Override
    public void dispose() {
        frameworkMenus.values().forEach(CodeContextMenu::dispose);
        super.dispose();
    }

    @Override
    public void updateInput() {
        refreshCode();
    }

    /**
     * This is a callback that will allow us to create the viewer and initialize
     * it.
     */
    public void createPartControl(Composite parent) {
        parent.setLayout(GridLayoutFactory.fillDefaults().create());
        setParent(parent);

        codeArea = new StyledText(parent, SWT.MULTI | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.READ_ONLY);
        codeArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        contextLabel = new Label(parent, SWT.NONE);
        makeActions();
        addContextMenu();
        contributeToActionBars();
        // Runs last because it writes to codeArea and contextLabel, which are created above.
        refreshCode();
    }

    /**
     * A right-click menu that copies the current selection or selects all text.
     */
    public void addContextMenu() {
        Menu menu = new Menu(codeArea);
        MenuItem item = new MenuItem(menu, SWT.PUSH);
        item.setText("Copy");
        item.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event event) {
                codeArea.copy();
            }
        });
        item = new MenuItem(menu, SWT.PUSH);
        item.setText("Select All");
        item.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event event) {
                codeArea.selectAll();
            }
        });
        codeArea.setMenu(menu);
    }

    private void contributeToActionBars() {
        IActionBars bars = getViewSite().getActionBars();
        fillLocalToolBar(bars.getToolBarManager());
    }

    /**
     * Plain drop-down actions: their menus are attached later in fillLocalToolBar, and their
     * labels follow the context.
     */
    private Action languageAction = new Action(context.getLanguage().toString(), Action.AS_DROP_DOWN_MENU) {
    };
    private Action driverAction = new Action(context.getDriver().toString(), Action.AS_DROP_DOWN_MENU) {
    };
    private Action frameworkAction = new Action(context.getFramework().toString(), Action.AS_DROP_DOWN_MENU) {
    };

    private void fillLocalToolBar(final IToolBarManager manager) {
        manager.add(languageAction);
        manager.add(driverAction);
        manager.add(frameworkAction);
        manager.add(copyAllAction);

        // Each menu item carries its enum value as data, and the handler reads that value back.
        languageAction.setMenuCreator(new CodeContextMenu(CodeContext.Language.values(), new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                MenuItem item = (MenuItem) e.getSource();
                CodeContext.Language language = (CodeContext.Language) item.getData();
                languageAction.setText(language.toString());
                // Must run before context.setLanguage. setFrameworkMenu compares the given
                // language with the context's current one and returns early if they are equal, so
                // setting the language first would skip building the framework menu.
                setFrameworkMenu(language, manager);
                context.setLanguage(language);
                // Sends a synthetic FocusOut event to the listeners on the site's shell before the
                // code is regenerated.
                getSite().getShell().notifyListeners(SWT.FocusOut, new Event());
                refreshCode();
            }
        }));

        driverAction.setMenuCreator(new CodeContextMenu(CodeContext.Driver.values(), new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                MenuItem item = (MenuItem) e.getSource();
                CodeContext.Driver driver = (CodeContext.Driver) item.getData();
                context.setDriver(driver);
                driverAction.setText(driver.toString());
                getSite().getShell().notifyListeners(SWT.FocusOut, new Event());
                refreshCode();
            }
        }));

        // Builds the framework menu for the default language. frameworkAction has no menu creator
        // yet, so the early return below cannot fire.
        setFrameworkMenu(context.getLanguage(), manager);
    }

    private void setFrameworkMenu(CodeContext.Language language, IToolBarManager manager) {
        // Re-picking the current language keeps the existing framework menu and choice untouched.
        if (context.getLanguage() == language && frameworkAction.getMenuCreator() != null) {
            return;
        }
        // Defaults to the language's first framework, so every language must list at least one.
        CodeContext.Framework selectedFramework = language.getFrameworks().get(0);
        // With a single framework, there is nothing to choose. The action is blanked and disabled,
        // but the context still gets that framework at the end.
        if (language.getFrameworks().size() > 1) {
            CodeContextMenu menuCreator = frameworkMenus.get(language);
            if (menuCreator == null) {
                menuCreator = new CodeContextMenu(language.getFrameworks().toArray(), new SelectionAdapter() {
                    public void widgetSelected(SelectionEvent e) {
                        MenuItem item = (MenuItem) e.getSource();
                        CodeContext.Framework framework = (CodeContext.Framework) item.getData();
                        context.setFramework(framework);
                        frameworkAction.setText(framework.toString());
                        refreshCode();
                    }
                });
                frameworkMenus.put(language, menuCreator);
            } else {
                // For a cached menu, the checked radio item wins. If the menu has never been
                // opened, getSelection returns null and the first framework is kept.
                Object selection = menuCreator.getSelection();
                if (selection != null) {
                    selectedFramework = (CodeContext.Framework) selection;
                }
            }
            frameworkAction.setMenuCreator(menuCreator);
            frameworkAction.setText(selectedFramework.toString());
            frameworkAction.setEnabled(true);

        } else {
            frameworkAction.setText("");
            frameworkAction.setEnabled(false);
        }
        // Always runs, so the context's framework matches the language that was just chosen.
        context.setFramework(selectedFramework);
    }

    private void refreshCode() {
        contextLabel.setText(context.toString());
        // With no input, the code area is cleared, while the context label still shows the current
        // choice.
        if (getInput() == null) {
            codeArea.setText("");
            getParent().update();
            return;
        }

        String accessKey = "";
        String url = "";

        Preferences prefs = STPlugin.getCloudPreferences();
        // Missing preferences fall back to empty strings, and those are passed straight to the
        // translator.
        accessKey = prefs.get("access.key", "");
        url = prefs.get("cloud.url", "");
        codeArea.setText(TranslationManager.translateFile(getInput(), true, context, url, accessKey));
        getParent().update();
    }

    /**
     * A lazy radio drop-down. The first getMenu builds one item per value, storing the value as
     * data and its toString as the label, and later calls return the same menu. Every item shares
     * the one listener.
     */
    class CodeContextMenu implements IMenuCreator {
        Object[] items;
        SelectionListener listener;
        Menu menu = null;

        CodeContextMenu(Object[] items, SelectionListener listener) {
            this.items = items;
            this.listener = listener;
        }

        public Menu getMenu(Control ctrl) {
            if (menu != null) {
                return menu;
            }
            menu = new Menu(ctrl);

            for (Object item : this.items) {
                MenuItem menuItem = new MenuItem(menu, SWT.RADIO);
                menuItem.setData(item);
                menuItem.setText(item.toString());
                menuItem.addSelectionListener(listener);
            }
            // Checks the first item to match the default context. This requires a non-empty item
            // list.
            menu.getItem(0).setSelection(true);

            return menu;
        }

        /**
         * Returns the data of the checked item, or null if the menu has not been built yet.
         */
        public Object getSelection() {
            if (menu != null) {
                for (MenuItem item : menu.getItems()) {
                    if (item.getSelection()) {
                        return item.getData();
                    }
                }
                return null;
            } else {
                return null;
            }
        }

        public void dispose() {
            if (menu != null) {
                menu.dispose();
                menu = null;
            }
        }

        /**
         * No cascading submenu is offered; only the control form of getMenu builds a menu.
         */
        public Menu getMenu(Menu parent) {
            return null;
        }
    }

    private void makeActions() {
        copyAllAction = new Action() {
            @Override
            public void run() {
                // Copies the whole text by selecting it first, which leaves everything selected
                // afterwards.
                codeArea.selectAll();
                codeArea.copy();
            }

        };
        copyAllAction.setText("Copy To Clipboard");
        try {
            copyAllAction.setImageDescriptor(ImageDescriptor.createFromURL(new URL("platform:/plugin/org.eclipse.debug.ui/icons/full/elcl16/copyviewtoclipboard_tsk.png")));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    public void setFocus() {
    }


}
