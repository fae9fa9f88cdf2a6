/*
 * Creates SWT widgets on one parent AppComposite and turns their events into FormEvent objects
 * sent through a single Publisher. Input controls share one change listener and one key listener:
 * edits become ModifyEvents, Enter becomes a SubmitEvent, and designated buttons send SubmitEvents
 * or CancelEvents. Parties receive these after registering through addListeners. Captions passed
 * to the factory methods are keys resolved by the parent's getString, and fonts and colors come
 * from the parent. Two flags, ignoreEvents and autoFlush, change how the shared change listener
 * behaves for every control built here.
 */
package com.renrilin.swt.layout;

import com.renrilin.event.Publisher;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.CustomText;
import com.renrilin.swt.component.HorizontalRule;
import com.renrilin.swt.component.ImageButton;
import com.renrilin.swt.component.ImageSkin;
import com.renrilin.swt.component.ImageWidget;
import com.renrilin.swt.component.LabeledText;
import com.renrilin.swt.component.PasswordPrompt;
import com.renrilin.swt.component.PieChart;
import com.renrilin.swt.component.ProgressBar;
import com.renrilin.swt.component.StyleableGroup;
import com.renrilin.swt.component.TextComposite;
import com.renrilin.swt.form.ConfigFormField;
import com.renrilin.swt.util.ControlChangeAdapter;
import com.renrilin.swt.util.ControlChangeListener;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Validate;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TypedEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Slider;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;

public abstract class AbstractFormBuilder {

  /**
   * Widget data key; storing Boolean.TRUE under it on a widget suppresses that widget's modify
   * events without affecting other controls.
   */
  public static final String IGNORE_EVENTS = "IGNORE_EVENTS";

  private final AppComposite parent;
  /**
   * Every Submit, Modify and Cancel event built here passes through this one publisher.
   */
  private final Publisher publisher = new Publisher();
  /**
   * Shared by all input controls built here, so suppression and auto-flush rules apply to all of
   * them alike.
   */
  protected final ControlChangeListener changeListener;
  protected final KeyListener keyListener;
  private final SelectionListener submitSelectionListener;
  private final SelectionListener cancelSelectionListener;
  /**
   * Starts as the parent composite's style; createChild(String) and createStyleableGroup use it.
   */
  private int defaultStyle = 0;
  private boolean autoFlush = false;
  private boolean ignoreEvents = false;

  public AbstractFormBuilder(AppComposite composite) {
    this(composite, null);
  }

  /**
   * A non-null font is applied to the parent composite, and later controls read it from there
   * through getFont.
   */
  public AbstractFormBuilder(AppComposite composite, Font font) {
    // Lets the anonymous listeners below call back into this builder.
    final AbstractFormBuilder self = this;

    this.parent = composite;
    this.defaultStyle = composite.getStyle();

    this.changeListener = new ControlChangeAdapter() {
      @Override
      public void handleModify(TypedEvent e) {
        // The builder-wide switch is checked before any per-widget data, so while it is set
        // nothing is flushed or published.
        if (self.isIgnoreEvents()) {
          return;
        }

        if (e.widget != null) {
          // check for listener level disabling
          Object o = e.widget.getData(IGNORE_EVENTS);
          // Only a Boolean stored under IGNORE_EVENTS counts; any other value lets the event
          // through.
          if (o != null && o instanceof Boolean) {
            Boolean ignore = (Boolean)o;
            if (ignore) {
              return;
            }
          }
          // With auto-flush on, a ConfigFormField attached to the widget under "AUTO_FLUSH" is
          // flushed before listeners hear of the change.
          if (self.autoFlush) {
            o = e.widget.getData("AUTO_FLUSH");
            if (o != null && o instanceof ConfigFormField) {
              ConfigFormField field = (ConfigFormField)o;
              field.flush();
            }
          }
        }
        // Also reached when the event carries no widget; the ModifyEvent then carries null.
        sendModifyEvent(e);
      }
    };

    this.keyListener = new KeyAdapter() {
      public void keyPressed(KeyEvent e) {
        // Select-all uses Command on Macintosh and Ctrl elsewhere.
        int selectAllMask = SystemProperties.isOs(Os.Macintosh) ? SWT.COMMAND : SWT.CTRL;
        // The mask test passes whenever that modifier is held, even with others.
        if ((e.stateMask & selectAllMask) > 0 && e.keyCode == 'a' && e.widget instanceof Text) {
          // Direct select all for CTRL + A
          Text t = (Text)e.widget;
          t.selectAll();
        } else if (e.stateMask == 0 && e.character == '\r') {
          publisher.send(new FormEvent.SubmitEvent(e.widget));
        }
      }
    };

    // Only a normal selection submits; default selection is ignored.
    this.submitSelectionListener = new SelectionListener() {

      public void widgetDefaultSelected(SelectionEvent e) {
        // do nothing
      }

      public void widgetSelected(SelectionEvent e) {
        publisher.send(new FormEvent.SubmitEvent(e.widget));
      }

    };

    this.cancelSelectionListener = new SelectionListener() {

      public void widgetDefaultSelected(SelectionEvent e) {
        // do nothing
      }

      public void widgetSelected(SelectionEvent e) {
        publisher.send(new FormEvent.CancelEvent(e.widget));
      }

    };

    if (font != null) {
      setFont(font);
    }

  }

