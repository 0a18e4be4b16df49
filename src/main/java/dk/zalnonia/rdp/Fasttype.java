/*
 * Screen for typing a piece of text quickly, with a draft that is kept across openings in
 * myconfig.fast_text_husk. On create, the soft keyboard is forced open and the box is filled with
 * the saved draft. One button saves the draft and closes. Another clears both the draft and the
 * box. The third saves the draft, hands the text back to the caller as a result, and closes. Both
 * closing buttons hide the keyboard before finish so it does not stay on screen after the activity
 * is gone.
 */
package dk.zalnonia.rdp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

public class Fasttype extends Activity {
    private EditText edittext;
    private static final boolean DEBUG = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fasttype);

        edittext = findViewById(R.id.editText1);
        edittext.requestFocus();
        Button btnActivity = findViewById(R.id.button1);
        btnActivity.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The draft is saved before closing, so the same text shows up the next time this
                // screen opens.
                husk();
                InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(edittext.getWindowToken(), 0);
                finish();

            }
        });

        Button bdelete = findViewById(R.id.button2);
        bdelete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Clearing the shared draft as well as the box means the cleared text does not
                // come back on the next opening.
                myconfig.fast_text_husk = "";
                EditText myedit = findViewById(R.id.editText1);
                myedit.setText(myconfig.fast_text_husk);
            }
        });

        Button bsend = findViewById(R.id.button3);
        bsend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                husk();
                InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(edittext.getWindowToken(), 0);
                // The result is set before finish() so the caller receives it when this activity
                // returns.
                send_the_field();
                finish();
            }
        });


        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        // SHOW_FORCED opens the keyboard at once, so typing can start without tapping the box
        // first.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        EditText myedit = findViewById(R.id.editText1);
        myedit.setText(myconfig.fast_text_husk);
    }

    private void husk()
    {
        EditText myedit = findViewById(R.id.editText1);
        myconfig.fast_text_husk = myedit.getText().toString();
    }

    /**
     * Builds outp one character at a time from the box text. A result is set only when outp is
     * non-empty, with code 27 and the text under the extra "data". If the box is empty, no result
     * is set here.
     */
    private void send_the_field()
    {
        EditText myedit = findViewById(R.id.editText1);
        String inp = myedit.getText().toString();
        String outp = "";
        String el;
        for (int z = 0; z < inp.length(); z++) {
            el = "" + inp.charAt(z);
            if (inp.charAt(z) < 0) continue;
            outp = outp + el;
        }
        if ((outp != null) && (outp.length() > 0)) {
            Intent extra =  new Intent();
            extra.putExtra("data", outp);
            setResult(27, extra);
        }
    }

}
