/*
 * Builds a screen from the UI element descriptions that IntentFactory returns for the screen id in
 * the launching intent, and keeps the shared BackStack in step with the activities it opens.
 * onCreate reads the intent extras and registers the activity on the BackStack. It lays out the
 * screen either at once or, when layoutonreturn is set, on every onResume. applyUiElements binds
 * each element to a view by resource id, wiring clicks and the back key to Action
 * actions that handleAction routes to the photo picker or to PictureController. The static finish
 * helpers pop BackStack entries and finish their activities to unwind the screen history to
 * different depths.
 */
package com.talmelix.ecid.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talmelix.ecid.Action;
import com.talmelix.ecid.BackStack;
import com.talmelix.ecid.DialogConfig;
import com.talmelix.ecid.IntentFactory;
import com.talmelix.ecid.ItemAdapter;
import com.talmelix.ecid.PictureController;
import com.talmelix.ecid.PropertySet;
import com.talmelix.ecid.R;
import com.talmelix.ecid.TrialDialogAction;
import com.talmelix.ecid.UiElement;

import java.util.ArrayList;

/**
 * Activity that lays out a screen from its UI elements.
 */
public class Screen extends PhotoPickerBase {
    /**
     * Comes from the screenid extra; it selects the UI elements to build and is the id pushed onto
     * the BackStack.
     */
    private int screenId;
    /**
     * Comes from the layoutresourceid extra and is -1 when absent; applyLayout only sets it as the
     * content view when it is positive.
     */
    private int layoutResId2;
    /**
     * Set by a type 0 element; when present, onBackPressed runs this action instead of the default
     * back handling.
     */
    private Action backAction;
    private Bundle backActionExtras;
    /**
     * Comes from the checktrialfinalnotification extra and enables the check in
     * onWindowFocusChanged.
     */
    private boolean checkTrialFinal;
    /**
     * Set by onBackPressed (except on screen id 87) and cleared on each onResume, so
     * onWindowFocusChanged skips its navigation when focus is lost after a back press.
     */
    boolean backPressed;
    /**
     * False until the first onResume completes, so onContentReady is only called on later resumes.
     */
    private boolean resumed;

    /**
     * Pops entries while more than one remains and finishes the activity of each finishable entry;
     * null entries are skipped. The first non-finishable entry ends the loop after it has already
     * been popped. The calling activity is finished last.
     */
    public static void finishToRootScreen(Context context) {

        BackStack backStack = BackStack.getInstance();

        while (backStack.size() > 1) {
            DialogConfig config = backStack.pop();

            if (config == null) {
                continue;
            }

            if (config.isCancelable()) {
                if (config.getActivity() != null)
                    config.getActivity().finish();
            }
            else {
                break;
            }
        }
        ((Activity) context).finish();
    }

    /**
     * Logs and returns true when the element's view is absent from the layout, so the caller can
     * skip that element.
     */
    private boolean checkViewMissing(View view, UiElement el) {
        boolean missing = false;
        if (view == null) {
            Log.w("Screen", " Can't find UIElement resource in layout file. " + el.toString());
            missing = true;
        }
        return missing;
    }

    /**
     * Pops and finishes entries until the top entry is a menu or the stack is empty, leaving the
     * menu entry in place, then finishes the caller.
     */
    public static void finishUntilRoot(Context context) {
        BackStack backStack = BackStack.getInstance();
        while (backStack.size() > 0 && !backStack.peek().isDismissable()) {
            DialogConfig config = backStack.pop();
            if (config != null) {
                if (config.getActivity() != null)
                    config.getActivity().finish();
            }
        }
        ((Activity) context).finish();
    }

    public static void finishAllScreens(Context context) {
        BackStack backStack = BackStack.getInstance();
        // The loop stops only when a single menu entry remains or the stack is empty. For example,
        // a stack of menu, A, B pops B, then A, and keeps the menu; a stack whose bottom entry is
        // not a menu is emptied.
        while (backStack.size() > 0 && (backStack.size() != 1 || !backStack.peek().isDismissable())) {
            DialogConfig config = backStack.pop();
            if (config != null && config.getActivity() != null) {
                config.getActivity().finish();
            }
        }
        ((Activity) context).finish();
    }