  public Publisher getPublisher() {
    return publisher;
  }

  public ControlChangeListener getChangeListener() {
    return changeListener;
  }

  /**
   * Lets code outside the listeners publish a change, from an event or directly from a widget.
   */
  public void sendModifyEvent(TypedEvent e) {
    publisher.send(new FormEvent.ModifyEvent(e.widget));
  }

  public void sendModifyEvent(Widget w) {
    publisher.send(new FormEvent.ModifyEvent(w));
  }

  public AppComposite getComposite() {
    return parent;
  }

  public boolean isVisible() {
    return getComposite().isVisible();
  }

  public void setVisible(boolean visible) {
    getComposite().setVisible(visible);
  }

  public Font getFont() {
    return parent.getFont();
  }

  public void setFont(Font font) {
    parent.setFont(font);
  }

  public Color getColor() {
    return parent.getForeground();
  }

  public void setColor(Color color) {
    parent.setForeground(color);
  }

  public int getDefaultStyle() {
    return defaultStyle;
  }

  public void setDefaultStyle(int style) {
    this.defaultStyle = style;
  }

  /**
   * The key and its arguments are resolved through the parent before the text is set.
   */
  public void setControlString(Control control, String key, Object... objects) {
    String txt = getString(key, objects);
    SWTUtil.setText(control, txt);
  }

  public String getString(String key, Object... objects) {
    return parent.getString(key, objects);
  }

  /**
   * Each listener is registered under the FormEvent class, so it receives all three event kinds.
   */
  public void addListeners(FormEvent.Listener... listeners) {
    for (FormEvent.Listener listener : listeners) {
      publisher.addListener(listener.getListener(), FormEvent.class);
    }
  }

  // UI HELPERS

  public AppComposite createChild() {
    // Unlike createChild(String), this uses style 0 rather than the default style.
    return createChild(null, 0);
  }

  public AppComposite createChild(String id) {
    return createChild(id, getDefaultStyle());
  }

  public AppComposite createChild(String id, int style) {
    return createChild(getComposite(), id, style);
  }

  public static AppComposite createChild(AppComposite parent) {
    return createChild(parent, null, 0);
  }

  public static AppComposite createChild(AppComposite parent, String id) {
    return createChild(parent, id, 0);
  }

  /**
   * The child id extends the parent's: parent "main" with id "opts" gives "main.opts". A missing
   * id reuses the parent id unchanged.
   */
  public static AppComposite createChild(AppComposite parent, String id, int style) {
    String cid = parent.getId();
    if (LangUtils.hasValue(id)) {
      cid = cid + "." + id;
    }

    return new AppComposite(parent, cid, style);
  }

  public StyleableGroup createStyleableGroup(String id) {
    String cid = getComposite().getId();
    if (LangUtils.hasValue(id)) {
      cid = cid + "." + id;
    }

    return new StyleableGroup(getComposite(), cid, getDefaultStyle());
  }

  /**
   * Returns a label component with a blank caption.
   */
  public Label createLabel() {
    return createLabel(null);
  }

  public Label createLabel(String text) {
    // Wrapping labels by default; the text is a key, not literal text.
    return createLabel(text, SWT.WRAP, new Object[0]);
  }

