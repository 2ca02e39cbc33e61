/*
 * Maps a numeric screen id to what a screen needs: an Intent naming the activity class and layout
 * resource, and the ordered UiElement array that fills that layout with text, lists, buttons and
 * the action each one fires. createScreenIntent packs the id and layout into extras, and
 * buildDialogItems is called with the same id to build the content, so a new screen normally needs
 * a case in both switches. The static returnValues bundle is the only state the two methods share.
 * Texts come from Android string resources passed through PropertySet.expand, or from PropertySet
 * properties, some of them chosen by the current license definition.
 */
package com.talmelix.ecid;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;

import com.talmelix.ecid.activity.D101_RemovingApp;
import com.talmelix.ecid.activity.D11_AddContact;
import com.talmelix.ecid.activity.D20_Landing;
import com.talmelix.ecid.activity.D27_ReverseLookup;
import com.talmelix.ecid.activity.D34_UpdatingInformation;
import com.talmelix.ecid.activity.D35_UpdateDownload;
import com.talmelix.ecid.activity.D37_About;
import com.talmelix.ecid.activity.D43_ContactServer;
import com.talmelix.ecid.activity.D93_AddContactList;
import com.talmelix.ecid.activity.Screen;
import com.talmelix.ecid.activity.ScreenAction;
import com.talmelix.ecid.activity.ScreenDlg;

import java.util.ArrayList;

/**
 * Every member is static, so the class is used without an instance, and returnValues is shared by
 * all callers in the process rather than held per activity.
 */
public class IntentFactory implements Constants {

    /**
     * Null until createScreenIntent is called with screen 7, which stores a new empty Bundle here
     * each time. buildDialogItems attaches this same reference to screen 7's prompt-mode row, save
     * button and closing element, and to all three rows of screen 108. Both screens therefore
     * carry one Bundle reference until screen 7's intent is built again. If buildDialogItems runs
     * for 7 or 108 before any createScreenIntent(7), those elements receive null.
     */
    private static Bundle returnValues;

    /**
     * Starts from an Intent for Screen with layout pattern_t3b1; the switch may replace the target
     * class, the layout or both, and may set the three flags. Example: id 43 gives
     * D43_ContactServer, pattern_t1p and dontreturnto=true; id 2 keeps Screen and pattern_t3b1; an
     * id with no case, such as 3, keeps Screen but sends layout 0. Extras put inside a case
     * survive only because no case replaces intent after putting them.
     */
    public static Intent createScreenIntent(Context baseContext, int screenIndex) {
        Intent intent = new Intent(baseContext, Screen.class);
        // Chooses between the two layouts of screens 31 and 119 further down.
        boolean isClientA = "client-a".equals("client-a");
        boolean dontReturnTo, layoutOnReturn, isMenu;
        // All three flags start false and reach the intent only when a case sets them to true.
        dontReturnTo = layoutOnReturn = isMenu = false;

        // Screens that do not pick a layout keep this one
        int patternIndex = R.layout.pattern_t3b1;
        //Screen Switch
        switch (screenIndex) {
            // These ids keep both the starting Screen class and pattern_t3b1. Listing them
            // matters: without these labels they would fall into the default case, which sets the
            // layout to 0.
            case 2:
            case 5:
            case 9:
            case 10:
            case 16:
            case 22:
            case 32:
            case 46:
            case 51:
            case 58:
            case 73:
            case 77:
            case 85:
            case 102:
            case 103:
            case 105:
            case 111:
            case 117:
            case 118:
                break;
            // Same Screen class as the ids above, but with the pattern_t3b2 layout.
            case 4:
            case 12:
            case 24:
            case 25:
            case 33:
            case 38:
            case 55:
            case 57:
            case 67:
            case 71:
            case 79:
            case 80:
            case 92:
            case 95:
            case 97:
            case 99:
            case 100:
                patternIndex = R.layout.pattern_t3b2;
                break;
            // Ids 6 and 20 both open D20_Landing with pattern_l, are marked as menus and get
            // layoutonreturn; buildDialogItems still builds different rows for each.
            case 6:
            case 20:
                intent = new Intent(baseContext, D20_Landing.class);
                patternIndex = R.layout.pattern_l;
                isMenu = true;
                layoutOnReturn = true;
                break;
            case 7:
                // Each build of screen 7's intent drops whatever the previous bundle held.
                // buildDialogItems for screens 7 and 108 reads this field later, so it must run
                // after this call to pick up the new bundle.
                returnValues = new Bundle();
                patternIndex = R.layout.pattern_l;
                layoutOnReturn = true;
                break;
            // Ids 8 and 72 get the same menu flags and pattern_l as the landing screens but stay
            // on the Screen class.
            case 8:
            case 72:
                patternIndex = R.layout.pattern_l;
                isMenu = true;
                layoutOnReturn = true;
                break;
            // Screen 11 opens D11_AddContact and sends layout 0, the same value the default case
            // sends.
            case 11:
                intent = new Intent(baseContext,  D11_AddContact.class);
                patternIndex = 0;
                break;
            // Screen 15 is the only id routed to ScreenDlg instead of Screen, paired with the
            // pattern_dlgb2 layout.
            case 15:
                intent = new Intent(baseContext, ScreenDlg.class);
                patternIndex = R.layout.pattern_dlgb2;
                break;
            case 19:
            case 23:
            case 39:
                patternIndex = R.layout.pattern_t3b3;
                break;
            // Screens 26 and 115 get pattern_tcb2 only when PictureController.isDispPicMe() is
            // true; otherwise pattern_t3b1 stays. buildDialogItems tests isDispPicMe() again to
            // decide whether to add the checkbox row, so layout and rows follow the same
            // condition, evaluated once in each method.
            case 26:
            case 115:
                if (PictureController.isDispPicMe()){
                    patternIndex = R.layout.pattern_tcb2;
                }
                break;
            // Screen 27 opens D27_ReverseLookup with its own d27_reverse_lookup layout rather than
            // one of the shared pattern layouts.
            case 27:
                intent = new Intent(baseContext,  D27_ReverseLookup.class);
                patternIndex = R.layout.d27_reverse_lookup;
                break;
            case 28:
                patternIndex = R.layout.pattern_tcb1;
                break;
            // Screens 31 and 119 choose their layout from isClientA and then flag
            // checktrialfinalnotification. The extra lands on the starting Screen intent, which
            // these cases keep.
            case 31:
            case 119:
                patternIndex = isClientA ?
                        R.layout.pattern_t2bt3:
                        R.layout.pattern_t3b2;
                intent.putExtra("checktrialfinalnotification", true);
                break;
            // Screens 34, 35, 43 and 101 each open their own activity class while sharing the
            // pattern_t1p layout.
            case 34:
                intent = new Intent(baseContext,  D34_UpdatingInformation.class);
                patternIndex = R.layout.pattern_t1p;
                break;
            case 35:
                intent = new Intent(baseContext,  D35_UpdateDownload.class);
                patternIndex = R.layout.pattern_t1p; // same pattern
                break;
            // Screen 37 swaps the class to D37_About but keeps the starting pattern_t3b1 layout.
            case 37:
                intent = new Intent(baseContext,  D37_About.class);
                break;
            // Screen 43, like screen 101 below, also sets dontreturnto=true.
            case 43:
                intent = new Intent(baseContext,  D43_ContactServer.class);
                patternIndex = R.layout.pattern_t1p; // same pattern
                dontReturnTo = true;
                break;
            // Screens 48 and 59 use pattern_t2ib3; their rows in buildDialogItems include a bitmap
            // bound to R.id.image1.
            case 48:
            case 59:
                patternIndex = R.layout.pattern_t2ib3;
                break;
            // Screen 65 keeps the starting class and layout and only adds the removepropertyname
            // extra naming State.ServerMessageNotified. Its rows, built in buildDialogItems,
            // cancel notification 10 and show State.ServerMessage.
            case 65:
                intent.putExtra("removepropertyname", "State.ServerMessageNotified");
                break;
            case 74:
                patternIndex = R.layout.pattern_lb1;
                break;
            // Screens 75 and 113 share pattern_tincb2; both show a picture and caller strings
            // derived from the StringParam extra.
            case 75:
            case 113:
                patternIndex = R.layout.pattern_tincb2;
                break;
            case 78:
            case 116:
                patternIndex = R.layout.pattern_svb1;
                break;
            // Screen 81 uses the same layout as 78 and 116 but also flags
            // checktrialfinalnotification.
            case 81:
                intent.putExtra("checktrialfinalnotification", true);
                patternIndex = R.layout.pattern_svb1;
                break;
            case 82:
                patternIndex = R.layout.pattern_svb2;
                break;
            // Screens 87 and 96 pair checktrialfinalnotification with pattern_t3b2, the layout ids
            // 4, 12 and the rest of that group get without the flag.
            case 87:
                intent.putExtra("checktrialfinalnotification", true);
                patternIndex = R.layout.pattern_t3b2;
                break;
            // Screen 93 opens D93_AddContactList with pattern_lb2, the layout screen 112 also uses
            // on the plain Screen class.
            case 93:
                intent = new Intent(baseContext,  D93_AddContactList.class);
                patternIndex = R.layout.pattern_lb2;
                break;
            case 96:
                intent.putExtra("checktrialfinalnotification", true);
                patternIndex = R.layout.pattern_t3b2;
                break;
            // Screen 101 opens D101_RemovingApp with pattern_t1p and, like 43, sets
            // dontreturnto=true.
            case 101:
                intent = new Intent(baseContext,  D101_RemovingApp.class);
                patternIndex = R.layout.pattern_t1p; // same pattern
                dontReturnTo = true;
                break;
            // Screen 108 uses pattern_l like the menus but sets neither ismenu nor layoutonreturn.
            case 108:
                patternIndex = R.layout.pattern_l;
                break;
            // Screen 110 keeps the starting class and pattern_t3b1 and only adds the
            // checktrialfinalnotification flag.
            case 110:
                intent.putExtra("checktrialfinalnotification", true);
                break;
            case 112:
                patternIndex = R.layout.pattern_lb2;
                break;
            case 114:
                patternIndex = R.layout.pattern_tntb1;
                break;
            case 125:
                patternIndex = R.layout.pattern_twb2;
                break;
            // Any id not listed, including ids that buildDialogItems handles only in its own
            // switch, is sent with layout 0 on the Screen class.
            default:
                patternIndex = 0;
                break;
        }
        // screenid and layoutresourceid are put on whichever intent the switch left in place, for
        // every id including the default case, so both extras are always present on the returned
        // intent.
        intent.putExtra("screenid", screenIndex);
        intent.putExtra("layoutresourceid", patternIndex);
        // Each flag is put only when true, so a false flag is an absent extra rather than a stored
        // false value.
        if (isMenu) {
            intent.putExtra("ismenu", isMenu);
        }
        if (dontReturnTo) {
            intent.putExtra("dontreturnto", dontReturnTo);
        }
        if (layoutOnReturn) {
            intent.putExtra("layoutonreturn", layoutOnReturn);
        }
        return intent;
    }

