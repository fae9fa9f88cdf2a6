/*
 * Shows an SWT dialog for editing the user exclusion patterns of the backup set held by a
 * BackupSetConfigModel. createControls builds an input row (text field, add button, regex
 * checkbox, help link) above a RegExList and a submit bar, then revert loads the current config
 * into that list and hides the input rows when the config is locked. Entries added through
 * addSuffix change only the list; the config is rewritten from the list only when the form is
 * submitted. Suffix input is stripped of characters invalid in filenames for the service OS, while
 * regex input is left untouched, and the submit button stays enabled only while the list reports
 * changes.
 */
package com.ixlatra.desktop.task.settings;

import com.ixlatra.common.CPErrors;
import com.ixlatra.desktop.components.CPDialog;
import com.ixlatra.desktop.components.RegExList;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.layout.CPLayout;
import com.ixlatra.desktop.layout.CPMigFormBuilder;
import com.ixlatra.desktop.layout.CPMigLayout;
import com.ixlatra.desktop.model.BackupSetConfigModel;
import com.ixlatra.desktop.model.SystemModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.renrilin.config.item.PatternListConfigItem;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.ImageButton;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.IPatternList;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.PatternList;
import com.renrilin.utils.SystemProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.PatternSyntaxException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Settings for user-defined exclusion patterns in backup sets
 */