  public Label createLabel(String text, Object... textParams) {
    return createLabel(text, SWT.WRAP, textParams);
  }

  public Label createLabel(String text, int style, Object... textParams) {
    Label lbl = new Label(parent, style);
    if (LangUtils.hasValue(text)) {
      lbl.setText(getString(text, textParams));
    }

    // Font and color are read from the parent at creation time, so later changes to the parent do
    // not reach this label.
    lbl.setFont(getFont());
    lbl.setForeground(getColor());

    return lbl;
  }

  public CustomText createCustomText() {
    return createCustomText(null);
  }

  public CustomText createCustomText(String text) {
    return createCustomText(text, SWT.WRAP);
  }

  /**
   * Unlike labels, CustomText is wired to the change and key listeners, so its edits publish
   * events and Enter submits.
   */
  public CustomText createCustomText(String text, int style) {
    CustomText lbl = new CustomText(parent, style);
    if (LangUtils.hasValue(text)) {
      lbl.setText(getString(text));
    }

    lbl.setFont(getFont());
    lbl.setForeground(getColor());
    lbl.addModifyListener(changeListener);

    lbl.addKeyListener(keyListener);

    return lbl;
  }

  public TextComposite createTextComposite(String text, Object... textParams) {
    return createTextComposite(text, null, null, null, null, textParams);
  }

  public TextComposite createTextComposite(String text, Font font, Font boldFont, Font italicFont, Font boldItalicFont,
      Object... textParams) {
    // The shorter overload passes null for all four fonts.
    TextComposite lbl = new TextComposite(parent, font, boldFont, italicFont, boldItalicFont);
    if (LangUtils.hasValue(text)) {
      lbl.setText(getString(text, textParams));
    }

    return lbl;
  }

  /**
   * Creates a text input field.
   */
  public Text createTextInput() {
    // Single-line input that publishes modify events, submits on Enter, selects existing text on
    // focus and filters every insertion.
    final Text textInput = new Text(parent, SWT.BORDER | SWT.SINGLE);
    textInput.addModifyListener(changeListener);
    textInput.addKeyListener(keyListener);
    textInput.addFocusListener(new FocusAdapter() {
      public void focusGained(FocusEvent e) {

        // An empty field is left alone on focus.
        if (LangUtils.hasValue(textInput.getText())) {
          textInput.selectAll();
        }
      }
    });

    textInput.addVerifyListener(new VerifyListener() {

      public void verifyText(VerifyEvent event) {
        String newText = event.text;
        // Each insertion, whether typed or pasted, goes through Validate.filterNoEncode.
        String result = Validate.filterNoEncode(newText);

        // Replacing the event text changes what the widget actually inserts.
        event.text = result;
      }
    });
    return textInput;
  }

  public Text createTextArea() {
    return createTextArea(SWT.V_SCROLL);
  }

  public Text createTextArea(int flags) {
    // The given flags are added to BORDER and WRAP; the no-argument overload adds vertical
    // scrolling. Listeners match createTextInput.
    final Text textInput = new Text(parent, SWT.BORDER | SWT.WRAP | flags);
    textInput.addModifyListener(changeListener);
    textInput.addKeyListener(keyListener);
    textInput.addFocusListener(new FocusAdapter() {
      public void focusGained(FocusEvent e) {

        if (LangUtils.hasValue(textInput.getText())) {
          textInput.selectAll();
        }
      }
    });

    textInput.addVerifyListener(new VerifyListener() {

      public void verifyText(VerifyEvent event) {
        String newText = event.text;
        String result = Validate.filterNoEncode(newText);

        event.text = result;
      }
    });
    return textInput;
  }

  /**
   * Creates a readonly text input field.
   */
  public Text createTextInputReadOnly() {
    return createTextInputReadOnly(null);
  }

  public Text createTextInputReadOnly(String text) {
    // Read-only and without listeners; taking the parent's background makes it blend in like a
    // selectable label.
    Text textInput = new Text(parent, SWT.READ_ONLY);
    if (LangUtils.hasValue(text)) {
      SWTUtil.setText(textInput, getString(text));
    }
    textInput.setBackground(parent.getBackground());
    textInput.setFont(getFont());
    return textInput;
  }

