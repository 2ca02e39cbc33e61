/*
 * Base class for per-state behavior. Subclasses must implement handle, while onEnter, onExit and
 * acceptsEvent default to doing nothing and accepting no shared inputs.
 */
package com.talmelix.cityid.state;

import com.talmelix.cityid.CityIdEvent;
import com.talmelix.cityid.CityIdResponse;

public abstract class StateHandler
{

    public StateHandler()
    {
    }

    int onEnter(HandsetState handsetstate)
    {
        return 0;
    }

    public abstract int handle(HandsetState handsetstate, CityIdEvent cityidevent, CityIdResponse cityidresponse);

    boolean acceptsEvent(int i)
    {
        return false;
    }

    int onExit(HandsetState handsetstate)
    {
        return 0;
    }
}
