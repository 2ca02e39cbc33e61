/*
 * Central static helper for screen navigation and free-trial license state, built on the shared
 * PropertySet singleton. Navigation targets are Action values, read back from intent extras as
 * ClassName:ordinal strings. navigate asks the lazily created singleton for an intent through
 * Action.createIntent, then starts that intent, finishes the calling activity when it is null, or
 * does nothing when it is NO_OP_INTENT. buildIntent resolves FlowAction targets and may start an
 * ECIDRequestService registration job along the way. checkLicenseSubstates advances each
 * free-trial license through its substates under the PropertySet lock, then shows at most one
 * notification and one popup once the lock is released. The remaining boolean helpers answer
 * feature, preference and landing-screen questions from the same PropertySet.
 */
package com.talmelix.ecid;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.talmelix.ecid.activity.AppActivity;
import com.talmelix.ecid.activity.Screen;

import java.util.Date;
import java.util.HashMap;

import org.w3c.dom.Element;

/**
 * As a ServiceCallback it supplies labels for property expressions (getLabel), loads the initial
 * property tree (setLabel) and refreshes curProductName when properties are added or removed.
 * Every other member is static, and they share the three static fields below.
 */
public  class PictureController implements Constants, ServiceCallback
{
    /**
     * checkLicenseSubstates sets this to false when it starts and to true only when it launches a
     * popup, so isActive reports whether the latest run put a trial popup on screen. setActive can
     * also change it directly.
     */
    private static boolean active = false;
    /**
     * Created on the first getInstance call and reused by both navigate paths to call
     * createIntent.
     */
    private static PictureController instance;
    /**
     * Raw map from label name to String value. putProperty fills it, for example with
     * curProductName from onAdded and onRemoved, and getLabel reads it for '$name' expressions.
     */
    private static HashMap properties = new HashMap();
    // Returned by a navigation target to leave the current activity untouched.
    public static final Intent NO_OP_INTENT = new Intent();

    public PictureController()
    {
    }

    /**
     * Parses the string extra under keyName as ClassName:ordinal and returns that constant of the
     * named Action enum. Example: "FlowAction:2" yields FlowAction.values()[2]. The result is null
     * for an empty key, a missing or empty extra, a value with no colon after its first character,
     * or an unknown class name.
     */
    public static Action readDestination(Intent intent, String keyName) 
    {
        Action destination = null;
        if(!TextUtils.isEmpty(keyName))
        {
            String s = intent.getStringExtra(keyName);
            // Because indexOf must be greater than 0, at least one character must come before the
            // colon; a value that starts with a colon is treated as if it had no colon.
            if(!TextUtils.isEmpty(s) && s.indexOf(":") > 0)
            {
                String parts[] = s.split(":");
                String destClassName = parts[0];
                // The part after the first colon must be a decimal int that is a valid ordinal of
                // the named enum. Otherwise Integer.valueOf throws NumberFormatException or the
                // array lookup throws ArrayIndexOutOfBoundsException, and neither is caught here.
                // A value that ends with the colon, such as "FlowAction:", splits into one element
                // and fails at parts[1]. Any text after a second colon is ignored.
                int valueOrdinal = Integer.valueOf(parts[1]);
                if(AccountAction.class.getSimpleName().equals(destClassName))
                {
                    destination = AccountAction.values()[valueOrdinal];
                } else
                if(ContactAction.class.getSimpleName().equals(destClassName))
                {
                    destination = ContactAction.values()[valueOrdinal];
                } else
                if(FlowAction.class.getSimpleName().equals(destClassName))
                {
                    destination = FlowAction.values()[valueOrdinal];
                } else
                if(PictureAction.class.getSimpleName().equals(destClassName))
                {
                    destination = PictureAction.values()[valueOrdinal];
                } else
                if(SubscribeAction.class.getSimpleName().equals(destClassName))
                {
                    destination = SubscribeAction.values()[valueOrdinal];
                } else
                if(TrialDialogAction.class.getSimpleName().equals(destClassName))
                {
                    destination = TrialDialogAction.values()[valueOrdinal];
                } else
                if(UnsubscribeAction.class.getSimpleName().equals(destClassName))
                {
                    destination = UnsubscribeAction.values()[valueOrdinal];
                } else
                if(UpdateAction.class.getSimpleName().equals(destClassName))
                {
                    destination = UpdateAction.values()[valueOrdinal];
                }
            }
        }
        return destination;
    }

    /**
     * Builds the target's intent through the singleton but never starts it. Only what createIntent
     * does while building takes effect here, such as the registration job buildIntent may start. A
     * null destination is ignored.
     */
    public static void navigate(Context context, Action destination)
    {
        if(destination != null)
        {
            PictureController.getInstance().createIntent(context, destination, null);
        }
    }

    /**
     * Stores navigationTarget.key() under keyName. readDestination resolves the stored value only
     * when it has the ClassName:ordinal form. A null navigationTarget throws NullPointerException.
     */
    public static void putDestination(Intent intent, String keyName, Action navigationTarget)
    {
        intent.putExtra(keyName, navigationTarget.key());
    }