  public LabeledText createLabeledText(String labelText) {
    // Gets change, key and focus listeners but no verify filter, unlike the plain text inputs.
    final LabeledText textInput = new LabeledText(parent);
    if (LangUtils.hasValue(labelText)) {
      textInput.setLabel(getString(labelText));
    }
    textInput.addModifyListener(changeListener);
    textInput.addKeyListener(keyListener);
    textInput.addFocusListener(new FocusAdapter() {
      public void focusGained(FocusEvent e) {

        if (LangUtils.hasValue(textInput.getText())) {
          textInput.selectAll();
        }
      }
    });
    return textInput;
  }

  /**
   * Creates a password input field.
   */
  public Text createPasswordInput() {
    // No focus or verify listeners, so the input is not filtered and not selected on focus.
    Text textInput = new Text(parent, SWT.BORDER | SWT.PASSWORD);
    textInput.addModifyListener(changeListener);
    textInput.addKeyListener(keyListener);

    return textInput;
  }

  public PasswordPrompt createPasswordPrompt() {
    PasswordPrompt pp = new PasswordPrompt(parent);
    pp.addModifyListener(changeListener);
    pp.addKeyListener(keyListener);
    return pp;
  }

  /**
   * Creates a radio button
   */
  public Button createRadioButton(boolean independant) {
    // SWT groups radio buttons that share a parent; an independent button gets its own filled
    // composite so selecting it does not clear its siblings.
    Composite p = parent;
    if (independant) {
      p = new Composite(p, 0);
      p.setLayout(new FillLayout());
    }
    Button button = new Button(p, SWT.RADIO);
    // Selection changes go to the shared change listener rather than to a modify listener.
    button.addSelectionListener(changeListener);
    button.setFont(getFont());
    return button;
  }

  public Button createRadioButton() {
    return createRadioButton(false);
  }

  /**
   * Creates a checkbox button
   */
  public Button createCheckbox() {
    Button button = new Button(parent, SWT.CHECK);
    button.addSelectionListener(changeListener);
    button.setFont(getFont());
    return button;
  }

  /**
   * Creates a checkbox button
   */
  public Button createCheckbox(String text) {
    Button b = createCheckbox();
    if (LangUtils.hasValue(text)) {
      b.setText(getString(text));
    }
    return b;
  }

  /**
   * Creates a button using the skin names
   */
  public ImageButton createImageButton(ImageSkin.ButtonSkin skin) {
    return new ImageButton(parent, skin);
  }

  /**
   * Creates a button using the skin names
   */
  public ImageButton createSubmitImageButton(ImageSkin.ButtonSkin skin) {
    // Selecting this image button publishes a SubmitEvent; createImageButton adds no listener.
    ImageButton button = new ImageButton(parent, skin);
    button.addSelectionListener(submitSelectionListener);
    return button;
  }

  /**
   * Creates a toggle button that can be checked or not checked.
   */
  public Button createToggleButton(String buttonName) {
    // The name is always resolved as a key, even when empty, and the button has no listeners
    // attached.
    Button b = new Button(parent, SWT.TOGGLE);
    b.setText(parent.getString(buttonName));
    return b;
  }

  /**
   * Creates a standard button with no préfixed text
   */
  public Button createButton() {
    return createButton(null);
  }

  /**
   * Creates a standard button
   */
  public Button createButton(String buttonName) {
    // A push button with no listeners; the submit and cancel variants add theirs.
    Button b = new Button(parent, SWT.PUSH);
    if (LangUtils.hasValue(buttonName)) {
      b.setText(parent.getString(buttonName));
    }

    return b;
  }

  /**
   * Creates a button that publishes a submit event when selected
   */
  public Button createSubmitButton(String buttonName) {
    // Selecting it publishes a SubmitEvent through the shared listener.
    Button button = createButton(buttonName);
    button.addSelectionListener(submitSelectionListener);
    return button;
  }

  public Button createCancelButton(String buttonName) {
    Button button = createButton(buttonName);
    // Selecting it publishes a CancelEvent.
    button.addSelectionListener(cancelSelectionListener);
    return button;
  }

  /**
   * Creates a combo box
   */
  public Combo createCombo() {
    return createCombo(null);
  }

