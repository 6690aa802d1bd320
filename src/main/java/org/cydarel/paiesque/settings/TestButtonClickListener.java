/*
 * Serves two unrelated clicks through untyped fields whose meaning depends on mode. In mode 0 the
 * fields are the presenter, the host and port inputs and a status label. A ServerConfig is built
 * from the inputs, the label shows "Testing…", and a task holding those objects is queued on the
 * secondary executor. Any other mode treats the fields as an ExpandableList, a DetailRow, a
 * TableRow and an ImageView, and toggles that row's expansion.
 */
package org.cydarel.paiesque.settings;

import android.view.View;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;

import app.concurrent.AppExecutors;
import app.health2.DetailRow;
import app.health2.ExpandableList;
import app.health.ServerConfig;
import app.server.ServerSettingsPresenter;

public final class TestButtonClickListener implements View.OnClickListener {
    public final int mode;
    public final Object obj1;
    public final Object obj2;
    public final View obj3;
    public final View obj4;

    public TestButtonClickListener(Object obj, Object obj2, View view, View view2, int i) {
        this.mode = i;
        this.obj1 = obj;
        this.obj2 = obj2;
        this.obj3 = view;
        this.obj4 = view2;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                ServerSettingsPresenter serverSettingsPresenter = (ServerSettingsPresenter) this.obj1;
                TextInputEditText textInputEditText = (TextInputEditText)this.obj2;
                TextInputEditText textInputEditText2 = (TextInputEditText)this.obj3;
                TextView textView = (TextView)this.obj4;
                // The test config is always built enabled, whatever the stored entry says.
                ServerConfig serverConfig = new ServerConfig(ServerSettingsPresenter.textOf(textInputEditText), ServerSettingsPresenter.textOf(textInputEditText2), true);
                // The label changes before the task is queued, so feedback appears at once.
                textView.setText("Testing\u2026");
                AppExecutors.instance().secondaryExecutor.execute(new androidx.emoji2.text.l_2(serverSettingsPresenter, serverConfig, textView, 28));
                return;
            default:
                ExpandableList expandableList = (ExpandableList)this.obj1;
                DetailRow detailRow = (DetailRow)this.obj2;
                TableRow tableRow = (TableRow)this.obj3;
                ImageView imageView = (ImageView)this.obj4;
                // Expands when the row is not VISIBLE (0), so a hidden or gone row opens and a
                // shown row closes.
                expandableList.setExpanded(detailRow.key, tableRow.getVisibility() != 0, imageView, tableRow);
                return;
        }
    }
}
