package com.dalvelor.giar.lite.futurable;

/**
 * Default stopListening does nothing; subclasses supply the actual unsubscribe.
 */
public abstract class FuturableSubscriptionCallbackWrapper
{
    public void stopListening()
    {
        // Extending classes need to implement this.
    }

}