    /**
     * Same as the three-argument navigate, with no extra bundle.
     */
    public static void navigate(AppActivity appactivity, Action navigationTarget) 
    {
        navigate(appactivity, navigationTarget, null);
    }

    /**
     * The intent returned by createIntent decides what happens to the calling activity.
     * NO_OP_INTENT leaves it alone, any other non-null intent is started from it, and null
     * finishes it, as FlowAction.ACTIONCANCELLED does through buildIntent. With a null appactivity
     * the intent is still built, so its side effects still happen, but nothing is started or
     * finished.
     */
    public static void navigate(AppActivity appactivity, Action destination, Bundle bundle)
    {
        if(destination != null)
        {
            Intent intent = null;
            intent = PictureController.getInstance().createIntent(appactivity, destination, bundle);
            if(appactivity != null)
            {
                // The comparison is by reference: only the NO_OP_INTENT instance itself means no
                // change. A separately created empty Intent would be started.
                if(intent == NO_OP_INTENT)
                {
                } else 
                { if(intent != null)
                {
                   appactivity.startActivity(intent);
                } else
                {
                   appactivity.finish();
                }
                }
            }
        }
    }

    /**
     * Removes a label value, so a later '$name' lookup in getLabel returns null for it.
     */
    public static void removeProperty(String s)
    {
        properties.remove(s);
    }

    /**
     * Values stored here can be read as '$name' through getLabel. Storing a name again replaces
     * the earlier value.
     */
    public static void putProperty(String s, String value)
    {
        properties.put(s, value);
    }

    public static void setActive(boolean flag)
    {
        active = flag;
    }

    /**
     * True when UpdateManager reports an app update ready or a CDL update available.
     * hasAnyPhoneFeatureAlt repeats the same check.
     */
    public static boolean hasAnyPhoneFeature(Context context)
    {
        return UpdateManager.isAppUpdateReady(context) || UpdateManager.isCdlUpdateAvailable(context);
    }

    /**
     * Records the bundle's paramActionSourceCode through EcidLicenseState.recordAction when the
     * code is positive. A null bundle, a missing key, or a value of 0 or less records nothing. The
     * result is false in every case.
     */
    public static boolean applySourceCode(Bundle bundle)
    {
        int i = 0;
        if(bundle != null && bundle.containsKey("paramActionSourceCode"))
        {
            i = bundle.getInt("paramActionSourceCode", 0);
        }
        if(i > 0)
        {
            EcidLicenseState.recordAction(i);
        }
        boolean handled = false;
        return handled;
    }

    /**
     * Picks the string resource that describes the add-contact prompt mode. The mode comes from
     * paramInt1 when present, otherwise from ScreenRouter.getAddContactPromptType(0). 1 maps to
     * use_notification_only and 2 to prompt_and_notification; 0 and any other value, including the
     * -1 default, map to post_call_prompt_only. The bundle must not be null.
     */
    public static int getPromptStringId(Bundle bundle)
    {
        int i = R.string.post_call_prompt_only;
        int promptType;
        if(bundle.containsKey("paramInt1"))
        {
            promptType = bundle.getInt("paramInt1", -1);
        } else
        {
            promptType = ScreenRouter.getAddContactPromptType(0);
        }
        switch(promptType)
        {
            default:
                break;

            case 1: // '\001'
                i = R.string.use_notification_only;
                break;

            case 2: // '\002'
                i = R.string.prompt_and_notification;
                break;

            case 0: // '\0'
                break;
        }
        return i;
    }

    /**
     * True only when the DispPicMe feature is active and PictureMe reports a recent unblocked
     * picture. showPictureMeAlt differs only in checking for blocked pictures instead.
     */
    public static boolean showPictureMe(Context context)
    {
        return EcidLicenseState.isFeatureActive(PropertySet.getInstance(), "DispPicMe") && PictureMe.hasUnblockedRecentPicture(context);
    }

