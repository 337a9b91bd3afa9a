/*
 * Compound footer that inflates its own layout and uses setStatus to switch among four looks: a
 * prompt, a loading spinner with text, an error with a button, or hidden entirely. One listener,
 * set through setOnClickListener, receives clicks both on the whole footer and on the inner
 * button.
 */
package com.Ralravik;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class FooterView extends LinearLayout
{
    public static final int HIDE = 0;
    public static final int MORE = 1;
    public static final int LOADING = 2;
    public static final int BADNETWORK = 3;

    private ProgressBar progressBar;
    private TextView textView;
    private Button btn;
    /**
     * The inner button forwards its taps to this listener, and until one is set those taps do
     * nothing.
     */
    private OnClickListener ml;

    private int curStatus;
    private Context mContext;

    public FooterView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.mContext = context;
        init();
    }

    public FooterView(Context context)
    {
        super(context);
        this.mContext = context;
        init();
    }

    private void init()
    {
        // Attaches the layout's children to this LinearLayout, so the lookups below search inside
        // the footer.
        LayoutInflater.from(mContext).inflate(R.layout.layout_footer, this, true);
        progressBar = (ProgressBar) findViewById(R.id.footer_pb);
        textView = (TextView) findViewById(R.id.footer_tv);
        btn = (Button) findViewById(R.id.footer_bt);

        btn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if(ml!=null)
					ml.onClick(v);
			}
        	
        });
        
        // A new footer starts in the prompt state.
        setStatus(MORE);
    }

    @Override
    public void setOnClickListener(OnClickListener l)
    {
        ml = l;
        // Also registered on the footer itself, so taps anywhere on it reach the same listener as
        // the button.
        super.setOnClickListener(ml);
    }

    public void setStatus(int status)
    {
        curStatus = status;
        switch (status)
        {
	        case HIDE:
	        	// Only the footer itself is hidden and the child visibilities stay as they were;
	        	// every other state sets the footer VISIBLE again.
	        	setVisibility(View.GONE);
	        	break;
            case MORE:
                progressBar.setVisibility(View.GONE);
                btn.setVisibility(View.GONE);
                textView.setVisibility(View.VISIBLE);
                textView.setText(R.string.footer_click);
                setVisibility(View.VISIBLE);
                break;
            case LOADING:
                progressBar.setVisibility(View.VISIBLE);
                btn.setVisibility(View.GONE);
                textView.setVisibility(View.VISIBLE);
                textView.setText(R.string.footer_loading);
                setVisibility(View.VISIBLE);
                break;
            case BADNETWORK:
                progressBar.setVisibility(View.GONE);
                btn.setVisibility(View.VISIBLE);
                textView.setVisibility(View.VISIBLE);
                textView.setText(R.string.footer_error);
                setVisibility(View.VISIBLE);
                break;
            // An unknown value is still stored in curStatus, but the views keep their previous
            // look.
            default:
                break;
        }
    }

    public int getStatus()
    {
        return curStatus;
    }

}
