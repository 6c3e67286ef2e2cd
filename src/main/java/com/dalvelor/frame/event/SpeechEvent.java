/*
 * Audio event carrying a text string held in google_speech, a flag saying whether the audio is
 * speech, and running totals of bytes written to and read from the network.
 */
package com.dalvelor.frame.event;

import com.dalvelor.frame.reflect.field.BooleanField;
import com.dalvelor.frame.reflect.field.LongField;
import com.dalvelor.frame.reflect.field.StringField;

public class SpeechEvent extends AudioEvent
{
    public final StringField google_speech = new StringField(this);

    public final BooleanField is_speech = new BooleanField(this);

    public final LongField network_write_byte_count = new LongField(this);

    public final LongField network_read_byte_count = new LongField(this);

    /**
     * super.init() resolves to Event's no-argument init, so start and end are left as they are and
     * only the text and the flag are set.
     */
    public void init(String google_speech, boolean is_speech)
    {
        super.init();

        this.google_speech.set(google_speech);

        this.is_speech.set(is_speech);
    }

    @Override
    public void init()
    {
        init(null, false);
    }

    public String get_google_speech()
    {
        return google_speech.get();
    }

    public void set_google_speech(String google_speech)
    {
        this.google_speech.set(google_speech);
    }

    public boolean get_is_speech()
    {
        return is_speech.get();
    }

    public void set_is_speech(boolean is_speech)
    {
        this.is_speech.set(is_speech);
    }

    public long get_network_write_byte_count()
    {
        return network_write_byte_count.get();
    }

    /**
     * Adds to the stored total with ordinary long addition, so 100 plus 20 gives 120; the read
     * counter below works the same way.
     */
    public void increment_network_write_byte_count(long byte_count)
    {
        network_write_byte_count.set(network_write_byte_count.get() + byte_count);
    }

    public long get_network_read_byte_count()
    {
        return network_read_byte_count.get();
    }

    public void increment_network_read_byte_count(long byte_count)
    {
        network_read_byte_count.set(network_read_byte_count.get() + byte_count);
    }
}