    /**
     * After finishAllScreens leaves at most the root menu entry, that entry is popped and finished
     * too, and the stack is cleared.
     */
    public static void finishAllAndClear(Context context) {
        finishAllScreens(context);
        DialogConfig config = BackStack.getInstance().pop();
        if (config != null && config.getActivity() != null) {
            config.getActivity().finish();
        }
        BackStack.reset();
    }

    /**
     * Keeps only the top entry: it is popped first, every remaining entry is popped and finished,
     * and the saved top is pushed back.
     */
    public static void finishBelowTop(Context context) {
        BackStack backStack = BackStack.getInstance();
        DialogConfig top = backStack.pop();
        for (; backStack.size() > 0; ) {
            DialogConfig config = backStack.pop();
            if (config != null && config.getActivity() != null) {
                config.getActivity().finish();
            }
        }
        backStack.push(top);
    }

    public static void finishAllScreensAndExit(Context context) {
        finishAllAndClear(context);
        ((Activity) context).finish();
    }

    /**
     * Sets the optional extra layout first, then applies the elements built for screenId, so the
     * views those elements bind to must already exist in the layout.
     */
    private void applyLayout() {
        if (layoutResId2 > 0) {
            setContentView(layoutResId2);
        }
        applyUiElements(IntentFactory.buildDialogItems(this, screenId));
    }

    /**
     * Only AppActivity contexts are cancelled; any other context is ignored.
     */
    public static void cancelIfApp(Context context) {
        if (context instanceof AppActivity) {
            ((AppActivity) context).onCancel();
        }
    }

    /**
     * Returns the screen id rather than a layout resource.
     */
    @Override
    public int getContentLayoutId() {
        return screenId;
    }

    /**
     * Writes checkbox states into params, under key names that params itself holds, and returns
     * the same bundle; null stays null. For a single checkbox, checkboxref names the container
     * view and checkboxbooleankey names the key. For menu items, modeitemcount entries are read:
     * each uses modeitemstringref plus its index to find the item and checkboxbooleankey plus its
     * index as its key. For example, checkboxbooleankey "k" with a checked box stores k=true.
     */
    protected Bundle collectCheckboxState(Bundle params) {
        if (params != null) {
            if (params.containsKey("checkboxref")) {
                int checkBoxViewRef = params.getInt("checkboxref");
                // make sure the id exists before we try to use it
                View view = findViewById(checkBoxViewRef);
                if (view != null) {
                    CheckBox cb = (CheckBox) view.findViewById(R.id.checkbox);
                    // A container without an inner checkbox is recorded as unchecked.
                    boolean checked = false;
                    if (cb != null) {
                        checked = cb.isChecked();
                    }

                    params.putBoolean(params.getString("checkboxbooleankey"), checked);
                }
            }

            if (params.containsKey("modeitemcount")) {
                int itemCount = params.getInt("modeitemcount");
                int listId = params.getInt("modeitemlistid");
                ListView closeList = (ListView) findViewById(listId);

                // make sure we can find the list first
                if (closeList != null) {
                    MenuAdapter adapter = (MenuAdapter) closeList.getAdapter();

                    for (int i = 0; i < itemCount; i++) {
                        int stringRef = params.getInt("modeitemstringref" + i);
                        // Items not found in the adapter (negative position) are skipped and get
                        // no key.
                        int position = adapter.findPositionById(stringRef);
                        if (position >= 0) {
                            View view = closeList.getChildAt(position - closeList.getFirstVisiblePosition());
                            CheckBox cb = view != null ? (CheckBox) view.findViewById(R.id.checkbox) : null;

                            boolean checked = ((MenuItem2) adapter.getItem(position)).checked;
                            if (cb != null) {
                                checked = cb.isChecked();
                            }

                            params.putBoolean(params.getString("checkboxbooleankey" + i), checked);
                        }
                    }
                }
            }
        }

        return params;
    }

    /**
     * PICKPHOTO opens the photo picker inherited from PhotoPickerBase; any other target is passed
     * to PictureController.navigate along with extras.
     */
    protected void handleAction(final Action action, final Bundle extras) {

        if (action.equals(ScreenAction.PICKPHOTO)) {
            pickPhoto();
        } else {
            PictureController.navigate(Screen.this, action, extras);
        }
    }

