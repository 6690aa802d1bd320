/*
 * Handles a click on one of the link buttons, using the action code given at construction. Code 0
 * copies the text field's content to the clipboard, 1 opens a share chooser with it, and any other
 * value tries to open it as a URI with a VIEW intent. The text is read when the click happens, so
 * edits made after construction are used.
 */
package app.analysis;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import org.cydarel.paiesque.analysis.AnalysisActivity;

public final class LinkActionListener implements View.OnClickListener {
    public final int action;
    public final AnalysisActivity activity;
    public final EditText textField;

    public LinkActionListener(AnalysisActivity analysisActivity, EditText editText, int i) {
        this.action = i;
        this.activity = analysisActivity;
        this.textField = editText;
    }

    @Override
    public final void onClick(View view) {
        int i = this.action;
        EditText editText = this.textField;
        AnalysisActivity analysisActivity = this.activity;
        switch (i) {
            case 0:
                int i2 = AnalysisActivity.initialMode;
                ((ClipboardManager) analysisActivity.getSystemService("clipboard")).setPrimaryClip(ClipData.newPlainText("Paiesque link", editText.getText().toString()));
                break;
            // Sends the text as plain-text EXTRA_TEXT, and the chooser lets the user pick the
            // receiving app.
            case 1:
                int i3 = AnalysisActivity.initialMode;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", editText.getText().toString());
                analysisActivity.startActivity(Intent.createChooser(intent, "Share link"));
                break;
            default:
                int i4 = AnalysisActivity.initialMode;
                // Any exception from parsing or launching, such as no handler for the URI, is
                // caught and turned into a short toast (duration 0), so the click never crashes
                // the screen.
                try {
                    analysisActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(editText.getText().toString())));
                } catch (Exception e) {
                    Toast.makeText(analysisActivity, "No app can open this link", 0).show();
                }
                break;
        }
    }
}