    /**
     * Builds the intent for a FlowAction and may start a registration job as a side effect;
     * a target of any other type throws ClassCastException.
     */
    protected static Intent buildIntent(Context context, Action navigationTarget, Bundle bundle)
    {
        // register and actionSource are set when a registration job must be started after the
        // switch. actionSource becomes the actionsource extra of that job, either 10307 or 10308.
        boolean register = false;
        int actionSource = 0;
        Intent intent = null;
        PropertySet propertyset = PropertySet.getInstance();
        if(bundle != null && bundle.containsKey("paramActionSourceCode"))
        {
            bundle.getInt("paramActionSourceCode", 0);
        }
        // Only ACTIONCANCELLED, MAINMENU and START are handled. Any other FlowAction leaves intent
        // null, which navigate treats as a request to finish the activity; the registration check
        // below still runs for those targets.
        switch((FlowAction)navigationTarget)
        {
        default:
            break;

        // Returns before the registration check, so cancelling never starts a registration job.
        case ACTIONCANCELLED:
            return null;

        case MAINMENU:
            Screen.finishAllAndClear(context);
            intent = IntentFactory.createScreenIntent(context, getLandingScreenCode());
            break;

        case START:{
                Screen.finishAllAndClear(context);
                // The shutdown flag overrides every other START check. The intent for screen code
                // 46 is chosen and the break leaves the switch, but the CasAccountID registration
                // check after the switch still runs.
                if(propertyset.getBoolean("BP.IsShutdown"))
                {
                    intent = IntentFactory.createScreenIntent(context, 46);
                    break;
                }
                boolean haEmpty = false;
                boolean t1Empty = false;
                // Both keys are read under the PropertySet lock, the same lock that
                // checkLicenseSubstates and setLabel hold while they change the set, so the two
                // values come from one consistent state.
                synchronized(propertyset)
                {
                    haEmpty = TextUtils.isEmpty(propertyset.getString("Private.st.ha"));
                    t1Empty = TextUtils.isEmpty(propertyset.getString("Private.st.t1"));
                }
                // With no Private.st.ha value, the user is sent to screen code 2; if Private.st.t1
                // is also empty, a registration job with action source 10307 is started too.
                // Otherwise the trial expiry is checked (only when some license exists), and an
                // expired trial opens the expired-trial intent instead of the landing screen.
                if(haEmpty)
                {
                    intent = IntentFactory.createScreenIntent(context, 2);
                    if(t1Empty)
                    {
                        actionSource = 10307;
                        register = true;
                    }
                } else
                {
                    if(isAnyLicense())
                    {
                        NotificationHelper.checkTrialExpiry();
                    }
                    if(NotificationHelper.isTrialExpired())
                    {
                        intent = NotificationHelper.expiredTrialIntent(context, false);
                    } else
                    {
                        intent = IntentFactory.createScreenIntent(context, getLandingScreenCode());
                    }
                }
                break;
            }

        }
        // Second registration trigger, checked only when START has not already asked for one. An
        // account id is stored but no next callback date is, so action source 10308 is used.
        // Example: CasAccountID set and NextCallbackDate null gives register true with 10308 for
        // every target except ACTIONCANCELLED.
        if(!register)
        {
            java.util.Date date = propertyset.getDate("State.NextCallbackDate");
            String s = propertyset.getString("State.CasAccountID");
            if(date == null && s != null)
            {
                actionSource = 10308;
                register = true;
            }
        }
        if(register)
        {
            // The job goes to ECIDRequestService as RegisterJob with persistent and retry set. A
            // DelayedActionService intent for registerComplete is passed under notifycontainer.
            // The job starts even when the navigation intent returned is null.
            Intent registerIntent = new Intent(context, ECIDRequestService.class);
            registerIntent.setAction("RegisterJob");
            registerIntent.putExtra("persistent", true);
            registerIntent.putExtra("retry", true);
            registerIntent.putExtra("actionsource", actionSource);
            registerIntent.putExtra("notifycontainer", DelayedActionService.createActionIntent(context, "registerComplete"));
            context.startService(registerIntent);
        }
        return intent;
    }