  /**
   * Creates a combo box. The list of choices is based on the string binded to the name (language). The format of that
   * string is a comma separated list of options.
   */
  public Combo createCombo(String values) {
    // Read-only, so the user can only pick an item and cannot type new text.
    Combo combo = new Combo(parent, SWT.READ_ONLY);

    if (LangUtils.hasValue(values)) {
      String actualValues = getString(values);
      if (LangUtils.hasValue(actualValues)) {
        // Splitting keeps inner empty entries: "Low,,High" yields three rows, two items are added,
        // and the visible count is set to 3.
        String[] rows = actualValues.split("[,]");
        for (String row : rows) {
          if (LangUtils.hasValue(row)) {
            combo.add(row);
          }
        }
        if (rows.length > 0) {
          combo.setVisibleItemCount(rows.length);
        }
      }
    }

    combo.addModifyListener(changeListener);

    return combo;
  }

  /**
   * Creates a date choice box
   */
  public DateTime createDateTime(int styles) {
    // A border is always added to the caller's styles.
    DateTime dateTime = new DateTime(parent, styles | SWT.BORDER);
    dateTime.addSelectionListener(changeListener);
    return dateTime;
  }

  /**
   * Creates a single selection list
   */
  public List createList() {
    // Single selection with a vertical scrollbar; selection changes reach the change listener.
    List list = new List(parent, SWT.BORDER | SWT.V_SCROLL | SWT.SINGLE);
    list.addSelectionListener(changeListener);
    list.setFont(getFont());
    return list;
  }

  /**
   * Creates a horizontal rule
   */
  public HorizontalRule createHorizontalRule() {
    return new HorizontalRule(parent);
  }

  /**
   * Creates a pie chart
   */
  public PieChart createPieChart(int diameter, Color... colors) {
    PieChart graph = new PieChart(parent, diameter);
    // The colors are handed to the chart in the order given.
    graph.setColors(colors);
    return graph;
  }

  /**
   * Creates a link!
   */
  public Link createLink() {
    return createLink(null);
  }

  /**
   * Creates a link with localized text.
   */
  public Link createLink(String text, Object... objects) {
    // The text is resolved as a key with its arguments and set through SWTUtil.
    Link lbl = new Link(parent, SWT.WRAP);
    if (LangUtils.hasValue(text)) {
      String str = getString(text, objects);
      SWTUtil.setText(lbl, str);
    }

    lbl.setFont(getFont());
    return lbl;
  }

  public ProgressBar createProgress() {
    return createProgress(null, 0);
  }

  public ProgressBar createProgress(ImageSkin.ProgressSkin skin) {
    return createProgress(skin, 0);
  }

  /**
   * The shorter overloads pass a null skin and style 0.
   */
  public ProgressBar createProgress(ImageSkin.ProgressSkin skin, int style) {
    return new ProgressBar(parent, skin, style);
  }

  public Slider createSlider(int minimum, int maximum, int thumb, int increment, int pageIncrement) {
    Slider slider = new Slider(parent, SWT.HORIZONTAL);
    // The initial selection is the minimum, so the slider starts at its low end.
    slider.setValues(minimum, minimum, maximum, thumb, increment, pageIncrement);
    return slider;
  }

  public ImageWidget createImage(Image image) {
    return createImage(image, 0);
  }

  public ImageWidget createImage(Image image, int styles) {
    return new ImageWidget(parent, image, styles);
  }

  /**
   * Creates a browser widget
   */
  public Browser createBrowser() {
    // No listeners are attached, so browser activity publishes no form events.
    return new Browser(parent, SWT.NONE);
  }

  public void setAutoFlush(boolean autoFlush) {
    // Read only by the change listener, which then flushes the ConfigFormField attached to a
    // widget.
    this.autoFlush = autoFlush;
  }

  public boolean isAutoFlush() {
    return autoFlush;
  }

  /**
   * When set to true all form change listeners won't take effect.
   * 
   * @param ignoreEvents
   */
  public void setIgnoreEvents(boolean ignoreEvents) {
    // Only the change listener checks this flag; Enter, submit and cancel events are still
    // published while it is set.
    this.ignoreEvents = ignoreEvents;
  }

  public boolean isIgnoreEvents() {
    return ignoreEvents;
  }
}
