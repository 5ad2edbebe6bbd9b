package com.zenmedor.ariela.common;

import android.content.Context;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.text.HtmlCompat;

/**
 * Text view that shows Home Assistant markdown: headings, bold, italic, strike-through, code,
 * links, lists and line breaks. Links are clickable. Inline HTML is passed through.
 */
public class MarkdownTextView extends AppCompatTextView {

    public MarkdownTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Null or empty text clears the view.
     */
    public void setMarkdownText(String markdown) {
        if (TextUtils.isEmpty(markdown)) {
            setText("");
            return;
        }
        setText(HtmlCompat.fromHtml(toHtml(markdown), HtmlCompat.FROM_HTML_MODE_LEGACY));
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    static String toHtml(String markdown) {
        StringBuilder html = new StringBuilder();
        for (String line : markdown.replace("\r", "").split("\n")) {
            String text = line.trim();
            int level = 0;
            while (level < text.length() && level < 6 && text.charAt(level) == '#') level++;
            if (level > 0 && text.length() > level && text.charAt(level) == ' ') {
                html.append("<h").append(level).append('>').append(inline(text.substring(level + 1).trim()))
                        .append("</h").append(level).append('>');
            } else if (text.matches("([-*_])( ?\\1){2,}")) {
                // Horizontal rule: shown as an empty line.
                html.append("<br>");
            } else if (text.matches("[-*+] .*")) {
                html.append("&#8226; ").append(inline(text.substring(2).trim())).append("<br>");
            } else {
                html.append(inline(text)).append("<br>");
            }
        }
        return html.toString();
    }

    private static String inline(String text) {
        return text
                .replaceAll("!\\[([^\\]]*)\\]\\(([^)]*)\\)", "$1")
                .replaceAll("\\[([^\\]]+)\\]\\(([^)\\s]+)[^)]*\\)", "<a href=\"$2\">$1</a>")
                .replaceAll("`([^`]+)`", "<tt>$1</tt>")
                .replaceAll("\\*\\*(.+?)\\*\\*|(?<!\\w)__(.+?)__(?!\\w)", "<b>$1$2</b>")
                .replaceAll("\\*(.+?)\\*|(?<!\\w)_(.+?)_(?!\\w)", "<i>$1$2</i>")
                .replaceAll("~~(.+?)~~", "<del>$1</del>");
    }
}
