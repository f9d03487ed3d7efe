// Stand-in for com.tomer's FadingTextView, which no registry serves: a TextView that shows the
// texts given to setTexts one after another.
package com.tomer.fadingtextview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class FadingTextView extends TextView implements Runnable {
    private static final long TIMEOUT_MS = 8000;

    private String[] m_Texts;
    private int m_Index;

    public FadingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTexts(String[] texts) {
        m_Texts = texts;
        m_Index = 0;
        removeCallbacks(this);
        run();
    }

    @Override
    public void run() {
        setText(m_Texts[m_Index]);
        m_Index = (m_Index + 1) % m_Texts.length;
        postDelayed(this, TIMEOUT_MS);
    }
}
