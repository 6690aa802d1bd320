package androidx.emoji2.text;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import app.health.HealthSharingHelper;
import app.healthconnect.HealthPermissionState;

/**
 * Shrinker-merged app helper (not part of emoji2). The constructor picks the role:
 * (context, 4) keeps the application context for Health Connect checks; (activity, 5) is the
 * Health Connect permission helper; (activity, '\0') is the view factory that builds the
 * code-made screens (setup wizard, chat, sharing settings): layouts, texts, cards and inputs.
 */
public final class n_2 {
    /** The context of every role. */
    public final Context a;
    public final int kind;

    public n_2(Context context, int kind) {
        this.a = context;
        this.kind = kind;
    }

    public n_2(Context context, char viewFactory) {
        this.a = context;
        this.kind = 0;
    }

    // ===== Health Connect =====

    /** The read permissions the Trends screen needs. */
    public static HashSet<String> k() {
        return new HashSet<>(Arrays.asList(
                "android.permission.health.READ_HEART_RATE",
                "android.permission.health.READ_HEART_RATE_VARIABILITY",
                "android.permission.health.READ_HEALTH_DATA_HISTORY"));
    }

    /** The permission set handed to the Health Connect permission launcher. */
    public HashSet<String> j() {
        return k();
    }

    /**
     * NOT_AVAILABLE without Health Connect; FULLY_GRANTED with every permission of k();
     * PARTIALLY_GRANTED with heart rate but not all; NOT_GRANTED otherwise.
     */
    public HealthPermissionState getPermissionState() {
        if (!HealthSharingHelper.isHealthConnectAvailable(a)) {
            return HealthPermissionState.NOT_AVAILABLE;
        }
        Set<String> granted = HealthSharingHelper.grantedPermissions(a);
        if (granted.containsAll(k())) return HealthPermissionState.FULLY_GRANTED;
        if (granted.contains("android.permission.health.READ_HEART_RATE")) return HealthPermissionState.PARTIALLY_GRANTED;
        return HealthPermissionState.NOT_GRANTED;
    }

    // ===== View factory =====

    /** dp to pixels. */
    public int g(int dp) {
        return Math.round(dp * a.getResources().getDisplayMetrics().density);
    }

    /** A colour from the theme attribute. */
    public int e(int attr) {
        TypedValue value = new TypedValue();
        a.getTheme().resolveAttribute(attr, value, true);
        return value.resourceId != 0 ? a.getColor(value.resourceId) : value.data;
    }

    /** A vertical layout filling the width. */
    public LinearLayout f() {
        LinearLayout layout = new LinearLayout(a);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return layout;
    }

    private TextView text(String value, float sp, boolean bold, int topDp) {
        TextView view = new TextView(a);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        if (bold) view.setTypeface(view.getTypeface(), android.graphics.Typeface.BOLD);
        view.setPadding(0, g(topDp), 0, g(4));
        return view;
    }

    /** A page title. */
    public TextView t(String value) {
        return text(value, 22, true, 8);
    }

    /** A section label. */
    public TextView l(String value) {
        return text(value, 16, true, 12);
    }

    /** Body text. */
    public TextView b(String value) {
        return text(value, 15, false, 4);
    }

    /** A small secondary note. */
    public TextView n(String value) {
        TextView view = text(value, 13, false, 2);
        view.setAlpha(0.75f);
        return view;
    }

    /** A hidden error line in the error colour; shown by setting text and visibility. */
    public TextView h() {
        TextView view = text("", 14, false, 4);
        view.setTextColor(e(com.google.android.material.R.attr.colorError));
        view.setVisibility(View.GONE);
        return view;
    }

    /** A card around the content. */
    public MaterialCardView c(View content) {
        MaterialCardView card = new MaterialCardView(a);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, g(6), 0, g(6));
        card.setLayoutParams(params);
        card.setContentPadding(g(16), g(12), g(16), g(12));
        card.addView(content);
        return card;
    }

    /** Marks a choice card as selected or not. */
    public void m(MaterialCardView card, boolean selected) {
        card.setStrokeWidth(selected ? g(2) : g(1));
        card.setStrokeColor(ColorStateList.valueOf(e(selected ? androidx.appcompat.R.attr.colorPrimary : com.google.android.material.R.attr.colorOutline)));
        card.setChecked(selected);
    }

    private TextInputEditText input(ViewGroup parent, String hint, int inputType) {
        TextInputLayout layout = new TextInputLayout(a);
        layout.setHint(hint);
        TextInputEditText field = new TextInputEditText(layout.getContext());
        field.setInputType(inputType);
        layout.addView(field);
        parent.addView(layout);
        return field;
    }

    /** A number field added to parent; decimal allows a fraction. */
    public TextInputEditText o(ViewGroup parent, String hint, boolean decimal) {
        return input(parent, hint, InputType.TYPE_CLASS_NUMBER | (decimal ? InputType.TYPE_NUMBER_FLAG_DECIMAL : 0));
    }

    /** A text field added to parent; multiLine allows several lines. */
    public TextInputEditText s(ViewGroup parent, String hint, boolean multiLine) {
        return input(parent, hint, InputType.TYPE_CLASS_TEXT | (multiLine ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0));
    }

    /** The field's whole number, or fallback when it is empty or not a number. */
    public static int q(TextView field, int fallback) {
        try {
            return Integer.parseInt(String.valueOf(field.getText()).trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** The field's decimal number (comma or point), or -1 when it is empty or not a number. */
    public static double p(TextView field) {
        try {
            return Double.parseDouble(String.valueOf(field.getText()).trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    // ===== The view factory under the names the chat info and media viewer screens use =====

    public int dp(int dp) {
        return g(dp);
    }

    public TextView sectionHeader(String value) {
        return l(value);
    }

    public TextView bodyText(String value) {
        return b(value);
    }

    public TextView hint(String value) {
        return n(value);
    }

    /** The content box of a card row. */
    public LinearLayout card() {
        return f();
    }

    /** The card around a content box from card(). */
    public MaterialCardView row(ViewGroup content) {
        return c(content);
    }
}