    /**
     * Returns the customer top-line message corresponding to the currently active license state.
     * @param baseContext base context
     * @param property property name appended to the license definition key
     * @param defaultValue default message
     * @return message customer facing top-line mesage
     */
    private static String getLocalizedString(Context baseContext, String property, int defaultValue) {
        String computedProperty = null;
        PropertySet propertySet = PropertySet.getInstance();
        // A negative index skips the lookup, as does a null definition key; computedProperty then
        // stays null and the fallback is used.
        int selectedIndex = EcidLicenseState.getUiLicenseId(propertySet);
        if (selectedIndex >= 0) {
            String treatmentProperty = EcidLicenseState.findLicenseDefKey(propertySet, "Ecid", selectedIndex);
            if (treatmentProperty != null) {
                // Example: if findLicenseDefKey returned Ecid.L2 for the index and property is
                // Scr-TE-Btn1, the property read from the set is Ecid.L2.Scr-TE-Btn1.
                computedProperty = treatmentProperty + "." + property;
                computedProperty = propertySet.getString(computedProperty);
            }
        }
        // TextUtils.isEmpty treats null and "" alike, so a missing license index, a missing key,
        // or an unset or blank property all fall back to the resource string, itself expanded by
        // getTranslatedString.
        return TextUtils.isEmpty(computedProperty) ? getTranslatedString(baseContext, defaultValue) : computedProperty;
    }

    /**
     * Returns the array of strings corresponding to the currently active license state.
     * @param baseContext base context
     * @param property property name appended to the license definition key
     * @return array of strings
     */
    private static String[] getEcidStringArray(Context baseContext, String property) {
        // Unlike getLocalizedString there is no fallback: the result is null when the license
        // index is negative or no definition key is found, and otherwise whatever
        // getStringArrayValue returns for the key built as license key plus "." plus property.
        // Screen 23 passes the result straight into a UiElement.
        String[] stringArray = null;
        PropertySet propertySet = PropertySet.getInstance();
        int selectedIndex = EcidLicenseState.getUiLicenseId(propertySet);
        if (selectedIndex >= 0) {
            String treatmentProperty = EcidLicenseState.findLicenseDefKey(propertySet, "Ecid", selectedIndex);
            if (treatmentProperty != null) {
                String computedProperty = treatmentProperty + "." + property;
                stringArray = EcidLicenseState.getStringArrayValue(PropertySet.getInstance(), computedProperty);
            }
        }
        return stringArray;
    }

    /**
     * Returns the array of strings stored under the given property.
     * @param stringKey property from the permutation table of properties
     * @return array of strings
     */
    private static String[] getStringArray(String stringKey){
        // Reads the key exactly as given, with no license prefix; for example Ecid.ProductDesc,
        // the description many screens show above their own text.
        return EcidLicenseState.getStringArrayValue(PropertySet.getInstance(), stringKey);
    }

    /**
     * Returns the lines stored under the given property joined together, or the default message when empty.
     * @param baseContext base context
     * @param property property from the permutation table of properties
     * @param defaultValue default message
     * @return customer facing message
     */
    private static String getLocalizedText(Context baseContext, String property, int defaultValue) {
        // joinLines never returns null, and it returns "" only when the stored array has no
        // elements, because every element adds at least a newline. So the resource fallback is
        // used only for an empty array; an array holding one empty string yields "\n", which is
        // shown as it is.
        String computedProperty = joinLines(property);
        return TextUtils.isEmpty(computedProperty) ? getTranslatedString(baseContext, defaultValue) : computedProperty;
    }

    /**
     * Returns the lines stored under the given property, each followed by a newline.
     * @param stringKey property from the permutation table of properties
     * @return customer facing lines joined together
     */
    private static String joinLines(String stringKey){
        // Reads the array through the same getStringArrayValue call as getStringArray, so both see
        // the same property layout.
        String[] productDescStrings = EcidLicenseState.getStringArrayValue(PropertySet.getInstance(), stringKey);
        StringBuilder builder = new StringBuilder();
        // Every element, including the last, is followed by a newline: ["A", "B"] becomes
        // "A\nB\n", so the result ends in a line break whenever the array has any element.
        for (String string : productDescStrings){builder.append(string + "\n");}
        return builder.toString();
    }