    /**
     * Evaluates label expressions of the form name(argument). Only calc.systemString is
     * recognized: its trimmed argument is parsed as a resource id and looked up with
     * App.instance.getString. Example: "calc.systemString( 42 )" looks up id 42. No parentheses,
     * an unknown name, or a non-numeric or negative argument gives null, and text after the first
     * closing parenthesis is ignored. An id that is not a string resource makes getString throw.
     */
    private String resolveExpression(String s, PropertySet propertyset)
    {
        String result = null;
        int open = s.indexOf('(');
        if(open >= 0)
        {
            int close = s.indexOf(')', open);
            if(close >= 0)
            {
                String functionName = s.substring(0, open).trim();
                String argument = s.substring(open + 1, close).trim();
                if(functionName.equals("calc.systemString"))
                {
                    int resourceId = -1;
                    try
                    {
                    resourceId = Integer.parseInt(argument);
                    } catch(Exception exception)
                    {
                    }
                    if(resourceId >= 0)
                    {
                        result = App.instance.getString(resourceId);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Advances each free-trial license listed under ActiveLicenseSubstates and collects at most
     * one notification and one popup to show. i is subtracted from the remaining TrialStartCount
     * of each license in Init. All entries share the notification variables, so when several
     * licenses ask for UI in one run, the last one processed decides what is shown. Entries that
     * lack a non-negative integer id, a LicDef, an ActiveLicense, a LicType or a LicSubstate are
     * logged and skipped; licenses of other types are skipped without a log.
     */
    public static void checkLicenseSubstates(int i)
    {
        Context context = App.instance;
        // Cleared first, so active ends true only if this run starts a popup at the end.
        setActive(false);
        Intent notifyIntent = null;
        Intent popupIntent = null;
        int detailId = 0;
        int tickerId = 0;
        boolean stateChanged = false;
        boolean checkpointNeeded = false;
        int checkpointSource = 0;
        PendingIntent pendingintent = null;
        PropertySet propertyset = PropertySet.getInstance();
        int notifyId = 0;
        // Every read and write of the property set, the sync, the checkpoint request and validate
        // happen under the set's lock. The notification and popup are shown only after the lock is
        // released.
        synchronized(propertyset)
        {
            String licenseIds[] = propertyset.getKeys("ActiveLicenseSubstates");
            for(int index = 0; index < licenseIds.length; index++)
            {
                // Per-license keys live under this prefix. Example: license id 5 keeps its
                // substate at ActiveLicenseSubstates.5.LicSubstate.
                String substateKey = (new StringBuilder()).append("ActiveLicenseSubstates.").append(licenseIds[index]).toString();
                int licenseId = -1;
                // A non-numeric id leaves licenseId at -1, and the next check treats that like a
                // negative id.
                try
                {
                    licenseId = Integer.parseInt(licenseIds[index]);
                }
                catch(Exception _ex)
                { }
                if(licenseId < 0)
                {
                    Log.w("Controller", (new StringBuilder()).append("ActiveLicenseSubstate (license ID ").append(licenseIds[index]).append(") - invalid license ID, ignore").toString());
                } else
                {
                    String licDefKey = EcidLicenseState.findLicenseDefKey(propertyset, "Ecid", licenseId);
                    if(licDefKey == null)
                    {
                        Log.w("Controller", (new StringBuilder()).append("ActiveLicenseSubstate (license ID ").append(licenseIds[index]).append(") - no LicDef found for license ID, ignore").toString());
                    } else
                    {
                        String activeLicenseKey = EcidLicenseState.findActiveLicenseKey(propertyset, licenseId);
                        if(activeLicenseKey == null)
                        {
                            Log.w("Controller", (new StringBuilder()).append("ActiveLicenseSubstate (license ID ").append(licenseIds[index]).append(") - no ActiveLicense found for license ID, ignore").toString());
                        } else
                        {
                            String licType = propertyset.getString((new StringBuilder()).append(licDefKey).append(".LicType").toString());
                            if(licType == null)
                            {
                                Log.w("Controller", (new StringBuilder()).append("ActiveLicenseSubstate (license ID ").append(licenseIds[index]).append(") - LicDef has no LicType, ignore").toString());
                            } else
                            {
                                String licSubstate = propertyset.getString((new StringBuilder()).append(substateKey).append(".LicSubstate").toString());
                                if(licSubstate == null)
                                {
                                    Log.w("Controller", (new StringBuilder()).append("ActiveLicenseSubstate (license ID ").append(licenseIds[index]).append(") - no LicSubstate key found, ignore").toString());
                                } else
                                if(licType.equals("freetrial"))
                                {
                                    Date now = new Date();
                                    Date endDate = propertyset.getDate((new StringBuilder()).append(activeLicenseKey).append(".LicEndDate").toString());
                                    // A trial whose LicEndDate is at or before now moves to End
                                    // and sets StatusBranch to TrialExpired. licSubstate is also
                                    // updated locally, so the End branch below handles the license
                                    // in the same run. A null end date never triggers this move.
                                    if(!licSubstate.equals("End"))
                                    {
                                        if(endDate != null && endDate.getTime() <= now.getTime())
                                        {
                                            propertyset.setString((new StringBuilder()).append(substateKey).append(".LicSubstate").toString(), "End");
                                            propertyset.setString("BP.Ecid.StatusBranch", "TrialExpired");
                                            stateChanged = true;
                                            licSubstate = "End";
                                        }
                                    }
                                    // Init counts starts down: while TrialStartCount minus i stays
                                    // above zero, the new count is stored. Example: a count of 3
                                    // with i = 1 stores 2; a count of 1 with i = 1 reaches 0, so
                                    // the substate becomes Notify. With no TrialStartCount, the
                                    // license moves to Wait2 instead. Substates other than Init
                                    // and End, such as Wait2, Notify or Expired, are left
                                    // unchanged.
                                    if(licSubstate.equals("Init"))
                                    {
                                        int remaining = propertyset.getIntOr((new StringBuilder()).append(substateKey).append(".TrialStartCount").toString(), -1);
                                        if(remaining == -1)
                                        {
                                            Log.d("Controller", (new StringBuilder()).append("ActiveLicenseSubstate (license ID ").append(licenseIds[index]).append(") - no TrialStartCount, move to Wait2 substate").toString());
                                            propertyset.setString((new StringBuilder()).append(substateKey).append(".LicSubstate").toString(), "Wait2");
                                            stateChanged = true;
                                        } else
                                        {
                                            remaining -= i;
                                            if(remaining > 0)
                                            {
                                                propertyset.setInt((new StringBuilder()).append(substateKey).append(".TrialStartCount").toString(), remaining);
                                            } else
                                            {
                                                propertyset.hasKey((new StringBuilder()).append(substateKey).append(".TrialStartCount").toString());
                                            }
                                            if(remaining <= 0)
                                            {
                                                propertyset.setString((new StringBuilder()).append(substateKey).append(".LicSubstate").toString(), "Notify");
                                                // When EcidLicenseState reports a pending action,
                                                // the substate still becomes Notify and a checkpoint
                                                // is still requested, but no notification or popup
                                                // is prepared.
                                                if(!EcidLicenseState.hasPendingAction(propertyset))
                                                {
                                                    int useNotifications = propertyset.getIntOr("Ops.FtnNotifyUseNotifications", 0);
                                                    popupIntent = NotificationHelper.trialNotificationIntent(context);
                                                    // -1: neither, 0: popup only, otherwise: notification only
                                                    switch(useNotifications)
                                                    {
                                                    case -1:
                                                        popupIntent = null;
                                                        Log.d("TAG", "D15- no popup no notification");
                                                        notifyIntent = null;
                                                        break;

                                                    case 0:
                                                        notifyIntent = null;
                                                        break;

                                                    default:
                                                        notifyIntent = popupIntent;
                                                        popupIntent = null;
                                                        break;
                                                    }
                                                    stateChanged = true;
                                                    // These text ids go to EcidUtils.showNotification
                                                    // after the lock is released, with notification id 9
                                                    // for this trial notice.
                                                    tickerId = R.string.dlg15_notify_ticker;
                                                    checkpointNeeded = true;
                                                    detailId = R.string.dlg15_notify_detail;
                                                    notifyId = 9;
                                                } else
                                                {
                                                    checkpointNeeded = true;
                                                    stateChanged = true;
                                                }
                                            }
                                        }
                                    } else
                                    if(licSubstate.equals("End"))
                                    {
                                        // End handling needs both LicEndNotifyInterval and
                                        // Lic-End-duration from the LicDef, in seconds. Without
                                        // either one, the license stays in End and a warning is
                                        // logged on each run.
                                        int notifyInterval = propertyset.getIntOr((new StringBuilder()).append(licDefKey).append(".LicEndNotifyInterval").toString(), -1);
                                        int endDuration = propertyset.getIntOr((new StringBuilder()).append(licDefKey).append(".Lic-End-duration").toString(), -1);
                                        if(endDuration != -1 && notifyInterval != -1)
                                        {
                                            // Seconds since the trial ended. Example: with
                                            // Lic-End-duration 604800, an end date eight days ago
                                            // gives sinceEnd 691200, so the license moves to
                                            // Expired; an end date one day ago gives 86400, so the
                                            // reminder path below runs instead.
                                            int sinceEnd = (int)((now.getTime() - endDate.getTime()) / 1000L);
                                            if(sinceEnd >= endDuration)
                                            {
                                                propertyset.setString((new StringBuilder()).append(substateKey).append(".LicSubstate").toString(), "Expired");
                                                // Moving to Expired first cancels the trial and
                                                // subscription notices. With a pending action, only
                                                // the state change is recorded. No checkpoint is
                                                // requested on this path.
                                                if(!EcidLicenseState.hasPendingAction(propertyset))
                                                {
                                                    NotificationHelper.cancelTrialNotice(context);
                                                    NotificationHelper.cancelSubscriptionNotice(context);
                                                    int useNotifications = propertyset.getIntOr("Ops.FteFinalUseNotifications", 0);
                                                    popupIntent = NotificationHelper.expiredTrialIntent(context, true);
                                                    switch(useNotifications)
                                                    {
                                                    case -1:
                                                        Log.d("TAG", "D87- no popup no notification");
                                                        popupIntent = null;
                                                        notifyIntent = null;
                                                        break;

                                                    case 0:
                                                        notifyIntent = null;
                                                        break;

                                                    default:
                                                        // Only when the final notice goes out as a
                                                        // notification is a PendingIntent for
                                                        // TerminateLicenseJob prepared. 0x40000000 is
                                                        // PendingIntent.FLAG_ONE_SHOT, so the PendingIntent
                                                        // can be sent once. It is passed to showNotification
                                                        // as its last argument.
                                                        Intent terminateIntent = new Intent(context, ECIDRequestService.class);
                                                        terminateIntent.setAction("TerminateLicenseJob");
                                                        pendingintent = PendingIntent.getService(context, 0, terminateIntent, 0x40000000);
                                                        notifyIntent = popupIntent;
                                                        popupIntent = null;
                                                        break;
                                                    }
                                                    tickerId = R.string.D87NoteTicker;
                                                    notifyId = 8;
                                                    detailId = R.string.D87NoteDetails;
                                                    stateChanged = true;
                                                } else
                                                {
                                                    stateChanged = true;
                                                }
                                            } else
                                            {
                                                // Because it compares two equal literals,
                                                // preferPopup starts true. It matters only for the 0
                                                // setting of the reminder switch below.
                                                boolean preferPopup = "tmo".equals("tmo");
                                                Date lastNotify = propertyset.getDate((new StringBuilder()).append(substateKey).append(".LastNotifyTime").toString());
                                                int sinceLastNotify;
                                                // With no LastNotifyTime yet, sinceLastNotify is set
                                                // one past the interval so the first reminder is due
                                                // at once. Example: an interval of 3600 gives 3601.
                                                if(lastNotify == null)
                                                {
                                                    sinceLastNotify = notifyInterval + 1;
                                                    if("tmo".equals("vzw"))
                                                    {
                                                        preferPopup = true;
                                                    }
                                                } else
                                                {
                                                    sinceLastNotify = (int)((now.getTime() - lastNotify.getTime()) / 1000L);
                                                }
                                                // When a reminder is due, LastNotifyTime is set to
                                                // now even if a pending action suppresses the UI, so
                                                // the next reminder waits a full interval. Only this
                                                // path sets checkpoint source 10200.
                                                if(sinceLastNotify >= notifyInterval)
                                                {
                                                    propertyset.setDate((new StringBuilder()).append(substateKey).append(".LastNotifyTime").toString(), now);
                                                    if(!EcidLicenseState.hasPendingAction(propertyset))
                                                    {
                                                        NotificationHelper.cancelTrialExpiredNotice(context);
                                                        NotificationHelper.cancelTrialNotice(context);
                                                        int useNotifications = propertyset.getIntOr("Ops.FteExpiredUseNotifications", 0);
                                                        popupIntent = NotificationHelper.trialIntent(context, true);
                                                        detailId = R.string.dlg19_notify_detail;
                                                        tickerId = R.string.dlg19_notify_ticker;
                                                        notifyId = 2;
                                                        checkpointNeeded = true;
                                                        checkpointSource = 10200;
                                                        // For -1, and for 0 when preferPopup is true,
                                                        // continue moves on to the next license and skips
                                                        // the two lines after the switch. Every other case
                                                        // reaches those lines, which turn the popup into a
                                                        // notification. So with the 0 setting and
                                                        // preferPopup true, the popup is kept.
                                                        switch(useNotifications)
                                                        {
                                                        case -1:
                                                            Log.d("TAG", "D19- no popup no notification");
                                                            popupIntent = null;
                                                            notifyIntent = null;
                                                            continue;

                                                        case 0:
                                                            if(preferPopup)
                                                            {
                                                                notifyIntent = null;
                                                                continue;
                                                            }
                                                            break;

                                                        default:
                                                            break;
                                                        }
                                                        notifyIntent = popupIntent;
                                                        popupIntent = null;
                                                    }
                                                }
                                            }
                                        } else
                                        {
                                            Log.w("Controller", (new StringBuilder()).append("ActiveLicenseSubstate (license ID ").append(licenseIds[index]).append(") - LicDef does not have ").append("Lic-End-duration").append(" and ").append("LicEndNotifyInterval").append(", End substate cannot be exited").toString());
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // syncLicenseState runs once after the loop if any license changed.
            if(stateChanged)
            {
                EcidLicenseState.syncLicenseState(propertyset);
            }
            if(checkpointNeeded)
            {
                // One CheckpointLicenseJob is started however many licenses asked for it.
                // checkpointSource is only ever set to 10200, so the actionsource extra is added
                // with that value only when the reminder path set it.
                Intent checkpointIntent = new Intent(context, ECIDRequestService.class);
                checkpointIntent.setAction("CheckpointLicenseJob");
                checkpointIntent.putExtra("retry", true);
                checkpointIntent.putExtra("persistent", true);
                if(checkpointSource > 0)
                {
                    checkpointIntent.putExtra("actionsource", 10200);
                }
                context.startService(checkpointIntent);
            }
            propertyset.validate();
        }
        // Before posting, the trial-expired and trial notices are cancelled. The notification is
        // then posted under notifyId with the collected text ids and the terminate PendingIntent,
        // which stays null except in the Expired notification case.
        if(notifyIntent != null)
        {
            NotificationHelper.cancelTrialExpiredNotice(context);
            NotificationHelper.cancelTrialNotice(context);
            EcidUtils.showNotification(notifyId, R.string.notify_title, detailId, tickerId, notifyIntent, false, pendingintent);
        }
        // 0x10000000 is Intent.FLAG_ACTIVITY_NEW_TASK, which lets startActivity run from a
        // non-activity context such as App.instance. active is set to true so that isActive
        // reports the popup.
        if(popupIntent != null)
        {
            setActive(true);
            popupIntent.addFlags(0x10000000);
            context.startActivity(popupIntent);
        }
    }

    /**
     * Like showPictureMe, but requires blocked pictures rather than a recent unblocked one.
     */
    public static boolean showPictureMeAlt(Context context) 
    {
        return EcidLicenseState.isFeatureActive(PropertySet.getInstance(), "DispPicMe") && PictureMe.hasBlockedPictures(context);
    }

    public static boolean hasAnyPhoneFeatureAlt(Context context)
    {
        return UpdateManager.isAppUpdateReady(context) || UpdateManager.isCdlUpdateAvailable(context);
    }

    /**
     * Creates the shared instance on the first call and returns the same instance afterwards.
     */
    public static PictureController getInstance()
    {
        if(instance == null)
        {
            instance = new PictureController();
        }
        return instance;
    }

    public static boolean isActive()
    {
        return active;
    }

    /**
     * Maps BP.Ecid.LandingScreen to a screen code. Landing_PRE and Landing_UNSUB give 6, and
     * Landing_FT and Landing_SUB give 20. Any other or missing value gives 20 when BP.IsAnyLicense
     * is true, and 6 otherwise.
     */
    public static int getLandingScreenCode()
    {
        int i = 6;
        String s = PropertySet.getInstance().getString("BP.Ecid.LandingScreen");
        if("Landing_PRE".equals(s) || "Landing_UNSUB".equals(s))
        {
            i = 6;
        } else
        if("Landing_FT".equals(s))
        {
            i = 20;
        } else
        if("Landing_SUB".equals(s))
        {
            i = 20;
        } else
        if(isAnyLicense())
        {
            i = 20;
        }
        return i;
    }

    /**
     * Delegates to the target's own createIntent and passes the target itself. Both navigate paths
     * reach it through getInstance.
     */
    protected Intent createIntent(Context context, Action navigationTarget, Bundle bundle) 
    {
        return navigationTarget.createIntent(context, navigationTarget, bundle);
    }

    /**
     * Resolves a label by first trying a name(argument) expression, then, if that gives null, a
     * '$name' lookup in properties after trimming. Example: " $curProductName " returns the
     * product name stored by onAdded. Any other text gives null. An empty or all-blank string
     * throws StringIndexOutOfBoundsException at charAt(0).
     */
    @Override
    public String getLabel(String s, PropertySet propertyset) 
    {
        String value = resolveExpression(s, propertyset);
        if(value == null)
        {
            String trimmed = s.trim();
            if(trimmed.charAt(0) == '$')
            {
                String key = trimmed.substring(1);
                value = (String)properties.get(key);
            }
        }
        return value;
    }

    /**
     * Keeps curProductName, which '$curProductName' labels read, in step with the product name at
     * index 0 after properties are added.
     */
    @Override
    public void onAdded(PropertySet propertyset) 
    {
        putProperty("curProductName", EcidLicenseState.getProductName(propertyset, 0));
    }

    public void reset() 
    {
    }

    /**
     * Re-syncs the license state before refreshing curProductName, so the product name reflects
     * the state after the removal.
     */
    @Override
    public void onRemoved(PropertySet propertyset)
    {
        EcidLicenseState.syncLicenseState(propertyset);
        putProperty("curProductName", EcidLicenseState.getProductName(propertyset, 0));
    }

    /**
     * Only the root path, given as the empty string, is supported; any other path throws
     * RuntimeException. The HandsetInitialProps.xml asset is parsed into the root under the
     * PropertySet lock. A read or parse failure is logged and not rethrown, and initialization
     * continues.
     */
    @Override
    public void setLabel(String s, PropertySet propertyset)
    {
        if(!s.equals(""))
        {
            throw new RuntimeException("Unimplemented feature, Initialize from other than root=\".\"");
        }
        synchronized(propertyset)
        {
            try
            {
                Element element = EcidUtils.parseXml(EcidUtils.readAsset("HandsetInitialProps.xml"));
                if(element != null)
                {
                    propertyset.getRoot().parse(element);
                }
            } catch(Exception exception)
            {
                Log.e("Controller", (new StringBuilder()).append("Failed to read initial ECID property set - ").append(exception.toString()).toString());
            }
        }
        // The SMS receiver flag is only ever set to 1 here and never cleared. It is written after
        // the lock is released.
        if(App.isSmsReceiverEnabled())
        {
            propertyset.setInt("State.EnableTextSMSReceiver", 1);
        }
    }

    /**
     * True when the CityId or StateId feature is active. hasLocationInfo computes the same result.
     */
    public static boolean hasLocationIdOrState()
    {
        boolean result = false;
        PropertySet propertyset = PropertySet.getInstance();
        result = EcidLicenseState.isFeatureActive(propertyset, "CityId") || EcidLicenseState.isFeatureActive(propertyset, "StateId");
        return result;
    }

    /**
     * True when the CorpLiable feature is not active.
     */
    public static boolean isNotCorpLiable()
    {
        boolean result = false;
        result = !EcidLicenseState.isFeatureActive(PropertySet.getInstance(), "CorpLiable");
        return result;
    }

    public static boolean isSetPicMe()
    {
        boolean result = false;
        result = EcidLicenseState.isFeatureActive(PropertySet.getInstance(), "SetPicMe");
        return result;
    }

    /**
     * True when either the NameId feature or the DispPicMe feature is active.
     */
    public static boolean hasNameOrPicMe()
    {
        boolean result = false;
        PropertySet propertyset = PropertySet.getInstance();
        result = EcidLicenseState.isFeatureActive(propertyset, "NameId") || EcidLicenseState.isFeatureActive(propertyset, "DispPicMe");
        return result;
    }

    /**
     * isDispPicMeFlag and isDispPicMeSet return the same DispPicMe check.
     */
    public static boolean isDispPicMe()
    {
        boolean result = false;
        result = EcidLicenseState.isFeatureActive(PropertySet.getInstance(), "DispPicMe");
        return result;
    }

    /**
     * When LandingScreen is present, it decides alone, and only Landing_FT counts. Only when it is
     * missing does StatusBranch decide; any of the five trial or pending states listed returns
     * true. Example: LandingScreen Landing_SUB with StatusBranch FreeTrial gives false.
     */
    public static boolean isFreeTrialLanding()
    {
        boolean result = false;
        PropertySet propertyset = PropertySet.getInstance();
        String s = propertyset.getString("BP.Ecid.LandingScreen");
        if(s != null)
        {
            result = s.equals("Landing_FT");
        } else
        {
            s = propertyset.getString("BP.Ecid.StatusBranch");
            result = "FreeTrial".equals(s)
                || "TrialExpired".equals(s)
                || "TrialFinal".equals(s)
                || "AskSubscribe".equals(s)
                || "PendingLicense".equals(s);
        }
        return result;
    }

    /**
     * True when StatusBranch is missing or holds anything other than PendingLicense.
     */
    public static boolean isNotPendingLicense()
    {
        boolean result = false;
        String s = PropertySet.getInstance().getString("BP.Ecid.StatusBranch");
        result = s == null || !s.equals("PendingLicense");
        return result;
    }

    public static boolean isDispPicMeFlag()
    {
        boolean result = false;
        result = EcidLicenseState.isFeatureActive(PropertySet.getInstance(), "DispPicMe");
        return result;
    }

    /**
     * Reads BP.IsAnyLicense, which getLandingScreenCode, buildIntent and isNotAnyLicense all
     * depend on.
     */
    public static boolean isAnyLicense()
    {
        return PropertySet.getInstance().getBoolean("BP.IsAnyLicense");
    }

    /**
     * True when EcidLicenseState finds an offerable Ecid license key at index 0. hasEcidLicenseAlt
     * is identical.
     */
    public static boolean hasEcidLicense()
    {
        return EcidLicenseState.findOfferableLicenseKey(PropertySet.getInstance(), "Ecid", 0) != null;
    }

    public static boolean hasLocationInfo()
    {
        boolean result = false;
        PropertySet propertyset = PropertySet.getInstance();
        result = EcidLicenseState.isFeatureActive(propertyset, "CityId") || EcidLicenseState.isFeatureActive(propertyset, "StateId");
        return result;
    }

    /**
     * Compares two fixed literals, so it returns true; isVzw likewise returns false.
     */
    public static boolean isTmo()
    { 
        boolean result = false;
        result = "tmo".equals("tmo");
        return result;
    }

    public static boolean hasEcidLicenseAlt()
    {
        return EcidLicenseState.findOfferableLicenseKey(PropertySet.getInstance(), "Ecid", 0) != null;
    }

    /**
     * Requires an offerable Ecid license. With one, a missing LandingScreen, Landing_UNSUB or
     * Landing_PRE returns true. Without one, the result is false whatever the landing screen.
     */
    public static boolean isUnsubscribedLanding()
    {
        boolean result = false;
        PropertySet propertyset = PropertySet.getInstance();
        String s = null;
        if(EcidLicenseState.findOfferableLicenseKey(propertyset, "Ecid", 0) != null)
        {
            s = propertyset.getString("BP.Ecid.LandingScreen");
            if(s == null)
            {
                result = true;
            } else
            if("Landing_UNSUB".equals(s) || "Landing_PRE".equals(s))
            {
                result = true;
            }
        }
        return result;
    }

    /**
     * True for any LandingScreen value other than Landing_UNSUB, including a missing one.
     */
    public static boolean isNotUnsubscribedLanding()
    {
        boolean result = false;
        result = !"Landing_UNSUB".equals(PropertySet.getInstance().getString("BP.Ecid.LandingScreen"));
        return result;
    }

    /**
     * Reads the ShowPictureID preference rather than a feature flag.
     */
    public static boolean showPictureId()
    {
        boolean result = false;
        result = EcidLicenseState.isPrefSet(PropertySet.getInstance(), "ShowPictureID");
        return result;
    }

    public static boolean hasNameId()
    {
        boolean result = false;
        result = EcidLicenseState.isFeatureActive(PropertySet.getInstance(), "NameId");
        return result;
    }

    public static boolean isDispPicMeSet()
    {
        boolean result = false;
        result = EcidLicenseState.isFeatureActive(PropertySet.getInstance(), "DispPicMe");
        return result;
    }

    public static boolean isVzw() { return "tmo".equals("vzw"); }
    
    public static boolean alwaysTrue() { return true; }

    /**
     * Gives the same result as isAddContactsAtEndOfCall, which reads the AddContactsAtEndOfCall
     * preference.
     */
    public static boolean addContactsAtCallEnd()
    {
        boolean result = false;
        result = isAddContactsAtEndOfCall();
        return result;
    }

    public static boolean isAddContactsAtEndOfCall()
    { 
    	boolean result = false;
        result = EcidLicenseState.isPrefSet(PropertySet.getInstance(), "AddContactsAtEndOfCall");
        return result;
    }

    public static boolean isNotAnyLicense()
    {
    	boolean result = false;
        result = !isAnyLicense();
        return result;
    }

}
