package com.talmelix.ecid.rps;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import com.talmelix.network.DnsLookup;
import com.talmelix.network.MobileHipriConnectionManager;
import com.talmelix.ecid.App;
import com.talmelix.ecid.TalmelixBuild;
import com.talmelix.ecid.CityIdLookup;
import com.talmelix.ecid.Constants;
import com.talmelix.ecid.DelayedActionService;
import com.talmelix.ecid.ECIDBroadcastReceiver;
import com.talmelix.ecid.ECIDRequestService;
import com.talmelix.ecid.ECIDUtilService;
import com.talmelix.ecid.EcidLicenseState;
import com.talmelix.ecid.EcidUtils;
import com.talmelix.ecid.HttpTransfer;
import com.talmelix.ecid.PropertySet;
import com.talmelix.ecid.R;
import com.talmelix.ecid.IntentFactory;
import com.talmelix.ecid.ScreenRouter;
import com.talmelix.ecid.NotificationHelper;
import com.talmelix.ecid.UpdateManager;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.util.Date;
import java.util.TimeZone;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/*
Base class for jobs that build a request, send it to the CAS server
and process the response.
*/
public abstract class RequestJob
    implements Constants
{
    private static String[][] authTokenMap =
    {
        { "PUSHAUTH", "pa" },
        { "HSAUTH", "ha" },
        { "LEASE", "la" },
        { "AUTHSEQ", "sq" },
        { "TEMP1", "t1" }
    };
    protected Context context = null;
    protected int jobNumber = -1;
    protected int result = -1;
    protected boolean hasResult = false;
    protected boolean retryEnabled = false;
    protected boolean persistent = false;
    protected boolean cancelled = false;
    protected boolean cancelable = false;
    protected String bizId = null;
    protected String urlHost = null;
    protected int urlPort = -1;
    protected String urlSuffix = null;
    protected Element callbackElement = null;
    protected String urlTemplate = null;
    protected int attemptCount = 0;
    protected Time createTime = null;
    protected Time lastAttemptTime = null;
    protected JobListener listener = null;
    protected JobContainer container = null;
    protected Date eventTime = null;
    protected int actionSource = 0;
    protected boolean forceHipri = false;
    protected Thread runningThread = null;
    protected HttpTransfer httpRequest = null;
    protected boolean conversationModeByDefault = false;
    protected boolean needsAuthToken = false;
    protected boolean cancelableFlag = false;
    protected String sequenceId = null;
    protected String overrideUrl = null;

    public RequestJob(Context context)
    {
        this.context = context;
        this.createTime = new Time();
        this.createTime.setToNow();
    }

    public static int processResponseString(Context context, String xml)
    {
        RegisterJob job = null;
        ConversationModeJob conversationJob = null;
        Element rootElement = null;
        int ret = -8;

        rootElement = EcidUtils.parseXmlString(xml);
        if (rootElement != null) {
            job = new RegisterJob(context);
            conversationJob = new ConversationModeJob(context);
            job.container = conversationJob;

            ret = job.processResponse(rootElement);
        }

        return ret;
    }

    public static RequestJob newJobInstance(Class cls, Context context)
    {
        RequestJob job = null;
        try {
            Class<?>[] types = new Class[1];
            types[0] = Context.class;
            Constructor ctor = cls.getConstructor(types);
            Object[] args = new Object[1];
            args[0] = context;
            Object inst = ctor.newInstance(args);
            job = (RequestJob)inst;
        }
        catch (Exception ex) {
            Log.d("RequestJob", "newJobInstance type "
                    + cls.getCanonicalName(), ex);
        }
        return job;
    }

    public static RequestJob newJobInstanceByName(String type, Context context)
    {
        RequestJob job = null;
        try {
            Class<? extends RequestJob> cls =
                    Class.forName("com.talmelix.ecid.rps." + type).asSubclass(RequestJob.class);
            job = newJobInstance(cls, context);
        }
        catch (Exception ex) {
            Log.d("RequestJob", "newJobInstance type "
                    + type + "not found");
        }
        return job;
    }

    public static boolean isConversationOrSequential(String jobType)
    {
        return jobType.equals("ConversationModeJob")
                || jobType.equals("SequentialJob");
    }
    
    protected int checkPreflight()
    {
        // Hook for subclasses; a non-zero result stops response processing.
        return 0;
    }

    protected int restoreExtraState(PropertySet propertySet, String instance)
    {
        // Read derived-class state from config. Return 0 for success.
        return 0;
    }

    protected int handleResultCode(java.lang.String result)
    {
        // A non-zero result aborts handling of the registration response.
        return 0;
    }

    protected int handleChildElement(Element element)
    {
        return 0;
    }

    String buildUrl(String instance, int server)
    {
        PropertySet propertySet = PropertySet.getInstance();
        String host = this.urlHost;
        int port = resolvePort(propertySet, instance);
        if (TextUtils.isEmpty(host)) {
            String[] rpsHosts = RequestProcessor.getHostNames(propertySet, instance);
            if (rpsHosts.length == 0) {
                host = "cas";
            } else {
                host = rpsHosts[server];
            }
        }
        String[] parts = host.split(":");
        if (parts.length > 1) {
            try {
                port = Integer.parseInt(parts[1]);
            } catch (Exception ex) { }
            host = parts[0];
        }
        String servlet = resolveServlet(propertySet, instance);
        return EcidUtils.buildUrl("https", host + ".lookup-service.example",
                port, servlet);
    }

    public void setJobNumber(int jobNumber)
    {
        this.jobNumber = jobNumber;
    }

    public void readIntentExtras(Intent intent)
    {
        String sequenceId = intent.getStringExtra("Sequential");
        if (sequenceId != null) {
            this.sequenceId = sequenceId;
        }
        this.actionSource = intent.getIntExtra("actionsource", 0);
        long eventtime = intent.getLongExtra("eventtime", 0);
        if (eventtime != 0 || this.actionSource != 0) {
            if (eventtime != 0) {
                this.eventTime = new Date(eventtime);
            } else {
                this.eventTime = new Date();
            }
        }
        if (intent.getBooleanExtra("forcehipri", false)) {
            setForceHipri(true);
        }
    }

    protected void writeExtraState(PropertySet propertySet)
    {
    }

    public void attachToContainer(JobContainer container)
    {
        // Let's not double-attach.
        synchronized (container.jobs) {
            RequestJob existingJob = container.findEquivalentJob(this);
            if (existingJob != null) {
                container.insertJob(this, existingJob);
                container.removeJob(existingJob);
            } else {
                container.addJob(this);
            }
        }
        
        this.container = container;
        this.container.onJobsChanged();
    }

    public void setListener(JobListener listener)
    {
        this.listener = listener;
    }

    public void setUrlParts(String urlHost,
                            String urlPort,
                            String urlSuffix)
    {
        if (urlHost == null) {
            this.urlHost = null;
        } else {
            StringBuilder host = new StringBuilder();
            for (char ch : urlHost.toCharArray()) {
                if ((ch >= '0' && ch <= '9')
                        || (ch >= 'a' && ch <= 'z')
                        || (ch >= 'A' && ch <= 'Z')
                        || ch == '.'
                        || ch == '-') {
                    host.append(ch);
                }
            }
            this.urlHost = host.toString();
        }

        this.urlPort = ((urlPort != null)
                ? EcidUtils.parseIntOrDefault(urlPort, 10, -1) : -1);

        this.urlSuffix = urlSuffix;
    }

    protected void appendDescription(StringBuilder description)
    {
        
    }

    protected void writeBody(XmlSerializer serializer)
        throws IOException
    {
        
    }

    protected void addSecurityToken(XmlSerializer serializer, String tokenName,
            String tokenValue)
    {
        try {
            serializer.startTag(null, "SecurityToken");
            serializer.attribute(null, "name", tokenName);
            serializer.attribute(null, "value", tokenValue);
            serializer.endTag(null, "SecurityToken");
        } catch (Exception ex) {
            Log.e("RequestJob",
                    "addSecurityToken - " + ex.toString());
        }
    }

    public void setPersistent(boolean persistent)
    {
        this.persistent = persistent;
    }

    public boolean supersedes(RequestJob newJob)
    {
        return false;
    }

    protected int onResponseComplete()
    {
        return 0;
    }

    public int restoreState(PropertySet propertySet, String path)
    {
        int ret = 0;

        Integer resultValue = propertySet.getInteger(path + ".Result");
        if (resultValue == null) {
            ret = -8;
        } else {
            this.result = resultValue.intValue();
            if ((resultValue = propertySet.getInteger(path + ".HasResult")) == null) {
                ret = -8;
            } else {
                this.hasResult = (resultValue.intValue() != 0);
                if ((resultValue = propertySet.getInteger(path + ".RetryEnabled")) == null) {
                    ret = -8;
                } else {
                    this.retryEnabled = (resultValue.intValue() != 0);
                    if ((resultValue = propertySet.getInteger(path + ".AttemptCount")) == null) {
                        ret = -8;
                    } else {
                        this.attemptCount = resultValue.intValue();
                        Date dateValue = propertySet.getDate(path + ".CreateTime");
                        if (dateValue == null) {
                            this.createTime = null;
                        } else {
                            this.createTime = new Time();
                            this.createTime.set(dateValue.getTime());
                        }

                        dateValue = propertySet.getDate(path + ".LastAttemptTime");
                        if (dateValue == null) {
                            this.lastAttemptTime = null;
                        } else {
                            this.lastAttemptTime = new Time();
                            this.lastAttemptTime.set(dateValue.getTime());
                        }
                        this.actionSource = propertySet.getIntOr(path + ".ActionSource", 0);
                        this.eventTime = propertySet.getDate(path + ".EventTime");

                        this.bizId = propertySet.getString(path + ".BizID");
                        this.urlHost = propertySet.getString(path + ".URLMachineName");
                        this.urlPort = propertySet.getIntOr(path + ".URLPort", -1);
                        this.urlSuffix = propertySet.getString(path + ".URLSuffix");

                        ret = restoreExtraState(propertySet, path);
                        if (ret == 0) {
                            persistent = true;
                        }
                    }
                }
            }
        }

        return ret;
    }

    protected int processResponse(Element rootElement)
    {
        int returnCode;

        // Dispatch the child elements of the server response to the
        // registration, business and derived-class handlers.
        boolean regGapExists = false;

        returnCode = checkPreflight();
        if (returnCode == 0) {
            NodeList children = rootElement.getChildNodes();
            int childCount = children.getLength();
            for (int i = 0; i < childCount; ++i) {
                Node child = children.item(i);
                if (child.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }

                Element element = (Element)child;
                String tagName = element.getTagName();
                if (tagName.equals("RegistrationResponse")) {
                    returnCode = handleRegistrationResponse(element);
                    if (returnCode != 0) {
                        break;
                    }
                    regGapExists = true;
                } else if (tagName.equals("Business")) {
                    // Business elements are only expected in conversation mode.
                    if (!isConversationMode() || container == null) {
                        Log.w("RequestJob",
                                "RPS - Discard unexpected Business element"
                                + " in CAS response");
                        continue;
                    }

                    returnCode = handleBusiness(element);
                    if (returnCode != 0) {
                        break;
                    }
                } else {
                    returnCode = handleChildElement(element);
                    if (returnCode != 0) {
                        break;
                    }
                }
            }

            if (returnCode == 0 && isConversationMode() && container != null && !regGapExists) {
                // No registration response in this conversation turn; nothing more to do.
            }

            if (returnCode == 0) {
                returnCode = onResponseComplete();
            }

            if (returnCode == 0) {
                PropertySet.getStatus();
            }
        }

        return returnCode;
    }

    public String resolveUrl(RequestJob primaryJob)
    {
        String url = null;

        if (container != null) {
            url = container.resolveUrl(this);
        } else {
            if (overrideUrl == null) {
                RequestJob job = this;
                if (primaryJob != null) {
                    job = primaryJob;
                }
                setOverrideUrl(job.getDefaultUrl());
            }
            url = overrideUrl;
        }

        return url;
    }

    public void putResultExtras(Intent intent)
    {
        intent.putExtra("jobResult", getResult());
    }

    public void saveState(PropertySet propertySet)
    {
        // Clear any previously saved state for this job before writing it again.
        String configPath = "RPS.RequestList." + jobNumber;
        propertySet.hasKey(configPath);
        String prefix = configPath + ".";

        propertySet.setString(prefix + "Type", getJobType());
        propertySet.setInt(prefix + "Result", result);
        propertySet.setInt(prefix + "HasResult", hasResult ? 1 : 0);
        propertySet.setInt(prefix + "RetryEnabled", (retryEnabled ? 1 : 0));
        propertySet.setInt(prefix + "AttemptCount", attemptCount);

        if (bizId != null) {
            propertySet.setString(prefix + "BizID", bizId);
        }
        if (urlHost != null) {
            propertySet.setString(prefix + "URLMachineName", urlHost);
        }
        if (urlPort >= 0) {
            propertySet.setInt(prefix + "URLPort", urlPort);
        }
        if (urlSuffix != null) {
            propertySet.setString(prefix + "URLSuffix", urlSuffix);
        }
        if (createTime != null) {
            propertySet.setDate(prefix + "CreateTime",
                    new Date(createTime.toMillis(false)));
        }
        if (lastAttemptTime != null) {
            propertySet.setDate(prefix + "LastAttemptTime",
                    new Date(lastAttemptTime.toMillis(false)));
        }
        if (actionSource != 0) {
            propertySet.setInt(prefix + "ActionSource", actionSource);
        }
        if (eventTime != null) {
            propertySet.setDate(prefix + "EventTime", eventTime);
        }

        writeExtraState(propertySet);
    }

    public void setOverrideUrl(String url)
    {
        overrideUrl = url;
    }

    public void describe(StringBuilder description)
    {
        description.append("#");
        description.append("" + jobNumber);
        description.append(" ");
        description.append(getJobType());
        appendDescription(description);
        if (persistent) {
            description.append(", persistent");
        }
        if (forceHipri) {
            description.append(", force HIPRI");
        }
        if (listener != null) {
            description.append(", has listener");
        }
        if (container != null){
            description.append(", container #" + container.getJobNumber());
        }
        if (urlHost != null) {
            description.append(", URL machine \"");
            description.append(urlHost);
            description.append("\"");
        }
        if (urlPort >= 0) {
            description.append(", URL port " + urlPort);
        }
        if (urlSuffix != null) {
            description.append(", URL suffix \"");
            description.append(urlSuffix);
            description.append("\"");
        }
        if (bizId != null) {
            description.append(", bizID \"");
            description.append(bizId);
            description.append("\"");
        }
        if (retryEnabled) {
            description.append(", retry enabled, attempt count " + attemptCount);
        } else {
            description.append(", retry disabled");
        }
        if (cancelled) {
            description.append(", cancelled");
        } else if (cancelableFlag || cancelable) {
            description.append(", cancelable");
        }
        if (hasResult) {
            description.append(", result " + result);
        }
        if (createTime != null) {
            description.append(", create time " + createTime.format3339(false));
        }
        if (lastAttemptTime != null) {
            description.append(", last attempt " + lastAttemptTime.format3339(false));
        }
    }

    protected void writeReport(XmlSerializer serializer)
        throws IOException
    {
        if (actionSource != 0) {
            serializer.startTag(null, "Report");
            {
                serializer.startTag(null, "EventTime");
                {
                    serializer.text(EcidUtils.formatIsoDate(
                            (eventTime != null) ? eventTime : new Date()));
                }
                serializer.endTag(null, "EventTime");

                serializer.startTag(null, "Reason");
                {
                    serializer.text(Integer.toString(actionSource));
                }
                serializer.endTag(null, "Reason");
            }
            serializer.endTag(null, "Report");
        }
    }

    public void setRetryEnabled(boolean retry)
    {
        this.retryEnabled = retry;
    }

    protected int resolvePort(PropertySet propertySet, String instance)
    {
        int port = (urlPort >= 0) ? urlPort :
                propertySet.getIntOr("Ops.Host." + instance + "Port", -1);
        if (port == -1) {
            port = propertySet.getIntOr("Ops.Host.DefPort", 0);
        }
        return port;
    }

    protected int handleRegistrationResponse(Element element)
    {
        PropertySet propertySet = PropertySet.getInstance();
        int ret = 0;
        String casAccountId = element.getAttribute("casAccountId");
        if ((casAccountId == null) || (casAccountId.length() <= 0)) {
            ret = -8;
        } else {
            String result = element.getAttribute("result");
            if ((result == null) || (result.length() <= 0)) {
                ret = -8;
            } else {
                ret = handleResultCode(result);
                if (ret == 0) {
                    String str;
                    boolean wantWarm = false;
                    boolean replacePrivateTokens = false;
                    if (result.equals("AUTHREDIRECT")) {
                        wantWarm = false;
                        replacePrivateTokens = false;

                        str = element.getAttribute("resultDesc");
                        if ((str == null) || (str.length() <= 0)) {
                            ret = -8;
                        } else {
                            Intent redirectIntent = new Intent(context, ECIDRequestService.class);
                            redirectIntent.setAction("AuthRedirectJob");
                            redirectIntent.putExtra("redirecturl", str);
                            redirectIntent.putExtra("persistent", true);
                            redirectIntent.putExtra("retry", true);
                            context.startService(redirectIntent);
                        }
                    } else if (result.equals("AUTHWAIT")) {
                        wantWarm = true;
                        replacePrivateTokens = true;
                    } else if (result.equals("SUCCESS")) {
                        wantWarm = false;
                        replacePrivateTokens = false;
                    } else {
                        ret = -13;
                    }

                    Time nextCallbackTime = null;
                    if (ret == 0) {
                        str = element.getAttribute("nextCallbackDate");
                        if ((str == null) || (str.length() <= 0)) {
                            ret = -8;
                        } else {
                            if (str.equals("NOW")) {
                                nextCallbackTime = new Time();
                                nextCallbackTime.setToNow();
                            } else if (str.equals("NEVER")) {
                                nextCallbackTime = null;
                            } else {
                                nextCallbackTime = EcidUtils.parseTime(str);
                                if (nextCallbackTime == null) {
                                    ret = -8;
                                }
                            }
                        }
                    }

                    if (ret == 0) {
                        synchronized (propertySet) {
                            propertySet.setString("State.CasAccountID", casAccountId);
                            str = element.getAttribute("registrationHash");
                            if ((str != null) && (str.length() > 0)) {
                                propertySet.setString("State.RegistrationHash", str);
                            }
                            if (replacePrivateTokens) {
                                propertySet.hasKey("Private.st.");
                            }
                        }

                        NodeList children = element.getChildNodes();
                        int childCount = children.getLength();
                        for (int i = 0; i < childCount; ++i) {
                            Node child = children.item(i);
                            if (child.getNodeType() != Node.ELEMENT_NODE) {
                                continue;
                            }
                            Element childElement = (Element)child;
                            if (childElement.getTagName().equals("SecurityTokenList")) {
                                ret = storeSecurityTokens(childElement);
                                if (ret != 0) {
                                    break;
                                }
                            }
                        }
                    }

                    if (ret == 0) {
                        // Schedule (or cancel) the next callback registration.
                        Intent alarmIntent = new Intent(context, ECIDBroadcastReceiver.class);
                        alarmIntent.setAction("com.talmelix.CALLBACK_REGISTER");
                        PendingIntent operation = PendingIntent.getBroadcast(context, 0,
                                alarmIntent, PendingIntent.FLAG_ONE_SHOT);
                        if (nextCallbackTime == null) {
                            synchronized (propertySet) {
                                propertySet.hasKey("State.NextCallbackDate");
                            }
                            ((AlarmManager)context.getSystemService(Context.ALARM_SERVICE)).cancel(operation);
                        } else if (nextCallbackTime.toMillis(false) <= System.currentTimeMillis()) {
                            synchronized (propertySet) {
                                propertySet.hasKey("State.NextCallbackDate");
                            }
                            ((AlarmManager)context.getSystemService(Context.ALARM_SERVICE)).cancel(operation);
                        } else {
                            synchronized (propertySet) {
                                propertySet.setDate("State.NextCallbackDate", new Date(nextCallbackTime.toMillis(false)));
                            }
                            ((AlarmManager)context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, nextCallbackTime.toMillis(false), operation);
                        }

                        callbackElement = element;
                    }

                    if (ret == 0) {
                        if (wantWarm) {
                            // AUTHWAIT: registration is still pending.
                            ret = 1;
                        }
                        synchronized (propertySet) {
                            // Record the time of the last successful CAS contact.
                            propertySet.setDate("State.LastCASContact", new Date());
                        }
                    }
                }
            }
        }

        return ret;
    }

    public void cancel()
    {
        // Hook for subclasses.
    }

    public void onPrepare()
    {
        // Hook for subclasses: the job is dropped after its retries ran out.
    }

    public void setBizId(String bizId)
    {
        this.bizId = bizId;
    }

    public void setForceHipri(boolean forceHipri)
    {
        this.forceHipri = forceHipri;
    }

    protected boolean shouldSkipRequest(PropertySet propertySet)
    {
        boolean skip = false;

        if (propertySet.getIntOr("Ops.Flags.NetworkTestMode", 0) != 0) {
            // Network test mode: end any conversation and report success
            // without sending the request.
            if (container != null
                    && container instanceof ConversationModeJob) {
                ConversationModeJob cmdDisp = (ConversationModeJob)container;
                cmdDisp.abortConversation();
                cmdDisp.finishConversation();
            }

            result = 0;
            skip = true;
        } else if (shouldDropRequest(propertySet)) {
            result = -1;
            skip = true;
        }

        return skip;
    }

    protected int sendRequest()
    {
        int status = 0;

        MobileHipriConnectionManager pool = null;
        DnsLookup conn = null;

        String url = resolveUrl(null);

        if (forceHipri) {
            pool = MobileHipriConnectionManager.getInstance(context);
            if (pool == null) {
                Log.e("RequestJob",
                        "Could not get MobileHipriConnectionManager");
                return -4;
            }
            conn = pool.connectToUrl(url);
            if (conn == null) {
                return -4;
            }
        }

        httpRequest = null;

        PropertySet propertySet = PropertySet.getInstance();
        StringWriter writer = new StringWriter();
        String clientId = null;

        String authHash = null;
        String authSeq = null;
        String authSalt = null;

        clientId = propertySet.getString("Ops.Host.ClientId");

        String token = null;
        synchronized (propertySet) {
            token = propertySet.getString("Private.st.ha");
            if (!TextUtils.isEmpty(token)) {
                authSalt = EcidLicenseState.randomIdString();
                authSeq = EcidLicenseState.nextSequenceId(propertySet);
                authHash = EcidLicenseState.combineWithPropertyValue(propertySet,
                        authSalt, authSeq, "Private.st.ha");
            }
        }

        XmlSerializer serializer;
        try {
            serializer = XmlPullParserFactory.newInstance().newSerializer();
            serializer.setOutput(writer);

            serializer.startDocument("UTF-8", null);
            serializer.startTag(null, "EcidHandsetRequest");

            serializer.attribute(null, "ecidVersion",
                    EcidUtils.getVersion(context));

            serializer.startTag(null, "HandsetId");
            {
                String casAccountId = EcidLicenseState.getCasAccountId(propertySet);
                if ("33333333-3333-3333-3333-333333333333".equals(casAccountId)) {
                    casAccountId = "0";
                }

                if (casAccountId.length() <= 0) {
                    casAccountId = "0";
                }

                serializer.attribute(null, "casAccountId", casAccountId);

                String regHash = EcidLicenseState.getRegistrationHash(propertySet);
                if (regHash.length() <= 0) {
                    regHash = "0";
                }
                serializer.attribute(null, "registrationHash", regHash);

                serializer.attribute(null, "clientHidden",
                        "" + EcidLicenseState.isApplicationDisabled(propertySet));

                serializer.startTag(null, "HandsetPrimaryIdentifiers");
                {
                    serializer.attribute(null, "itemId", EcidUtils.buildClientId(context));
                    serializer.attribute(null, "mdn", App.getMdn());
                    serializer.attribute(null, "imsi", App.getImsi());
                    serializer.attribute(null, "meid", App.getMeid());
                }
                serializer.endTag(null, "HandsetPrimaryIdentifiers");

                // Device Info Fields
                serializer.startTag(null, "HandsetSupplementaryIdentifiers");
                {
                    String deviceModel = TalmelixBuild.MOD;
                    String deviceMaker = TalmelixBuild.MAN;
                    String deviceVersion = TalmelixBuild.FINGERPRINT;
                    String deviceVersionSDK = Integer.toString(Build.VERSION.SDK_INT);

                    serializer.attribute(null, "deviceModel", deviceModel);
                    serializer.attribute(null, "deviceMaker", deviceMaker);
                    serializer.attribute(null, "deviceFirmwareVersion", deviceVersion);
                    serializer.attribute(null, "OSVersion", deviceVersionSDK);

                    CityIdLookup cityDb = new CityIdLookup(context);
                    if (cityDb.open()) {
                        String equivVersion = cityDb.formatVersion("%02d.%02d");
                        serializer.attribute(null, "cityIdDbVersion", equivVersion);
                        cityDb.close();
                    }

                    TelephonyManager tm = (TelephonyManager)
                            context.getSystemService(Context.TELEPHONY_SERVICE);
                    switch (tm.getPhoneType()) {
                        case TelephonyManager.PHONE_TYPE_CDMA:
                            serializer.attribute(null, "deviceMode", "CDMA");
                            break;
                        case TelephonyManager.PHONE_TYPE_GSM:
                            serializer.attribute(null, "deviceMode", "GSM");
                            break;
                        default:
                            serializer.attribute(null, "deviceMode", "NONE");
                            break;
                    }

                    // Offset from UTC in minutes.
                    serializer.attribute(null, "deviceUtcOffset",
                        "" + ((TimeZone.getDefault().getOffset(System.currentTimeMillis())) / 60000));
                }
                serializer.endTag(null, "HandsetSupplementaryIdentifiers");

                synchronized (propertySet) {
                    String accessToken = propertySet.getString("Private.st.t1");
                    String npeToken = propertySet.getString("Private.st.t2");

                    if (!TextUtils.isEmpty(token) ||
                            !TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(npeToken)) {
                        // Temporary tokens take precedence over the hashed auth token.
                        serializer.startTag(null, "SecurityTokenList");
                        {
                            if (!TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(npeToken)) {
                                addSecurityToken(serializer, "TEMP1", accessToken);
                                addSecurityToken(serializer, "TEMP2", npeToken);
                            } else if (!TextUtils.isEmpty(token) && authHash != null && authSeq != null) {
                                addSecurityToken(serializer, "AUTHSALT", authSalt);
                                addSecurityToken(serializer, "AUTHSEQ", authSeq);
                                addSecurityToken(serializer, "AUTHHASH", authHash);
                            }
                        }
                        serializer.endTag(null, "SecurityTokenList");
                    }
                }
            }
            serializer.endTag(null, "HandsetId");

            writeBody(serializer);

            serializer.endTag(null, "EcidHandsetRequest");
            serializer.endDocument();
        } catch (Exception e) {
            Log.e("RequestJob",
                    "Failed to generate request XML - " + e.toString());
            e.printStackTrace();
            status = -1;
        }

        if (status == 0) {
            PropertySet.getStatus();

            // Up to five attempts with a growing delay between them.
            int tryIndex = 5;
            long waitPeriod = 0;
            while (tryIndex > 0) {
                --tryIndex;

                if (waitPeriod > 0) {
                    try {
                        Thread.sleep(waitPeriod);
                    } catch (Exception e) { }
                }

                if (cancelled) {
                    status = -17;
                    break;
                }

                waitPeriod += 350;
                if (waitPeriod > 1500) {
                    waitPeriod = 1500;
                }

                httpRequest = new HttpTransfer();
                httpRequest.setMethod("POST");
                httpRequest.setHeader("X-Talmelix-ClientId", (clientId != null)
                        ? clientId : Integer.toString(0));

                Configuration conf = context.getResources().getConfiguration();
                httpRequest.setHeader("X-Talmelix-CarrierId",  ""
                    + conf.mcc + conf.mnc);

                if (authSalt != null) {
                	httpRequest.setHeader("X-Talmelix-AUTHSALT", authSalt);
                }
                if (authSeq != null) {
                	httpRequest.setHeader("X-Talmelix-AUTHSEQ", authSeq);
                }
                if (authHash != null) {
                	httpRequest.setHeader("X-Talmelix-AUTHHASH", authHash);
                }

                httpRequest.setHeader("X-Talmelix-Build", "67566");

                try {
                    byte[] postBytes = writer.toString().getBytes("UTF-8");
                    httpRequest.setBody(postBytes);
                } catch (Exception e) {
                    status = -18;
                    Log.w("RequestJob", "Failed to set request post data - "
                            + e.toString());
                    break;
                }

                if (shouldDropHttp(propertySet)) {
                    status = -4;
                    continue;
                }

                if (!httpRequest.openUrl(url)) {
                    status = -4;
                    Log.e("RequestJob", "Error sending request - failed to open URL \"" + url + "\"");
                    continue;
                }

                cancelable = false;

                status = httpRequest.execute();
                if (status == 0) {
                    break;
                }
                Log.e("RequestJob", "Error sending request - failed to request from URL \""
                        + url + "\" (" + EcidUtils.errorMessage(status) + ")");
                if (status != -4) {
                    break;
                }
            }
        }

        if (pool != null && conn != null) {
            pool.release(conn);
        }

        if (status == 0) {
            Element root = EcidUtils.parseXml(httpRequest.getResponseBody());
            if (root == null) {
                status = -8;
            } else if (!root.getTagName().equals("EcidServerResponse")) {
                status = -8;
            } else {
                int drop = propertySet.getIntOr("Ops.DropResponseCount", 0);
                if (drop > 0) {
                    --drop;
                    Log.d("RequestJob", "Discard CAS response due to drop count (now " + drop + ")");
                    synchronized (propertySet) {
                        if (drop <= 0) {
                            propertySet.hasKey("Ops.DropResponseCount");
                        } else {
                            propertySet.setInt("Ops.DropResponseCount", drop);
                        }
                    }
                } else {
                    status = processResponse(root);
                }
            }
        }

        httpRequest = null;
        return status;
    }

    protected int handleBusiness(Element element)
    {
        String bizOp = element.getAttribute("bizOp");
        String bizId = element.getAttribute("bizId");

        int status = 0;

        if (bizOp.equals("NOBIZ")) {
            // Nothing to do.
        } else if (bizOp.equals("REINITIALIZE")) {
            // Optionally switch to a new default host and port, then register again.
            String targetHost = element.getAttribute("hostname");
            String targetPort = element.getAttribute("port");

            PropertySet.clearAndReload();

            if (!((targetHost.length() <= 0) || (targetPort.length() <= 0))) {
                PropertySet propertySet = PropertySet.getInstance();
                synchronized (propertySet) {
                    propertySet.setString("Ops.Host.Env", targetHost);
                    propertySet.setInt("Ops.Host.DefPort",
                            EcidUtils.parseIntOrDefault(targetPort, 10, 443));
                }
            }

            Intent registerIntent = new Intent(context, ECIDRequestService.class);
            registerIntent.setAction("RegisterJob");
            registerIntent.putExtra("retry", true);
            registerIntent.putExtra("persistent", true);
            registerIntent.putExtra("notifycontainer",
                    DelayedActionService.createActionIntent(context,
                    "registerComplete"));
            context.startService(registerIntent);
        } else if (bizOp.equals("UPDATEPROPERTIES")) {
            PropertySet propertySet = null;
            Element propsElement = null;

            NodeList children = element.getChildNodes();
            int childCount = children.getLength();
            for (int j = 0; j < childCount; ++j) {
                Node node = children.item(j);
                if (node.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                Element child = (Element)node;
                if (child.getTagName().equals("ClientProperties")) {
                    propsElement = child;
                    break;
                }
            }
            if (propsElement == null) {
                Log.e("RequestJob",
                        "Response error - UPDATEPROPERTIES Business element has no ClientProperties element");
                status = -8;
            }

            if (status == 0) {
                propertySet = PropertySet.getInstance();
                synchronized (propertySet) {
                    status = propertySet.setFromElement(propsElement);
                }

                if (status != 0) {
                    Log.e("RequestJob",
                            "Response error - UPDATEPROPERTIES Business element has invalid ClientProperties element");
                    PropertySet.reload();
                }

            }
            if (status == 0) {
                propertySet.notifyUnload();
                UpdateManager.refreshUpdateNotification(context);
            }
        } else if (bizOp.equals("INITPROPERTIES")) {
            PropertySet propertySet = null;
            Element propsElement = null;

            NodeList children = element.getChildNodes();
            int childCount = children.getLength();
            for (int j = 0; j < childCount; ++j) {
                Node node = children.item(j);
                if (node.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                Element child = (Element)node;
                if (child.getTagName().equals("ClientProperties")) {
                    propsElement = child;
                    break;
                }
            }
            if (propsElement == null) {
                status = -8;
                Log.e("RequestJob",
                        "Response error - INITPROPERTIES Business element has no ClientProperties element");
            }

            if (status == 0) {
                propertySet = PropertySet.getInstance();
                synchronized (propertySet) {
                    status = propertySet.setFromElement(propsElement);
                }

                if (status != 0) {
                    Log.e("RequestJob",
                            "Response error - INITPROPERTIES Business element has invalid ClientProperties element");
                    PropertySet.reload();
                }
            }

            if (status == 0 && callbackElement != null) {
                /* Handle the registration response stored earlier now that
                 * the properties are in place. */
                status = handleRegistrationResponse(callbackElement);

                callbackElement = null;
            }

            if (status == 0) {
                propertySet.notifyUnload();
                NotificationHelper.resumeTrialCheckpoint(context);
                UpdateManager.refreshUpdateNotification(context);
            }
        } else if (bizOp.equals("UPDATELICENSES")) {
            PropertySet propertySet = null;
            Element propsElement = null;

            NodeList children = element.getChildNodes();
            int childCount = children.getLength();
            for (int j = 0; j < childCount; ++j) {
                Node node = children.item(j);
                if (node.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                Element child = (Element)node;
                if (child.getTagName().equals("ClientProperties")) {
                    propsElement = child;
                    break;
                }
            }
            if (propsElement == null) {
                Log.e("RequestJob",
                        "Response error - UPDATELICENSES Business element has no ClientProperties element");
                status = -8;
            }

            if (status == 0) {
                propertySet = PropertySet.getInstance();
                synchronized (propertySet) {
                    status = propertySet.setFromElement(propsElement);
                }

                if (status != 0) {
                    Log.e("RequestJob",
                            "Response error - UPDATELICENSES Business element has invalid ClientProperties element");
                    PropertySet.reload();
                }

            }
            if (status == 0) {
                propertySet.notifyUnload();
                UpdateManager.refreshUpdateNotification(context);
            }
        } else if (bizOp.equals("GETPROPERTIES")) {
            if (container != null && container instanceof ConversationModeJob) {
                String version = element.getAttribute("version");
                boolean getInitial = version.equals("initial");

                String properties;
                if (getInitial) {
                    // Use the initial static asset instead of the current properties.
                    properties = new String(
                            EcidUtils.readAsset("HandsetInitialProps.xml"));
                } else {
                    properties = PropertySet.getInstance().toXml();
                }

                ConversationModeJob cmdDisp = (ConversationModeJob)container;
                status = cmdDisp.writeStatusFile("HandsetProperties", properties);
            } else {
                status = -1;
                Log.w("RequestJob", "Discard GETPROPERTIES bizOp (no conversation in progress)");
            }
        } else if (bizOp.equals("DISPLAYMESSAGE")) {
            PropertySet propertySet = null;
            Element propsElement = null;

            NodeList children = element.getChildNodes();
            int childCount = children.getLength();
            for (int j = 0; j < childCount; ++j) {
                Node node = children.item(j);
                if (node.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                Element child = (Element)node;
                if (child.getTagName().equals("ClientProperties")) {
                    propsElement = child;
                    break;
                }
            }

            if (propsElement == null) {
                Log.e("RequestJob",
                        "Response error - DISPLAYMESSAGE Business element has no"
                        + " ClientProperties element");
                status = -8;
            } else {
                propertySet = PropertySet.getInstance();
                synchronized (propertySet) {
                    status = propertySet.setFromElement(propsElement);
                }

                if (status != 0) {
                    Log.e("RequestJob",
                            "Response error - DISPLAYMESSAGE Business element has invalid ClientProperties element");
                    PropertySet.reload();
                } else {
                    synchronized (propertySet) {
                        propertySet.setInt("State.ServerMessageNotified", 1);
                    }
                    Intent intent = IntentFactory.createScreenIntent(context, 65);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_NEW_TASK);

                    Intent serviceIntent = new Intent(context, ECIDUtilService.class);
                    serviceIntent.setAction("cleard65notificationflag");
                    PendingIntent operation = PendingIntent.getService(context,
                            0, serviceIntent, PendingIntent.FLAG_ONE_SHOT);
                    EcidUtils.showNotification(10,
                        R.string.notify_title, R.string.dlg65_notify_text,
                        R.string.dlg65_notify_ticker, intent,
                        false, operation);
                }
            }
        } else if (bizOp.equals("ABUSENOTIFY")) {
            PropertySet propertySet = PropertySet.getInstance();

            Intent intent = IntentFactory.createScreenIntent(context, 80);
            EcidUtils.postNotification(context,
                    4,
                    propertySet.expand(context.getString(R.string.notify_title)),
                    propertySet.expand(context.getString(R.string.dlg80_notify_list_text)),
                    propertySet.expand(context.getString(R.string.dlg80_notify_text)),
                    intent,
                    PendingIntent.FLAG_ONE_SHOT,
                    Notification.FLAG_AUTO_CANCEL,
                    -1,
                    null);
        } else if (bizOp.equals("GETLOGS")) {
            if (container != null && container instanceof ConversationModeJob) {
                String filters = element.getAttribute("filters");

                boolean useDefault = TextUtils.isEmpty(filters);
                PrintWriter pw = null;
                FileOutputStream fs = null;
                try {
                    String finalFilters = (useDefault
                            ? "AndroidRuntime:E WarmSocketService:V *:S" : filters);
                    fs = EcidUtils.openFileOutput(
                            ((ConversationModeJob)container).casLogFileName());
                    pw = new PrintWriter(fs);

                    // Dump the system log into the file.
                    Process process = Runtime.getRuntime()
                            .exec(new String[] { "logcat", "-d", "--", finalFilters });
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(process.getInputStream()));
                    {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            pw.println(line);
                        }
                    }
                    pw.flush();
                    fs.flush();
                    fs.close();
                    reader.close();

                    ((ConversationModeJob)container).setLoggingType("SystemLog");
                } catch (Exception e) {
                    Log.w("RequestJob", "Exception getting logs.", e);
                }

                status = 0;
            } else {
                status = -1;
                Log.w("RequestJob", "Discard GETLOGS bizOp (no conversation in progress)");
            }
        } else {
            Log.w("RequestJob", "Unknown bizOp \"" + bizOp + "\" bizId \"" + bizId + "\" (discarded)");
            status = -8;
        }

        // NOBIZ and REINITIALIZE do not report a status to the conversation.
        if (!bizOp.equals("NOBIZ") && !bizOp.equals("REINITIALIZE")
                && (container != null) && (container instanceof ConversationModeJob)) {
            ConversationModeJob cmdDisp = (ConversationModeJob)container;
            cmdDisp.setStatus(bizOp, bizId, (status != 0) ? 2 : 0);
        }

        return status;
    }

    protected String resolveServlet(PropertySet propertySet, String instance)
    {
        String servlet = null;
        if (!TextUtils.isEmpty(urlSuffix)) {
            servlet = urlSuffix;
        } else {
            servlet = propertySet.getString("Ops.Host." + instance + "Servlet");
            if (TextUtils.isEmpty(servlet)) {
                servlet = propertySet.getString("Ops.Host.DefServlet");
            }
            if (TextUtils.isEmpty(servlet)) {
                servlet = "CASServer/CASServlet";
            }
        }
        return servlet;
    }

    protected String tokenStateKey(String tokenName)
    {
        for (int i = 0; i < authTokenMap.length; ++i) {
            String[] item = authTokenMap[i];
            if (item[0].equals(tokenName)) {
                return "Private.st." + item[1];
            }
        }
        return null;
    }

    protected boolean shouldDropRequest(PropertySet propertySet)
    {
        boolean drop = false;

        synchronized (propertySet) {
            int fo = propertySet.getIntOr("Ops.DropRequestFailoverIndex", -1);
            if (fo >= 0 && fo == RequestProcessor.getInstance().getFailoverCount()) {
                drop = true;
            }

            if (!drop) {
                int count = propertySet.getIntOr("Ops.DropRequestCount", 0);
                boolean primaryDrop = (count > 0);
                if (count > 0) {
                    int startCount = propertySet.getIntOr("Ops.DropRequestStartCount", 0);
                    if (startCount > 0) {
                        // Let requests through until the start count runs out.
                        primaryDrop = false;
                        --startCount;
                        if (startCount <= 0) {
                            propertySet.hasKey("Ops.DropRequestStartCount");
                        } else {
                            propertySet.setInt("Ops.DropRequestStartCount", startCount);
                        }
                    }
                }

                if (primaryDrop) {
                    drop = true;
                    --count;
                    if (count <= 0) {
                        propertySet.hasKey("Ops.DropRequestCount");
                    } else {
                        propertySet.setInt("Ops.DropRequestCount", count);
                    }
                }
            }
        }

        return drop;
    }

    public int getJobNumber()
    {
        return jobNumber;
    }

    protected int storeSecurityTokens(Element securityList)
    {
        int ret = 0;

        NodeList children = securityList.getChildNodes();
        int childCount = children.getLength();
        for (int i = 0; i < childCount; ++i) {
            Node child = children.item(i);
            if (child.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element childElement = (Element)child;
            if (childElement.getTagName().equals("SecurityToken")) {

                String tokenName = childElement.getAttribute("name");
                String tokenValue = childElement.getAttribute("value");
                if (tokenName.length() <= 0) {
                    ret = -8;
                    break;
                }
                if (tokenValue.length() <= 0) {
                    ret = -8;
                    break;
                }

                PropertySet propertySet = PropertySet.getInstance();
                String token = null;

                synchronized (propertySet) {
                    if (tokenName.equals("HSAUTH") || tokenName.equals("TEMP1")) {
                        propertySet.hasKey("Private.st.t1");
                        propertySet.hasKey("Private.st.t2");
                    }
                    token = tokenStateKey(tokenName);
                    if (token != null) {
                        propertySet.setString(token, tokenValue);
                        propertySet.setFlag(token, true);
                    }
                }
            }
        }

        return ret;
    }

    protected boolean shouldDropHttp(PropertySet propertySet)
    {
        boolean drop = false;

        synchronized (propertySet) {
            int count = propertySet.getIntOr("Ops.DropHTTPCount", 0);
            if (count > 0) {
                --count;
                if (count <= 0) {
                    propertySet.hasKey("Ops.DropHTTPCount");
                } else {
                    propertySet.setInt("Ops.DropHTTPCount", count);
                }

                drop = true;
            }
        }

        return drop;
    }

    public String getJobType()
    {
        // Simple class name without the package.
        String typeName = getClass().getName();
        int dotIndex = typeName.lastIndexOf('.');
        if (dotIndex >= 0) {
            typeName = typeName.substring(dotIndex + 1);
        }
        return typeName;
    }

    public boolean getRetryEnabled()
    {
        return retryEnabled;
    }

    public JobListener getListener()
    {
        return listener;
    }

    public boolean isConversationMode()
    {
        Integer mode = PropertySet.getInstance().getInteger(
                "Ops.RPS.ConversationMode." + getJobType());
        return (mode != null) ? (mode.intValue() != 0) : conversationModeByDefault;
    }

    public JobContainer getContainer()
    {
        return container;
    }

    public boolean isQueued()
    {
        return RequestProcessor.getInstance().isRunning(this);
    }

    public boolean getPersistent()
    {
        return persistent;
    }

    public void onAttached()
    {
    }

    public void onDetached()
    {
    }

    public int getResult()
    {
        return result;
    }

    public void execute()
        throws FailoverException
    {
        cancelled = false;
        cancelable = true;
        runningThread = Thread.currentThread();

        ++attemptCount;
        lastAttemptTime = new Time();
        lastAttemptTime.setToNow();

        PropertySet propertySet = PropertySet.getInstance();

        boolean appDisb0 =
                EcidLicenseState.isApplicationDisabled(propertySet);
        boolean rxEnb0 = propertySet.getBoolean("State.EnableTextSMSReceiver");

        if (!shouldSkipRequest(propertySet)) {
            if (needsAuthToken) {
                String authToken = propertySet.getString("Private.st.ha");
                if (TextUtils.isEmpty(authToken)) {
                    result = -20;
                } else {
                    result = sendRequest();
                }
            } else {
                result = sendRequest();
            }
        }

        hasResult = true;
        notifyListener();

        if (result == 0) {
            if (appDisb0 && !EcidLicenseState.isApplicationDisabled(propertySet)) {
                // Client is being reactivated; register again.
                ScreenRouter.reRegister(App.instance);
            }

            if (rxEnb0) {
                if (!propertySet.getBoolean("State.EnableTextSMSReceiver")) {
                    App.setSmsReceiverEnabled(false);
                }
            } else if (propertySet.getBoolean("State.EnableTextSMSReceiver")) {
                App.setSmsReceiverEnabled(true);
            }
        }

        runningThread = null;
    }

    public void notifyListener()
    {
        if (listener != null) {
            listener.onJobReady(this);
        }
    }

    public void reportActionSource()
    {
        if (actionSource != 0) {
            // Shift values in the lower half of each hundred up by 50.
            if ((actionSource % 100) < 50) {
                actionSource += 50;
            }
        }

        EcidLicenseState.recordAction(actionSource);
    }

    String getCanonicalUrl()
    {
        String url = "";

        try {
            url = buildUrl(urlTemplate, 0);
        } catch (ArrayIndexOutOfBoundsException e) {
            Log.d("RequestJob", "getCanonicalURL", e);
        }

        return url;
    }

    String getDefaultUrl()
    {
        RequestProcessor rp = RequestProcessor.getInstance();
        return buildUrl(urlTemplate, rp.getFailoverCountAfterRecovery());
    }

    @Override
    public String toString()
    {
        StringBuilder desc = new StringBuilder();
        describe(desc);
        return desc.toString();
    }

    public void cancelJob()
    {
        if (this instanceof JobContainer) {
            return;
        }
        if (isQueued()) {
            if (cancelable || cancelableFlag) {
                try {
                    HttpTransfer request = httpRequest;
                    Thread thread = runningThread;
                    cancelled = true;
                    if (request != null) {
                        request.disconnect();
                    }
                    if (thread != null) {
                        thread.interrupt();
                    }
                } catch (Exception e) { }
            }
        } else {
            hasResult = true;
            result = -17;
            notifyListener();
        }
    }
}