    /**
     * Dialog screen definitions.
     * @param baseContext base context
     * @param screenId screen to build
     * @return dialog strings for use during dialog creation
     */
    public static UiElement[] buildDialogItems(Context baseContext, int screenId) {

        // isClientA picks between variants of screens 6, 20, 31, 81 and 119; isClientB adds the
        // extra rows of screen 15.
        boolean isClientA = "client-a".equals("client-a");
        boolean isClientB = "client-a".equals("client-b");

        ArrayList<UiElement> items = new ArrayList<>();
        // The screen tag comes first in every result, so an id with no case returns a one-element
        // array instead of an empty one; for example screenId 3 yields only the tag with text
        // "Screen 3".
        items.add(new UiElement(1, R.id.screen_tag, "Screen " + screenId));

        // Within each case, add order is the order of the returned array. Each case closes with a
        // UiElement(0) carrying only an action, which often matches the action of the button that
        // dismisses the screen.
        switch (screenId) {
            case 2:
                items.add(new UiElement(1, R.id.text1, getTranslatedString(baseContext, R.string.dlg02_content)));
                // OK and the closing element both exit, so screen 2 has no way back to an earlier
                // screen.
                items.add(new UiElement(3, R.id.button1, getTranslatedString(baseContext, R.string.ok)).setAction(ScreenAction.EXIT));
                items.add(new UiElement(0).setAction(ScreenAction.EXIT));
                break;
            case 4:
                items.add(new UiElement(1, R.id.text1, getTranslatedString(baseContext, R.string.dlg04_content)));
                // Button 1 fires UpdateAction.DOWNLOADDBUPDATE; button 2 and the closing element
                // both return to the last menu without starting it.
                items.add(new UiElement(3, R.id.button1, getTranslatedString(baseContext, R.string.dlg04_button_label_1)).setAction(UpdateAction.DOWNLOADDBUPDATE));
                items.add(new UiElement(3, R.id.button2, getTranslatedString(baseContext, R.string.dlg04_button_label_2)).setAction(ScreenAction.RETURN_TO_LAST_MENU));
                items.add(new UiElement(0).setAction(ScreenAction.RETURN_TO_LAST_MENU));
                break;
            case 5:
                items.add(new UiElement(1, R.id.text1, getTranslatedString(baseContext, R.string.dlg05_content)));
                items.add(new UiElement(3, R.id.button1, getTranslatedString(baseContext, R.string.ok)).setAction(ScreenAction.RETURN_TO_LAST_MENU));
                items.add(new UiElement(0).setAction(ScreenAction.RETURN_TO_LAST_MENU));
                break;
            case 6:
                // Menu rows are built from the context and a string id and are added only when
                // their PictureController test passes, so the list length varies; for example, in
                // the isClientA branch a false hasLocationIdOrState() leaves out the city/state
                // row and the next row moves up.
                items.add(new UiElement(2, R.id.text1, getStringArray("Ecid.ProductDesc")));
                if (isClientA) {
                    if (PictureController.isUnsubscribedLanding()) {
                        items.add(new UiElement(5, baseContext, R.id.list, R.string.get_product).setAction(SubscribeAction.SUBSCRIBE).setEnabled(PictureController.isNotUnsubscribedLanding()));
                    }
                    if (PictureController.hasLocationIdOrState()) {
                        items.add(new UiElement(5, baseContext, R.id.list, R.string.city_state_lookup).setAction(com.talmelix.ecid.ScreenAction.CITYSTATELOOKUP));
                    }
                    // About is added unconditionally in this branch, as Account tools is in the
                    // other, so neither branch can produce a menu with no rows.
                    items.add(new UiElement(5, baseContext, R.id.list, R.string.about).setAction(com.talmelix.ecid.ScreenAction.ABOUT));
                    if (PictureController.hasAnyPhoneFeature(baseContext)) {
                        items.add(new UiElement(5, baseContext, R.id.list, R.string.get_update).setAction(UpdateAction.CHECKFORUPDATES));
                    }
                } else {
                    if (PictureController.hasEcidLicense()) {
                        items.add(new UiElement(5, baseContext, R.id.list, R.string.get_product).setAction(AccountAction.ACCOUNTSTATUS));
                    }
                    if (PictureController.hasNameOrPicMe()) {
                        items.add(new UiElement(5, baseContext, R.id.list, R.string.settings).setAction(com.talmelix.ecid.ScreenAction.RECEIVECALLSETTINGS));
                    }
                    items.add(new UiElement(5, baseContext, R.id.list, R.string.account_tools).setAction(AccountAction.ACCOUNTTOOLS));
                    if (PictureController.isDispPicMeFlag()) {
                        items.add(new UiElement(5, baseContext, R.id.list, R.string.block_report_photos).setAction(PictureAction.PRIVACYMENU));
                    }
                }
                // Leaving the landing menu exits, unlike the sub-menus such as screens 8 and 72,
                // which return to the last screen.
                items.add(new UiElement(0).setAction(ScreenAction.EXIT));
                break;
            case 7:
                // Screen 7 shows the product description, then optional setting rows, then the
                // save button. Each checkbox row is added only when its feature applies and starts
                // checked from the stored preference.
                items.add(new UiElement(2, R.id.text1, getStringArray("Ecid.ProductDesc")));
                if (PictureController.hasNameId()) {
                    items.add(new UiElement(11, baseContext, R.id.list, R.string.add_to_contacts_setting)
                            .setLabel(getTranslatedString(baseContext, R.string.add_to_contacts_setting_description)).setChecked(PictureController.addContactsAtCallEnd()));
                }

                if (PictureController.isDispPicMeSet()) {
                    items.add(new UiElement(11, baseContext, R.id.list, R.string.show_picture_me_setting)
                            .setLabel(getTranslatedString(baseContext, R.string.show_picture_me_description)).setChecked(PictureController.showPictureId()));
                }
                if (PictureController.isAddContactsAtEndOfCall()) {
                    // The row label comes from getPromptStringId(returnValues), so it reflects
                    // what that method derives from the current bundle, which
                    // createScreenIntent(7) recreated empty. Screen 108's rows receive the same
                    // static bundle reference.
                    items.add(new UiElement(5, baseContext, R.id.list, R.string.prompt_mode)
                            .setLabel(getTranslatedString(baseContext, PictureController.getPromptStringId(returnValues)))
                            .putBundle("returnvalues", returnValues) //bundle
                            .setAction(com.talmelix.ecid.ScreenAction.PROMPTMODESELECTIONS));
                }
                // The save button and the back handler both send returnValues and the two checked
                // states. Leaving the screen either way saves the same values. The
                // addModeItem calls look up rows already in items, so they must run after
                // those rows are added.
                items.add(new UiElement(3, R.id.button1, getTranslatedString(baseContext, R.string.dlg07_button_label_1))
                        .setAction(com.talmelix.ecid.ScreenAction.SAVESETTINGS)
                        .putBundle("returnvalues", returnValues)
                        .addModeItem(items, R.string.add_to_contacts_setting, "paramBoolean1")
                        .addModeItem(items, R.string.show_picture_me_setting, "paramBoolean2"));
                items.add(new UiElement(0)
                        .setAction(com.talmelix.ecid.ScreenAction.SAVESETTINGS)
                        .putBundle("returnvalues", returnValues)
                        .addModeItem(items, R.string.add_to_contacts_setting, "paramBoolean1")
                        .addModeItem(items, R.string.show_picture_me_setting, "paramBoolean2"));
                break;
            case 8:
                // Unlike the landing menus, the city/state and check-for-updates rows are always
                // added and only disabled when their test fails, keeping their positions fixed;
                // account status and remove application are added only when their tests pass.
                items.add(new UiElement(5, baseContext, R.id.list, R.string.city_state_lookup).setAction(com.talmelix.ecid.ScreenAction.CITYSTATELOOKUP).setEnabled(PictureController.hasLocationInfo()));
                items.add(new UiElement(5, baseContext, R.id.list, R.string.check_for_updates).setAction(UpdateAction.CHECKFORUPDATES).setEnabled(PictureController.hasAnyPhoneFeatureAlt(baseContext)));
                if (PictureController.hasEcidLicenseAlt()) {
                    items.add(new UiElement(5, baseContext, R.id.list, R.string.account_status).setAction(AccountAction.ACCOUNTSTATUS));
                }
                items.add(new UiElement(5, baseContext, R.id.list, R.string.about).setAction(com.talmelix.ecid.ScreenAction.ABOUT));
                if (PictureController.isNotCorpLiable()) {
                    items.add(new UiElement(5, baseContext, R.id.list, R.string.remove_application).setAction(com.talmelix.ecid.ScreenAction.REMOVEAPP));
                }
                // Leaving this menu returns to the last screen rather than exiting, in contrast to
                // screens 6 and 20.
                items.add(new UiElement(0).setAction(ScreenAction.RETURN_TO_LAST_SCREEN));
                break;
            case 9:
                // Screen 9 is a single message whose OK and closing element both return to the
                // last screen.
                items.add(new UiElement(1, R.id.text1, getTranslatedString(baseContext, R.string.dlg09_content)));
                items.add(new UiElement(3, R.id.button1, getTranslatedString(baseContext, R.string.ok)).setAction(ScreenAction.RETURN_TO_LAST_SCREEN));
                items.add(new UiElement(0).setAction(ScreenAction.RETURN_TO_LAST_SCREEN));
                break;
            case 10:
                // Screen 10 is a single message that exits from both OK and the closing element,
                // like screen 2.
                items.add(new UiElement(1, R.id.text1, getTranslatedString(baseContext, R.string.dlg10_content)));
                items.add(new UiElement(3, R.id.button1, getTranslatedString(baseContext, R.string.ok)).setAction(ScreenAction.EXIT));
                items.add(new UiElement(0).setAction(ScreenAction.EXIT));
                break;
            case 11:
                // Screen 11's content comes from D11_AddContact, opened with layout 0, so only the
                // tag and the return action are built here.
                items.add(new UiElement(0).setAction(ScreenAction.RETURN_TO_LAST_SCREEN));
                break;
            case 12:
                // The cast requires the calling context to be the Screen activity; any other
                // Context type throws ClassCastException. Screens 19, 51, 71, 75, 85, 93, 113 and
                // 114 make the same cast.
                final Screen screen12 = (Screen) baseContext;
                final Intent intent12 = screen12.getIntent();
                // Defaults to -1 when the caller did not set the type extra; only the Stop button
                // forwards it, as paramInt1, and Retry carries no parameter.
                final int pendingType = intent12.getIntExtra("type", -1);
                items.add(new UiElement(1, R.id.text1,
                        getTranslatedString(baseContext, R.string.dlg12_content)));
                items.add(new UiElement(3, R.id.button1,
                        getTranslatedString(baseContext, R.string.retry)).setAction(AccountAction.RETRYPENDINGLICENSEACTION));
                items.add(new UiElement(3, R.id.button2,
                        getTranslatedString(baseContext, R.string.stop)).setAction(AccountAction.STOPPENDINGLICENSEACTION)
                        .putInt("paramInt1", pendingType));
                items.add(new UiElement(0).setAction(ScreenAction.RETURN_TO_LAST_SCREEN));
                break;
            case 15:
                // Each text uses its license-specific Scr-TN-* property when set and the named
                // resource otherwise. With isClientB, a terms link in text2 and a Tell me more
                // button in button1 come before the OK button in button2; without it only OK is
                // present.
                items.add(new UiElement(1, R.id.text1, getLocalizedString(baseContext, "Scr-TN-Status", R.string.ecid_dlg15_content)));
                if (isClientB) {
                    items.add(new UiElement(1, R.id.text2, getTranslatedString(baseContext, R.string.terms_ampersand_conditions)).setAction(SubscribeAction.SUBSCRIBETERMSOFSERVICE));
                    items.add(new UiElement(3, R.id.button1, getLocalizedString(baseContext, "Scr-TN-Btn1", R.string.tell_me_more)).setAction(TrialDialogAction.TELLMEMORE_ABOUTFREETRIAL));
                }
                items.add(new UiElement(3, R.id.button2, getLocalizedString(baseContext, "Scr-TN-Btn2", R.string.ok)).setAction(TrialDialogAction.TRIALNOTIFYOK));
                items.add(new UiElement(0).setAction(ScreenAction.EXIT));
                break;
            case 16:
                items.add(new UiElement(1, R.id.text1, getTranslatedString(baseContext, R.string.dlg16_content)));
                items.add(new UiElement(3, R.id.button1, getTranslatedString(baseContext, R.string.ok)).setAction(ScreenAction.RETURN_TO_LAST_SCREEN));
                items.add(new UiElement(0).setAction(ScreenAction.RETURN_TO_LAST_SCREEN));
                break;
            case 19:
                ((Screen) baseContext).getIntent();

                // Product and license descriptions come from the shared Ecid.* arrays, while the
                // status text and all three button labels come from license-specific Scr-TE-*
                // properties with resource fallbacks. Subscribe and reject pass distinct source
                // numbers through setActionWithSource; remind me later passes none.
                items.add(new UiElement(2, R.id.text1, getStringArray("Ecid.ProductDesc")));
                items.add(new UiElement(1, R.id.text2, getLocalizedString(baseContext, "Scr-TE-Status", R.string.ecid_dlg19_content)));
                items.add(new UiElement(2, R.id.text3, getStringArray("Ecid.LicDesc")));
                items.add(new UiElement(3, R.id.button1, getLocalizedString(baseContext, "Scr-TE-Btn1", R.string.get_product)).setActionWithSource(SubscribeAction.SUBSCRIBE, 10003));
                items.add(new UiElement(3, R.id.button2, getLocalizedString(baseContext, "Scr-TE-Btn2", R.string.no)).setActionWithSource(TrialDialogAction.REJECTTRIAL, 10100));
                items.add(new UiElement(3, R.id.button3, getLocalizedString(baseContext, "Scr-TE-Btn3", R.string.remind_me_later)).setAction(TrialDialogAction.TRIALEXPIRATIONREMINDMELATER));
                items.add(new UiElement(0).setAction(ScreenAction.RETURN_TO_LAST_SCREEN));
                break;
            case 20:
                // Same structure as screen 6 with a different row set. Here the get_product row
                // subscribes with a source number and is enabled only when
                // PictureController.isNotPendingLicense() returns true.
                items.add(new UiElement(2, R.id.text1, getStringArray("Ecid.ProductDesc")));
                if (isClientA){
                    if (PictureController.isFreeTrialLanding()) {
                        items.add(new UiElement(5, baseContext, R.id.list, R.string.get_product).setActionWithSource(SubscribeAction.SUBSCRIBE, 10005).setEnabled(PictureController.isNotPendingLicense()));
                    }
                    if (PictureController.hasLocationIdOrState()) {
                        items.add(new UiElement(5, baseContext, R.id.list, R.string.city_state_lookup).setAction(com.talmelix.ecid.ScreenAction.CITYSTATELOOKUP));
                    }
                    if (PictureController.hasNameOrPicMe()){
                        items.add(new UiElement(5, baseContext, R.id.list, R.string.settings).setAction(com.talmelix.ecid.ScreenAction.RECEIVECALLSETTINGS));
                    }
                    // Subscription status and About are added unconditionally in this branch, so
                    // the list always holds at least these two rows.
                    items.add(new UiElement(5, baseContext, R.id.list, R.string.subscription_status).setAction(AccountAction.ACCOUNTSTATUS));
                    items.add(new UiElement(5, baseContext, R.id.list, R.string.about).setAction(com.talmelix.ecid.ScreenAction.ABOUT));
                    if (PictureController.hasAnyPhoneFeature(baseContext)) {
                        items.add(new UiElement(5, baseContext, R.id.list, R.string.get_update).setAction(UpdateAction.CHECKFORUPDATES));
                    }
                }
                else {
                    if (PictureController.isSetPicMe()) {
                        items.add(new UiElement(5, baseContext, R.id.list, R.string.picture_me).setAction(PictureAction.PICTUREME).setEnabled(PictureController.alwaysTrue()));
                    }
                    if (PictureController.hasNameOrPicMe()) {
                        items.add(new UiElement(5, baseContext, R.id.list, R.string.settings).setAction(com.talmelix.ecid.ScreenAction.RECEIVECALLSETTINGS));
                    }
                    items.add(new UiElement(5, baseContext, R.id.list, R.string.account_tools).setAction(AccountAction.ACCOUNTTOOLS));
                    if (PictureController.isDispPicMeFlag()) {
                        items.add(new UiElement(5, baseContext, R.id.list, R.string.block_report_photos).setAction(PictureAction.PRIVACYMENU));
                    }
                }
                items.add(new UiElement(0).setAction(ScreenAction.EXIT));
                break;
            case 22:
                items.add(new UiElement(1, R.id.text1, getTranslatedString(baseContext, R.string.dlg22_content)));
                // OK and the closing element both fire ADDITIONALCONFIG, so dismissing screen 22
                // in either way continues the same step; screen 32 repeats this with its own text.
                items.add(new UiElement(3, R.id.button1, getTranslatedString(baseContext, R.string.ok)).setAction(PictureAction.ADDITIONALCONFIG));
                items.add(new UiElement(0).setAction(PictureAction.ADDITIONALCONFIG));
                break;
            case 23:
                // The product description comes first, then the trial status text and the license
                // description.
                items.add(new UiElement(2, R.id.text1, getStringArray("Ecid.ProductDesc")));
                items.add(new UiElement(1, R.id.text2, getTranslatedString(baseContext, R.string.dlg23_content)));
                // This license description is read through getEcidStringArray, so it is null when
                // no license definition matches, unlike screens 19 and 87, which read the shared
                // Ecid.LicDesc.
                items.add(new UiElement(2, R.id.text3, getEcidStringArray(baseContext, "Scr-FTS-LicDesc")));
                items.add(new UiElement(3, R.id.button1, getLocalizedString(baseContext, "Scr-FTS-Btn1", R.string.get_product)).setActionWithSource(SubscribeAction.SUBSCRIBE, 10002));
                items.add(new UiElement(3, R.id.button2, getTranslatedString(baseContext, R.string.dlg23_stop_trial_button_label)).setActionWithSource(TrialDialogAction.STOPTRIAL, 10104));
                // Continue trial returns to the last menu, as the closing element does; only the
                // stop trial button fires STOPTRIAL, with its own source number.
                items.add(new UiElement(3, R.id.button3, getLocalizedString(baseContext, "Scr-FTS-Btn2", R.string.continue_trial)).setAction(ScreenAction.RETURN_TO_LAST_MENU));
                items.add(new UiElement(0).setAction(ScreenAction.RETURN_TO_LAST_MENU));
                break;
            case 24:
                // Both Renew and No return to the last screen, and neither fires any account
                // action.
                items.add(new UiElement(1, R.id.text1, getTranslatedString(baseContext, R.string.ecid_dlg24_content)));
                items.add(new UiElement(3, R.id.button1, getTranslatedString(baseContext, R.string.renew)).setAction(ScreenAction.RETURN_TO_LAST_SCREEN));
                items.add(new UiElement(3, R.id.button2, getTranslatedString(baseContext, R.string.no)).setAction(ScreenAction.RETURN_TO_LAST_SCREEN));
                items.add(new UiElement(0).setAction(ScreenAction.RETURN_TO_LAST_SCREEN));
                break;
            case 25:
                items.add(new UiElement(2, R.id.text1, getStringArray("Ecid.ProductDesc")));
                // Screen 25 shows the product description above its text; only the second button
                // fires UNSUBSCRIBE, while OK and the closing element return to the last screen.
                items.add(new UiElement(1, R.id.text2, getTranslatedString(baseContext, R.string.dlg25_content)));
                items.add(new UiElement(3, R.id.button1, getTranslatedString(baseContext, R.string.ok)).setAction(ScreenAction.RETURN_TO_LAST_SCREEN));
                items.add(new UiElement(3, R.id.button2, getTranslatedString(baseContext, R.string.unsubscribe)).setAction(UnsubscribeAction.UNSUBSCRIBE));
                items.add(new UiElement(0).setAction(ScreenAction.RETURN_TO_LAST_SCREEN));
                break;
            case 26:
                // The first paragraph alone gets setPriority(1); the second has none set.
                items.add(new UiElement(1, R.id.text1, getTranslatedString(baseContext, R.string.dlg26_content_1)).setPriority(1));
                items.add(new UiElement(1, R.id.text2, getTranslatedString(baseContext, R.string.dlg26_content_2)));
                // When isDispPicMe() is true, the checkbox starts from showPictureId() and OK
                // sends its state as paramBoolean1 with SETPICTUREMEPREFERENCE; otherwise OK fires
                // the same action with no parameter. Screen 115 repeats this block with its own
                // text.
                if (PictureController.isDispPicMe()) {
                    items.add(new UiElement(4, R.id.checkboxLayout1, getTranslatedString(baseContext, R.string.show_picture_id_shortened)).setChecked(PictureController.showPictureId()));
                    items.add(new UiElement(3, R.id.button1, getTranslatedString(baseContext, R.string.terms_and_conditions)).setAction(UnsubscribeAction.UNSUBSCRIBEWITHPICSTERMSANDCONDITIONS));
                    items.add(new UiElement(3, R.id.button2, getTranslatedString(baseContext, R.string.ok)).setAction(PictureAction.SETPICTUREMEPREFERENCE).putCheckbox(R.id.checkboxLayout1, "paramBoolean1"));
                } else {
                    items.add(new UiElement(3, R.id.button1, getTranslatedString(baseContext, R.string.ok)).setAction(PictureAction.SETPICTUREMEPREFERENCE));
                }
                items.add(new UiElement(0).setAction(PictureAction.SETPICTUREMEPREFERENCE).putCheckbox(R.id.checkboxLayout1, "paramBoolean1"));
                break;
            case 27:
                items.add(new UiElement(0).setAction(ScreenAction.RETURN_TO_LAST_SCREEN));
                break;
            case 28:
                // Screen 28's OK and closing element both send checkboxLayout1 as paramBoolean1
                // with SETPICTUREMEPREFERENCE.
                items.add(new UiElement(1, R.id.text1, getTranslatedString(baseContext, R.string.dlg28_content)));
                if ("client-a".equals("client-b")){
                    items.add(new UiElement(4, R.id.checkboxLayout1, getTranslatedString(baseContext, R.string.show_picture_id)).setChecked(PictureController.showPictureId()));
                }
                items.add(new UiElement(3, R.id.button1, getTranslatedString(baseContext, R.string.ok)).setAction(PictureAction.SETPICTUREMEPREFERENCE).putCheckbox(R.id.checkboxLayout1, "paramBoolean1"));
                items.add(new UiElement(0).setAction(PictureAction.SETPICTUREMEPREFERENCE).putCheckbox(R.id.checkboxLayout1, "paramBoolean1"));
                break;
            case 31: //Confirm purchase
                // Both variants show the product description, the confirm text and a Confirm
                // button. The isClientA variant adds small tax text and two text links for terms
                // and more info, where the other variant offers terms as a second button. Screen
                // 119 makes the same choice with the shared rows outside the branch.
                if (isClientA) {
                    items.add(new UiElement(2, R.id.text1, getStringArray("Ecid.ProductDesc")));
                    items.add(new UiElement(1, R.id.text2, getTranslatedString(baseContext, R.string.dlg31_content)));
                    items.add(new UiElement(3, R.id.button1, getTranslatedString(baseContext, R.string.confirm)).setAction(SubscribeAction.SUBSCRIBECONFIRMSINGLEOPTION));
                    items.add(new UiElement(1, R.id.text3, getTranslatedString(baseContext, R.string.taxes_may_apply)).setSize(R.dimen.small_text_size));
                    items.add(new UiElement(1, R.id.text4, getTranslatedString(baseContext, R.string.terms_ampersand_conditions)).setAction(SubscribeAction.SUBSCRIBETERMSOFSERVICE));
                    items.add(new UiElement(1, R.id.text5, getTranslatedString(baseContext, R.string.more_info_link)).setAction(SubscribeAction.SUBSCRIBEMOREINFO));
                    items.add(new UiElement(0).setAction(ScreenAction.RETURN_TO_LAST_SCREEN));
                }
                else {
                    items.add(new UiElement(2, R.id.text1, getStringArray("Ecid.ProductDesc")));
                    items.add(new UiElement(1, R.id.text2, getTranslatedString(baseContext, R.string.dlg31_content)));
                    items.add(new UiElement(3, R.id.button1, getTranslatedString(baseContext, R.string.confirm)).setAction(SubscribeAction.SUBSCRIBECONFIRMSINGLEOPTION));
                    items.add(new UiElement(3, R.id.button2, getTranslatedString(baseContext, R.string.terms_and_conditions)).setAction(SubscribeAction.SUBSCRIBETERMSOFSERVICE));
                    items.add(new UiElement(0).setAction(ScreenAction.RETURN_TO_LAST_SCREEN));
                }
                break;
            case 32:
                // Screen 32 matches screen 22: OK and the closing element both fire
                // ADDITIONALCONFIG.
                items.add(new UiElement(1, R.id.text1, getTranslatedString(baseContext, R.string.dlg32_content)));
                items.add(new UiElement(3, R.id.button1, getTranslatedString(baseContext, R.string.ok)).setAction(PictureAction.ADDITIONALCONFIG));
                items.add(new UiElement(0).setAction(PictureAction.ADDITIONALCONFIG));
                break;
            case 33:
                // The first paragraph is coloured with warning_text_color. Only the stop button
                // fires UNSUBSCRIBECONFIRM; cancel and the closing element return to the last
                // menu.
                items.add(new UiElement(1, R.id.text1, getTranslatedString(baseContext, R.string.dlg33_content_1)).setColor(R.color.warning_text_color));
                items.add(new UiElement(1, R.id.text2, getTranslatedString(baseContext, R.string.dlg33_content_2)));
                items.add(new UiElement(3, R.id.button1, getTranslatedString(baseContext, R.string.stop_caller_id)).setAction(UnsubscribeAction.UNSUBSCRIBECONFIRM));
                items.add(new UiElement(3, R.id.button2, getTranslatedString(baseContext, R.string.cancel)).setAction(ScreenAction.RETURN_TO_LAST_MENU));
                items.add(new UiElement(0).setAction(ScreenAction.RETURN_TO_LAST_MENU));
                break;
            case 34:
                // Screens 34, 35, 43 and 101 show a single message whose only button and closing
                // element both fire CANCEL_ACTION; each is opened in its own activity class by
                // createScreenIntent.
                items.add(new UiElement(1, R.id.text1, getTranslatedString(baseContext, R.string.dlg34_content)));
                items.add(new UiElement(3, R.id.button1, getTranslatedString(baseContext, R.string.cancel)).setAction(ScreenAction.CANCEL_ACTION));
                items.add(new UiElement(0).setAction(ScreenAction.CANCEL_ACTION));
                break;
            case 35:
                items.add(new UiElement(1, R.id.text1, getTranslatedString(baseContext, R.string.dlg35_content)));
                items.add(new UiElement(3, R.id.button1, getTranslatedString(baseContext, R.string.cancel)).setAction(ScreenAction.CANCEL_ACTION));
                items.add(new UiElement(0).setAction(ScreenAction.CANCEL_ACTION));
                break;
            case 37:
                // The About screen has no buttons; its second text uses tiny_text_size and leaving
                // returns to the last screen.
                items.add(new UiElement(2, R.id.text1, getStringArray("Ecid.ProductDesc")));
                items.add(new UiElement(1, R.id.text2, getTranslatedString(baseContext, R.string.dlg37_content_1)));
                items.add(new UiElement(1, R.id.text3, getTranslatedString(baseContext, R.string.dlg37_content_2)).setSize(R.dimen.tiny_text_size));
                items.add(new UiElement(0).setAction(ScreenAction.RETURN_TO_LAST_SCREEN));
                break;
            case 38:
                items.add(new UiElement(1, R.id.text1, getTranslatedString(baseContext, R.string.dlg38_content)));
                // Button 1 fires DOWNLOADDBUPDATE, as on screen 4, but cancel and the closing
                // element return to the last screen, not the last menu.
                items.add(new UiElement(3, R.id.button1, getTranslatedString(baseContext, R.string.dlg38_button_label_1)).setAction(UpdateAction.DOWNLOADDBUPDATE));
                items.add(new UiElement(3, R.id.button2, getTranslatedString(baseContext, R.string.cancel)).setAction(ScreenAction.RETURN_TO_LAST_SCREEN));
                items.add(new UiElement(0).setAction(ScreenAction.RETURN_TO_LAST_SCREEN));
                break;
            case 39:
                // Here the product description is joined by joinLines into one string for a text
                // row, instead of being passed as an array as on the other screens. All three
                // buttons, as well as the closing element, return to the last screen.
                items.add(new UiElement(1, R.id.text1, joinLines("Ecid.ProductDesc")));
                items.add(new UiElement(1, R.id.text2, getTranslatedString(baseContext, R.string.dlg39_content)));
                items.add(new UiElement(3, R.id.button1, getTranslatedString(baseContext, R.string.immediately)).setAction(ScreenAction.RETURN_TO_LAST_SCREEN));
                items.add(new UiElement(3, R.id.button2, getTranslatedString(baseContext, R.string.end_of_billing_period)).setAction(ScreenAction.RETURN_TO_LAST_SCREEN));
                items.add(new UiElement(3, R.id.button3, getTranslatedString(baseContext, R.string.cancel)).setAction(ScreenAction.RETURN_TO_LAST_SCREEN));
                items.add(new UiElement(0).setAction(ScreenAction.RETURN_TO_LAST_SCREEN));
                break;
            case 43:
                // Screen 43 offers only cancel, which, like the closing element, fires
                // CANCEL_ACTION.
                items.add(new UiElement(1, R.id.text1, getTranslatedString(baseContext, R.string.dlg43_content)));
                items.add(new UiElement(3, R.id.button1, getTranslatedString(baseContext, R.string.cancel)).setAction(ScreenAction.CANCEL_ACTION));
                items.add(new UiElement(0).setAction(ScreenAction.CANCEL_ACTION));
                break;
            case 46:
                // The shutdown text is the Ecid.BP.ShutdownMessage array joined into lines, and
                // falls back to dlg46_content only when that array has no elements; OK and the
                // closing element both exit.
                items.add(new UiElement(1, R.id.text1, getLocalizedText(baseContext, "Ecid.BP.ShutdownMessage", R.string.dlg46_content)));
                items.add(new UiElement(3, R.id.button1, getTranslatedString(baseContext, R.string.ok)).setAction(ScreenAction.EXIT));
                items.add(new UiElement(0).setAction(ScreenAction.EXIT));
                break;
            case 48:
                // The bitmap from loadTempPicture is handed to image1 as returned. Use picture
                // fires SAVEPICTURE, change picture fires PICKPHOTO, and the closing element
                // returns to the last screen.
                final Bitmap bitmap = PictureMe.loadTempPicture();
                String contentText = getTranslatedString(baseContext, R.string.dlg48_content_1);
                items.add(new UiElement(1, R.id.text1, contentText));
                items.add(new UiElement(9, R.id.image1, bitmap));
                items.add(new UiElement(3, R.id.button1, getTranslatedString(baseContext, R.string.use_picture)).setAction(PictureAction.SAVEPICTURE));
                items.add(new UiElement(3, R.id.button2, getTranslatedString(baseContext, R.string.change_picture)).setAction(ScreenAction.PICKPHOTO));
                items.add(new UiElement(1, R.id.text2, getTranslatedString(baseContext, R.string.dlg48_content_2)).setSize(R.dimen.small_text_size));
                items.add(new UiElement(0).setAction(ScreenAction.RETURN_TO_LAST_SCREEN));
                break;
            case 51:
                Intent screenIntent = ((Screen) baseContext).getIntent();
                // A missing actionname extra becomes "", so String.format always gets a non-null
                // argument.
                String appName = screenIntent.getStringExtra("actionname");
                if (appName == null) appName = "";
                // Reads an action stored under okinput in the intent; a null result makes OK fall
                // back to RETURN_TO_LAST_MENU.
                Action okPromptAction = PictureController.readDestination(screenIntent, "okinput");
                // The format string is read with getString directly, so unlike getTranslatedString
                // it is not passed through PropertySet.expand before String.format inserts
                // appName.
                String localizedText = String.format(((Screen) baseContext).getString(R.string.dlg51_content), appName);
                items.add(new UiElement(1, R.id.text1, localizedText));
                items.add(new UiElement(3, R.id.button1, getTranslatedString(baseContext, R.string.ok)).setAction((okPromptAction != null ? okPromptAction : ScreenAction.RETURN_TO_LAST_MENU)));
                // The closing element always returns to the last menu, so leaving without OK never
                // runs the okinput action.
                items.add(new UiElement(0).setAction(ScreenAction.RETURN_TO_LAST_MENU));
                break;
            case 55:
                // Three paragraphs, the second in warning_text_color and the third in
                // small_text_size; only remove picture fires DISABLEPICTUREMECONFIRM.
                items.add(new UiElement(1, R.id.text1, getTranslatedString(baseContext, R.string.dlg55_content_1)));
                items.add(new UiElement(1, R.id.text2, getTranslatedString(baseContext, R.string.dlg55_content_2)).setColor(R.color.warning_text_color));
                items.add(new UiElement(1, R.id.text3, getTranslatedString(baseContext, R.string.dlg55_content_3)).setSize(R.dimen.small_text_size));
                items.add(new UiElement(3, R.id.button1, getTranslatedString(baseContext, R.string.remove_picture)).setAction(PictureAction.DISABLEPICTUREMECONFIRM));
                items.add(new UiElement(3, R.id.button2, getTranslatedString(baseContext, R.string.cancel)).setAction(ScreenAction.RETURN_TO_LAST_SCREEN));
                items.add(new UiElement(0).setAction(ScreenAction.RETURN_TO_LAST_SCREEN));
                break;
            case 57:
                // Set up fires PICKPHOTO; skip and the closing element both fire
                // SKIPSETUPPICTUREME, so leaving counts as skipping.
                items.add(new UiElement(1, R.id.text1, getTranslatedString(baseContext, R.string.dlg57_content)));
                items.add(new UiElement(3, R.id.button1, getTranslatedString(baseContext, R.string.setup_picture_me)).setAction(ScreenAction.PICKPHOTO));
                items.add(new UiElement(3, R.id.button2, getTranslatedString(baseContext, R.string.skip)).setAction(PictureAction.SKIPSETUPPICTUREME));
                items.add(new UiElement(0).setAction(PictureAction.SKIPSETUPPICTUREME));
                break;
            case 58:
                items.add(new UiElement(1, R.id.text1, getTranslatedString(baseContext, R.string.dlg58_content)));
                // OK and the closing element both fire FlowAction.MAINMENU; screen 111 does the
                // same with its own text.
                items.add(new UiElement(3, R.id.button1, getTranslatedString(baseContext, R.string.ok)).setAction(FlowAction.MAINMENU));
                items.add(new UiElement(0).setAction(FlowAction.MAINMENU));
                break;
            case 59:
                // The current self picture from getSelfPicture is shown in image1; the closing
                // element goes to the main menu like button 3.
                final Bitmap pictureOfMe = PictureMe.getSelfPicture();
                items.add(new UiElement(1, R.id.text1, getTranslatedString(baseContext, R.string.dlg59_content)));
                items.add(new UiElement(9, R.id.image1, pictureOfMe));
                items.add(new UiElement(3, R.id.button1, getTranslatedString(baseContext, R.string.change_picture)).setAction(ScreenAction.PICKPHOTO));
                items.add(new UiElement(3, R.id.button2, getTranslatedString(baseContext, R.string.remove_picture)).setAction(PictureAction.DISABLEPICTUREME));
                items.add(new UiElement(3, R.id.button3, getTranslatedString(baseContext, R.string.main_menu)).setAction(ScreenAction.RETURN_TO_MAIN_MENU));
                items.add(new UiElement(0).setAction(ScreenAction.RETURN_TO_MAIN_MENU));
                break;
            case 65: //ServerMessage
                // Opening screen 65 cancels the notification with id 10 before building its rows;
                // screen 80 cancels the same id.
                NotificationManager notificationManager = (NotificationManager) baseContext.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(10);
                // lookupString turns an unset or empty State.ServerMessage into a single space, so
                // the text row never receives an empty string.
                items.add(new UiElement(1, R.id.text1, lookupString("State.ServerMessage")));
                items.add(new UiElement(3, R.id.button1, getTranslatedString(baseContext, R.string.ok)).setAction(ScreenAction.EXIT));
                items.add(new UiElement(0).setAction(ScreenAction.EXIT));
                break;
            case 67:
                // Only choose picture fires PICKPHOTO; the main menu button and the closing
                // element return to the last menu.
                items.add(new UiElement(1, R.id.text1, getTranslatedString(baseContext, R.string.dlg67_content_1)));
                items.add(new UiElement(1, R.id.text2, getTranslatedString(baseContext, R.string.dlg67_content_2)).setColor(R.color.warning_text_color));
                items.add(new UiElement(3, R.id.button1, getTranslatedString(baseContext, R.string.choose_picture)).setAction(ScreenAction.PICKPHOTO));
                items.add(new UiElement(3, R.id.button2, getTranslatedString(baseContext, R.string.main_menu)).setAction(ScreenAction.RETURN_TO_LAST_MENU));
                items.add(new UiElement(0).setAction(ScreenAction.RETURN_TO_LAST_MENU));
                break;
            case 71:
                Screen screen71 = (Screen) baseContext;
                Intent intent71 = screen71.getIntent();
                // Defaults to -1 when the licenseid extra is missing and is forwarded only with
                // Keep trying; cancel and the closing element fire SUBSCRIBECANCELRETRIES.
                final int accountId71 = intent71.getIntExtra("licenseid", -1);
                items.add(new UiElement(1, R.id.text1, getTranslatedString(baseContext, R.string.dlg71_content)));
                items.add(new UiElement(3, R.id.button1,
                        getTranslatedString(baseContext, R.string.keep_trying)).setAction(SubscribeAction.SUBSCRIBERETRY)
                        .putInt("paramInt1", accountId71));
                items.add(new UiElement(3, R.id.button2,
                        getTranslatedString(baseContext, R.string.cancel)).setAction(SubscribeAction.SUBSCRIBECANCELRETRIES));
                items.add(new UiElement(0).setAction(SubscribeAction.SUBSCRIBECANCELRETRIES));
                break;
            case 72:
                // All three rows are always added and are only enabled or disabled by their tests,
                // so their positions never change.
                items.add(new UiElement(5, baseContext, R.id.list, R.string.block_report_photos).setAction(PictureAction.BLOCKPHOTOS).setEnabled(PictureController.showPictureMe(baseContext)));
                items.add(new UiElement(5, baseContext, R.id.list, R.string.manage_blocked_photos).setAction(PictureAction.MANAGEBLOCKEDPHOTOS).setEnabled(PictureController.showPictureMeAlt(baseContext)));
                items.add(new UiElement(5, baseContext, R.id.list, R.string.picture_me_terms_of_service).setAction(PictureAction.PICTUREMETERMSOFSERVICE).setEnabled(PictureController.isDispPicMe()));
                items.add(new UiElement(0).setAction(ScreenAction.RETURN_TO_LAST_SCREEN));
                break;
            case 73:
                // The only button opens RECENTCALLS; the closing element returns to the last
                // screen instead.
                String noRecentsFetchErrorText = getTranslatedString(baseContext, R.string.dlg73_content);
                items.add(new UiElement(1, R.id.text1, noRecentsFetchErrorText));
                items.add(new UiElement(3, R.id.button1, getTranslatedString(baseContext, R.string.recent_calls)).setAction(PictureAction.RECENTCALLS));
                items.add(new UiElement(0).setAction(ScreenAction.RETURN_TO_LAST_SCREEN));
                break;
            case 74:
                // Recent call items feed a list element rendered with d74a_list_item; screen 112
                // uses the same item layout for its blocked picture list.
                ArrayList laItems = PictureMe.getRecentCallItems(baseContext);
                String headerText = getTranslatedString(baseContext, R.string.dlg74_content);
                items.add(new UiElement(1, R.id.text1, headerText));
                items.add(new UiElement(8, R.id.list, R.layout.d74a_list_item, laItems));
                items.add(new UiElement(3, R.id.button1, getTranslatedString(baseContext, R.string.cancel)).setAction(ScreenAction.RETURN_TO_LAST_SCREEN));
                items.add(new UiElement(0).setAction(ScreenAction.RETURN_TO_LAST_SCREEN));
                break;
            case 75:
                Screen screen75 = (Screen) baseContext;
                Intent intent75 = screen75.getIntent();
                // The caller number from StringParam drives the name and number strings, the
                // picture, and the paramString1 sent on Confirm; an absent extra gives null, which
                // is passed on to all three as it is.
                String callerNumber75 = intent75.getStringExtra("StringParam");
                String[] strings75 = PictureMe.getCallerNameAndNumber(baseContext, callerNumber75);
                Bitmap bitmap75 = PictureMe.getPictureForNumber(baseContext, callerNumber75);

                items.add(new UiElement(1, R.id.text1,
                        getTranslatedString(baseContext, R.string.dlg75_content)));
                items.add(new UiElement(9, R.id.image1, bitmap75));
                items.add(new UiElement(10, R.id.caller1, strings75));
                items.add(new UiElement(4, R.id.checkboxLayout1,
                        getTranslatedString(baseContext, R.string.report_this_photo)));
                // Confirm sends the report checkbox state as paramBoolean1 along with the caller
                // number; cancel and the closing element send neither.
                items.add(new UiElement(3, R.id.button1,
                        getTranslatedString(baseContext, R.string.confirm)).setAction(PictureAction.BLOCKPHOTOSUCCESS)
                        .putCheckbox(R.id.checkboxLayout1, "paramBoolean1")
                        .putString("paramString1", callerNumber75));
                items.add(new UiElement(3, R.id.button2,
                        getTranslatedString(baseContext, R.string.cancel)).setAction(ScreenAction.RETURN_TO_LAST_SCREEN));
                items.add(new UiElement(0).setAction(ScreenAction.RETURN_TO_LAST_SCREEN));
                break;
            case 77:
                // The terms text row itself fires PICTUREMETERMSOFSERVICE; OK and the closing
                // element return to the last menu.
                items.add(new UiElement(1, R.id.text1, getTranslatedString(baseContext, R.string.dlg77_content)));
                items.add(new UiElement(1, R.id.text2, getTranslatedString(baseContext, R.string.terms_ampersand_conditions)).setAction(PictureAction.PICTUREMETERMSOFSERVICE));
                items.add(new UiElement(3, R.id.button1, getTranslatedString(baseContext, R.string.ok)).setAction(ScreenAction.RETURN_TO_LAST_MENU));
                items.add(new UiElement(0).setAction(ScreenAction.RETURN_TO_LAST_MENU));
                break;
            case 78:
                // Screens 78, 82 and 116 all show the Ecid.PictureMETerms array under their
                // heading text.
                items.add(new UiElement(1, R.id.text1, getTranslatedString(baseContext, R.string.dlg78_content_1)));
                items.add(new UiElement(2, R.id.text2, getStringArray("Ecid.PictureMETerms")));
                items.add(new UiElement(3, R.id.button1, getTranslatedString(baseContext, R.string.ok)).setAction(ScreenAction.RETURN_TO_LAST_SCREEN));
                items.add(new UiElement(0).setAction(ScreenAction.RETURN_TO_LAST_SCREEN));
                break;
            case 79:
                // The second paragraph is in warning_text_color; only the first button fires
                // CLEARBLOCKEDCONFIRM.
                items.add(new UiElement(1, R.id.text1, getTranslatedString(baseContext, R.string.dlg79_content1)));
                items.add(new UiElement(1, R.id.text2, getTranslatedString(baseContext, R.string.dlg79_content2)).setColor(R.color.warning_text_color));
                items.add(new UiElement(3, R.id.button1, getTranslatedString(baseContext, R.string.clear_blocked_photos)).setAction(PictureAction.CLEARBLOCKEDCONFIRM));
                items.add(new UiElement(3, R.id.button2, getTranslatedString(baseContext, R.string.cancel)).setAction(ScreenAction.RETURN_TO_LAST_SCREEN));
                items.add(new UiElement(0).setAction(ScreenAction.RETURN_TO_LAST_SCREEN));
                break;
            case 80:
                // Assigns the notificationManager variable declared in case 65; all cases share
                // one scope, so that declaration must stay in an earlier case for this to compile.
                notificationManager = (NotificationManager) baseContext.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(10);
                items.add(new UiElement(1, R.id.text1, getTranslatedString(baseContext, R.string.dlg80_content)));
                // New photo fires ENABLEPICTUREME; cancel and the closing element exit.
                items.add(new UiElement(3, R.id.button1, getTranslatedString(baseContext, R.string.new_photo)).setAction(PictureAction.ENABLEPICTUREME));
                items.add(new UiElement(3, R.id.button2, getTranslatedString(baseContext, R.string.cancel)).setAction(ScreenAction.EXIT));
                items.add(new UiElement(0).setAction(ScreenAction.EXIT));
                break;
            case 81:
                // With isClientA the key becomes Ecid.ProductTerms; otherwise it becomes
                // Ecid.PictureMETerms, the array screens 78, 82 and 116 show.
                String subtext = isClientA ? ".ProductTerms" : ".PictureMETerms";
                items.add(new UiElement(1, R.id.text1, getTranslatedString(baseContext, R.string.terms_ampersand_conditions)));
                items.add(new UiElement(2, R.id.text2, getStringArray("Ecid" + subtext)));
                items.add(new UiElement(3, R.id.button1, getTranslatedString(baseContext, R.string.ok)).setAction(ScreenAction.RETURN_TO_LAST_SCREEN));
                items.add(new UiElement(0).setAction(ScreenAction.RETURN_TO_LAST_SCREEN));
                break;
            case 82:
                items.add(new UiElement(1, R.id.text1, getTranslatedString(baseContext, R.string.dlg82_content_1)));
                items.add(new UiElement(2, R.id.text2, getStringArray("Ecid.PictureMETerms")));
                // Agree fires UPLOADPICTURE; cancel and the closing element return to the last
                // screen without it.
                items.add(new UiElement(3, R.id.button1, getTranslatedString(baseContext, R.string.agree)).setAction(PictureAction.UPLOADPICTURE));
                items.add(new UiElement(3, R.id.button2, getTranslatedString(baseContext, R.string.cancel)).setAction(ScreenAction.RETURN_TO_LAST_SCREEN));
                items.add(new UiElement(0).setAction(ScreenAction.RETURN_TO_LAST_SCREEN));
                break;
            case 85:
                Intent screen85Intent = ((Screen) baseContext).getIntent();
                // Read as a string array and passed on as is; if the caller did not set
                // statusdescription, the element receives null.
                String[] errorDescriptions = screen85Intent.getStringArrayExtra("statusdescription");
                items.add(new UiElement(2, R.id.text1, errorDescriptions));
                items.add(new UiElement(3, R.id.button1, getTranslatedString(baseContext, R.string.ok)).setAction(ScreenAction.RETURN_TO_LAST_MENU));
                items.add(new UiElement(0).setAction(ScreenAction.RETURN_TO_LAST_MENU));
                break;
            case 87:
                items.add(new UiElement(2, R.id.text1, getStringArray("Ecid.ProductDesc")));
                // The same layout of rows as screen 19 with Scr-TEF-* keys, no remind-me-later
                // button, and a closing element that returns to the last menu rather than the last
                // screen.
                items.add(new UiElement(1, R.id.text2, getLocalizedString(baseContext, "Scr-TEF-Status", R.string.dlg87_content)));
                items.add(new UiElement(2, R.id.text3, getStringArray("Ecid.LicDesc")));
                items.add(new UiElement(3, R.id.button1, getLocalizedString(baseContext, "Scr-TEF-Btn1", R.string.get_product)).setActionWithSource(SubscribeAction.SUBSCRIBE, 10004));
                items.add(new UiElement(3, R.id.button2, getLocalizedString(baseContext, "Scr-TEF-Btn2", R.string.no)).setActionWithSource(TrialDialogAction.REJECTTRIAL, 10101));
                items.add(new UiElement(0).setAction(ScreenAction.RETURN_TO_LAST_MENU));
                break;
            case 92:
                items.add(new UiElement(1, R.id.text1,
                        getTranslatedString(baseContext, R.string.dlg92_content)));
                // The data charges note is added only when isNotAnyLicense() returns true; both
                // buttons are present either way.
                if (PictureController.isNotAnyLicense()){
                    items.add(new UiElement(1, R.id.text2,
                            getTranslatedString(baseContext, R.string.standard_data_charges)).setSize(R.dimen.small_text_size));
                }
                items.add(new UiElement(3, R.id.button1,
                        getTranslatedString(baseContext, R.string.dlg92_button_label_1)).setAction(UpdateAction.DOWNLOADAPPUPDATE));
                items.add(new UiElement(3, R.id.button2,
                        getTranslatedString(baseContext, R.string.dlg92_button_label_2)).setAction(ScreenAction.RETURN_TO_LAST_SCREEN));
                items.add(new UiElement(0).setAction(ScreenAction.RETURN_TO_LAST_SCREEN));
                break;
            case 93:
                final Intent intent93 = ((Screen) baseContext).getIntent();
                // Defaults to false when the extra is absent and is passed to getContactsList,
                // whose list fills the d93a_list_item rows; text1 gets a single space.
                boolean isFromScreenReview = intent93.getBooleanExtra("isfromscreenreview", false);
                ArrayList list = ContactActions.getContactsList(baseContext, isFromScreenReview);
                items.add(new UiElement(1, R.id.text1, " "));
                items.add(new UiElement(8, R.id.list, R.layout.d93a_list_item, list));
                items.add(new UiElement(3, R.id.button1, getTranslatedString(baseContext, R.string.add_all)));
                // Clear all fires A2CLISTCLEARALL; the closing element returns to the last screen.
                items.add(new UiElement(3, R.id.button2, getTranslatedString(baseContext, R.string.clear_all)).setAction(ContactAction.A2CLISTCLEARALL));
                items.add(new UiElement(0).setAction(ScreenAction.RETURN_TO_LAST_SCREEN));
                break;
            case 95:
                // Each text and button label comes from an Ops.* array joined into lines, falling
                // back to its resource only when that array has no elements.
                items.add(new UiElement(1, R.id.text1, getLocalizedText(baseContext, "Ops.AppUpgradeDlgPara1", R.string.AppUpgradeDlgPara1)));
                items.add(new UiElement(1, R.id.text2, getLocalizedText(baseContext, "Ops.AppUpgradeDlgPara2", R.string.AppUpgradeDlgPara2)));
                // Download fires DOWNLOADAPPUPDATENOTIFIED, unlike screen 92's DOWNLOADAPPUPDATE;
                // no thanks and the closing element exit.
                items.add(new UiElement(3, R.id.button1, getLocalizedText(baseContext, "Ops.AppUpgradeDlgButtonYes", R.string.download)).setAction(UpdateAction.DOWNLOADAPPUPDATENOTIFIED));
                items.add(new UiElement(3, R.id.button2, getLocalizedText(baseContext, "Ops.AppUpgradeDlgButtonNo", R.string.no_thanks)).setAction(ScreenAction.EXIT));
                items.add(new UiElement(0).setAction(ScreenAction.EXIT));
                break;
            case 96:
                items.add(new UiElement(2, R.id.text1, getStringArray("Ecid.ProductDesc")));
                items.add(new UiElement(1, R.id.text2, getTranslatedString(baseContext, R.string.dlg96_content)));
                // Screens 96 and 97 match except that 96's Confirm passes a source number with
                // CONFIRMREJECTION and 97's passes none.
                items.add(new UiElement(3, R.id.button1, getTranslatedString(baseContext, R.string.confirm)).setActionWithSource(TrialDialogAction.CONFIRMREJECTION, 10103));
                items.add(new UiElement(3, R.id.button2, getTranslatedString(baseContext, R.string.cancel)).setAction(ScreenAction.RETURN_TO_LAST_SCREEN));
                items.add(new UiElement(0).setAction(ScreenAction.RETURN_TO_LAST_SCREEN));
                break;
            case 97:
                items.add(new UiElement(2, R.id.text1, getStringArray("Ecid.ProductDesc")));
                items.add(new UiElement(1, R.id.text2, getTranslatedString(baseContext, R.string.dlg97_content)));
                items.add(new UiElement(3, R.id.button1, getTranslatedString(baseContext, R.string.confirm)).setAction(TrialDialogAction.CONFIRMREJECTION));
                items.add(new UiElement(3, R.id.button2, getTranslatedString(baseContext, R.string.cancel)).setAction(ScreenAction.RETURN_TO_LAST_SCREEN));
                items.add(new UiElement(0).setAction(ScreenAction.RETURN_TO_LAST_SCREEN));
                break;
            case 99:
                items.add(new UiElement(2, R.id.text1, getStringArray("Ecid.ProductDesc")));
                items.add(new UiElement(1, R.id.text2, getTranslatedString(baseContext, R.string.dlg99_content)));
                // Remove app fires REMOVEAPPCONFIRM; cancel and the closing element return to the
                // last screen.
                items.add(new UiElement(3, R.id.button1, getTranslatedString(baseContext, R.string.remove_app)).setAction(com.talmelix.ecid.ScreenAction.REMOVEAPPCONFIRM));
                items.add(new UiElement(3, R.id.button2, getTranslatedString(baseContext, R.string.cancel)).setAction(ScreenAction.RETURN_TO_LAST_SCREEN));
                items.add(new UiElement(0).setAction(ScreenAction.RETURN_TO_LAST_SCREEN));
                break;
            case 100:
                items.add(new UiElement(2, R.id.text1, getStringArray("Ecid.ProductDesc")));
                items.add(new UiElement(1, R.id.text2, getTranslatedString(baseContext, R.string.dlg100_content_1)));
                items.add(new UiElement(1, R.id.text3, getTranslatedString(baseContext, R.string.dlg100_content_2)).setSize(R.dimen.small_text_size));
                // Confirm here fires REMOVEAPPCONFIRMED, a different action from screen 99's
                // REMOVEAPPCONFIRM.
                items.add(new UiElement(3, R.id.button1, getTranslatedString(baseContext, R.string.confirm)).setAction(com.talmelix.ecid.ScreenAction.REMOVEAPPCONFIRMED));
                items.add(new UiElement(3, R.id.button2, getTranslatedString(baseContext, R.string.cancel)).setAction(ScreenAction.RETURN_TO_LAST_SCREEN));
                items.add(new UiElement(0).setAction(ScreenAction.RETURN_TO_LAST_SCREEN));
                break;
            case 101:
                items.add(new UiElement(1, R.id.text1, getTranslatedString(baseContext, R.string.dlg101_content)));
                items.add(new UiElement(3, R.id.button1, getTranslatedString(baseContext, R.string.cancel)).setAction(ScreenAction.CANCEL_ACTION));
                items.add(new UiElement(0).setAction(ScreenAction.CANCEL_ACTION));
                break;
            case 102:
                items.add(new UiElement(1, R.id.text1, getTranslatedString(baseContext, R.string.dlg102_content)));
                items.add(new UiElement(3, R.id.button1, getTranslatedString(baseContext, R.string.ok)).setAction(ScreenAction.RETURN_TO_LAST_MENU));
                items.add(new UiElement(0).setAction(ScreenAction.RETURN_TO_LAST_MENU));
                break;
            case 103:
                items.add(new UiElement(1, R.id.text1, getTranslatedString(baseContext, R.string.dlg103_content)));
                items.add(new UiElement(1, R.id.text2, getTranslatedString(baseContext, R.string.terms_ampersand_conditions)).setAction(PictureAction.PICTUREMETERMSOFSERVICE));
                items.add(new UiElement(3, R.id.button1, getTranslatedString(baseContext, R.string.ok)).setAction(ScreenAction.RETURN_TO_LAST_MENU));
                items.add(new UiElement(0).setAction(ScreenAction.RETURN_TO_LAST_MENU));
                break;
            case 105:
                items.add(new UiElement(2, R.id.text1, getStringArray("Ecid.ProductDesc")));
                items.add(new UiElement(1, R.id.text2, getLocalizedString(baseContext, "Scr-Pre-Status", R.string.dlg105_content)));
                items.add(new UiElement(3, R.id.button1, getTranslatedString(baseContext, R.string.ok)).setAction(ScreenAction.RETURN_TO_LAST_SCREEN));
                items.add(new UiElement(0).setAction(ScreenAction.RETURN_TO_LAST_SCREEN));
                break;
            case 108: // Prompt mode selection
                // The three rows pass 0, 1 and 2 as the source of PROMPTMODECHOICE in display
                // order, and each carries the returnValues bundle, which is null if screen 7's
                // intent was never built.
                items.add(new UiElement(11, baseContext, R.id.list, R.string.post_call_prompt_only)
                        .setLabel(getTranslatedString(baseContext, R.string.post_call_prompt_only_description))
                        .putBundle("returnvalues", returnValues)
                        .setActionWithSource(com.talmelix.ecid.ScreenAction.PROMPTMODECHOICE, 0));
                items.add(new UiElement(11, baseContext, R.id.list, R.string.use_notification_only)
                        .setLabel(getTranslatedString(baseContext, R.string.use_notification_only_description))
                        .putBundle("returnvalues", returnValues)
                        .setActionWithSource(com.talmelix.ecid.ScreenAction.PROMPTMODECHOICE, 1));
                items.add(new UiElement(11, baseContext, R.id.list, R.string.prompt_and_notification)
                        .setLabel(getTranslatedString(baseContext, R.string.prompt_and_notification_description))
                        .putBundle("returnvalues", returnValues)
                        .setActionWithSource(com.talmelix.ecid.ScreenAction.PROMPTMODECHOICE, 2));
                items.add(new UiElement(0).setAction(ScreenAction.RETURN_TO_LAST_SCREEN));
                break;
            case 110:
                // The disclaimer array is followed by a note in tiny_text_size; back and the
                // closing element return to the last screen.
                items.add(new UiElement(2, R.id.text1, getStringArray("Ecid.Disclaimer")));
                items.add(new UiElement(1, R.id.text2, getTranslatedString(baseContext, R.string.disclaimer_note)).setSize(R.dimen.tiny_text_size));
                items.add(new UiElement(3, R.id.button1, getTranslatedString(baseContext, R.string.back)).setAction(ScreenAction.RETURN_TO_LAST_SCREEN));
                items.add(new UiElement(0).setAction(ScreenAction.RETURN_TO_LAST_SCREEN));
                break;
            case 111:
                items.add(new UiElement(1, R.id.text1, getTranslatedString(baseContext, R.string.dlg111_content)));
                items.add(new UiElement(3, R.id.button1, getTranslatedString(baseContext, R.string.ok)).setAction(FlowAction.MAINMENU));
                items.add(new UiElement(0).setAction(FlowAction.MAINMENU));
                break;
            case 112:
                final ArrayList bpItems = PictureMe.getBlockedPictureItems(baseContext);
                // Blocked picture items fill a list with d74a_list_item; button 1 fires
                // CLEARBLOCKEDPHOTOS.
                final String bphLabel = getTranslatedString(baseContext, R.string.dlg112_content);
                items.add(new UiElement(1, R.id.text1, bphLabel));
                items.add(new UiElement(8, R.id.list, R.layout.d74a_list_item, bpItems));
                items.add(new UiElement(3, R.id.button1, getTranslatedString(baseContext, R.string.dlg112_button_label_1)).setAction(PictureAction.CLEARBLOCKEDPHOTOS));
                items.add(new UiElement(3, R.id.button2, getTranslatedString(baseContext, R.string.cancel)).setAction(ScreenAction.RETURN_TO_LAST_SCREEN));
                items.add(new UiElement(0).setAction(ScreenAction.RETURN_TO_LAST_SCREEN));
                break;
            case 113:
                Screen screen113 = (Screen) baseContext;
                Intent intent113 = screen113.getIntent();
                // The caller number from StringParam supplies the name and number strings and is
                // sent as paramString1 with UNBLOCKPHOTOSUCCESS; unlike screen 75 there is no
                // report checkbox.
                String callerNumber113 = intent113.getStringExtra("StringParam");
                String[] strings113 = PictureMe.getCallerNameAndNumber(baseContext, callerNumber113);
                Bitmap bitmap113 = PictureMe.getPictureForNumber(baseContext, null);

                items.add(new UiElement(1, R.id.text1,
                        getTranslatedString(baseContext, R.string.dlg113_content)));
                items.add(new UiElement(9, R.id.image1, bitmap113));
                items.add(new UiElement(10, R.id.caller1, strings113));
                items.add(new UiElement(3, R.id.button1,
                        getTranslatedString(baseContext, R.string.confirm)).setAction(PictureAction.UNBLOCKPHOTOSUCCESS)
                        .putString("paramString1", callerNumber113));
                items.add(new UiElement(3, R.id.button2,
                        getTranslatedString(baseContext, R.string.cancel)).setAction(ScreenAction.RETURN_TO_LAST_SCREEN));
                items.add(new UiElement(0).setAction(ScreenAction.RETURN_TO_LAST_SCREEN));
                break;
            case 114:
                Screen screen114 = (Screen) baseContext;
                Intent intent114 = screen114.getIntent();
                String callerNumber114 = intent114.getStringExtra("StringParam");
                // Screen 114 shows the caller strings between two paragraphs and only returns to
                // the last menu.
                String[] strings114 = PictureMe.getCallerNameAndNumber(baseContext, callerNumber114);

                items.add(new UiElement(1, R.id.text1,
                        getTranslatedString(baseContext, R.string.dlg114_content_1)));
                items.add(new UiElement(10, R.id.caller1, strings114));
                items.add(new UiElement(1, R.id.text2,
                        getTranslatedString(baseContext, R.string.dlg114_content_2)));
                items.add(new UiElement(3, R.id.button1,
                        getTranslatedString(baseContext, R.string.ok)).setAction(ScreenAction.RETURN_TO_LAST_MENU));
                items.add(new UiElement(0).setAction(ScreenAction.RETURN_TO_LAST_MENU));
                break;
            case 115:
                // Same rows as screen 26 except for the single dlg115_content text.
                items.add(new UiElement(1, R.id.text1, getTranslatedString(baseContext, R.string.dlg115_content)));
                if (PictureController.isDispPicMe()) {
                    items.add(new UiElement(4, R.id.checkboxLayout1, getTranslatedString(baseContext, R.string.show_picture_id_shortened)).setChecked(PictureController.showPictureId()));
                    items.add(new UiElement(3, R.id.button1, getTranslatedString(baseContext, R.string.terms_and_conditions)).setAction(UnsubscribeAction.UNSUBSCRIBEWITHPICSTERMSANDCONDITIONS));
                    items.add(new UiElement(3, R.id.button2, getTranslatedString(baseContext, R.string.ok)).setAction(PictureAction.SETPICTUREMEPREFERENCE).putCheckbox(R.id.checkboxLayout1, "paramBoolean1"));
                } else {
                    items.add(new UiElement(3, R.id.button1, getTranslatedString(baseContext, R.string.ok)).setAction(PictureAction.SETPICTUREMEPREFERENCE));
                }
                items.add(new UiElement(0).setAction(PictureAction.SETPICTUREMEPREFERENCE).putCheckbox(R.id.checkboxLayout1, "paramBoolean1"));
                break;
            case 116:
                // Shows the same Ecid.PictureMETerms array as screens 78 and 82 under a terms
                // heading.
                items.add(new UiElement(1, R.id.text1, getTranslatedString(baseContext, R.string.terms_ampersand_conditions)));
                items.add(new UiElement(2, R.id.text2, getStringArray("Ecid.PictureMETerms")));
                items.add(new UiElement(3, R.id.button1, getTranslatedString(baseContext, R.string.ok)).setAction(ScreenAction.RETURN_TO_LAST_SCREEN));
                items.add(new UiElement(0).setAction(ScreenAction.RETURN_TO_LAST_SCREEN));
                break;
            case 117:
                // Screen 117 exits from both OK and the closing element.
                items.add(new UiElement(1, R.id.text1, getTranslatedString(baseContext, R.string.dlg117_content)));
                items.add(new UiElement(3, R.id.button1, getTranslatedString(baseContext, R.string.ok)).setAction(ScreenAction.EXIT));
                items.add(new UiElement(0).setAction(ScreenAction.EXIT));
                break;
            case 118:
                // Screen 118 goes to the main menu from both OK and the closing element.
                items.add(new UiElement(1, R.id.text1, getTranslatedString(baseContext, R.string.dlg118_content)));
                items.add(new UiElement(3, R.id.button1, getTranslatedString(baseContext, R.string.ok)).setAction(ScreenAction.RETURN_TO_MAIN_MENU));
                items.add(new UiElement(0).setAction(ScreenAction.RETURN_TO_MAIN_MENU));
                break;
            case 119:
                // Unlike screen 31, the shared rows are added once before the isClientA test, so
                // only the tax text and two links, or the terms button, differ between variants.
                items.add(new UiElement(2, R.id.text1, getStringArray("Ecid.ProductDesc")));
                items.add(new UiElement(1, R.id.text2, getTranslatedString(baseContext, R.string.dlg119_content)));
                items.add(new UiElement(3, R.id.button1, getTranslatedString(baseContext, R.string.confirm)).setAction(SubscribeAction.SUBSCRIBECONFIRMSINGLEOPTION));
                if (isClientA) {
                    items.add(new UiElement(1, R.id.text3, getTranslatedString(baseContext, R.string.taxes_may_apply)).setSize(R.dimen.small_text_size));
                    items.add(new UiElement(1, R.id.text4, getTranslatedString(baseContext, R.string.terms_ampersand_conditions)).setAction(SubscribeAction.SUBSCRIBETERMSOFSERVICE));
                    items.add(new UiElement(1, R.id.text5, getTranslatedString(baseContext, R.string.more_info_link)).setAction(SubscribeAction.SUBSCRIBEMOREINFO));
                } else {
                    items.add(new UiElement(3, R.id.button2, getTranslatedString(baseContext, R.string.terms_and_conditions)).setAction(SubscribeAction.SUBSCRIBETERMSOFSERVICE));
                }
                items.add(new UiElement(0).setAction(ScreenAction.RETURN_TO_LAST_SCREEN));
                break;
            case 125: //Stop Free Trial
                items.add(new UiElement(6, R.id.title, getTranslatedString(baseContext, R.string.dlg125_content_1)));
                // Texts 2 and 3 are read with getTranslatedText and concatenated inside a fixed
                // HTML wrapper; the resource text goes in as it is, so any markup in it is kept in
                // the page.
                final String dlg125EN2 = getTranslatedText(baseContext, R.string.dlg125_content_2);
                final String dlg125EN3 = getTranslatedText(baseContext, R.string.dlg125_content_3);
                final String strHTML = "<html><head><div><center>" + dlg125EN2 + dlg125EN3 + "</div></head></html>";
                // The webhtml element itself fires ACCOUNTTOOLSTERMSANDCONDITIONS; continue
                // returns to the last screen and stop free trial fires STOPTRIAL with its own
                // source number.
                items.add(new UiElement(7, R.id.webhtml, strHTML).setAction(AccountAction.ACCOUNTTOOLSTERMSANDCONDITIONS));
                items.add(new UiElement(3, R.id.button1, getTranslatedString(baseContext, R.string.continue_button)).setAction(ScreenAction.RETURN_TO_LAST_SCREEN));
                items.add(new UiElement(3, R.id.button2, getTranslatedString(baseContext, R.string.stop_free_trial)).setActionWithSource(TrialDialogAction.STOPTRIAL, 10105));
                items.add(new UiElement(0).setAction(ScreenAction.RETURN_TO_LAST_SCREEN));
                break;
            default:
                break;
        }
        // toArray fills the array sized to items.size(); the list is local, so each call returns a
        // new array.
        UiElement[] returnValue = items.toArray(new UiElement[items.size()]);
        return returnValue;
    }
    
    /**
     * Reads the resource for the context's current configuration and returns PropertySet.expand's
     * result for it; an unknown id throws Resources.NotFoundException from getString.
     */
    public static String getTranslatedString(Context baseContext, int id){
        CharSequence cs = baseContext.getString(id);
        String strato = cs.toString();
        strato = PropertySet.getInstance().expand(strato);
        return strato;
    }
    
    private static String lookupString(String name) {
        // Replaces a null or empty property value with a single space.
        String s = PropertySet.getInstance().getString(name);
        if (TextUtils.isEmpty(s)) {
            s = " ";
        }
        return s;
    }

    private static String getTranslatedText(Context baseContext, int resource) {
        // getText keeps any styling spans, but toString drops them before the text is expanded, so
        // callers get plain text as from getTranslatedString.
        String value = baseContext.getText(resource).toString();
        value = PropertySet.getInstance().expand(value);
        return value;
    }
}
