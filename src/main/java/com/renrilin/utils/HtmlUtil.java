package com.renrilin.utils;

import java.util.Stack;

/**
 * Utility to truncate html for display purposes.
 */
public class HtmlUtil {

    /**
     * Copies text up to about cutOffPoint without splitting a tag, then closes still-open tags.
     * Plain text is cut at a word boundary, which can land past cutOffPoint. Null text returns
     * null.
     */
    public static String getTruncatedText(String text, int cutOffPoint, boolean includeEllipse) {
        int textCursor = 0;
        int leftArrow = 0;
        int rightArrow = 0;
        String truncatedText = "";

        if (null == text) {
            return null;
        }
        int textLength = text.length();
        Stack tagStack = new Stack();

        if (cutOffPoint >= textLength) {
            cutOffPoint = textLength;
        }

        while (textCursor < textLength) {
            leftArrow = text.indexOf("<", textCursor);

            // cut off before or at the HTML tag
            if (leftArrow == -1 || leftArrow > cutOffPoint) {
                truncatedText = findTruncatedText(text, leftArrow, cutOffPoint);
                truncatedText = closeOpeningTags(truncatedText, tagStack, textLength, includeEllipse);
                break;
            }

            rightArrow = text.indexOf(">", leftArrow);

            // more or less to the HTML closing tag than we need but cut at the previous HTML tag
            if (rightArrow == -1 || rightArrow >= cutOffPoint) {
                // This tag straddles the cut, so the text stops just before it.
                truncatedText = text.substring(0, leftArrow);
                truncatedText = closeOpeningTags(truncatedText, tagStack, leftArrow + text.substring(leftArrow).replaceAll("<[^>]*>", "").length(), includeEllipse);
                break;
            }

            processOpeningClosingTags(text, tagStack, leftArrow, rightArrow);

            // set the cursor at the rightArrow so the next search for a tag starts at the end of this one
            textCursor = rightArrow;
        }

        return truncatedText;
    }

    /**
     * Finds the first space after the cutOffPoint. If the space is after the tag we've reached, cut off the text at the
     * leftMostTag. Otherwise, cut off the text at the space.
     * 
     * @param leftMostTag -1 if there were no tags found
     */
    private static String findTruncatedText(String text, int leftMostTag, int cutOffPoint) {
        // cutOffPoint must be at least 1, because the character before it is read. For "hello
        // world foo" with no tags, a cut at 7 extends to the space at 11 and gives "hello world".
        // A cut at 6 follows a space and gives "hello ".
        int realCutOff = 0;
        int spaceIndex = text.indexOf(" ", cutOffPoint);

        if (spaceIndex > -1) {
            if (leftMostTag > -1) {
                realCutOff = (spaceIndex < leftMostTag ? spaceIndex : leftMostTag);
            } else {
                realCutOff = spaceIndex;
            }
        } else {
            realCutOff = (leftMostTag > -1 ? leftMostTag : text.length());
        }

        // if the character before the cut off is a space, we cut off on a word boundary and we use the the cut off point
        // defined for this method otherwise we cut off at the next space for a word boundary
        if (String.valueOf(text.charAt(cutOffPoint - 1)).equals(" ")) {
            realCutOff = cutOffPoint;
        }

        return text.substring(0, realCutOff);
    }

    private static String closeOpeningTags(String truncatedText, Stack tagStack, int textLength, boolean includeEllipse) {
        // indicates if there are more characters to the right of the cutoff point than just html tags
        // if there are, then we've actually truncated the string and we want the ellipse if it is indicated
        if (truncatedText.length() < textLength && includeEllipse) {
            // Compared against the length passed in, so no ellipsis is added when everything fit.
            truncatedText = truncatedText.concat("...");
        }

        // close all still open tags
        while (!tagStack.empty()) {
            // Pops in last-in-first-out order, so "<b><i>" still open at the cut close as
            // "</i></b>".
            truncatedText = truncatedText.concat("</" + (String)tagStack.pop() + ">");
        }

        return truncatedText;
    }

    private static void processOpeningClosingTags(String text, Stack tagStack, int leftArrow, int rightArrow) {
        // grab just the html tag without leading/trailing spaces
        String tag = text.substring(leftArrow + 1, rightArrow).trim();
        // A leading slash (closing tag) or trailing slash (self-closing form) sends the tag to the
        // closing branch, so such a tag is never pushed.
        int slash = (tag.startsWith("/") || tag.endsWith("/")) ? 0 : -1;

        if (slash < 0) {
            // push the opening tag onto the stack (if there are attributes, use only the part up to the first whitespace)
            if (tag.indexOf(" ") > -1) {
                tag = tag.substring(0, tag.indexOf(" "));
            }
            if (!tag.equalsIgnoreCase("p") && // p doesn't need a closing tag
                !tag.equalsIgnoreCase("br") && // br doesn't need a closing tag
                !tag.equalsIgnoreCase("img") // img doesn't need a closing tag
            ) {
                tagStack.push(tag);
            }
        } else if (slash > -1) {
            // we remove any spaces so /p will match.. however, this should only occur with non-well-formed html
            // such as < / p>
            // this should be a closing tag
            // verify the tag that is at the top of the stack and pop it
            tag = tag.replaceAll(" ", "");

            // if this is the last tag ignore the tag stack
            if (tagStack.empty()) return;

            String peekTag = (String)tagStack.peek();

            if (tag.equalsIgnoreCase("/p")) {
                // do nothing: we don't need to have anything happen for closing paragraph tags
            } else if (tag.equalsIgnoreCase("/br")) {
                // do nothing: we don't need to have anything happen for closing br tags
            } else if (peekTag.equalsIgnoreCase(tag.substring(1))) { // tag without the leading slash
                // Only a closing tag that matches the top of the stack pops it; a mismatched one
                // leaves the stack as is.
                tagStack.pop();
            }
        }
    }
}