    /**
     * Applies each element according to its numeric type. For view-bound types a missing view
     * skips to the next element, because continue inside the switch acts on the for loop. Types 5,
     * 8 and 11 look up their ListView without a null check.
     */
    protected void applyUiElements(UiElement[] uiElements) {
        if (uiElements != null) {

            for (UiElement el : uiElements) {
                int resId = el.getResId();
                ListView menu;
                View view;

                // Need to make sure we can find the view first before
                // adding behaviors

                switch (el.getType()) {
                    case 0: // back key action
                        // Only stored here; the action runs when the back key is pressed.
                        backAction = el.getAction();
                        backActionExtras = el.getParams();
                        break;

                    case 4: // check box
                        view = findViewById(resId);
                        if (checkViewMissing(view, el)) continue;
                        String text = el.getText();
                        if (!TextUtils.isEmpty(text)) {
                            // Text, enabled state and visibility are set only when the text is
                            // non-empty, while the check state and the final visibility apply
                            // either way.
                            TextView checkboxText = (TextView) ((ViewGroup) view)
                                    .findViewById(R.id.checkboxText);
                            checkboxText.setText(text);
                            ((ViewGroup) view).setEnabled(el.isEnabled());
                            ((ViewGroup) view).setVisibility(View.VISIBLE);
                        }
                        CheckBox checkbox = (CheckBox) ((ViewGroup) view)
                                .findViewById(R.id.checkbox);
                        if (checkbox != null) {
                            checkbox.setChecked(el.isChecked());
                        }
                        view.setVisibility(View.VISIBLE);
                        break;

                    case 1: // label text
                        view = findViewById(resId);
                        if (checkViewMissing(view, el)) continue;
                        text = el.getText();
                        if (!TextUtils.isEmpty(text)) {
                            // Text containing <b>, <br> or <u> is parsed as HTML; any other text
                            // is set literally.
                            if (text.indexOf("<b>") >= 0
                                    || text.indexOf("<br>") >= 0
                                    || text.indexOf("<u>") >= 0) {
                                ((TextView) view).setText(Html.fromHtml(text));
                            }
                            else {
                                ((TextView) view).setText(text);
                            }

                            // a label with an action is shown as a link
                            Action action = el.getAction();
                            if (action != null) {
                                // The underlined span is built from the raw text, so for a linked
                                // label it replaces the text set above, HTML formatting included.
                                SpannableString s = new SpannableString(text);
                                s.setSpan(new UnderlineSpan(), 0, s.length(), 0);

                                ((TextView) view).setText(s);

                                // this is needed to get the onClick to work for labels
                                ((TextView) view).setClickable(true);
                                ((TextView) view).setFocusable(true);
                                ((TextView) view).setEnabled(true);
                                ((TextView) view).setTextColor(getResources().getColorStateList(R.color.link));

                                ((TextView) view).setLines(2);

                                ((TextView) view).setOnClickListener(new ScreenActionButtonListener(this, action));

                            }

                            // only override the text color if it is set
                            if (el.getColor() > 0) {
                                ((TextView) view).setTextColor(getResources().getColor(el.getColor()));
                            }

                            // getDimension returns pixels, so dividing by density gives the value
                            // set in sp; for example, a 24 px dimension at density 1.5 becomes 16
                            // sp.
                            if (el.getSize() > 0) {
                                final float scale = getResources().getDisplayMetrics().density;
                                float size = getResources().getDimension(el.getSize());
                                size = size / scale;
                                ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
                            }

                            // The priority value is passed as the style argument to setTypeface.
                            if (el.getPriority() != 0) {
                                Typeface tf = ((TextView) view).getTypeface();
                                ((TextView) view).setTypeface(tf, el.getPriority());
                            }
                        }
                        break;

                    case 2: { // about box
                        view = findViewById(resId);
                        if (checkViewMissing(view, el)) continue;
                        String[] texts = el.getTextArray();
                        if (texts != null) {
                            StringBuilder buf = new StringBuilder();

                            // Joins the lines with newlines and no trailing newline, so [a, b]
                            // becomes a, newline, b; an empty array leaves the view unchanged.
                            for (int i = 0; i < texts.length; i++) {
                                buf.append(texts[i]);
                                if (i < texts.length - 1) {
                                    buf.append("\n");
                                }
                            }
                            if (buf.length() > 0) {
                                ((TextView) view).setText(buf.toString());
                                if (el.getColor() > 0) {
                                    ((TextView) view).setTextColor(getResources()
                                            .getColor(el.getColor()));
                                }
                                if (el.getPriority() != 0) {
                                    Typeface tf = ((TextView) view).getTypeface();
                                    ((TextView) view).setTypeface(tf, el.getPriority());
                                }
                            }
                        }

                        break;
                    }

                    case 6: { // caption text
                        // in portrait the caption goes into the layout's title view,
                        // otherwise it becomes the window title
                        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                            // Only in portrait is the element's resource id used, as a TextView;
                            // in other orientations the text becomes the activity title.
                            TextView title = (TextView) findViewById(el.getResId());
                            if (title != null) {
                                title.setText(el.getText());
                            }
                        }
                        else
                            setTitle(el.getText());

                        break;
                    }

                    case 7: { // terms screen
                        WebView wvTOS = (WebView) findViewById(el.getResId());

                        if (wvTOS == null) {
                            break;
                        }

                        // A background color of 0 is fully transparent, so the layout behind the
                        // WebView shows through.
                        wvTOS.setBackgroundColor(0);

                        // The element's text is loaded as an HTML string, not as a URL; link
                        // handling goes to TermsWebViewClient only when an action is given.
                        wvTOS.loadDataWithBaseURL("", el.getText(), "text/html", "UTF-8", "");
                        Action action = el.getAction();
                        if (action != null) {
                            wvTOS.setWebViewClient(new TermsWebViewClient(this,
                                    action));
                        }

                        break;
                    }

                    case 9: // bitmap
                        view =  findViewById(resId);
                        if (checkViewMissing(view, el)) continue;
                        ImageView imageView = (ImageView) view;
                        imageView.setImageBitmap(el.getBitmap());
                        break;

                    case 10: // subtitle text
                        view = findViewById(resId);
                        if (checkViewMissing(view, el)) continue;
                        String[] strings = el.getTextArray();
                        // Expects at least two strings: index 0 fills the primary view and index 1
                        // fills the secondary view.
                        if (strings != null) {
                            TextView primary = (TextView) ((ViewGroup) view)
                                    .findViewById(R.id.primary);
                            primary.setText(strings[0]);
                            TextView secondary = (TextView) ((ViewGroup) view)
                                    .findViewById(R.id.secondary);
                            secondary.setText(strings[1]);
                        }
                        break;

                    case 8: { // itemized list
                        ArrayList items = el.getItems();
                        if (items != null && items.size() > 0) {
                            ListView listens = (ListView) findViewById(el.getListResId());
                            // The adapter and click listener are installed once per list; if the
                            // list already has an adapter, this element's items are not added.
                            ItemAdapter adapter = (ItemAdapter) listens.getAdapter();
                            if (adapter == null) {
                                adapter = new ItemAdapter(this, el.getResId(), items);
                                listens.setAdapter(adapter);
                                listens.setOnItemClickListener(new ScreenListItemClickListener(this));
                            }
                        }
                        break;
                    }

                    // Check box menu item
                    case 11:

                        // Arrow menu item
                    case 5:
                        // this is a menu item, so we will make (if necessary)
                        // a menu adapter and attach it
                        menu = (ListView) findViewById(el.getListResId());
                        // All menu elements that share a list id append to one MenuAdapter,
                        // created by the first of them, so the menu rows follow the element order.
                        MenuAdapter adapter = (MenuAdapter) menu.getAdapter();
                        if (adapter == null) {
                            adapter = new MenuAdapter(this);
                            menu.setAdapter(adapter);
                            menu.setOnItemClickListener(new ScreenMenuItemClickListener(this));
                        }

                        // Type 5 rows show the arrow drawable; type 11 rows pass 0 for no drawable
                        // and get a check state below.
                        int drawableId = el.getType() == 5 ?
                                R.drawable.arrow : 0;
                        int position = adapter.addItemWithAction(resId,
                                el.getText(), drawableId, el.getAction(),
                                el.getParams());
                        adapter.setSubtitle(position, el.getLabel());

                        // set the check state
                        if (el.getType() == 11) {
                            adapter.setCheckState(position, el.isCheckedSet(), el.isChecked());
                        }

                        adapter.setEnabled(position, el.isEnabled());
                        break;

                    case 3: // button
                        view = findViewById(resId);
                        if (checkViewMissing(view, el)) continue;
                        text = el.getText();
                        // Text, enabled state and visibility change only when the element has
                        // text; the click listener depends only on the action.
                        if (!TextUtils.isEmpty(text)) {
                            ((Button) view).setText(text);
                            ((Button) view).setEnabled(el.isEnabled());
                            ((Button) view).setVisibility(View.VISIBLE);
                        }

                        Action action = el.getAction();
                        Bundle params = el.getParams();

                        if (action != null) {
                            ((Button) findViewById(resId)).setOnClickListener(
                                    new ScreenActionClickListener(this, action, params));
                        }

                        break;
                }
            }
        }
    }

    /**
     * Optional hook called on resume of a menu screen that is again the only
     * entry on the back stack.
     */
    protected void onContentReady() {
        // do nothing
    }

    @Override
    public void onBackPressed() {
        // Screen id 87 never sets the flag, which leaves the check in onWindowFocusChanged active
        // on that screen.
        if (screenId != 87) {
            backPressed = true;
        }
        // a back action from the layout replaces the default handling
        if (backAction != null) {
            // Checkbox states are merged into the back action's extras just before the action
            // runs.
            handleAction(backAction, collectCheckboxState(backActionExtras));
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        Intent intent = getIntent();
        screenId = intent.getIntExtra("screenid", 0);
        // The default of -1 means applyLayout sets no extra layout.
        layoutResId2 = intent.getIntExtra("layoutresourceid",
                -1);
        boolean isMenu = intent.getBooleanExtra("ismenu", false);
        boolean dontReturnTo = intent.getBooleanExtra("dontreturnto", false);
        boolean layoutOnReturn = intent.getBooleanExtra("layoutonreturn", false);
        checkTrialFinal = intent
                .getBooleanExtra("checktrialfinalnotification", false);
        // With layoutonreturn set, layout is deferred to onResume, which applies it on every
        // resume.
        if (!layoutOnReturn) {
            applyLayout();
        }
        // Runs only when no non-configuration instance was retained from a previous instance, so a
        // recreation that carries one neither removes the property again nor pushes a second
        // BackStack entry.
        if (getLastNonConfigurationInstance() == null) {
            String removeProp = intent.getStringExtra("removepropertyname");
            if (removeProp != null) {
                PropertySet props = PropertySet.getInstance();
                // The removal happens while holding the lock of the shared PropertySet.
                synchronized (props) {
                    props.hasKey(removeProp);
                }
            }

            // if started as a new task then clear the stack
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
                BackStack backStack = BackStack.getInstance();
                // Pops until pop returns null, finishing each entry's activity, before the stack
                // is cleared and this screen is pushed as its only entry.
                while (true) {
                    DialogConfig dlg = backStack.pop();
                    if (dlg == null) break;
                    if (dlg.getActivity() != null) {
                        dlg.getActivity().finish();
                    }
                }
                BackStack.reset();
            }

            // Now, push context to reflect this activity
            BackStack.getInstance().push(screenId, this, isMenu,
                    dontReturnTo, layoutOnReturn);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Intent intent = getIntent();
        boolean isMenu = intent.getBooleanExtra("ismenu", false);
        boolean layoutOnReturn = intent.getBooleanExtra("layoutonreturn", false);
        // onContentReady runs when a menu screen is resumed again, not on its first resume, while
        // it is the only BackStack entry.
        if (isMenu && (BackStack.getInstance().size() == 1) && resumed) {
            onContentReady();
        }
        if (layoutOnReturn) {
            applyLayout();
        }
        if (intent.getExtras() != null) {
            String extrasText = " intent params: " + intent.getExtras().toString();
        }
        resumed = true;

        // Cleared on every resume, so a back press only affects the focus check until the screen
        // returns.
        backPressed = false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Acts only when focus is lost, the trial-final check was requested, and the loss did not
        // follow a back press. It then navigates to D87FAILEDTOANSWER if the current BackStack
        // entry is screen 87 and that screen was started with fromnotification.
        if (!hasFocus && checkTrialFinal && !backPressed) {
            final BackStack backstack = BackStack.getInstance();
            DialogConfig dlg = backstack.peek();

            if (dlg != null && dlg.getRequestCode() == 87
                    && dlg.getActivity() != null) {
                Intent intent = dlg.getActivity().getIntent();

                if (intent.getBooleanExtra("fromnotification", false)) {
                    PictureController.navigate(this, TrialDialogAction.D87FAILEDTOANSWER);
                }
            }
        }
    }
}
