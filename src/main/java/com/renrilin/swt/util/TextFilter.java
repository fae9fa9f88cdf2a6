/*
 * Checks each edit of a Text before it is applied. It rebuilds the text the edit would produce and
 * refuses the edit when that text is too long, when the typed characters fail a regular
 * expression, or when the number it forms is out of range. Accepted input can be folded to lower
 * or upper case. A Text must be attached through the constructor or setText before events arrive.
 * The setters return this so limits can be chained, and a limit of zero or less turns its check
 * off.
 */
package com.renrilin.swt.util;

import com.renrilin.utils.LangUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class TextFilter implements VerifyListener {

    private Text text;

    private int maxChars;
    /**
     * Regular expression whose matches are removed from the resulting text before the length and
     * number checks, so matching characters do not count.
     */
    private String lengthIgnorePattern;

    /**
     * Regular expression that the inserted text alone, not the whole result, must match.
     */
    private String filter;

    private int minNum, maxNum;

    private boolean toLower, toUpper;

    public TextFilter() {
    }

    public TextFilter(Text text) {
        setText(text);
    }

    public void setText(Text text) {
        this.text = text;
        // Removing the listener first keeps it registered only once if setText is called again
        // with the same Text.
        this.text.removeVerifyListener(this);
        this.text.addVerifyListener(this);
    }

    public TextFilter setFilter(String filter) {
        this.filter = filter;
        return this;
    }

    public String getFilter() {
        return filter;
    }

    public TextFilter setMaxNum(int max) {
        this.maxNum = max;
        return this;
    }

    public int getMaxNum() {
        return maxNum;
    }

    public TextFilter setMinNum(int min) {
        this.minNum = min;
        return this;
    }

    public int getMinNum() {
        return minNum;
    }

    public TextFilter setMaxChars(int maxChars) {
        this.maxChars = maxChars;
        return this;
    }

    public int getMaxChars() {
        return maxChars;
    }

    public TextFilter setLengthIgnorePattern(String lengthIgnorePattern) {
        this.lengthIgnorePattern = lengthIgnorePattern;
        return this;
    }

    public String getLengthIgnorePattern() {
        return lengthIgnorePattern;
    }

    public TextFilter setToLower(boolean toLower) {
        this.toLower = toLower;
        return this;
    }

    public boolean isToLower() {
        return toLower;
    }

    public TextFilter setToUpper(boolean toUpper) {
        this.toUpper = toUpper;
        return this;
    }

    public boolean isToUpper() {
        return toUpper;
    }

    public void verifyText(VerifyEvent event) {
        if (text == null) {
            assert false;
            return;
        }

        // only filter plain typing, with or without shift
        if (event.stateMask != 0 && event.stateMask != SWT.SHIFT) {
            return;
        }

        // The checks work on the text as it will read after the edit, not on the inserted piece
        // alone.
        String finalText = mergeText(text.getText(), event);

        if (lengthIgnorePattern != null) {
            finalText = finalText.replaceAll(lengthIgnorePattern, "");
        }

        if (maxChars > 0 && finalText.length() > maxChars) {
            event.doit = false;
        } else if (filter != null && LangUtils.hasValue(event.text) && !event.text.matches(filter)) {
            event.doit = false;
        } else if (minNum > 0 || maxNum > 0) {
            if (maxNum > 0) {
                try {
                    // An empty result is allowed, so the field can be cleared; a result that is
                    // not a number is refused.
                    if (!"".equals(finalText)) {
                        int newNum = Integer.parseInt(finalText);
                        if (newNum > maxNum) {
                            event.doit = false;
                        }
                    }
                } catch (NumberFormatException nfe) {
                    event.doit = false;
                }
            }

            if (minNum > 0) {
                try {
                    if (!"".equals(finalText)) {
                        int newNum = Integer.parseInt(finalText);
                        // A positive value below the minimum is still allowed while more digits can follow.
                        long grown = (long) newNum * 10;
                        // grown is a long, so ten times a value near Integer.MAX_VALUE cannot wrap
                        // to a negative number.
                        boolean canGrow = (maxChars == 0 || finalText.length() < maxChars) && newNum > 0
                                && grown <= (maxNum > 0 ? maxNum : Integer.MAX_VALUE);
                        // Example with minNum 100 and maxNum 999: typing '5' gives 5, which can
                        // still grow to 50, so it is allowed. With maxChars 1, the same '5' cannot
                        // grow and is refused.
                        if (newNum < minNum && !canGrow) {
                            event.doit = false;
                        }
                    }
                } catch (NumberFormatException nfe) {
                    event.doit = false;
                }
            }
        }

        if (event.doit) {
            if (toLower || toUpper) {
                if (toLower) {
                    // Only the inserted text is folded, not text already in the control; toLower
                    // wins when both flags are set.
                    event.text = event.text.toLowerCase();
                } else if (toUpper) {
                    event.text = event.text.toUpperCase();
                }
            }
        }
    }

    /**
     * Rebuilds the text after the edit by replacing the range from start to end of currText with
     * the event's text. Example: 'abcd' with start 1, end 3 and text 'X' gives 'aXd'; start and
     * end both 4 appends.
     */
    public static String mergeText(String currText, VerifyEvent event) {
        int start = event.start;
        int end = event.end;
        String newText = event.text;

        if (start == end && end == currText.length()) {
            return currText + newText;
        } else {
            // The change is inside the text, so merge it in place.
            String firstPart = currText.substring(0, start);
            String secondPart = currText.substring(end);
            return firstPart + newText + secondPart;
        }
    }

    /**
     * Opens a demo window with a field that accepts numbers up to 999, and runs the SWT event loop
     * until the window is closed.
     */
    public static void main(String args[]) {
        Display display = new Display();
        Shell shell = new Shell(display, SWT.CLOSE | SWT.RESIZE);
        shell.setLayout(new GridLayout());
        Text text = new Text(shell, SWT.BORDER);
        text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        TextFilter tf = new TextFilter(text);
        tf.setMaxNum(999);

        shell.setSize(700, 600);
        shell.open();

        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) display.sleep();
        }
    }
}
