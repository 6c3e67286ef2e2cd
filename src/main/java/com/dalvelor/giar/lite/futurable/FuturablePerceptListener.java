package com.dalvelor.giar.lite.futurable;

/**
 * Default onEvent ignores every event, so subclasses must override it to react.
 */
public abstract class FuturablePerceptListener
{

    public void onEvent(String gameObjectName, String json)
    {
        // Embedded classes should override this...
    }

}
