/*
 * Monitor variant of PictureController: it keeps its own PropertySet holding the list of test
 * environments and tracks which one is selected. The constructor loads saved monitor properties
 * or, failing that, the bundled initial XML, then enables the SMS receiver and requests the
 * environment list. loadEnvironments writes that list into Monitor.Environments. Screens pick an
 * environment with selectEnvironment, and reset and setLabel copy the selected one's properties
 * prefix, host name and port into the app's settings. monitorState is the shared mode flag the
 * monitor screens read, and one StatusListener is told whenever a monitor screen is started.
 */
package com.talmelix.ecid.monitor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.talmelix.ecid.App;
import com.talmelix.ecid.ECIDRequestService;
import com.talmelix.ecid.EcidUtils;
import com.talmelix.ecid.XmlValueItem;
import com.talmelix.ecid.PropertyNode;
import com.talmelix.ecid.Action;
import com.talmelix.ecid.ArrayProperty;
import com.talmelix.ecid.PropertySet;
import com.talmelix.ecid.PictureController;
import com.talmelix.ecid.FlowAction;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class MonitorController extends PictureController {

    /**
     * Shared mode flag; each screen's callbacks act only while it equals that screen's
     * MonitorAction.
     */
    public Action monitorState = null;

    protected PropertySet props;
    
    // index of the selected environment
    int selectedEnv = 0;

    /**
     * Single listener: setListener replaces it, and while it is null no one is notified.
     */
    StatusListener listener;

    public MonitorController() {
        props = new PropertySet(this);
        // set initial property set for Monitor
        if (!props.getRoot().loadProperty("monitor", true)) {
            try {
                byte[] content = EcidUtils.readAsset("MonitorInitialPropsTmo.xml");
                Element root = EcidUtils.parseXml(content);
                if (root != null) {
                    props.setFromElement(root);
                } 
                props.validate();
            } catch (Exception ex) {
                Log.e("MonitorController", "Failed to read initial Monitor property set - " + ex.toString());
            }
        }
        // toggle SMS setting to enabled
        App.setSmsReceiverEnabled(true);

        // request environment list
        Intent intent = new Intent(App.instance, ECIDRequestService.class);
        intent.setAction("RequestEnvListJob");
        App.instance.startService(intent);
    }

    /**
     * Returns null when the current PictureController is not a MonitorController.
     */
    public static MonitorController getInstance() {
        PictureController controller = PictureController.getInstance();
        return controller instanceof MonitorController ? (MonitorController)controller : null;
    }

    /**
     * Starts the matching activity itself and always returns null. The action must be a
     * MonitorAction or the cast in the switch throws. Other monitor actions start nothing but
     * still notify the listener.
     */
    static Intent createActivityIntent(Context context, Action action, Bundle state) {
        Intent intent = null;
        switch ((MonitorAction)action) {
            case MONITOR_START:
                intent = new Intent(context, MonitorActivity.class);
                break;
            case MONITOR_ALL:
                intent = new Intent(context, MonitorAllActivity.class);
                break;
            case MONITOR_TEST_ONE:
                intent = new Intent(context, TestOneActivity.class);
                break;
            default:
                Log.d("MonitorController", "NO MONITOR-SPECIFIC HANDLING of " + action.toString());
                break;
        }
        if (intent != null)
            context.startActivity(intent);
        if (getInstance().listener != null)
            getInstance().listener.onStatusChanged();
        return null;
    }

    @Override
    protected Intent createIntent(Context context, Action action, Bundle state) {
        // FlowAction.START opens the monitor start screen instead of the superclass flow; by the
        // time null is returned, the activity has already been started.
        if (action == FlowAction.START)
            return createActivityIntent(context, MonitorAction.MONITOR_START, state);
        return super.createIntent(context, action, state);
    }

    @Override
    public String getLabel(String key, PropertySet props) {
        return super.getLabel(key, props);
    }

    @Override
    public void onAdded(PropertySet props) {
        super.onAdded(props);
    }

    public void setListener(StatusListener listener) {
        this.listener = listener;
    }
    
    /**
     * Overwrite environment list in this controller property set. 
     * New list is read from passed XML in host response
     */
    public void loadEnvironments(Element response) {
        // Holds the props lock for the whole rewrite, so readers that also lock props never see a
        // half-written list.
        synchronized (props) {
            String namebase;

            int index;
            int envSize = props.getSize("Monitor.Environments");
            // clear array from existing props
            for (index = 0; index < envSize; index++) {
                namebase = "Monitor.Environments.[" + index + "]";
                props.hasKey(namebase);
            }
            props.hasKey("Monitor");

            // parse for new data into property tree
            Node node = response.getFirstChild();
            Node child;
            Element current;
            String elementName;
            Element env;
            String envName;
            String envPort;
            String envHost;
            index = 0;
            String host;
            int start, end;
            // Reads only direct children of response named environment, in any letter case. Within
            // each, it reads the name, port and address children, and a later duplicate overwrites
            // an earlier one.
            while (node != null) {
                if (node.getNodeType() == Element.ELEMENT_NODE) {
                    current = (Element)node;
                    elementName = current.getTagName();
                    if (elementName.equalsIgnoreCase("environment")) {
                        envName = envHost = envPort = null;
                        env = current;
                        child = env.getFirstChild();
                        while (child != null) {
                            if (child.getNodeType() == Element.ELEMENT_NODE) {
                                current = (Element)child;
                                elementName = current.getTagName();
                                if (elementName != null) {
                                    if (elementName.equalsIgnoreCase("name"))
                                        envName = current.getTextContent();
                                    if (elementName.equalsIgnoreCase("port"))
                                        envPort = current.getTextContent();
                                    if (elementName.equalsIgnoreCase("address")) {
                                        host = current.getTextContent();
                                        if (host != null) {
                                            if (host.contains("://")) {
                                                // keep only the first label of the host name
                                                start = host.lastIndexOf("//") + 2;
                                                end = host.indexOf('.');
                                                envHost = (end >= start) ? host.substring(start, end) : envHost;
                                            } else {
                                                envHost = host;
                                            }
                                        }
                                    }
                                }
                            }
                            child = child.getNextSibling();
                        }
                        // An environment without a name is skipped and uses no index, so stored
                        // entries are numbered 0, 1, 2 without gaps.
                        if (envName != null) {
                            // make sure name field hits prop set so that environment selector can use
                            props.setString("Monitor.Environments.[" + index + "].EnvName", envName);
                            // PropsPrefix is the environment name, which reset later hands to
                            // PropertySet.setPropsName.
                            props.setString("Monitor.Environments.[" + index + "].PropsPrefix", envName);
                            if (envHost != null) {
                                props.setString("Monitor.Environments.[" + index + "].DefName", envHost);
                            }
                            if (envPort != null) {
                                props.setString("Monitor.Environments.[" + index + "].DefPort", envPort);
                            }
                            index++;
                        }
                    }
                }
                node = node.getNextSibling();
            }
            props.validate();
        }
    }
    
    /**
     * Leaves selectedEnv unchanged and returns false when no environment exists at the index.
     */
    public boolean selectEnvironment(int index) {
        boolean valid = false;
        PropertyNode envNode = getEnvironment(index);
        if (envNode != null) {
            selectedEnv = index;
            valid = true;
        } else
            valid = false;
        return valid;
    }

    /**
     * Returns null when Monitor.Environments is not backed by an ArrayProperty.
     */
    public PropertyNode getEnvironment(final int index) {
        final XmlValueItem envRootVal = props.getRootNode().findChild("Monitor.Environments").getBackend();
        return envRootVal instanceof ArrayProperty ? ((ArrayProperty)envRootVal).getChildAt(index) : null;
    }
    
    @Override
    public void reset() {
        // Defaults to "props" when no environment is selected or it has no PropsPrefix.
        String propsPrefix = "props";
        PropertyNode env = getSelectedEnvironment();
        if (env != null) {
           String val = env.getLocalizedValue("PropsPrefix");
           if (val != null)
              propsPrefix = val;
        }
        PropertySet.setPropsName(propsPrefix);
    }

    @Override
    public void onRemoved(PropertySet props) {
        super.onRemoved(props);
    }

    @Override
    public void setLabel(String property, PropertySet props) {
        super.setLabel(property, props);
        PropertyNode env = getSelectedEnvironment();
        if (env != null) {
            props.setString("Ops.Host.DefName", env.getLocalizedValue("DefName"));
           
           // A missing DefPort becomes 12345.
           props.setInt("Ops.Host.DefPort", env.getIntProperty("DefPort", 12345));
        }
    }

    public PropertyNode getSelectedEnvironment() {
        return getEnvironment(selectedEnv);
    }
    
    /**
     * Returns names in array order, skipping null children, and an empty list when
     * Monitor.Environments is not an array.
     */
    public ArrayList getEnvNames()
    {
       ArrayList envNames = new ArrayList();
       final XmlValueItem envRootVal = props.getRootNode().findChild("Monitor.Environments").getBackend();
       if(envRootVal instanceof ArrayProperty)
       {
          final ArrayProperty envArray = (ArrayProperty)envRootVal;
          PropertyNode curEnv;
          for (int i=0;i<envArray.getChildCount();i++ )
          {
             curEnv = envArray.getChildAt(i);
             if(curEnv != null)
                envNames.add(curEnv.getLocalizedValue("EnvName"));
          }
       }
       return envNames;
    }
    
    public void openMonitorAll()
    {
       Intent intent = new Intent(App.instance, MonitorAllActivity.class);
       // The flag is required because the start uses the application context rather than an
       // activity.
       intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
       App.instance.startActivity(intent);
    }
}