public class SettingsBackupExclusionsDialog extends CPDialog implements FormEvent.Listener, IModelObserver,
        VerifyListener, ModifyListener {
    /**
     * Layout group keys: EDIT collects both input composites so setEditable can show or hide them
     * together, and ADD_EXCLUDE ties the height of the label composite.
     */
    private enum SizeGroup {
        MAIN, ADD_EXCLUDE, EDIT
    }

    /**
     * Supplies the backup set whose userExcludes item this dialog reads and writes.
     */
    private final BackupSetConfigModel model;

    private CPMigFormBuilder form;

    private Label addExcludeLabel;
    private Label addExcludeNoteLabel;
    private Text addExcludeText;
    private ImageButton addExcludeButton;
    private Button addExcludeType;
    private Link addExcludeLink;

    /**
     * Working copy of the exclusions shown to the user; its modified state drives the submit
     * button and its value is written back on submit.
     */
    private RegExList patterns;

    private SubmitForm submit;

    public SettingsBackupExclusionsDialog(Shell parent, BackupSetConfigModel model) {
        super(parent, "Settings.Backup.Exclusions", 67632);
        this.model = model;
    }

    /**
     * Returns the userExcludes item of the current set, or closes the dialog and returns null when
     * the model has no set, so every caller must check for null.
     */
    public PatternListConfigItem getUserExcludesConfig() {
        if (model.hasSet()) {
            return model.getSet().backupPaths.userExcludes;
        } else {
            close();
            return null;
        }
    }

    /**
     * Order matters here: the list must exist before submit.setEnabled(isModified()) and revert
     * run, because both read it.
     */
    @Override
    public void createControls(AppComposite app) {
        form = new CPMigFormBuilder(app, CPMigLayout.createFreeForm());
        form.layout().columns(1).margin("15px").fill(true, true).rows("");
        form.addListeners(this);
        createAddExpression(form);
        createRemoveExpression(form);

        submit = new SubmitForm(app, "button.ok", SubmitForm.CancelMode.CANCEL);
        form.layout(submit).span(2).growx();
        submit.addListeners(this);
        submit.setEnabled(isModified());
        // With no default button on the shell, Enter in the text field is left to its key
        // listener, which adds the entry, instead of activating a button.
        getShell().setDefaultButton(null);
        revert();
    }

    private void revert() {
        // revert to config + set editable
        final PatternListConfigItem config = getUserExcludesConfig();
        // No set means the dialog has already been closed by getUserExcludesConfig, so nothing is
        // loaded.
        if (config == null) {
            return;
        }
        final IPatternList patternList = config.getValue();
        patterns.update(true, patternList);
        // A locked config gives a read-only view: the input rows are hidden, the list is disabled
        // and the text field is disabled too.
        setEditable(!config.isLocked());
        addExcludeText.setEnabled(!config.isLocked());
    }

    /**
     * Switches between view and edit modes.
     */
    private void setEditable(boolean editable) {
        // Hides or shows every control registered in the EDIT group; pack, resize and the
        // recursive layout then let the shell fit the changed set of visible controls.
        form.layout().setVisible(editable, SizeGroup.EDIT);
        patterns.setEnabled(editable);

        pack();
        resize();
        getShell().layout(true, true);
    }

    private void createAddExpression(CPMigFormBuilder parent) {
        AppComposite composite = parent.createChild();
        GridFormBuilder lForm = GridFormBuilder.createInstance(composite);
        // The label composite has a minimum width of 100px and otherwise takes its preferred size.
        parent.layout(lForm.getComposite()).sizeGroupY(SizeGroup.ADD_EXCLUDE).size("100px:pref", null);
        lForm.layout().compact();

        addExcludeLabel = lForm.createLabel("suffixLabel");
        lForm.layout(addExcludeLabel).fill(true, false);
        addExcludeNoteLabel = lForm.createLabel("suffixNoteLabel");
        lForm.layout(addExcludeNoteLabel).fill(true, false);
        addExcludeNoteLabel.setFont(CPFont.SMALL);
        addExcludeNoteLabel.setForeground(CPColor.FADED_TEXT);

        // The labels belong to the EDIT group, so a locked config hides them along with the input
        // row.
        form.layout().addGroupControls(SizeGroup.EDIT, composite);

        // Nested form within main form
        AppComposite composite1 = parent.createChild();
        CPGridFormBuilder lForm1 = new CPGridFormBuilder(composite1);
        parent.layout(composite1).growx().indent(0, CPLayout.SPACING_TEXT);
        lForm1.layout().compact().columns(2);

        addExcludeText = lForm1.createTextInput();
        lForm1.layout(addExcludeText).fill(true, false);
        // Every edit rechecks the add button and, in suffix mode, re-cleans the text.
        addExcludeText.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                updateAddExcludeButtonState();
            }
        });
        addExcludeText.addVerifyListener(this);

        addExcludeButton = lForm1.createImageButton("button_plus");
        // Starts disabled because the field starts empty.
        addExcludeButton.setEnabled(false);
        lForm1.layout(addExcludeButton).indent(CPLayout.SPACING_TEXT, -1);

        addExcludeButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                addSuffix();
            }
        });
        addExcludeText.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Pressing enter within the text field == clicking add button
                if (e.character == SWT.CR && LangUtils.hasValue(addExcludeText.getText())) {
                    addSuffix();
                }
            }
        });

        // create regex checkbox and help link
        GridFormBuilder optionForm = lForm1.createForm(2);
        // Mac gets a compact option row, and other platforms get zero margins with an extra 3px
        // vertical indent.
        if (SystemProperties.isOs(Os.Macintosh)) {
            optionForm.layout().compact();
            lForm1.layout(optionForm).indent(CPLayout.SPACING_TEXT, 0);
        } else {
            optionForm.layout().margin(0, 0);
            lForm1.layout(optionForm).indent(CPLayout.SPACING_TEXT, 3);
        }

        lForm1.layout(optionForm).span(2);
        addExcludeType = optionForm.createCheckbox();
        addExcludeType.setBackground(getBackgroundColor());
        optionForm.layout(addExcludeType).indent(2, -1);

        // Switching mode swaps the prompt between the regex and suffix strings and hides the note
        // in regex mode. It then rechecks the button, which also strips text typed in regex mode
        // when returning to suffix mode, and puts the caret at the end of the field.
        addExcludeType.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                boolean regex = addExcludeType.getSelection();

                if (regex) {
                    String txt = optionForm.getString("regexLabel");
                    addExcludeLabel.setText(txt);
                } else {
                    String txt = optionForm.getString("suffixLabel");
                    addExcludeLabel.setText(txt);
                }

                addExcludeNoteLabel.setVisible(!regex);
                updateAddExcludeButtonState();

                addExcludeText.setFocus();
                int len = LangUtils.length(addExcludeText.getText());
                addExcludeText.setSelection(len);

                layout(true, true);
            }
        });

        addExcludeLink = optionForm.createLink("regexButton");

        // handle hyperlinks
        addExcludeLink.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                // event.text is the target of the clicked link segment, opened with the platform's
                // default handler.
                Program.launch(event.text);
            }
        });
        form.layout().addGroupControls(SizeGroup.EDIT, composite1);
    }

    private void createRemoveExpression(CPMigFormBuilder parent) {
        patterns = new RegExList(parent.getComposite());

        // Minimum and preferred size are equal, so the list stays fixed at 425 by 250 pixels;
        // hidemode(0) keeps its space in the layout even while it is not visible.
        parent.layout(patterns).size("425px:425px", "250px:250px").hidemode(0).gap(null, null, "7px", null)
                .growy().growx().indentTextInputReadOnly();
        patterns.addModifyListener(this);
    }

    /**
     * The checkbox state decides whether the list stores the entry as a regular expression or as a
     * suffix.
     */
    protected void addSuffix() {
        String exclude = addExcludeText.getText();
        boolean regex = addExcludeType.getSelection();

        // An empty field adds nothing and only refreshes the button state.
        if (!LangUtils.hasValue(exclude)) {
            updateAddExcludeButtonState();
            return;
        }
        // Leading and trailing spaces are dropped before the pattern is stored. The field is then
        // cleared for the next entry; an invalid regular expression is refused and left in it.
        try {
            patterns.add(exclude.trim(), regex);
        } catch (PatternSyntaxException e) {
            // A rejected expression is reported through the submit form's error display.
            List<CPErrors.Error> errors = new ArrayList<CPErrors.Error>();
            errors.add(new CPErrors.Error(CPErrors.PreferencesPanel.INVALID_REGULAR_EXPRESSION));
            showErrors(errors);
            return;
        }
        SWTUtil.setText(addExcludeText, "");
        updateAddExcludeButtonState();
        layout(true, true);
        // A successful add changes the list, so the submit button is re-evaluated.
        submit.setEnabled(isModified());
    }

    @Override
    public void verifyText(VerifyEvent e) {
        final boolean regex = addExcludeType.getSelection();

        // For our text input fields, we want to validate the input on the way in...  verifying
        // what the user is entering.  We do this by stripping out invalid characters.  This
        // works well for suffixes.  But we don't want to do this on our regexs since
        // perfectly valid regex expressions would be invalid.
        if (e.doit && e.widget == addExcludeText && !regex) {
            Os os = SystemModel.getInstance().getServiceOs();
            e.text = PatternList.stripInvalidFilenameCharacters(e.text, os);
            e.doit = true;
        }
    }

    /**
     * Enables the add button only while the field has a value. In suffix mode it cleans the field
     * again, which catches characters that verifyText let through while regex mode was on.
     */
    private void updateAddExcludeButtonState() {
        String exclude = addExcludeText.getText();
        boolean regex = addExcludeType.getSelection();
        boolean enable = LangUtils.hasValue(exclude);
        addExcludeButton.setEnabled(enable);

        if (enable && !regex) {
            Os os = SystemModel.getInstance().getServiceOs();
            String cleanSuffix = PatternList.stripInvalidFilenameCharacters(exclude, os);
            // Writing only when the text differs stops the loop: setting the text fires the modify
            // listener, which calls this method again, and the second call finds the text already
            // clean.
            if (!cleanSuffix.equals(exclude)) {
                SWTUtil.setText(addExcludeText, cleanSuffix);
            }
        }
    }

    private boolean isModified() {
        return patterns.isModified();
    }

    @Override
    public void modifyText(ModifyEvent e) {
        // Only changes to the pattern list affect layout and the submit state.
        if (e.widget == patterns) {
            layout(true, true);
            submit.setEnabled(isModified());
        }
    }

    @Override
    public void handleEvent(FormEvent.SubmitEvent event) {
        // With no changes, submitting just closes and the config is left as it was.
        if (!isModified()) {
            close();
            return;
        }

        // save patterns into config
        final PatternListConfigItem config = getUserExcludesConfig();
        // For a missing set or a locked config the dialog returns without saving or closing.
        if (config == null || config.isLocked()) {
            return;
        } else {
            // The stored patterns are replaced wholesale: the config is emptied and then refilled
            // from the list's current value, and the dialog closes only after that succeeds.
            config.clear();
            try {
                config.addPatterns(patterns.getValue());
            } catch (PatternSyntaxException e) {
                List<CPErrors.Error> errors = new ArrayList<CPErrors.Error>();
                errors.add(new CPErrors.Error(CPErrors.PreferencesPanel.INVALID_REGULAR_EXPRESSION));
                showErrors(errors);
                return;
            }
            close();
        }
    }

    @Override
    public void handleEvent(FormEvent.ModifyEvent event) {
        // Form-level modify events recheck the submit state from the list.
        submit.setEnabled(isModified());
    }

    @Override
    public void handleEvent(FormEvent.CancelEvent event) {
        close();
    }

    @Override
    public void showErrors(Collection<CPErrors.Error> errors) {
        // Errors from this dialog appear in the submit form's error area.
        submit.showErrors(errors);
    }
}
